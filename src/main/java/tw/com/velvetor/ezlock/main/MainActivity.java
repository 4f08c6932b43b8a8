/*
 * Boots the app and hosts its lock list, key list, record list and lock control in one fragment
 * container. onCreate loads or creates the owner setting and copies it into the Core singleton,
 * asks for permissions, wires the four buttons, then starts and binds LockService. Once bound,
 * reloadLockList pushes the stored locks into the service. State reaches other components as local
 * broadcasts: the background flag comes from the screen counter and onResume, and disconnect,
 * connect and scan requests are sent when a lock is picked. mLockService is null until binding
 * finishes, so reloadLockList runs only from onServiceConnected or behind a null check.
 */
package tw.com.velvetor.ezlock.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import java.util.UUID;

import tw.com.velvetor.ezlock.Key.KeyContent;
import tw.com.velvetor.ezlock.Key.KeyFragment;
import tw.com.velvetor.ezlock.Lock.ControlFragment;
import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.Lock.LockContent;
import tw.com.velvetor.ezlock.Lock.LockFragment;
import tw.com.velvetor.ezlock.Lock.Scan.LockScanActivity;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Record.RecordContent;
import tw.com.velvetor.ezlock.Record.RecordFragment;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Setting;

/**
 * The app's start: stores the owner setting on first run, starts and binds LockService and shows
 * the lock list, the key list, the record list or the control of the selected lock.
 */
