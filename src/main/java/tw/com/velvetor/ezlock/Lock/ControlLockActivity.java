/*
 * Full-screen control for one lock, opened with a two-string extra holding the lock's device name
 * and display name. onCreate records the control view stage in the Core singleton, broadcasts a
 * scan-control switch set to 1, selects the matching LockConnect from Core's list, and wires a
 * toggle button that works like the one in ControlFragment. Between onResume and onPause it marks
 * Core as in the foreground and listens for lock-status and alert broadcasts. An alert titled
 * REMOVE_KEY gets its own dialog that, for guest ownership, returns to MainActivity, while the
 * back key and onBackPressed are both swallowed.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;
import tw.com.velvetor.ezlock.model.LockConnect;

public class ControlLockActivity extends AppCompatActivity {
    private static final String logTitle = "ControlLockActivity";
    private boolean mIsInBackground;
    private Button mControlButton;
    private Integer mControlButtonStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_lock);

        Bundle bundle = this.getIntent().getExtras();
        // Index 0 is the device name used to find the LockConnect; index 1 is the name shown in
        // the toolbar.
        String[] connInfo = bundle.getStringArray("CONTROL_LOCK_NAME");
        String lockDeviceName = connInfo[0];
        String lockName = connInfo[1];
        Log.d(logTitle, "ControlLockActivity lockName="+lockName+" lockDeviceName="+lockDeviceName);

        // Within this class, only the guest REMOVE_KEY path later sets the stage back to
        // LOCK_VIEW_NONE.
        Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_CONTROL);

        // Scan and Control
        final Intent intent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
        intent.putExtra("SCAN_CONTROL_SWITCH", 1);
        // LocalBroadcastManager delivers this to receivers registered in this process, on the main
        // thread, after the call returns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The first LockConnect whose device name matches is selected; if none matches, Core keeps
        // whatever selection it already had.
        for (LockConnect lockConnect:Core.getInstance().getLockConnectList()) {
            if (lockConnect.getLockDeviceName().equals(lockDeviceName)) {
                Core.getInstance().setSelectedLockConnect(lockConnect);
                break;
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Non-null only because setSupportActionBar ran just before with the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(lockName);

        mControlButton = findViewById(R.id.controlButton);
        mControlButton.setBackgroundResource(R.mipmap.ic_bluetooth);
        mControlButtonStatus = LockConstant.STATUS_DISCONNECTED;
        mControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent actionIntent;

                // Same toggle rule as ControlFragment: closed sends unlock, open sends lock,
                // disconnected does nothing.
                switch (mControlButtonStatus) {
                    case LockConstant.STATUS_CLOSE_LOCK:
                        actionIntent = new Intent(LeConstant.GATT_UNLOCK_DOOR);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionIntent);
                        break;

                    case LockConstant.STATUS_OPEN_LOCK:
                        actionIntent = new Intent(LeConstant.GATT_LOCK_DOOR);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionIntent);
                        break;
                }
            }
        });
    }

    /////////////////////////////////////////
    // Android Life Cycle
    /////////////////////////////////////////

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(logTitle, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        // Core's background flag is true whenever this screen is paused and false while it is
        // resumed.
        Core.getInstance().setInBackground(true);
        // Unregistered on pause, so status and alert broadcasts sent while the screen is paused
        // are not applied to the button.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        Core.getInstance().setInBackground(false);

        //註冊事件
        LocalBroadcastManager.getInstance(this).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    @Override
    public void onBackPressed() {
        Log.i(logTitle, "onBackPressed");

        // Prevent back pressed
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(logTitle, "onKeyDown keyCode="+keyCode);
        // Returning true for KEYCODE_BACK consumes the key, so default back handling never runs;
        // every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    ////////////////////////////////////////////
    // LockControlBroadcastReceiver
    ////////////////////////////////////////////
    private final BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(LeConstant.GATT_LOCK_STATUS)) {
                // A missing LOCK_STATUS extra is read as open, as in ControlFragment.
                final int lockStatus = intent.getIntExtra("LOCK_STATUS", LockConstant.STATUS_OPEN_LOCK);
                Log.d(logTitle, "LockControlReceiver LOCK_STATUS=" + lockStatus);

                switch (lockStatus) {
                    case LockConstant.STATUS_CLOSE_LOCK:
                        mControlButton.setBackgroundResource(R.mipmap.ic_locked);
                        mControlButtonStatus = LockConstant.STATUS_CLOSE_LOCK;
                        break;

                    case LockConstant.STATUS_OPEN_LOCK:
                        mControlButton.setBackgroundResource(R.mipmap.ic_unlock);
                        mControlButtonStatus = LockConstant.STATUS_OPEN_LOCK;
                        break;

                    // Unlike ControlFragment, the title is left as it is; only the icon and the
                    // stored status are reset.
                    default:
                        mControlButton.setBackgroundResource(R.mipmap.ic_bluetooth);
                        mControlButtonStatus = LockConstant.STATUS_DISCONNECTED;
                        break;
                }

            }
            else if(action.equals(LeConstant.GATT_ALERT_MESSAGE)) {
                Log.d(logTitle, "LockControlReceiver GATT_ALERT_MESSAGE -->");
                String[] messageInfo = intent.getExtras().getStringArray("ALERT_MESSAGE_INFO");
                final String title = messageInfo[0];
                final String message = messageInfo[1];
                // This payload needs a third element for ownership; a two-element array, the shape
                // ControlFragment reads, would throw ArrayIndexOutOfBoundsException here.
                final String ownership = messageInfo[2];
                Log.d(logTitle, "GATT_ALERT_MESSAGE title="+title);
                Log.d(logTitle, "GATT_ALERT_MESSAGE message="+message);
                Log.d(logTitle, "GATT_ALERT_MESSAGE ownership="+ownership);

                // The title string doubles as a command: REMOVE_KEY shows the key-expired dialog
                // with the sent message instead of the raw title.
                if(title.equals("REMOVE_KEY")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ControlLockActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.key_expired_title));
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only guest ownership leaves the screen, by resetting the view stage
                            // and starting MainActivity; startActivity alone does not finish this
                            // activity. For other ownership, OK just closes the dialog.
                            if(ownership.equals("guest")) {
                                Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_NONE);
                                Intent refresh = new Intent(ControlLockActivity.this, MainActivity.class);
                                startActivity(refresh);
                            }
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                else {
                    // Every other title goes to the shared Utilities helper, not the private
                    // method below.
                    Utilities.showAlertMessage(ControlLockActivity.this, title, message);
                }
            }
        }
    };

    /**
     * Builds a dialog from the given title and message; its only button closes it with no further
     * action.
     */
    private void showAlertMessage(String title, String message) {
        // Pop out alert dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Registers the same two actions as ControlFragment, so both screens react to the same
     * broadcasts.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeConstant.GATT_LOCK_STATUS);
        intentFilter.addAction(LeConstant.GATT_ALERT_MESSAGE);
        return intentFilter;
    }

}
