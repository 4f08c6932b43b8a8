/*
 * Asks the user for the lock's current passcode and waits for the lock to accept it before letting
 * registration go on. A passcode of at least six characters is stored in the Core singleton
 * together with the lock name, which serves as the verification id. The code then opens a progress
 * HUD, starts the once-a-second ticker in scheduleDismiss and broadcasts a scan-control switch of
 * 1. A local receiver for the verification status handles the reply: on "FAILED" it closes the
 * HUD, shows an alert and sends switch 0. Otherwise it asks for a GATT disconnect and opens either
 * the registration screen or LockRegShowActivity. The ticker and the receiver share mDismissCount
 * and the verification id in Core.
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

public class LockVerificationActivity extends AppCompatActivity {

    private static final String logTitle = "LockVerification";
    /**
     * Countdown shared with the ticker; the Next handler sets it to 24, and the receiver sets it
     * to 0 on either outcome, so the ticker stops at its next run.
     */
    private int mDismissCount = 0;
    private KProgressHUD mHud;
    private EditText mPasscodeText;
    private Button mNextButton;
    private Button mCancelButton;
    /**
     * Taken from the VERIFY_LOCK_NAME extra and passed on as the lock name to whichever screen
     * follows a successful check.
     */
    private String mVerifyLockName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_lock_verification);

        Core core = Core.getInstance();
        // Marks a registration flow as running in Core as soon as this screen opens; the
        // registration screen clears the flag on success.
        core.setRegistrationRunning(true);
        core.setLockViewStage(LockConstant.LOCK_VIEW_VERIFICATION);

        Log.d(logTitle, "lockVerificationId=" + core.getLockVerificationId() + " lockRegistrationId=" + core.getLockRegistrationId());

        // The lock name also serves as the verification id, which the Next handler sets.
        mVerifyLockName = getIntent().getExtras().getString("VERIFY_LOCK_NAME");

        mPasscodeText = findViewById(R.id.passcode_edit_text);
        assert mPasscodeText != null;

        mNextButton = findViewById(R.id.next_button);
        assert mNextButton != null;
        // Next stays disabled and grey until Enter is pressed in the passcode field.
        mNextButton.setEnabled(false);
        mNextButton.setBackgroundResource(R.color.colorLightGrey);

        mCancelButton = findViewById(R.id.cancel_button);
        assert mCancelButton != null;

        mPasscodeText.setBackgroundResource(R.color.colorPasscode);
        mPasscodeText.setText("");
        mPasscodeText.requestFocus();

        mPasscodeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every touch event, so any touch clears the typed passcode; returning
                // false keeps the field's own touch handling.
                mPasscodeText.setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mPasscodeText, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });

        mPasscodeText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key code is checked, so both the key-down and key-up events of Enter
                // enable Next.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d(logTitle, "KEYCODE_ENTER");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mNextButton.setEnabled(true);
                    mNextButton.setBackgroundResource(R.color.colorGreen);
                }
                return false;
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Core core = Core.getInstance();

                // The empty check comes before the length check, so an empty field gets its own
                // message rather than the six-digit one.
                if (mPasscodeText.getText().toString().equals("")){
                    Utilities.showAlertMessage(LockVerificationActivity.this,
                            getResources().getString(R.string.lock_verification_failed_title),
                            getResources().getString(R.string.lock_verification_passcode_empty));

                }
                else if (mPasscodeText.getText().length() < 6){
                    // This code checks only the length: "12345" is rejected and "1234567" is
                    // accepted.
                    Utilities.showAlertMessage(LockVerificationActivity.this,
                            getResources().getString(R.string.lock_verification_failed_title),
                            getResources().getString(R.string.lock_verification_passcode_6_digits));
                }
                else {
                    // The passcode and the verification id go into Core before scanning starts; a
                    // non-empty id marks the check as pending for the zero tick.
                    core.setPasscode(mPasscodeText.getText().toString());
                    core.setLockVerificationId(mVerifyLockName);

                    // As in registration, the detail counts down from 20 to 0 over 20 seconds,
                    // then four ticks show the failure text, and the HUD closes at about 25
                    // seconds.
                    mDismissCount = 24;
                    mHud = KProgressHUD.create(LockVerificationActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getResources().getString(R.string.lock_verification_progress_title))
                            .setDetailsLabel(getResources().getString(R.string.lock_verification_progress_detail) + " " + (mDismissCount - 4));
                    mHud.show();

                    scheduleDismiss();

                    Intent intent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    // Switch value 1 begins the attempt; the failure path and the timeout path
                    // send 0.
                    intent.putExtra("SCAN_CONTROL_SWITCH", 1);
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(intent);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen; onDestroy then unregisters the receiver.
                finish();
            }
        });

        // Registered for the activity's whole life, so a status is still handled while a later
        // screen started from here is on top.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockVerifyBroadcastReceiver, lockVerificationIntentFilter());

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockVerifyBroadcastReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver mLockVerifyBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(logTitle, "action=" + action);
            Bundle bundle = intent.getExtras();
            // Only the first element of the array is read as the status.
            String[] passVerifyStatus = bundle.getStringArray("PASSCODE_VERIFY_STATUS");

            if (action == LockConstant.LOCK_VERIFICATION_STATUS) {

                if (passVerifyStatus[0].equals("FAILED")){
                    // The HUD is closed at once and the count zeroed, so the next tick finds zero,
                    // sees the id cleared below and sends nothing more.
                    mDismissCount = 0;
                    mHud.dismiss();

                    String verificationStr = getResources().getString(R.string.lock_verification_passcode_incorrect);
                    Utilities.showAlertMessage(LockVerificationActivity.this,
                            getResources().getString(R.string.lock_verification_title),
                            verificationStr);

                    // Clearing the id here keeps the zero tick from repeating the stop broadcast.
                    Core.getInstance().setLockVerificationId("");
                    Intent scanIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                    scanIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(scanIntent);


                }
                else {

                    // On success the HUD is not dismissed here; the zeroed count makes the next
                    // tick close it, and the cleared id skips the stop broadcast.
                    Core.getInstance().setLockVerificationId("");
                    mDismissCount = 0;
                    LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(new Intent(LeConstant.GATT_DISCONNECT_LOCK));

                    // Core's passcode-input flag chooses the next screen: when it is on, the
                    // registration screen asks for a new passcode; otherwise LockRegShowActivity
                    // opens. Either screen receives the lock name.
                    if (Core.getInstance().isPasscodeInputOn()) {
                        Intent mainLockRegistrationIntent = new Intent(context, LockRegistrationActivity.class);
                        Bundle b = new Bundle();
                        b.putString("REGISTER_LOCK_NAME", mVerifyLockName);
                        mainLockRegistrationIntent.putExtras(b);
                        // Started with request code 10; this screen is not finished and stays
                        // beneath it.
                        startActivityForResult(mainLockRegistrationIntent, 10);
                    }
                    else {
                        Intent mainLockRegistrationShowIntent = new Intent(context, LockRegShowActivity.class);
                        Bundle regShowBundle = new Bundle();
                        regShowBundle.putString("REG_SHOW_LOCK_NAME", mVerifyLockName);
                        mainLockRegistrationShowIntent.putExtras(regShowBundle);
                        startActivity(mainLockRegistrationShowIntent);
                    }
                }
            }
        }
    };

    // Ticks once a second: counts down in the HUD, shows the failure text for the last
    // four ticks and dismisses the HUD when the count reaches zero.
    private void scheduleDismiss() {
        // Handler() binds to the calling thread's looper; since every call comes from the main
        // thread, every tick runs there as well.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                if (0 == mDismissCount){
                    mHud.dismiss();
                    // No status came before the countdown ended: stop the verification as a
                    // failure does.
                    if (Core.getInstance().getLockVerificationId().length() > 0) {
                        // Clearing the id ends the pending state, so a status that arrives later
                        // does not find a verification still in progress in Core.
                        Core.getInstance().setLockVerificationId("");
                        Intent scanIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                        scanIntent.putExtra("SCAN_CONTROL_SWITCH", 0);
                        LocalBroadcastManager.getInstance(LockVerificationActivity.this).sendBroadcast(scanIntent);
                    }
                }
                else if (mDismissCount < 5 && mDismissCount > 0) {
                    mHud.setLabel(getResources().getString(R.string.lock_verification_sync_failed));
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_verification_try_again));
                    mDismissCount--;
                    scheduleDismiss();
                }
                else {
                    // The decrement happens before the label update, so the tick from 24 shows 19
                    // and the tick from 5 shows 0.
                    mDismissCount--;
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_verification_progress_detail) + " " + (mDismissCount - 4));
                    scheduleDismiss();
                }
            }
        }, 1000);
    }

    private static IntentFilter lockVerificationIntentFilter(){
        // Limits the receiver to the verification-status action alone.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LockConstant.LOCK_VERIFICATION_STATUS);
        return intentFilter;
    }

}
