/*
 * Runs Bluetooth LE discovery for lock devices, decides from shared state in the Core singleton
 * which advertising lock to connect and in which mode, and relays lock commands, statuses and
 * registration results between the LeGatt connector, the local database and the screens through
 * local broadcasts. Binding only returns the binder: nothing runs until a client calls
 * initialize(), which registers the broadcast receiver, opens the database, resets the Core
 * connection IDs, starts scanning and starts two self-reposting Handler loops, one every 1000 ms
 * and one every 500 ms. Each accepted scan result passes a name filter, then processScanResult,
 * which lazily creates the shared LeGatt and posts a connect, and then a GATT_SCANNED_LOCK
 * broadcast. The receiver turns incoming actions into LeGatt commands or database writes, and
 * close(), called from onUnbind, stops the scan, drops pending work on the service Handler,
 * cancels the connection and unregisters the receiver.
 */
package tw.com.velvetor.ezlock.main;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.ezlock.Key.KeyConstant;
import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.bluetoothLE.LeGatt;
import tw.com.velvetor.ezlock.bluetoothLE.LeUtilities;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.LockConnect;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Setting;
import tw.com.velvetor.ezlock.model.Task;

/**
 * Bound service that owns scanning and connection policy; on API 23 and later scanning goes
 * through BluetoothLeScanner with a service-UUID filter, and below that through the adapter's
 * legacy startLeScan with only the name filter.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockService extends Service {
    private final static String logTitle = "LockService";
    /**
     * Same-process clients cast the IBinder to LocalBinder and call getService() to reach this
     * instance, then call initialize() themselves.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Static, so it is shared by every instance of this class; it is created on the first accepted
     * scan result and set back to null by close(), which is why every use checks for null first.
     */
    private static LeGatt mLeGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private Setting mSetting;
    private DbAdapter mDbAdapter;
    /**
     * Forwarded to LeGatt by setIsOpenLock and read again when a posted normal-mode connect runs,
     * so a value set between posting and running still takes effect.
     */
    private boolean mIsOpenLock = false;
    /**
     * Pending sensitivity level from LOCK_ADJUST_SENSITIVITY; it is cleared to 0 once the command
     * is sent or when LeGatt reports an UpdateSensitivity update.
     */
    private int mSensitivityValue = 0;
    private int mScanCounter = 0;
    private int mMonitorBleScanCounter = 0;
    /**
     * Only GATT_UPDATE_TIMESTAMP changes it, setting it to true; its current value is passed into
     * every normal-mode connectLock call.
     */
    private boolean mIsTimestampUpdated = false;
    /**
     * Number of consecutive one-second monitor ticks on which the GATT link was CONNECTED but had
     * not yet passed security.
     */
    private int mConnectionStatusCounter = 0;
    /**
     * Tick counter for the guest-key expiry check: it climbs to 60 and the check runs on the next
     * tick, so with the 1000 ms loop the check runs about every 61 seconds.
     */
    private int mScheduleKeyValidationCount = 0;

    /**
     * A fresh random value on every initialize() call.
     */
    public UUID serviceUUID;
    private LocalBroadcastManager localBroadcastManager;
    private Handler mHandler;
    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallBack;
    private ScanState mScanState;
    private enum ScanState {
        SCAN_READY, SCAN_RUNNING, SCAN_COMPLETED, SCAN_DISABLED
    }
    /**
     * Returns false without registering the receiver, opening the database or starting any loop
     * when no BluetoothManager or adapter can be obtained, so callers must check the result before
     * relying on scanning. The order matters: mHandler has to exist before scanLeDevice and the
     * two monitor loops run, and the Core IDs have to be reset before scanning so a stale ID
     * cannot trigger a connect.
     */
    public boolean initialize() {
        serviceUUID = UUID.randomUUID();
        Log.i(logTitle, "initialize");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(logTitle, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(logTitle, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Registered here and removed in close(); this receiver is what turns broadcasts from
        // LeGatt and the screens into commands.
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, serviceIntentFilter());
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(this.getApplicationContext());
        mSetting = mDbAdapter.getSetting();
        // new Handler() binds to the calling thread's looper, so initialize() has to be called on
        // a looper thread; both polling loops and the delayed scan restarts run there.
        mHandler = new Handler();
        mScanState = ScanState.SCAN_READY;
        // Emptying the three IDs means no scan result can match them, because
        // checkScannedDeviceBeforeAdd rejects empty names; a null selection also keeps the
        // control-stage connect from firing.
        Core core = Core.getInstance();
        core.setRssiLevel(0);
        core.setLockRegistrationId("");
        core.setLockVerificationId("");
        core.setHwVersionCheckID("");
        core.setSelectedLockConnect(null);
        // Only API 23 and later build this callback; on older releases it stays null and
        // scanLeDevice uses mLeScanCallBack instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mScanCallBack = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    String deviceName = result.getDevice().getName();
                    // The name check runs before anything else, so unnamed devices and devices
                    // whose names lack one of the three accepted substrings never reach
                    // processScanResult or the broadcast.
                    if (deviceName != null && checkScannedDeviceBeforeAdd(deviceName)) {
                        Log.d(logTitle, "ScanCallback deviceName=" + deviceName + " rssi=" + result.getRssi());
                        processScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        addScannedLockToList(result.getDevice());
                    }
                }
                // Scans use a report delay of 0, so matches arrive one by one through
                // onScanResult; batched results are only handed to the superclass.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    switch (errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.e(logTitle, "onScanFailed: SCAN_FAILED_ALREADY_STARTED");
                            break;
                        // On a registration failure any connect in progress is dropped first, then
                        // after 1000 ms the adapter is switched off and Core is flagged to restart
                        // Bluetooth.
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.e(logTitle, "onScanFailed: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            if (mLeGatt != null && Core.getInstance().isConnecting())
                            {
                                Core.getInstance().setConnecting(false);
                                mLeGatt.disconnectLock();
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothAdapter.getDefaultAdapter().disable();
                                    Core.getInstance().setRestartBLE(true);
                                    // Clears the scanning flag if the adapter still reports
                                    // enabled at this point; once it reports off, scanLeDevice
                                    // only logs and the flag stays as it was.
                                    scanLeDevice(false);
                                }
                            }, 1000);
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.e(logTitle, "onScanFailed: SCAN_FAILED_FEATURE_UNSUPPORTED");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.e(logTitle, "onScanFailed: SCAN_FAILED_INTERNAL_ERROR");
                            break;
                    }
                }
            };
        }
        Log.d(logTitle, "isCoarseLocAccessGranted=" + core.isCoarseLocAccessGranted());
        // Scanning and both polling loops start only after every field above is set, because each
        // of them reads mHandler, mBluetoothAdapter or mDbAdapter.
        scanLeDevice(true);
        monitorBackgroundTask();
        monitorLockStatusTask();

        return true;
    }
    public boolean getIsOpenLock() {
        return mIsOpenLock;
    }

    /**
     * Stores the flag for later connects and pushes it to LeGatt right away when a connector
     * already exists.
     */
    public void setIsOpenLock(boolean enable) {
        mIsOpenLock = enable;
        if (mLeGatt != null) {
            mLeGatt.setIsOpenLock(enable);
        }
    }
    /**
     * Builds one LockConnect per stored lock that has a key, copying lock settings and the first
     * key returned for that lock; further keys for the same lock are ignored. The flags are mapped
     * from ints: editable and registered are true for any nonzero value, and touch counts as
     * disabled for every value except 1, so both 0 and 2 give true. An empty lock list gives an
     * empty result.
     */
    private ArrayList<LockConnect> refreshLockConnectList(ArrayList<Lock> lockList)
    {
        Log.i(logTitle, "refreshLockConnectList");
        ArrayList<LockConnect> lockConnectList = new ArrayList<>();
        if (lockList.size() > 0) {
            for(Lock lock: lockList) {
                LockConnect lockConnect = new LockConnect();
                lockConnect.setLockName(lock.getName());
                lockConnect.setLockDeviceName(lock.getDeviceName());
                lockConnect.setLockOwnerID(lock.getOwnerID());
                lockConnect.setLockAutoLockTime(lock.getAutoLockTime());
                lockConnect.setLockEditable(lock.getEditable() != 0);
                lockConnect.setLockRegistered(lock.getRegistered() != 0);
                lockConnect.setLockTouchDisabled(lock.getTouchEnabled() != 1);
                lockConnect.setLockInDatabase(true);
                lockConnect.setLockStatus(LockConstant.STATUS_DISCONNECTED);
                // Status and battery start as disconnected and 0; live values come from later
                // connections.
                lockConnect.setBattery(0);

                // Only locks that have at least one key are listed
                mDbAdapter.open(getApplicationContext());
                ArrayList<Key> keys = mDbAdapter.getKeyListForLock(lock.getDeviceName());
                if (keys.size() > 0) {
                    Key key = keys.get(0);
                    lockConnect.setKeyEncryptedKey(key.getEncryptedKey());
                    lockConnect.setKeyAssignedSlot(key.getAssignedSlot());
                    lockConnect.setKeyType(key.getType());
                    lockConnect.setKeyMasterID(key.getMasterID());
                    lockConnect.setKeyUUID(key.getUuid());
                    Log.i(logTitle, "refreshLockConnectList keyAssignedSlot=" + key.getAssignedSlot() +
                        " keyType=" + key.getType() + " keyMasterID=" + key.getMasterID());
                    lockConnectList.add(lockConnect);
                }
            }
        }
        return lockConnectList;
    }

    /**
     * The old list is cleared in place before being replaced, so anyone still holding the previous
     * list object sees it empty. With isRefresh the new list is broadcast as
     * LOCKCONNECT_LIST_REFRESH under the extra "LockConnectList".
     */
    public void reloadLockServiceLockConnectList(ArrayList<Lock> lockList, boolean isRefresh) {
        Log.i(logTitle, "reloadLockServiceLockConnectList");
        Core core = Core.getInstance();
        core.getLockConnectList().clear();
        core.setLockConnectList(refreshLockConnectList(lockList));
        if (isRefresh) {
            Intent lockListRefreshIntent = new Intent(LockConstant.LOCKCONNECT_LIST_REFRESH);
            lockListRefreshIntent.putParcelableArrayListExtra("LockConnectList", core.getLockConnectList());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockListRefreshIntent);
        }
    }
    /**
     * Stops the scan and the monitors, then cancels the connection before dropping references.
     */
    public void close() {
        // The scan is stopped while mBluetoothAdapter is still set, since scanLeDevice needs it.
        scanLeDevice(false);
        if (mHandler != null) {
            // Removes every pending runnable on the service Handler, which ends both polling loops
            // and any delayed scan restart; connects already posted to the main-looper Handler in
            // processScanResult are a separate Handler and are not removed here.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mLeGatt != null) {
            mLeGatt.cancelLockConnection();
        }
        // Because the field is static, the next accepted scan result creates and initializes a
        // connector again through LeGatt.getInstance().
        mLeGatt = null;
        // A null adapter also makes scheduleKeyValidation skip its database work.
        mDbAdapter = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }
    /**
     * Also reached through the GATT_DISCONNECT_LOCK broadcast; it does nothing when no connector
     * exists yet.
     */
    public void cancelCurrentLockConnection()
    {
        if (mLeGatt != null)
        {
            mLeGatt.cancelLockConnection();
        }
    }
    public class LocalBinder extends Binder {

        public LockService getService() {
            return LockService.this;
        }
    }

    /**
     * Each run calls monitorConnection only while Bluetooth is on, but advances the key-validation
     * counter on every tick, so key expiry is checked even with Bluetooth off.
     */
    private void monitorBackgroundTask()
    {
        final long monitorBackgroundPeriod = 1000;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(logTitle, "monitorBackgroundTask");
                if (mBluetoothAdapter.isEnabled()) {
                    monitorConnection();
                }
                scheduleKeyValidation();
                // Each run posts the next one, until close() removes the callbacks.
                monitorBackgroundTask();
            }
        }, monitorBackgroundPeriod);
    }

    /**
     * Polls for auto-unlock every 500 ms and reposts itself the same way as monitorBackgroundTask;
     * close() stops it by clearing the Handler.
     */
    private void monitorLockStatusTask()
    {
        final long monitorLockStatusPeriod = 500;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoUnlockEvent();
                monitorLockStatusTask();
            }
        }, monitorLockStatusPeriod);
    }

    private void autoUnlockEvent() {
        Core core = Core.getInstance();
        Log.d(logTitle, "autoUnlockEvent isInBackground=" + core.isInBackground() + " isSecurityPassed=" + core.isSecurityPassed() +
                " isTouchResponded=" + core.isTouchResponded() + " rssiLevel=" + core.getRssiLevel() + " rssiCPRvel=" + core.getRssiCPRvel() +
                " rssiCprMark=" + core.getRssiCprMark());

        // The key goes into the map only when a lock is selected and security has passed; if no
        // lock is selected or it has no key, the map stays empty.
        Map<String, byte[]> cmdMap = new HashMap<>();
        if (core.getSelectedLockConnect() != null && core.isSecurityPassed()) {
            Log.d(logTitle, "autoUnlockEvent hasEncryptedKey=" + (core.getSelectedLockConnect().getKeyEncryptedKey() != null));
            if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
            }
        }

        // Auto-unlock needs a LeGatt and all five of: app in background, security passed,
        // near-field unlock enabled, RSSI above -70 (-65 passes, -70 and -75 do not), and bit 0 of
        // the lock status clear. Because this runs every 500 ms, the command is sent again on each
        // tick while they all stay true.
        if (mLeGatt != null && core.isInBackground() && core.isSecurityPassed() &&
                core.isNearfieldUnlockEnabled() && (core.getRssiLevel() > -70) &&
                ((core.getLockStatus() & 1) != 1)) {
            // executeLockCmd receives the same map on every 500 ms tick while the conditions hold.
            Log.e(logTitle, "CMD_UNLOCK_DOOR 1");
            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, cmdMap);
        }
    }
    /**
     * Once per cycle this walks every key, and for each guest key whose end time lies before now,
     * queues a deleteKey task for the lock and slot. The counter is reset only when the database
     * adapter exists, so after close() the count stays at 60 and the check would be attempted on
     * every tick.
     */
    private void scheduleKeyValidation() {
        if (mScheduleKeyValidationCount < 60) {
            mScheduleKeyValidationCount++;
        }
        else {
            if (mDbAdapter != null) {
                mDbAdapter.open(getApplicationContext());
                HashMap<String, String> locks = new HashMap<>();
                ArrayList<Key> guestKeys = mDbAdapter.getAllKeyList();
                Setting setting = mDbAdapter.getSetting();
                // Time is taken once per pass, so every key in the same pass is compared against
                // the same instant.
                Timestamp currentTimeStamp = new Timestamp(new Date().getTime());

                if (guestKeys.size()> 0) {
                    for (Key key : guestKeys) {
                        if (key.getType().equals(KeyConstant.KEY_TYPE_GUEST)) {
                            Log.d(logTitle, "scheduleKeyValidation endTime=" + key.getEndTime() + " current=" + currentTimeStamp);
                            // before() is strict, so a key whose end time equals the current
                            // timestamp is not yet treated as expired.
                            if (key.getEndTime().before(currentTimeStamp)) {
                                boolean canAddTask = true;
                                // The task list is read again for each expired key, so a task
                                // inserted earlier in the same pass also blocks a duplicate for
                                // the same lock and slot; a task left from an earlier pass blocks
                                // it as well.
                                ArrayList<Task> tasks = mDbAdapter.getAllTaskList();
                                // A pending task for the same slot of the same lock blocks a new
                                // one.
                                for (Task task : tasks) {
                                    if (task.getAssignedSlot() == key.getAssignedSlot()
                                            && key.getLockDeviceName().equals(task.getLockID())) {
                                        canAddTask = false;
                                        break;
                                    }
                                }
                                if (canAddTask) {
                                    // The task carries everything needed to remove the key later:
                                    // lock device name, slot, encrypted key and key UUID, with the
                                    // key's name as the message.
                                    Task task = new Task();
                                    task.setLockID(key.getLockDeviceName());
                                    task.setAssignedSlot(key.getAssignedSlot());
                                    task.setKeyEncryptedID(key.getEncryptedKey());
                                    task.setKeyID(key.getUuid());
                                    task.setMessage(key.getName());
                                    task.setEvent("deleteKey");
                                    mDbAdapter.insertTask(task);
                                }
                            }
                        }
                    }
                }
                mScheduleKeyValidationCount = 0;
            }
        }
    }
    /**
     * Limits how long a link may stay connected without passing security. Each one-second tick in
     * CONNECTED adds 1 up to 20; on the 21st tick the connection is cancelled, and again on each
     * later tick while the status stays CONNECTED, because the counter is reset only when the
     * status becomes DISCONNECTED or PASSED_SECURITY. Other statuses leave the counter unchanged.
     */
    private void monitorConnection() {
        final int LOCK_CONNECT_MAX_MONITOR_COUNT = 20;
        if (mLeGatt != null) {
            switch (mLeGatt.getGattStatus()) {
                case LeConstant.STATUS_DISCONNECTED:
                    mConnectionStatusCounter = 0;
                    break;
                case LeConstant.STATUS_CONNECTED:
                    Log.d(logTitle, "monitorConnection STATUS_CONNECTED mConnectionStatusCounter=" + mConnectionStatusCounter);
                    if (mConnectionStatusCounter < LOCK_CONNECT_MAX_MONITOR_COUNT) {
                        mConnectionStatusCounter++;
                    }
                    else {
                        mLeGatt.cancelLockConnection();
                    }
                    break;
                case LeConstant.STATUS_PASSED_SECURITY:
                    mConnectionStatusCounter = 0;
                    break;
            }
        }
    }
    /**
     * The fixed ID 1 makes each notification replace the previous one; both builders set the same
     * category, auto-cancel and private visibility, and only the builder class depends on the API
     * level.
     */
    private void showNotification(String title, String msg) {
        int notifyID = 1;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification = new Notification.Builder(this)
                    .setCategory("msg")
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
        }
        else {
            notification = new NotificationCompat.Builder(this)
                    .setCategory("msg")
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build();
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyID, notification);
    }
    /**
     * Turning the scan on while Core already reports scanning returns at once, so repeated start
     * requests do not register the callback twice; stop requests always go through. When the
     * adapter is missing or off, nothing changes, not even Core's scanning flag, so a stop issued
     * with Bluetooth off leaves the flag set.
     */
    public void scanLeDevice(final boolean enable) {
        Core core = Core.getInstance();
        Log.d(logTitle, "scanLeDevice enable=" + enable + " isLeScanning=" + core.isLeScanning());
        if (core.isLeScanning() && enable)
        {
            Log.d(logTitle, "scanLeDevice isScanning on");
            return;
        }
        if ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) {
            // The legacy path has no filter, so the name check in mLeScanCallBack is the only
            // selection.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (enable)
                {
                    core.setLeScanning(true);
                    Log.d(logTitle, "scanLeDevice mBluetoothAdapter startLeScan");
                    mBluetoothAdapter.startLeScan(mLeScanCallBack);
                } else
                {
                    core.setLeScanning(false);
                    Log.d(logTitle, "scanLeDevice mBluetoothAdapter stopLeScan");
                    mBluetoothAdapter.stopLeScan(mLeScanCallBack);
                }

            } else {
                // Fetched on every call; the platform returns null while Bluetooth is off, and
                // then this branch does nothing and leaves the scanning flag untouched.
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mScanCallBack != null && mLeScanner != null) {
                    if (enable)
                    {
                        Log.d(logTitle, "scanLeDevice mLeScanner startScan");
                        // The flag is set before startScan, so any failure reported later through
                        // onScanFailed arrives with the flag already on.
                        core.setLeScanning(true);
                        ScanSettings settings;
                        // Both branches build the same settings: balanced scan mode, sticky
                        // matching, few advertisements per match, every match reported and no
                        // report delay.
                        if (core.isInBackground()) {
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                                    .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                    .setReportDelay(0)
                                    .build();
                        }
                        else {
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                                    .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                                    .setNumOfMatches(ScanSettings.MATCH_NUM_FEW_ADVERTISEMENT)
                                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                    .setReportDelay(0)
                                    .build();
                        }

                        // Only advertisements carrying the lock service UUID reach mScanCallBack;
                        // the name check then narrows them further.
                        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(LeConstant.UUID_LOCKSERVICE)).build();
                        ArrayList<ScanFilter> filters = new ArrayList<>();
                        filters.add(filter);

                        mLeScanner.startScan(filters, settings, mScanCallBack);
                    }
                    else
                    {
                        Log.d(logTitle, "scanLeDevice mLeScanner stopScan bluetoothStatus=" + mBluetoothAdapter.isEnabled());
                        core.setLeScanning(false);
                        // The flag is cleared before stopping, and any exception from stopScan is
                        // only logged, so a failed stop still leaves Core reporting not scanning.
                        try
                        {
                            mLeScanner.stopScan(mScanCallBack);
                        }
                        catch(Exception e)
                        {
                            Log.e(logTitle, e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
        else {
            Log.d(logTitle, "scanLeDevice mBluetoothAdapter is null or not enabled");
        }
    }
    /**
     * Stops the scan and starts it again 2000 ms later on the service Handler; the stop clears the
     * scanning flag, so the delayed start is not skipped as a duplicate, unless Bluetooth was off
     * and the stop left the flag set.
     */
    public void restartLeScan()
    {
        scanLeDevice(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanLeDevice(true);
            }
        }, 2000);
    }
    /**
     * Used only below API 23 and follows the same steps as the ScanCallback: name check, then
     * processScanResult, then the GATT_SCANNED_LOCK broadcast.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceName = device.getName();
            if (deviceName != null && checkScannedDeviceBeforeAdd(deviceName)) {
                Log.d(logTitle, "LeScanCallback deviceName=" + device.getName() + " rssi=" + rssi);
                processScanResult(device, rssi, scanRecord);
                addScannedLockToList(device);
            }
        }
    };
    /**
     * Chooses at most one connect per scan burst from the Core view stage. It acts only while Core
     * reports scanning and not connecting, and it sets connecting to true before posting, so later
     * results in the same burst fall through. The scan stage matches the hardware-version check
     * ID, the verification stage matches the verification ID, the registration stage matches the
     * registration ID, and the control stage matches the selected lock; each match posts its
     * connect to the main looper.
     */
    private void processScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        LeUtilities.BleAdvertisedData badata = LeUtilities.parseAdvertisedData(scanRecord);
        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        Log.d(logTitle, "Device Original --");
        Log.d(logTitle, "deviceName=" + deviceName);
        Log.d(logTitle, "deviceAddress=" + deviceAddress);
        // When the device has no name, the name parsed from the advertisement record is used for
        // the matches below.
        if (deviceName == null) {
            Log.d(logTitle, "Device bData --");
            Log.d(logTitle, "deviceName=" + badata.getName());
            deviceName = badata.getName();
        }
        Core core = Core.getInstance();
        // The shared connector is created on the first result seen after startup or after close(),
        // even if this result leads to no connect.
        if (mLeGatt == null) {
            Log.d(logTitle, "processScanResult mLeGatt is null");
            mLeGatt = LeGatt.getInstance();
            mLeGatt.initializeLeGatt(this);
        }

        if(core.isLeScanning())
        {
            // A new main-looper Handler for each result; runnables posted to it are not removed by
            // close().
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (core.isConnecting() == false)
            {
                if (core.getLockViewStage() == LockConstant.LOCK_VIEW_SCAN)
                {
                    // Exact, case-sensitive match against the ID the screens stored in Core; the
                    // empty ID set by initialize() never matches a filtered device name.
                    if (core.getHwVersionCheckID().equals(deviceName))
                    {
                        core.setConnecting(true);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_HW_VERSION_VERIFY -->");
                                // In the scan, verification and registration stages the scan is
                                // stopped inside the posted runnable, right before connecting on
                                // the main thread.
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_MODE_HW_VERSION);
                            }
                        });
                    }

                } else if (core.getLockViewStage() == LockConstant.LOCK_VIEW_VERIFICATION) {
                    if (core.getLockVerificationId().equals(deviceName)) {
                        core.setConnecting(true);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(logTitle, "CONNECT_LOCK_VERIFICATION -->");
                                scanLeDevice(false);
                                mLeGatt.connectLock(device, LeConstant.CONNECT_MODE_VERIFICATION);
                            }
                        });
                    }
                } else if (core.getLockViewStage() == LockConstant.LOCK_VIEW_REGISTRATION) {
                    if (core.getLockRegistrationId().equals(deviceName)) {
                        core.setConnecting(true);
                        // A registration ID containing "_C" connects in hard-reset mode; every
                        // other registration ID uses passcode-confirm mode.
                        if (core.getLockRegistrationId().contains("_C"))
                        {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(logTitle, "CONNECT_LOCK_REGISTRATION -->");
                                    scanLeDevice(false);
                                    mLeGatt.connectLock(device, LeConstant.CONNECT_MODE_HARD_RESET);
                                }
                            });


                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(logTitle, "CONNECT_LOCK_PASSCODE_CONFIRM -->");
                                    scanLeDevice(false);
                                    mLeGatt.connectLock(device, LeConstant.CONNECT_MODE_PASSCODE_CONFIRM);
                                }
                            });
                        }
                    }
                } else if (core.getLockViewStage() == LockConstant.LOCK_VIEW_CONTROL) {
                    // Stage 8 connects only the selected lock connect, so none selected means no
                    // connect.
                    if (core.getSelectedLockConnect() != null && core.getSelectedLockConnect().getLockDeviceName() != null) {
                        if ((core.getLockViewStage() == LockConstant.LOCK_VIEW_CONTROL) || core.isInBackground()) {
                            // Final copies for the runnable, which only uses them in its log line.
                            final String name = deviceName;
                            final String selectedName = core.getSelectedLockConnect().getLockDeviceName();
                            if (name.equals(selectedName)) {
                                core.setConnecting(true);
                                // Unlike the other stages, the scan is stopped here before
                                // posting, so the scanning flag is already false when the connect
                                // runs.
                                scanLeDevice(false);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(logTitle, "CONNECT_LOCK_NORMAL --> deviceName=" + name + " selectedName=" + selectedName);
                                        // The selected LockConnect, the timestamp flag and the
                                        // open-lock flag are read when the runnable runs on the
                                        // main thread, not when it was posted.
                                        mLeGatt.connectLock(device, Core.getInstance().getSelectedLockConnect(), LeConstant.CONNECT_MODE_NORMAL, mIsTimestampUpdated, mIsOpenLock);
                                    }
                                });

                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Sent once for every accepted advertisement, so a lock that keeps advertising is reported
     * again on each result; receivers get only the device name under "LOCK_SCANNED".
     */
    private void addScannedLockToList(BluetoothDevice device) {
        Intent scanLockIntent = new Intent(LeConstant.GATT_SCANNED_LOCK);
        scanLockIntent.putExtra("LOCK_SCANNED", device.getName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(scanLockIntent);
    }
    /**
     * Accepts a name containing "KeeFree", "ezLock" or "BV-lock" anywhere in it, case-sensitive:
     * "my ezLock_B1" passes, "EZLOCK_B1" does not. Empty and null names give false through
     * TextUtils.isEmpty.
     */
    private boolean checkScannedDeviceBeforeAdd(String deviceName)
    {
        String ezLock = "ezLock";
        String keeFree = "KeeFree";
        String bvLock = "BV-lock";
        boolean result = false;
        if (!TextUtils.isEmpty(deviceName)) {
            if (deviceName.indexOf(keeFree) > -1) {
                result = true;
            }
            else if (deviceName.indexOf(ezLock) > -1) {
                result = true;
            }
            else if (deviceName.indexOf(bvLock) > -1) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Clears the selected lock so a new client starts with no lock chosen; it does not call
     * initialize().
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTitle, "onBind");
        Core.getInstance().setSelectedLockConnect(null);
        return mBinder;
    }

    /**
     * Tears everything down through close() and returns the base Service result, which is false,
     * so a later bind goes through onBind again instead of onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(logTitle, "onUnbind");
        close();
        return super.onUnbind(intent);
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so its handlers run in
     * order with the posted connects and the Handler loops on that thread.
     */
    private final BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTitle, "onReceive action=" + intent.getAction());
            String action = intent.getAction();
            // A fresh command map per broadcast, so keys from one command never carry into the
            // next.
            Map<String, byte[]> cmdMap = new HashMap<>();
            Bundle bundle;
            Core core = Core.getInstance();

            switch (action) {
                case LeConstant.GATT_LOCK_DOOR:
                    // Lock and unlock are sent only after security has passed and when the
                    // selected lock has a cached key; otherwise the request is dropped without a
                    // reply.
                    if ((mLeGatt != null) && core.isSecurityPassed()) {
                        Log.i(logTitle, "GATT_LOCK_DOOR");
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));

                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_LOCK_DOOR, cmdMap);
                        }
                    }
                    break;
                case LeConstant.GATT_UNLOCK_DOOR:
                    if ((mLeGatt != null) && core.isSecurityPassed()) {
                        if (core.getSelectedLockConnect().getKeyEncryptedKey() != null) {
                            Log.e(logTitle, "CMD_UNLOCK_DOOR name=" + core.getSelectedLockConnect().getLockDeviceName());

                            cmdMap.put("ENCRYPTED_KEY", Utilities.hexStringToByteArray(core.getSelectedLockConnect().getKeyEncryptedKey()));
                            Log.e(logTitle, "CMD_UNLOCK_DOOR 3");
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, cmdMap);
                        }
                    }
                    break;
                case LeConstant.GATT_LOCK_STATUS:
                    // A missing extra is read as disconnected.
                    Integer status = intent.getIntExtra("LOCK_STATUS", LockConstant.STATUS_DISCONNECTED);
                    Log.d(logTitle, "GATT_LOCK_STATUS status=" + status);
                    switch (status) {
                        case LockConstant.STATUS_DISCONNECTED:
                            // On disconnect, RSSI polling stops, and in the control stage the scan
                            // is restarted when it is not running, so the selected lock is
                            // connected again the next time it advertises.
                            if (mLeGatt != null) {
                                mLeGatt.monitorRssiValue(false);
                            }
                            if (!core.isLeScanning()) {
                                if (core.getLockViewStage() == LockConstant.LOCK_VIEW_CONTROL) {
                                    Log.e(logTitle, "startBleScan 1");
                                    scanLeDevice(true);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every status, including disconnect, is forwarded to the screens as
                    // LOCK_STATUS_UPDATE with the same value.
                    Intent lockStatusInt = new Intent(LockConstant.LOCK_STATUS_UPDATE);
                    lockStatusInt.putExtra("LOCK_STATUS", status);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(lockStatusInt);
                    break;
                // The response array is read by position: index 0 is the kind (LOCK_RESPONSE or
                // KEY_RESPONSE), index 1 is either a status word or the new encrypted key, index 2
                // is the lock name or key UUID, and index 3 is the reset mode, compared with
                // "SOFT_RESET".
                case LeConstant.GATT_REGISTRATION_STATUS:
                    bundle = intent.getExtras();
                    String[] regResponse = bundle.getStringArray("REGISTRATION_RESPONSE");
                    if (regResponse == null) {
                        Log.e(logTitle, "regResponse is null");
                        break;
                    }
                    Log.d(logTitle, "GATT_REGISTRATION_STATUS regResponse status=" + regResponse[1]);
                    // The failure words are checked before the kind, so FAILURE, NOTINREG or
                    // DUPLICATE at index 1 take this branch whatever index 0 says; this branch
                    // also reads index 3.
                    if (regResponse[1].equals("FAILURE") | regResponse[1].equals("NOTINREG") | regResponse[1].equals("DUPLICATE")) {
                        // A soft-reset failure only reports FAILED on LOCK_REGISTRATION_STATUS;
                        // other failures also clear the selected lock and report DUPLICATE,
                        // NOTINREG or FAILED on LOCK_REGISTRATION_RESPONSE.
                        if (regResponse[3].equals("SOFT_RESET")) {
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS FAILED");
                            Intent regFailedIntent = new Intent(LockConstant.LOCK_REGISTRATION_STATUS);
                            regFailedIntent.putExtra("LOCK_REGISTRATION_STATUS", "FAILED");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(regFailedIntent);
                        } else {
                            Intent regFailedIntent = new Intent(LockConstant.LOCK_REGISTRATION_RESPONSE);
                            core.setSelectedLockConnect(null);
                            if (regResponse[1].equals("DUPLICATE")) {
                                regFailedIntent.putExtra("REGISTRATION_STATUS", "DUPLICATE");
                                Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE DUPLICATE");
                            } else {
                                if (regResponse[1].equals("NOTINREG")) {
                                    regFailedIntent.putExtra("REGISTRATION_STATUS", "NOTINREG");
                                    Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE NOTINREG");
                                } else {
                                    regFailedIntent.putExtra("REGISTRATION_STATUS", "FAILED");
                                    Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE FAILED");
                                }
                            }
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(regFailedIntent);
                        }
                    }
                    else if (regResponse[0].equals("LOCK_RESPONSE")) {
                        // A successful lock response creates the lock, its first key and a
                        // follow-up task. The lock takes the advertised name both as display name
                        // and device name, with defaults of 30 auto-lock, 999 battery, editable,
                        // registered, both ranges 75, and the owner from the stored setting.
                        Lock lock = new Lock();
                        String lockName = regResponse[2];
                        String lockDeviceName = regResponse[2];
                        String encryptKey = regResponse[1];

                        Log.e(logTitle, "GATT_REGISTRATION_STATUS lockName=" + lockName + " lockDeviceName=" + lockDeviceName);

                        lock.setName(lockName);
                        lock.setDeviceName(lockDeviceName);
                        lock.setAutoLockTime(30);
                        lock.setBatteryLevel(999);
                        lock.setEditable(1);
                        lock.setOwnerID(mSetting.getOwnerID());
                        lock.setRegistered(1);
                        lock.setTouchRange(75);
                        lock.setNearFieldRange(75);
                        lock.setVersion(core.getVersion());
                        lock.setPasscode(core.getPasscode());

                        // The device-name code sets the touch and near-field flags, and the first
                        // matching code in the order _B, _T, _C, _K, _P, _M, _H, _D wins:
                        // "ezLock_T_C" matches _T and gets touch on, near-field off, even though
                        // it also contains _C. A name with none of these codes gets both off.
                        if (lock.getDeviceName().contains("_B")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldRange(0);
                        }
                        else if (lock.getDeviceName().contains("_T")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldEnabled(0);
                        }
                        else if (lock.getDeviceName().contains("_C")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldEnabled(1);
                        }
                        else if (lock.getDeviceName().contains("_K")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldEnabled(0);
                        }
                        else if (lock.getDeviceName().contains("_P")) {
                            lock.setTouchEnabled(0);
                            lock.setNearFieldEnabled(0);
                        } else if (lock.getDeviceName().contains("_M")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldEnabled(1);
                        }
                        else if (lock.getDeviceName().contains("_H")) {
                            lock.setTouchEnabled(1);
                            lock.setNearFieldEnabled(1);
                        }
                        else if (lock.getDeviceName().contains("_D")) {
                            lock.setTouchEnabled(0);
                            lock.setNearFieldEnabled(1);
                        }
                        else {
                            lock.setTouchEnabled(0);
                            lock.setNearFieldEnabled(0);
                        }

                        if (core.getLockRegistrationId().length() > 0) {
                            lock.setPasscode(core.getPasscode());
                        }
                        // Every new lock starts at sensitivity level 1 and gets its own random
                        // UUID before insertion.
                        lock.setSensitivity(LockConstant.SENSITIVITY_LEVEL1);
                        lock.setUuid(UUID.randomUUID().toString());
                        mDbAdapter.open(getApplicationContext());
                        mDbAdapter.insertLock(lock);

                        // The first key for the new lock takes slot 1, type "A", master "NONE" and
                        // the encrypted key returned by the lock at index 1.
                        Key key = new Key();
                        key.setName(lockName + " key");
                        key.setLockDeviceName(lockDeviceName);
                        key.setMasterID("NONE");
                        key.setUuid(UUID.randomUUID().toString());
                        key.setAssignedSlot(1);
                        key.setType("A");
                        key.setEncryptedKey(encryptKey);
                        key.setOwnerID(mSetting.getOwnerID());
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Calendar calendar = Calendar.getInstance();
                        String mDateTime = sdf.format(calendar.getTime());
                        // Formatting and parsing with seconds precision drops the milliseconds, so
                        // 12:00:05.734 is stored as 12:00:05.0; start and end time are the same
                        // instant.
                        Timestamp timeStamp = Timestamp.valueOf(mDateTime);
                        key.setStartTime(timeStamp);
                        key.setEndTime(timeStamp);
                        mDbAdapter.insertKey(key);

                        // Queues an updateAutoLockTime task for slot 1 of the new lock, tied to
                        // the new key's UUID, with "None" placeholders for the key and message.
                        Task task = new Task();
                        task.setKeyID(key.getUuid());
                        task.setLockID(lockDeviceName);
                        task.setKeyEncryptedID("None");
                        task.setEvent("updateAutoLockTime");
                        task.setMessage("None");
                        task.setAssignedSlot(1);
                        mDbAdapter.insertTask(task);

                        // Reloading from the database after the inserts makes the new lock appear
                        // in the broadcast list, since refreshLockConnectList lists only locks
                        // that have a key.
                        reloadLockServiceLockConnectList(mDbAdapter.getLockList(), true);
                        Intent regSuccedIntent;
                        // A soft-reset registration keeps the connection and reports on
                        // LOCK_REGISTRATION_STATUS; any other success cancels the connection and
                        // reports on LOCK_REGISTRATION_RESPONSE.
                        if (regResponse[3].equals("SOFT_RESET")) {
                            regSuccedIntent = new Intent(LockConstant.LOCK_REGISTRATION_STATUS);
                            regSuccedIntent.putExtra("LOCK_REGISTRATION_STATUS", "SUCCESS");
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_STATUS SUCCESS");
                        } else {
                            mLeGatt.cancelLockConnection();
                            regSuccedIntent = new Intent(LockConstant.LOCK_REGISTRATION_RESPONSE);
                            regSuccedIntent.putExtra("REGISTRATION_STATUS", "SUCCESS");
                            Log.d(logTitle, "GATT_REGISTRATION_STATUS: LOCK_REGISTRATION_RESPONSE SUCCESS");
                        }
                        // Connections stay disallowed after registration until a
                        // LOCK_SET_CONNECTION_DEVICE with Connect or Adjust, or a
                        // LOCK_REGISTRATION_FAILED, sets the flag again.
                        core.setAllowToConnect(false);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(regSuccedIntent);
                        if (lockName.contains("_K")) // Read the current keypad code from the lock
                        {
                            cmdMap.put("KEYPAD_SLOT", Utilities.intToByte(11));
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_READ_KEYPAD_CODE, cmdMap);
                        }
                    }
                    else if (regResponse[0].equals("KEY_RESPONSE")) {
                        // A key response stores the new encrypted key on the key found by the UUID
                        // at index 2, deletes all temporary keys, ends key registration and drops
                        // the connection.
                        Log.d(logTitle, "GATT_REGISTRATION_STATUS: KEY_RESPONSE");
                        mDbAdapter.open(getApplicationContext());
                        Key key = mDbAdapter.getKeyUsingUUID(regResponse[2]);
                        key.setEncryptedKey(regResponse[1]);
                        mDbAdapter.updateKey(key);
                        mDbAdapter.deleteAllTempKey();
                        mLeGatt.setIsKeyRegistrationActive(false);
                        mLeGatt.cancelLockConnection();
                        // Updating the cached LockConnect as well means later lock and unlock
                        // commands use the new key without a list reload.
                        core.getSelectedLockConnect().setKeyEncryptedKey(regResponse[1]); //Update current key encrypted key
                    }
                    break;
                case LeConstant.GATT_LOCK_UPDATE:
                    bundle = intent.getExtras();
                    String[] lockUpdateInfo = bundle.getStringArray("LOCK_UPDATE_INFO");
                    // The literal comes first, so a null first entry gives false instead of
                    // throwing; only an UpdateSensitivity update clears the pending level.
                    if ("UpdateSensitivity".equals(lockUpdateInfo[0])) {
                        mSensitivityValue = 0;
                    }
                    break;
                case LeConstant.GATT_NEW_RECORD:
                    Record newRecord = intent.getParcelableExtra("NewRecord");
                    Log.d(logTitle, "GATT_NEW_RECORD");
                    mDbAdapter.open(getApplicationContext());
                    mDbAdapter.insertRecord(newRecord);
                    break;
                // Read by the next normal-mode connect in processScanResult.
                case LeConstant.GATT_UPDATE_TIMESTAMP:
                    mIsTimestampUpdated = true;
                    break;
                case LeConstant.GATT_DISCONNECT_LOCK:
                    cancelCurrentLockConnection();
                    break;
                // CONNECTION_INFO holds the mode at index 0 and the lock device name at index 1.
                // Register and any unknown mode block connecting, Connect and Adjust allow it; the
                // lock is then selected by name, and a failed lookup is only logged.
                case LockConstant.LOCK_SET_CONNECTION_DEVICE:
                    bundle = intent.getExtras();
                    String[] setConnectInfo = bundle.getStringArray("CONNECTION_INFO");
                    switch(setConnectInfo[0])
                    {
                        case "Register":
                            core.setAllowToConnect(false);
                            break;
                        case "Connect":
                            core.setAllowToConnect(true);
                            break;
                        case "Adjust":
                            core.setAllowToConnect(true);
                            break;
                        default:
                            core.setAllowToConnect(false);
                            break;
                    }

                    Log.d(logTitle, "LOCK_SET_CONNECTION_DEVICE lockDeviceName=" + setConnectInfo[1]);
                    if (!Core.getInstance().setSelectedLockConnectUsingLockName(setConnectInfo[1]))
                    {
                        Log.e(logTitle, "LOCK_SET_CONNECTION_DEVICE setConnectInfo[1] doesn't exist");
                    }

                    break;
                case LockConstant.APP_IN_BACKGROUND:
                    // Any value other than NOT_IN_BACKGROUND counts as background, and a missing
                    // extra counts as foreground; autoUnlockEvent needs background to be true.
                    core.setInBackground(intent.getIntExtra("Background", LockConstant.NOT_IN_BACKGROUND) != LockConstant.NOT_IN_BACKGROUND);
                    Log.d(logTitle, "APP_IN_BACKGROUND background=" + core.isInBackground());
                    break;
                // After a failed registration the named lock is selected, connecting is allowed
                // again and the scan stops.
                case LockConstant.LOCK_REGISTRATION_FAILED:
                    Log.d(logTitle, "LOCK_REGISTRATION lockDeviceName=" + intent.getStringExtra("LOCK_DEVICE_NAME"));
                    Core.getInstance().setSelectedLockConnectUsingLockName(intent.getStringExtra("LOCK_DEVICE_NAME"));
                    core.setAllowToConnect(true);
                    scanLeDevice(false);
                    break;
                case LockConstant.LOCK_SCAN_CONTROL:
                    bundle = intent.getExtras();
                    // Bundle.getInt returns 0 for a missing key, so a broadcast without the switch
                    // value stops the scan.
                    int switchValue = bundle.getInt("SCAN_CONTROL_SWITCH");
                    Log.d(logTitle, "LOCK_SCAN_CONTROL switch=" + (switchValue != 0));
                    scanLeDevice(switchValue != 0);
                    break;
                case LockConstant.LOCK_ADJUST_SENSITIVITY:
                    // Defaults to level 1 when the extra is missing, and the value is always
                    // stored in LeGatt.
                    mSensitivityValue = intent.getIntExtra("SENSITIVITY_LEVEL", 1);
                    Log.d(logTitle, "LOCK_ADJUST_SENSITIVITY sensitivityValue=" + mSensitivityValue);
                    if (mLeGatt != null) {
                        mLeGatt.setSensitivityValue(mSensitivityValue);
                        // The command goes out at once only when the link has passed security;
                        // then both the LeGatt copy and the field are cleared, otherwise the level
                        // stays stored in both. The cast keeps the low eight bits, so 200 is sent
                        // as -56.
                        if (mLeGatt.getGattStatus() == LeConstant.STATUS_PASSED_SECURITY) {
                            cmdMap.put("SENSITIVITY", new byte[]{(byte) mSensitivityValue});
                            cmdMap.put("SEQ1", new byte[]{1});
                            cmdMap.put("SEQ2", new byte[]{1});
                            mLeGatt.executeLockCmd(LeGatt.CmdType.CMD_ADJUST_SENSITIVITY, cmdMap);
                            mLeGatt.setSensitivityValue(0);
                            mSensitivityValue = 0;
                        }
                    }
                    break;
                default:
                    Log.e(logTitle, "received unknown intent=" + action);
                    break;
            }
        }

    };

    /**
     * Lists the thirteen actions the receiver handles, each with its own case; any other action
     * would reach the default case and be logged as unknown.
     */
    private static IntentFilter serviceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(LeConstant.GATT_LOCK_DOOR);
        intentFilter.addAction(LeConstant.GATT_UNLOCK_DOOR);
        intentFilter.addAction(LeConstant.GATT_LOCK_STATUS);
        intentFilter.addAction(LeConstant.GATT_REGISTRATION_STATUS);
        intentFilter.addAction(LeConstant.GATT_LOCK_UPDATE);
        intentFilter.addAction(LeConstant.GATT_NEW_RECORD);
        intentFilter.addAction(LeConstant.GATT_UPDATE_TIMESTAMP);
        intentFilter.addAction(LeConstant.GATT_DISCONNECT_LOCK);
        intentFilter.addAction(LockConstant.LOCK_SET_CONNECTION_DEVICE);
        intentFilter.addAction(LockConstant.APP_IN_BACKGROUND);
        intentFilter.addAction(LockConstant.LOCK_REGISTRATION_FAILED);
        intentFilter.addAction(LockConstant.LOCK_ADJUST_SENSITIVITY);
        intentFilter.addAction(LockConstant.LOCK_SCAN_CONTROL);
        return intentFilter;
    }
}
