/*
 * Binds the shared scan list to rows and handles taps on them. A name containing "_C" opens
 * registration at once. Any other name is stored in Core as the hardware-version check target, a
 * progress HUD with a countdown appears, and a scan-on request is broadcast; the scan activity
 * calls cancelProgressHud when the version broadcast arrives. The HUD is driven by a one-second
 * tick that reschedules itself and reads mDismissCount, which both the tick and cancelProgressHud
 * write.
 */
package tw.com.velvetor.ezlock.Lock.Scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.Lock.RegisterLockActivity;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.main.Core;

public class LockScanRecyclerViewAdapter extends RecyclerView.Adapter<LockScanRecyclerViewAdapter.ViewHolder>
{
    private static final String logTitle = LockScanRecyclerViewAdapter.class.getSimpleName();
    private final List<LockScan.LockScanItem> mValues;
    private Context mContext;
    private KProgressHUD mHud = null;
    /**
     * Ticks left in the HUD cycle. It is set to 24 on a tap and drops by one per tick; values 1 to
     * 4 are the failure phase, and 0 means the next tick dismisses the HUD.
     */
    private int mDismissCount = 0;

    public LockScanRecyclerViewAdapter(Context context, List<LockScan.LockScanItem> items)
    {
        mContext = context;
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Log.i(logTitle, "onCreateViewHolder");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_lock_scan_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final String title = mValues.get(position).title;
        holder.mTitleView.setText(title);

        holder.mView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (title.contains("_C"))
                {
                    Bundle bundle = new Bundle();
                    Intent intentSelected = new Intent(mContext, RegisterLockActivity.class);
                    bundle.putString("REGISTER_LOCK_NAME", title);
                    intentSelected.putExtras(bundle);
                    // This cast works because the scan activity builds the adapter with itself as
                    // the context.
                    Activity activity = (Activity)mContext;
                    activity.startActivity(intentSelected);
                }
                else
                {
                    Core core = Core.getInstance();
                    core.setHwVersionCheckID(title);
                    core.setHwVersionVerifyOn(true);
                    core.setLockViewStage(LockConstant.LOCK_VIEW_SCAN);
                    // The detail label shows mDismissCount - 4, so 24 displays 20. The shown
                    // number reaches 0 after 20 ticks, which leaves four ticks for the failure
                    // message.
                    mDismissCount = 24;
                    mHud = KProgressHUD.create(mContext).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(mContext.getResources().getString(R.string.lock_scan_progress_title))
                            .setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_progress_detail) + " " + (mDismissCount - 4));
                    mHud.show();
                    scheduleDismiss();
                    Intent intent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Each call posts one run a second later on a Handler bound to the calling thread's Looper,
     * and each run either dismisses or reschedules. Tracing from 24: ticks 1 to 20 take the count
     * from 24 to 4 while the label shows 19 down to 0, ticks 21 to 24 show the failure text as the
     * count goes from 4 to 0, and tick 25 dismisses the HUD, about 25 seconds in all.
     */
    private void scheduleDismiss()
    {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mDismissCount == 0)
                {
                    mHud.dismiss();
                }
                else if ((mDismissCount < 5) && (mDismissCount > 0))
                {
                    mHud.setLabel(mContext.getResources().getString(R.string.lock_scan_sync_failed));
                    mHud.setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_try_again));
                    mDismissCount--;
                    scheduleDismiss();
                }
                else
                {
                    mDismissCount--;
                    mHud.setDetailsLabel(mContext.getResources().getString(R.string.lock_scan_progress_detail) + " " + (mDismissCount - 4));
                    scheduleDismiss();
                }
            }
        }, 1000);
    }
    
    /**
     * A count of 0 makes the next tick dismiss the HUD without rescheduling, so the HUD closes
     * within about a second.
     */
    public void cancelProgressHud(){
    	mDismissCount = 0;
    }
    

    public void addNewLockScan(String lockName)
    {
        // Duplicate names are skipped, so a lock that is advertised repeatedly appears only once.
        if (LockScan.checkDuplicateLockScanItem(lockName))
        {
            Log.d(logTitle, "Add new lock (" + lockName + ") to fragment list");
            LockScan.addLockScanItem(lockName);
            // Here mValues is the same list as LockScan.ITEMS, so the new item sits at the last
            // position and only that row is inserted.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void clearAllItem()
    {
        Log.i(logTitle, "clearAllItem");

        // Every row is removed, so the whole data set is reported as changed rather than item by
        // item.
        if (LockScan.ITEMS != null)
        {
            LockScan.removeAllItem();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView mTitleView;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.titleTextView);
        }

        @Override
        public String toString()
        {
            return mTitleView.toString();
        }
    }
}