public class MainActivity extends AppCompatActivity implements LockFragment.OnListFragmentInteractionListener,
        KeyFragment.OnListFragmentInteractionListener, RecordFragment.OnListFragmentInteractionListener {

    /**
     * Tag given to every Log call in this class.
     */
    private static final String logTitle = "MainActivity";

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes and any read must handle null.
     */
    private LockService mLockService;

    /**
     * Counts the app's started screens: the app is in background only when none of them is
     * started, not while it opens one of its own screens.
     */
    private final Application.ActivityLifecycleCallbacks mScreenCounter = new Application.ActivityLifecycleCallbacks() {
        // Counts started activities across the whole app, because the callbacks are registered on
        // the Application rather than on this activity alone.
        private int mStartedScreens = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment compares the old value, so only the step from 0 to 1 reports
            // foreground. Opening LockScanActivity starts it before this screen stops, so the
            // count goes 1, 2, 1 and no broadcast fires.
            if (mStartedScreens++ == 0) {
                sendAppInBackground(LockConstant.NOT_IN_BACKGROUND);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Pre-decrement compares the new value, so only the step from 1 to 0 reports
            // background, which is when the last started screen stops.
            if (--mStartedScreens == 0) {
                sendAppInBackground(LockConstant.IN_BACKGROUND);
            }
        }

        // The remaining lifecycle events do not change how many screens are started, so they are
        // left empty.
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(logTitle, "onServiceConnected");
            mLockService = ((LockService.LocalBinder) service).getService();
            mLockService.initialize();
            reloadLockList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(logTitle, "onServiceDisconnected");
            // Cleared so that onResume and onActivityResult skip the reload until the service
            // binds again.
            mLockService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered before this activity's own onStart, so this screen's start is the first one
        // counted.
        getApplication().registerActivityLifecycleCallbacks(mScreenCounter);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The shared adapter is opened with the application context before it is read, as
        // reloadLockList also does.
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(getApplicationContext());
        Setting setting = dbAdapter.getSetting();
        // First run: store the owner setting with a new owner id and every option on.
        if (setting.getId() == null) {
            // The setting is read back after the insert, so Core receives the values as they were
            // stored.
            dbAdapter.insertSetting(new Setting(null, 1, 1, 1, UUID.randomUUID().toString()));
            setting = dbAdapter.getSetting();
        }
        Core core = Core.getInstance();
        core.setOwnerId(setting.getOwnerID());
        // The stored flags are ints and any nonzero value counts as enabled, so the first-run
        // value of 1 becomes true.
        core.setNotificationEnabled(setting.getNotification() != 0);
        core.setTouchUnlockEnabled(setting.getTouchUnlock() != 0);
        core.setNearfieldUnlockEnabled(setting.getNearfieldUnlock() != 0);
        Log.d(logTitle, "ownerId=" + setting.getOwnerID());

        // Scanning needs the location permission and EmailHelper writes to external storage.
        core.setCoarseLocAccessGranted(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!core.isCoarseLocAccessGranted() || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together whenever either one is missing, under
            // request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }

        findViewById(R.id.locksButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(LockFragment.newInstance(1));
            }
        });
        findViewById(R.id.keysButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(KeyFragment.newInstance(1));
            }
        });
        findViewById(R.id.recordsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(RecordFragment.newInstance(1));
            }
        });
        findViewById(R.id.addLockButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LockScanActivity.class));
            }
        });

        // On recreation the fragment manager restores the fragment that was shown, so the lock
        // list is added only on first creation.
        if (savedInstanceState == null) {
            showFragment(LockFragment.newInstance(1));
        }

        Intent serviceIntent = new Intent(this, LockService.class);
        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy.
        startService(serviceIntent);
        bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-reads the permission state instead of the grant arrays, so the result holds whatever
        // subset or order the dialog returned. Only location access is recorded in Core.
        Core.getInstance().setCoarseLocAccessGranted(ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");
        // Resuming also reports foreground directly, alongside the screen counter.
        sendAppInBackground(LockConstant.NOT_IN_BACKGROUND);
        if (mLockService != null) {
            reloadLockList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTitle, "onDestroy");
        getApplication().unregisterActivityLifecycleCallbacks(mScreenCounter);
        unbindService(mServiceConnection);
    }

    private void sendAppInBackground(int background) {
        Intent intent = new Intent(LockConstant.APP_IN_BACKGROUND);
        intent.putExtra("Background", background);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTitle, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // The null check guards reloadLockList, which calls the service directly. Request codes
        // other than 10 and 100 are ignored.
        if (requestCode == 10 && mLockService != null) {
            // UpdateLockActivity returns: rebuild the list from the stored locks.
            reloadLockList();
        } else if (requestCode == 100) {
            // UpdateKeyActivity returns: a new fragment reads the keys again.
            showFragment(KeyFragment.newInstance(1));
        }
    }

    /**
     * Rebuilds the service's connect list from the stored locks. LockFragment picks its layout
     * only when its view is made, so a shown lock list is replaced by a new one.
     */
    private void reloadLockList() {
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        // UpdateLockActivity closes the shared adapter, so it is opened again first.
        dbAdapter.open(getApplicationContext());
        mLockService.reloadLockServiceLockConnectList(dbAdapter.getLockList(), true);
        // Only a lock list that is currently shown gets rebuilt; the key, record or control screen
        // stays as it is.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof LockFragment) {
            showFragment(LockFragment.newInstance(1));
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes any fragment already in the container, so only one screen shows at a
        // time. commit schedules the change rather than applying it immediately.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    @Override
    public void onListFragmentInteraction(LockContent.LockItem item) {
        Log.d(logTitle, "onListFragmentInteraction lock=" + item.deviceName);
        // Any live link ends first, so the chosen lock is connected afresh.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(LeConstant.GATT_DISCONNECT_LOCK));
        // Sent at once, so the lock is selected before the control stage lets a scan connect it.
        Intent connectIntent = new Intent(LockConstant.LOCK_SET_CONNECTION_DEVICE);
        Bundle bundle = new Bundle();
        // Packs the word "Connect" and the chosen lock's device name into one string array under
        // CONNECTION_INFO.
        bundle.putStringArray("CONNECTION_INFO", new String[]{"Connect", item.deviceName});
        connectIntent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(connectIntent);

        // The control stage is set in Core before the scan broadcast below is delivered.
        Core.getInstance().setLockViewStage(LockConstant.LOCK_VIEW_CONTROL);

        Intent scanIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
        scanIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
        // Sent asynchronously, unlike the two broadcasts above, so receivers get it after this
        // method returns, when the disconnect, the device choice and the stage are already in
        // place.
        LocalBroadcastManager.getInstance(this).sendBroadcast(scanIntent);

        showFragment(ControlFragment.newInstance());
    }

    @Override
    public void onListFragmentInteraction(KeyContent.KeyItem item) {
        // Picking a key or a record only writes a log line and changes no screen or state.
        Log.d(logTitle, "onListFragmentInteraction key=" + item.keyName);
    }

    @Override
    public void onListFragmentInteraction(RecordContent.RecordItem item) {
        Log.d(logTitle, "onListFragmentInteraction record=" + item.id);
    }
}
