/*
 * Runs the waiting screen for registering one lock, named by the REG_SHOW_LOCK_NAME extra. Tapping
 * next stores that name as Core's registration id, shows a progress HUD with a countdown and
 * broadcasts a scan-on request. Results arrive as local broadcasts: a registration status and,
 * when the registration id contains "_K", a later keypad-read status. Each success path clears
 * Core's registration state, sets the countdown to zero and opens LockRegSuccessActivity or
 * MainActivity. The countdown ticks once a second in scheduleDismiss and shares mDismissCount with
 * the receiver, which ends it by writing 0.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;

public class LockRegShowActivity extends AppCompatActivity {

    private static final String logTitle = "LockRegShowActivity";
    private KProgressHUD mHud;
    /**
     * Seconds remaining plus four. The tap sets 34, a value from 4 down to 1 shows the failure
     * text, and 0 stops the tick chain.
     */
    private int mDismissCount = 0;
    private String mLockRegShowName;
    /**
     * Set when a non-failed registration status arrives; it switches the countdown detail to the
     * second progress string.
     */
    private boolean mIsReadKeypadCode = false;

    private final BroadcastReceiver mLockRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action);
            Core core = Core.getInstance();
            Bundle bundle = intent.getExtras();
            if (LockConstant.LOCK_REGISTRATION_STATUS.equals(action)) {
                // Only the exact text "FAILED" counts as failure; any other value takes the
                // success path.
                if (bundle.getString("LOCK_REGISTRATION_STATUS").equals("FAILED")) {
                    Utilities.showAlertMessage(LockRegShowActivity.this,
                            LockRegShowActivity.this.getResources().getString(R.string.lock_verification_title),
                            LockRegShowActivity.this.getResources().getString(R.string.lock_verification_timeout));
                    // request that lock scanning be turned off
                    Intent scanControlIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(scanControlIntent);
                } else {
                    mIsReadKeypadCode = true;
                    // An id with "_K" stops here and waits for LOCK_READ_KEYPAD_STATUS; the
                    // countdown keeps running meanwhile.
                    if (!core.getLockRegistrationId().contains("_K")) {
                        // request that lock scanning be turned off
                        Intent scanControlIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                        scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(scanControlIntent);
                        // Read before the id is cleared just below, because the success screen
                        // needs it.
                        String lockName = core.getLockRegistrationId();

                        // reset lock registration id because the process of registration is finished
                        core.setLockRegistrationId("");
                        core.setRegistrationRunning(false);

                        // Zero makes the next tick dismiss the HUD. Because the id is now empty,
                        // that tick sends no scan-off request.
                        mDismissCount = 0;
                        Intent lockRegSuccessIntent = new Intent(context, LockRegSuccessActivity.class);
                        Bundle lockRegShowBundle = new Bundle();
                        Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");
                        // Index 1 carries the passcode, which LockRegSuccessActivity reads.
                        lockRegShowBundle.putStringArray("REGISTER_LOCK_SUCCESS_INFO", new String[]{lockName, core.getPasscode()});
                        lockRegSuccessIntent.putExtras(lockRegShowBundle);
                        startActivity(lockRegSuccessIntent);
                    }
                }
            } else if (LockConstant.LOCK_READ_KEYPAD_STATUS.equals(action)) {
                // Any status other than "SUCCESS" is ignored, leaving the countdown to run out.
                if (bundle.getString("READ_KEYPAD_STATUS").equals("SUCCESS")) {
                    core.setLockRegistrationId("");
                    core.setRegistrationRunning(false);
                    mDismissCount = 0;

                    // Names containing "_C" skip the passcode screen and return straight to
                    // MainActivity.
                    if (mLockRegShowName.contains("_C")) {
                        Intent mainActivityIntent = new Intent(LockRegShowActivity.this, MainActivity.class);
                        startActivity(mainActivityIntent);
                    } else {
                        Intent lockRegSuccessIntent = new Intent(LockRegShowActivity.this, LockRegSuccessActivity.class);
                        Bundle lockRegShowBundle = new Bundle();
                        lockRegShowBundle.putStringArray("REGISTER_LOCK_SUCCESS_INFO", new String[]{mLockRegShowName, core.getPasscode()});
                        lockRegSuccessIntent.putExtras(lockRegShowBundle);
                        startActivity(lockRegSuccessIntent);
                    }

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_reg_show);
        Core core = Core.getInstance();
        // Marks registration as the current lock view stage until LockRegSuccessActivity resets it
        // to none.
        core.setLockViewStage(LockConstant.LOCK_VIEW_REGISTRATION);

        Bundle bundle = getIntent().getExtras();
        mLockRegShowName = bundle.getString("REG_SHOW_LOCK_NAME");

        Button nextButton = findViewById(R.id.next_button);
        assert nextButton != null;
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core core = Core.getInstance();
                core.setLockRegistrationId(mLockRegShowName);
                // The HUD shows mDismissCount - 4, so 34 displays 30. The extra four ticks show
                // the failure text before the HUD closes.
                mDismissCount = 30 + 4;
                mHud = KProgressHUD.create(LockRegShowActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_progress_title))
                        .setDetailsLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount - 4));
                mHud.show();
                scheduleDismiss();
                // request that lock scanning be turned on
                Intent scanControlIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
                LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(scanControlIntent);
            }
        });

        // Registered in onCreate instead of onResume, so statuses are still handled while paused,
        // up to onDestroy.
        LocalBroadcastManager.getInstance(LockRegShowActivity.this).registerReceiver(mLockRegistrationBroadcastReceiver, lockRegistrationIntentFilter());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    // Counts registration running time. If time is up, display failed message.
    private void scheduleDismiss() {
        // The Handler binds to the looper of the thread it is created on, which is the UI thread
        // for the tap and for later ticks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The chain ends here because this branch schedules no further tick.
                if (mDismissCount == 0) {
                    mHud.dismiss();
                    // No status came before the countdown ended: scanning stops as after a
                    // failure.
                    if (Core.getInstance().getLockRegistrationId().length() > 0) {
                        Intent scanControlIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                        scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockRegShowActivity.this).sendBroadcast(scanControlIntent);
                    }
                } else {
                    // Trace from the tap: 30 ticks take the count from 34 to 4, showing 29 down to
                    // 0. Four ticks then show the failure text while it falls to 0. The HUD closes
                    // on the next tick, about 35 seconds after the tap.
                    if (mDismissCount < 5 && mDismissCount > 0) {
                        mHud.setLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_sync_failed_title));
                        mHud.setDetailsLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_try_again));
                        mDismissCount--;
                        scheduleDismiss();
                    } else {
                        mDismissCount--;
                        if (mIsReadKeypadCode) {
                            mHud.setDetailsLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_progress_detail2) + " " + (mDismissCount - 4));
                        } else {
                            mHud.setDetailsLabel(LockRegShowActivity.this.getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount - 4));
                        }
                        scheduleDismiss();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Covers the two actions the receiver distinguishes.
     */
    private static IntentFilter lockRegistrationIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LockConstant.LOCK_REGISTRATION_STATUS);
        intentFilter.addAction(LockConstant.LOCK_READ_KEYPAD_STATUS);
        return intentFilter;
    }
}
