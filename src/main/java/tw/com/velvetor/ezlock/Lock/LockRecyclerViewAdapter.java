/*
 * Renders each lock row with its id and battery text, and routes three kinds of tap. A row tap
 * goes to the host listener. A tap on the lock-type image disconnects any current lock and opens
 * ControlLockActivity. The action button opens UpdateLockActivity for a result. Rows enter through
 * LockContent.addLockItem, and an insertion at the end is announced only when that call reports
 * success. Removal finds a row by device name and drops it from both the list and
 * LockContent.ITEM_MAP. The context given to the constructor must be an Activity, because the tap
 * handlers cast it to start activities.
 */
package tw.com.velvetor.ezlock.Lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.model.LockConnect;

/**
 * Binds LockContent.LockItem rows. The backing list is the one passed in; LockContent adds to it
 * and removeLockFromFragment removes from it.
 */
public class LockRecyclerViewAdapter extends RecyclerView.Adapter<LockRecyclerViewAdapter.ViewHolder> {

    private static final String logTitle = "LockRecyclerViewAdapter";
    private final List<LockContent.LockItem> mValues;
    private final LockFragment.OnListFragmentInteractionListener mListener;
    /**
     * Cast to Activity in the tap handlers; any other Context type throws ClassCastException on
     * tap.
     */
    private Context mContext;

    public LockRecyclerViewAdapter(Context context, List<LockContent.LockItem> items, LockFragment.OnListFragmentInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(logTitle, "onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_lock, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Log.i(logTitle, "onBindViewHolder");
        // The handlers read holder.mItem rather than the captured position, and they are set again
        // on every bind, so a recycled holder acts on its current item.
        holder.mItem = mValues.get(position);
        holder.mIdView.setText(mValues.get(position).id);
        holder.mActionButton.setBackgroundResource(R.drawable.detail_button_selector);
        // Only 1 to 998 shows as a percentage. For example, 57 shows "57%", while 0, 999 or a
        // negative value shows the placeholder string.
        if (mValues.get(position).battery < 999 && mValues.get(position).battery > 0) // 0~100%, 999: undefined value
            holder.mBatteryView.setText(mValues.get(position).battery + "%");
        else
            holder.mBatteryView.setText(R.string.lock_list_battery_value);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mLockTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                String deviceName = holder.mItem.deviceName;
                String id = holder.mItem.id;
                Bundle bundle = new Bundle();
                Intent intent = new Intent(context, ControlLockActivity.class);
                // The order here is {deviceName, id}, the reverse of UPDATE_LOCK_INFO below, so
                // each receiving activity must read by its own index order.
                bundle.putStringArray("CONTROL_LOCK_NAME", new String[]{deviceName, id});
                intent.putExtras(bundle);
                // Any live link ends first, so the chosen lock is connected afresh; the control
                // stage is left until ControlLockActivity has chosen the lock.
                Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_NONE);
                // sendBroadcastSync runs every matching local receiver before it returns, so the
                // disconnect handling is done before startActivity.
                LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(LeConstant.GATT_DISCONNECT_LOCK));
                Activity activity = (Activity) mContext;
                activity.startActivity(intent);
            }
        });

        holder.mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String id = holder.mItem.id;
                String deviceName = holder.mItem.deviceName;

                // send lock id of updated lock to UpdateLockActivity
                Bundle bundle = new Bundle();
                // The order here is {id, deviceName}; the activity is started for a result with
                // request code 10, which arrives in the host activity's onActivityResult.
                bundle.putStringArray("UPDATE_LOCK_INFO", new String[]{id, deviceName});
                Intent intent = new Intent(context, UpdateLockActivity.class);
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, 10);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Linear scan that returns the first index whose deviceName matches, or -1 when none does.
     */
    public int getItemByDeviceName(String deviceName) {
        int position = -1;
        for (int i = 0; i < mValues.size(); i++) {
            if (mValues.get(i).deviceName.equals(deviceName)) {
                position = i;
                return position;
            } // if
        } // for
        return position;
    } // int getItemByDeviceName()

    /**
     * Adds locks in list order; an empty list adds nothing and sends no notification.
     */
    public void loadAllLockToFragment(ArrayList<LockConnect> lockConnectList) {
        for (LockConnect lockConnect : lockConnectList) {
            addNewLockToFragment(lockConnect.getLockName(), lockConnect.getLockDeviceName(), lockConnect.getBattery());
        }
    }

    public void addNewLockToFragment(String name, String deviceName, Integer battery) {
        if (LockContent.addLockItem(name, deviceName, battery)) {
            Log.d(logTitle, "Add new lock (" + name + ") to fragment list");
            // Relies on addLockItem having appended to the same list mValues holds. For example,
            // with 2 rows before the add, the size becomes 3 and position 2 is announced.
            notifyItemInserted(getItemCount() - 1);
        } // if
    } // void addNewLockToFragment()

    public void removeLockFromFragment(String name, String deviceName) {
        int position = getItemByDeviceName(deviceName);
        if (position >= 0) {
            Log.d(logTitle, "Lock (" + name + ") is removed from fragment list");
            // The removed item's id keys its ITEM_MAP entry, so the list and the map stay in step.
            LockContent.ITEM_MAP.remove(mValues.remove(position).id);
            notifyItemRemoved(position);
        } else {
            Log.e(logTitle, "Lock (" + name + ") doesn't exist");
        } // if
    } // void removeLockFromFragment()

    public void clearAllItem() {
        Log.i(logTitle, "clearAllItem");
        // Clears through LockContent so its map and list are emptied together;
        // notifyDataSetChanged redraws all rows at once.
        if (LockContent.ITEMS != null) {
            LockContent.removeAllItem();
            notifyDataSetChanged();
        } // if
    } // void clearAllItem()

    /**
     * Looks up the row's child views once per inflated layout, so binding does no findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mBatteryView;
        public final ImageView mLockTypeView;
        public final Button mActionButton;
        public LockContent.LockItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mBatteryView = view.findViewById(R.id.batteryTextView);
            mLockTypeView = view.findViewById(R.id.lockTypeImageView);
            mActionButton = view.findViewById(R.id.actionButton);
        }

    }
}
