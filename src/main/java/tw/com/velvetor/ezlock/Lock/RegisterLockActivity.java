/*
 * Walks the user through a hard reset registration of a lock and waits for its result. onCreate
 * stores the lock name, records the registration view stage in Core, gives the pager its four
 * pages built on demand and registers a local receiver for LOCK_REGISTRATION_RESPONSE. The
 * receiver resets every built page's countdown and clears Core's registration and hard reset
 * flags. Then it either moves on to MainActivity or shows an alert for the status and asks for
 * scanning to stop.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;

/**
 * Registers a "_C" lock by hard reset: four tutorial pages, the last one with the Ready button,
 * and the answer LockService sends on LOCK_REGISTRATION_RESPONSE.
 */
public class RegisterLockActivity extends AppCompatActivity {

    private static final String logTitle = "RegisterLockActivity";
    private static final int NUM_PAGES = 4;

    private String mLockName;
    /**
     * Filled by the pager as it builds pages; entries stay null for pages not yet built, so the
     * receiver skips them.
     */
    private RegisterLockActivityFragment[] mPages = new RegisterLockActivityFragment[NUM_PAGES];

    private final BroadcastReceiver mRegisterLockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SUCCESS, DUPLICATE and NOTINREG are told apart; any other value, null included,
            // shows the general failure text.
            String status = intent.getStringExtra("REGISTRATION_STATUS");
            Log.d(logTitle, "LOCK_REGISTRATION_RESPONSE status=" + status);
            // Stop the countdown of the page whose Ready button was pressed.
            for (RegisterLockActivityFragment page : mPages) {
                if (page != null) {
                    page.resetDismissCount();
                }
            }
            Core core = Core.getInstance();
            // Cleared before the status is looked at, so the flags end up off whatever the
            // outcome.
            core.setLockRegistrationId("");
            core.setRegistrationRunning(false);
            core.setHardResetRunning(false);

            if ("SUCCESS".equals(status)) {
                // finish runs right after MainActivity starts, so back does not return to the
                // tutorial pages.
                startActivity(new Intent(RegisterLockActivity.this, MainActivity.class));
                finish();
            } else {
                String message;
                if ("DUPLICATE".equals(status)) {
                    message = getResources().getString(R.string.register_lock_duplicate);
                } else if ("NOTINREG".equals(status)) {
                    message = getResources().getString(R.string.register_lock_not_in_registration);
                } else {
                    message = getResources().getString(R.string.register_lock_failed);
                }
                Utilities.showAlertMessage(RegisterLockActivity.this,
                        getResources().getString(R.string.register_lock_failed_title), message);
                // request that lock scanning be turned off
                Intent scanControlIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                scanControlIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                LocalBroadcastManager.getInstance(RegisterLockActivity.this).sendBroadcast(scanControlIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_lock);

        mLockName = getIntent().getExtras().getString("REGISTER_LOCK_NAME");
        Log.d(logTitle, "lockName=" + mLockName);
        // Core records the registration stage as soon as this screen is created.
        Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_REGISTRATION);

        ViewPager pager = findViewById(R.id.registerLockPager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page numbers start at 1: position 0 builds page 1 and position 3 builds page 4,
                // each given the lock name.
                mPages[position] = RegisterLockActivityFragment.create(position + 1, mLockName);
                return mPages[position];
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        });

        // Registered from onCreate until onDestroy, so an answer is handled even while the
        // activity is not in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegisterLockBroadcastReceiver,
                new IntentFilter(LockConstant.LOCK_REGISTRATION_RESPONSE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegisterLockBroadcastReceiver);
    }
}
