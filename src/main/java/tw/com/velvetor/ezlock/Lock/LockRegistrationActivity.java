/*
 * Lets the user choose a new lock passcode by typing it twice, then waits for the lock to confirm
 * the registration. When both entries match, the code stores the lock name as the registration id
 * and the passcode in the Core singleton. It then opens a progress HUD, starts the once-a-second
 * ticker in scheduleDismiss and broadcasts a scan-control switch of 1. A local receiver for the
 * registration status handles the reply: on "FAILED" it shows an alert and sends switch 0;
 * otherwise it clears the pending state, asks for a GATT disconnect and opens the success screen.
 * The ticker and the receiver share mDismissCount, and the receiver ends the wait by setting it to
 * zero.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;

public class LockRegistrationActivity extends AppCompatActivity {

    private static final String logTitle = "LockRegActivity";
    /**
     * Seconds left on the progress countdown. The Next handler sets it to 24, the ticker in
     * scheduleDismiss decrements it, and the receiver sets it to 0 on success so that the next
     * tick closes the HUD.
     */
    private int mDismissCount = 0;
    private Button mNextBtn;
    private Button mCancelBtn;
    private EditText mPasscodeNew;
    private EditText mPasscodeConfirm;
    /**
     * Created only when a matching passcode pair is submitted, and it must exist before
     * scheduleDismiss first runs, because every tick touches it.
     */
    private KProgressHUD mHud;
    /**
     * Taken from the REGISTER_LOCK_NAME extra, and later used as the first entry of the array
     * handed to the success screen.
     */
    private String mRegisterLockName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window calls come before setContentView, because requestWindowFeature must run
        // before any content is added; the screen shows with no title bar or status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_lock_registration);

        // The lock name also serves as the registration id, which the Next handler sets.
        mRegisterLockName = getIntent().getExtras().getString("REGISTER_LOCK_NAME");

        // Records in the shared Core that the lock flow is now at the registration step.
        Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_REGISTRATION);

        mPasscodeNew = findViewById(R.id.passcode_new);
        assert mPasscodeNew != null;
        mPasscodeNew.setText("");
        mPasscodeNew.setBackgroundResource(R.color.colorPasscode);
        mPasscodeNew.requestFocus();

        mPasscodeConfirm = findViewById(R.id.passcode_confirm);
        assert mPasscodeConfirm != null;
        mPasscodeConfirm.setText("");
        mPasscodeConfirm.setBackgroundResource(R.color.colorPasscode);

        mNextBtn = findViewById(R.id.next_button);
        assert mNextBtn != null;
        // Next stays disabled and grey until Enter is pressed in the confirm field; nothing in
        // this class disables it again afterward.
        mNextBtn.setEnabled(false);
        mNextBtn.setBackgroundResource(R.color.colorLightGrey);

        mCancelBtn = findViewById(R.id.cancel_button);
        assert mCancelBtn != null;

        mPasscodeNew.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This runs for every touch event, not just the first press, so any touch wipes
                // what was typed; returning false lets the field's own touch handling, such as
                // focus and cursor placement, still run.
                mPasscodeNew.setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeNew, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        mPasscodeConfirm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mPasscodeConfirm.setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeConfirm, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        mPasscodeConfirm.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key code is checked, so both the key-down and key-up events of Enter
                // pass; either one enables Next and hides the keyboard, and returning false lets
                // the field handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mNextBtn.setEnabled(true);
                    mNextBtn.setBackgroundResource(R.color.colorGreen);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passcodeConfirm = mPasscodeConfirm.getText().toString();
                String passcodeNew = mPasscodeNew.getText().toString();

                // The checks run in this order, so with both fields empty the confirm-empty
                // message is the one shown; no length rule applies on this screen, unlike the
                // six-character minimum in verification.
                if (passcodeConfirm.equals("")){
                    String textToShow = getResources().getString(R.string.lock_registration_confirm_passcode_empty);
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                            getResources().getString(R.string.failed_registration_title),
                            textToShow);

                }
                else if (passcodeNew.equals("")) {
                    String textToShow = getResources().getString(R.string.lock_registration_new_passcode_empty);
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                            getResources().getString(R.string.failed_registration_title),
                            textToShow);

                }
                else if (!passcodeNew.equals(passcodeConfirm)) {
                    // The comparison is exact, so "123456" against "123457" gives the mismatch
                    // alert.
                    String textToShow = getResources().getString(R.string.lock_registration_passcode_not_match);
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                            getResources().getString(R.string.failed_registration_title),
                            textToShow);
                }
                else {
                    Core core = Core.getInstance();

                    // A non-empty registration id marks a registration as pending; the receiver
                    // clears it on success, and the zero tick tests it to decide whether to send
                    // the stop broadcast.
                    core.setLockRegistrationId(mRegisterLockName);
                    core.setPasscode(mPasscodeNew.getText().toString());
                    core.setHardResetRunning(false);

                    // This gives 24 ticks plus a final one at zero. As the count goes from 24 to
                    // 4, the detail counts down from 19 to 0 after the initial 20; then four ticks
                    // show the failure text, and the HUD closes about 25 seconds after Next.
                    mDismissCount = 24;
                    mHud = KProgressHUD.create(LockRegistrationActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel(getResources().getString(R.string.lock_registration_progress_title))
                                .setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount - 4));
                    mHud.show();

                    // scheduleDismiss reposts itself each second until the count reaches zero, so
                    // one call drives the whole countdown.
                    scheduleDismiss();

                    Intent intent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    // Switch value 1 begins the attempt; the failure path and the timeout path
                    // send 0.
                    intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                    LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(intent);
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockRegistrationActivity.this, MainActivity.class);
                // This screen is not finished here, so its receiver stays registered until
                // onDestroy runs.
                startActivity(intent);
            }
        });

        // The receiver is registered for the whole life of the activity, not only while it is
        // visible, so a status that arrives while another screen is on top is still handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockRegistrationBroadcastReceiver, lockRegistrationIntentFilter());
    }

    private final BroadcastReceiver mLockRegistrationBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action);
            Bundle bundle = intent.getExtras();
            // The extras are read before the action is checked; the value compared against
            // "FAILED" comes from the LOCK_REGISTRATION_STATUS extra.
            String registrationStatus = bundle.getString("LOCK_REGISTRATION_STATUS");

            if (action == LockConstant.LOCK_REGISTRATION_STATUS) {

                // On failure the countdown keeps running and the registration id stays set, so
                // when the count reaches zero the ticker sends another switch-0 broadcast.
                if (registrationStatus.equals("FAILED")){
                    Utilities.showAlertMessage(LockRegistrationActivity.this,
                            getResources().getString(R.string.lock_verification_title),
                            getResources().getString(R.string.lock_verification_timeout));

                    Intent resumeScanIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    resumeScanIntent.putExtra("SCAN_CONTROL_SWITCH", 0);

                    LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(resumeScanIntent);

                }
                else {
                    Core core = Core.getInstance();

                    // Clearing the id and zeroing the count means the next tick only dismisses the
                    // HUD and skips the stop broadcast.
                    core.setLockRegistrationId("");
                    core.setRegistrationRunning(false);
                    mDismissCount = 0;

                    // Asks the Bluetooth LE side to drop the GATT link before the success screen
                    // opens.
                    LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(new Intent(LeConstant.GATT_DISCONNECT_LOCK));

                    Intent mainLockInfoIntent = new Intent(context, LockRegSuccessActivity.class);
                    Bundle b = new Bundle();
                    Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");
                    // The success screen receives the lock name at index 0 and the new passcode at
                    // index 1.
                    b.putStringArray("REGISTER_LOCK_SUCCESS_INFO", new String[]{mRegisterLockName, mPasscodeNew.getText().toString()});
                    mainLockInfoIntent.putExtras(b);
                    startActivity(mainLockInfoIntent);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Hides the soft keyboard through the focused view's window token, if any view has focus,
        // before the receiver is removed.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Pairs with the registration in onCreate, so that the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    // Ticks once a second: counts down in the HUD, shows the failure text for the last
    // four ticks and dismisses the HUD when the count reaches zero.
    private void scheduleDismiss() {
        // Handler() binds to the calling thread's looper; the calls come from the click handler
        // and from the posted runnable, so every tick runs on the main thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                if (0 == mDismissCount){
                    mHud.dismiss();
                    // No status came before the countdown ended: scanning stops as after a
                    // failure.
                    if (Core.getInstance().getLockRegistrationId().length() > 0) {
                        // Only the id is tested here, and it is not cleared.
                        Intent scanIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                        scanIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockRegistrationActivity.this).sendBroadcast(scanIntent);
                    }
                }
                else if (mDismissCount < 5 && mDismissCount > 0) {
                    mHud.setLabel(getResources().getString(R.string.lock_registration_sync_failed_title));
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_try_again));
                    mDismissCount--;
                    scheduleDismiss();
                }
                else {
                    // The decrement happens before the label update, so the tick from 24 shows 19
                    // and the tick from 5 shows 0.
                    mDismissCount--;
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + (mDismissCount - 4));
                    scheduleDismiss();
                }
            }
        }, 1000);
    }

    private static IntentFilter lockRegistrationIntentFilter(){
        // Limits the receiver to the registration-status action alone.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LockConstant.LOCK_REGISTRATION_STATUS);
        return intentFilter;
    }

}
