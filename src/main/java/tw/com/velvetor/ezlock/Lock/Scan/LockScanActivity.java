/*
 * Runs the lock scan screen: it lists names from the shared scan list and, while in the
 * foreground, handles local broadcasts for newly scanned locks and for a lock's hardware version.
 * onResume registers the receiver and broadcasts a scan request with SCAN_CONTROL_SWITCH set to 1;
 * onPause unregisters it, so broadcasts that arrive while paused are not handled. A version
 * broadcast completes the check that the adapter starts when a row is tapped: it reads the lock
 * name stored in Core, stops scanning with switch 0 and opens either the registration or the
 * verification screen.
 */
package tw.com.velvetor.ezlock.Lock.Scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.Lock.LockVerificationActivity;
import tw.com.velvetor.ezlock.Lock.RegisterLockActivity;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;

public class LockScanActivity extends AppCompatActivity
{
    private static final String mLogTitle = LockScanActivity.class.getSimpleName();
    private RecyclerView mLockScanRecycleView;
    private LinearLayoutManager mLinearLayoutManager;
    private LockScanRecyclerViewAdapter mLockScanAdapter;
    private LinearLayout mScanListLayout;
    private LinearLayout mScanEmptyListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_scan);
        Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_SCAN);
        mLockScanRecycleView = findViewById(R.id.lockScanRecycler);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLockScanRecycleView.setLayoutManager(mLinearLayoutManager);
        // The adapter receives LockScan.ITEMS itself, not a copy, so items added through LockScan
        // show up here once the adapter is notified.
        mLockScanAdapter = new LockScanRecyclerViewAdapter(this, LockScan.ITEMS);
        mLockScanRecycleView.setAdapter(mLockScanAdapter);
        mScanListLayout = findViewById(R.id.scanListLayout);
        assert (mScanListLayout != null);
        mScanEmptyListLayout = findViewById(R.id.scanEmptyListLayout);
        assert (mScanEmptyListLayout != null);
        // The screen starts on the empty-list view, and the first scan broadcast below swaps the
        // two layouts.
        mScanListLayout.setVisibility(View.INVISIBLE);
        mScanEmptyListLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The registration flag is true only between onResume and onPause, matching the time the
        // receiver is registered.
        Core.getInstance().setRegistrationRunning(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockScanBroadcastReceiver, lockScanIntentFilter());
        Intent intent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
        intent.putExtra("SCAN_CONTROL_SWITCH", 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Core.getInstance().setRegistrationRunning(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockScanBroadcastReceiver);
    }

    private final BroadcastReceiver mLockScanBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The adapter drops duplicate names, but the list is made visible on every scan
            // broadcast, including duplicates.
            if (action == LeConstant.GATT_SCANNED_LOCK)
            {
                Bundle bundle = intent.getExtras();
                String scanName = bundle.getString("LOCK_SCANNED");
                mLockScanAdapter.addNewLockScan(scanName);
                mScanListLayout.setVisibility(View.VISIBLE);
                mScanEmptyListLayout.setVisibility(View.INVISIBLE);
            }
            else if (action == LeConstant.GATT_HW_VERSION_CODE)
            {
                Log.d(mLogTitle, "GATT_HW_VERSION_CODE -->");
                Bundle bundle = intent.getExtras();
                String versionCode = bundle.getString("LOCK_VERSION");
                Core core = Core.getInstance();
                // The same version string is stored as the passcode and is also parsed below as an
                // MMddyy date.
                core.setPasscode(versionCode);

                SimpleDateFormat sdf = new SimpleDateFormat("MMddyy");
                try
                {
                    Date SL_DUAL_DATE = sdf.parse("052717");
                    Date versionDate = sdf.parse(versionCode);
                    // A version dated after the fixed reference date turns passcode input off, and
                    // one on or before it turns input on. If either parse fails, control jumps to
                    // the catch, so nothing after the parse runs and no screen opens.
                    if (versionDate.after(SL_DUAL_DATE))
                        core.setPasscodeInputOn(false);
                    else
                        core.setPasscodeInputOn(true);
                    // The name must be read before the check ID is cleared a few lines down; it is
                    // the title the adapter stored when the row was tapped.
                    String lockName = Core.getInstance().getHwVersionCheckID();
                    // Setting the adapter's countdown to zero makes its next one-second tick
                    // dismiss the progress HUD.
                    mLockScanAdapter.cancelProgressHud();
                    core.setHwVersionVerifyOn(false);
                    core.setHwVersionCheckID("");
                    Intent intent_scan_control = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    intent_scan_control.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockScanActivity.this).sendBroadcast(intent_scan_control);
                    Intent intent_verification;
                    Bundle bundle_verification = new Bundle();
                    // A name containing "_C" goes to registration under REGISTER_LOCK_NAME, and
                    // any other name goes to verification under VERIFY_LOCK_NAME, the same split
                    // the adapter makes on a tap.
                    if (lockName.contains("_C"))
                    {
                        intent_verification = new Intent(LockScanActivity.this, RegisterLockActivity.class);
                        bundle_verification.putString("REGISTER_LOCK_NAME", lockName);
                    }
                    else
                    {
                        intent_verification = new Intent(LockScanActivity.this, LockVerificationActivity.class);
                        bundle_verification.putString("VERIFY_LOCK_NAME", lockName);
                    }
                    intent_verification.putExtras(bundle_verification);
                    startActivity(intent_verification);
                }
                catch (ParseException e)
                {
                    Log.e(mLogTitle, e.getLocalizedMessage());
                }

            }
        }
    };

    /**
     * Only these two actions reach mLockScanBroadcastReceiver; other local broadcasts are ignored.
     */
    private static IntentFilter lockScanIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeConstant.GATT_SCANNED_LOCK);
        intentFilter.addAction(LeConstant.GATT_HW_VERSION_CODE);
        return intentFilter;
    }

}
