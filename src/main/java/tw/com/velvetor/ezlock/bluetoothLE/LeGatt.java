/*
 * Drives one Bluetooth LE link to a lock from connect to close. connectLock opens GATT, and the
 * callbacks find the lock service, turn on RX notifications, then queue the connect request of the
 * chosen mode. Each answer goes through handleAnswer, which updates Core, the database and local
 * broadcasts. It may close the link or, after a valid key, queue the upkeep frames built by
 * passSecurity. executeLockCmd adds to the same queue, and closeLink tears everything down as the
 * only way back to the disconnected state.
 */
package tw.com.velvetor.ezlock.bluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import tw.com.velvetor.ezlock.Key.KeyConstant;
import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.LockConnect;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Task;

/**
 * One GATT link to a lock at a time. Requests are written to the lock's TX characteristic one by
 * one: the next queued request goes out when the lock's answer to the last one has arrived as a
 * notification on the RX characteristic. Every GATT callback is handed to the main looper, so all
 * state here is touched on the main thread only.
 */
public class LeGatt {
    private final static String logTitle = "LeGatt";
    /**
     * Created lazily by getInstance. initializeLeGatt must run before any connect or RSSI call,
     * since mContext and mHandler are set only there.
     */
    private static LeGatt mLeGatt;

    /**
     * Commands executeLockCmd accepts. Lock and unlock read ENCRYPTED_KEY from the map, the keypad
     * read uses KEYPAD_SLOT, and sensitivity uses SENSITIVITY, SEQ1 and SEQ2.
     */
    public enum CmdType {
        CMD_LOCK_DOOR, CMD_UNLOCK_DOOR, CMD_READ_KEYPAD_CODE, CMD_ADJUST_SENSITIVITY
    }

    private Context mContext;
    private Handler mHandler;
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set when services are found and cleared by closeLink; while it is null, sendNextCmd leaves
     * frames queued.
     */
    private BluetoothGattCharacteristic mTxChara;
    /**
     * Slot, key and lock of a normal connect; null after the mode-only connectLock.
     */
    private LockConnect mLockConnect;
    /**
     * Chooses the connect request and how registration answers are labelled.
     */
    private int mConnectMode;
    /**
     * Goes from DISCONNECTED to CONNECTED once the link is up, then to PASSED_SECURITY once the
     * lock accepts the key; only closeLink sets it back.
     */
    private int mGattStatus = LeConstant.STATUS_DISCONNECTED;
    /**
     * When false, passSecurity queues a time sync frame.
     */
    private boolean mIsTimestampUpdated = false;
    private boolean mIsOpenLock = false;
    /**
     * When true, a normal connect sends a key registration request in place of the connect
     * request.
     */
    private boolean mIsKeyRegistrationActive = false;
    /**
     * A non-zero value queues a sensitivity frame after security; a valid answer resets it to 0,
     * so it is sent on each secured link until the lock accepts it.
     */
    private int mSensitivityValue = 0;
    /**
     * True from a write until that answer reaches the end of handleAnswer or closeLink runs; it
     * keeps one request in flight.
     */
    private boolean mIsWaitingAnswer = false;
    /**
     * Frames waiting to be written, first in, first out.
     */
    private final LinkedList<byte[]> mCmdQueue = new LinkedList<>();
    // The tasks whose deleteKey / updateAutoLockTime requests are queued, in the same order
    private final LinkedList<Task> mTaskQueue = new LinkedList<>();

    public static LeGatt getInstance() {
        if (mLeGatt == null) {
            mLeGatt = new LeGatt();
        }
        return mLeGatt;
    }

    public void initializeLeGatt(Context context) {
        Log.d(logTitle, "initializeLeGatt");
        mContext = context;
        // All GATT callbacks are posted to this main-looper handler, and so is the RSSI polling.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setIsOpenLock(boolean enable) {
        mIsOpenLock = enable;
    }

    public void setIsKeyRegistrationActive(boolean enable) {
        mIsKeyRegistrationActive = enable;
    }

    public void setSensitivityValue(int sensitivityValue) {
        mSensitivityValue = sensitivityValue;
    }

    public int getGattStatus() {
        return mGattStatus;
    }

    /**
     * Modes 0x68 (hardware version), 0x66 (verification), 0x67 (passcode confirm) and 0x64 (hard
     * reset registration).
     */
    public void connectLock(BluetoothDevice device, int mode) {
        // Cleared so that no LockConnect from an earlier link is read on this one.
        mLockConnect = null;
        connect(device, mode);
    }

    /**
     * Mode 0x65, the normal connect with the LockConnect's slot and key.
     */
    public void connectLock(BluetoothDevice device, LockConnect lockConnect, int mode, boolean isTimestampUpdated, boolean isOpenLock) {
        mLockConnect = lockConnect;
        // Stored for passSecurity: a false timestamp flag queues a time sync, and a true open flag
        // queues an unlock.
        mIsTimestampUpdated = isTimestampUpdated;
        mIsOpenLock = isOpenLock;
        connect(device, mode);
    }

    private void connect(BluetoothDevice device, int mode) {
        Log.d(logTitle, "connectLock device=" + device.getName() + " mode=" + Integer.toHexString(mode));
        mDevice = device;
        mConnectMode = mode;
        // autoConnect false asks for a direct connection now. Every link shares mGattCallback,
        // which drops events from any gatt but the current one.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnectLock() {
        Log.d(logTitle, "disconnectLock");
        closeLink();
    }

    public void cancelLockConnection() {
        Log.d(logTitle, "cancelLockConnection");
        closeLink();
    }

    /**
     * Ends the link once: a later report of the same link going down finds no link and does
     * nothing.
     */
    private void closeLink() {
        // Returns at once when no link exists, so the disconnected broadcast goes out once per
        // link even when the stack reports the drop after a manual close.
        if (mBluetoothGatt == null) {
            return;
        }
        // Removes any pending RSSI read before the link goes away.
        monitorRssiValue(false);
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mTxChara = null;
        // Pending frames and tasks are dropped here, but tasks stay in the database and are queued
        // again on the next secured link.
        mCmdQueue.clear();
        mTaskQueue.clear();
        mIsWaitingAnswer = false;
        mGattStatus = LeConstant.STATUS_DISCONNECTED;
        if (mLockConnect != null) {
            mLockConnect.setLockStatus(LockConstant.STATUS_DISCONNECTED);
        }
        Core core = Core.getInstance();
        core.setConnecting(false);
        core.setSecurityPassed(false);
        broadcastLockStatus(LockConstant.STATUS_DISCONNECTED);
    }

    /**
     * Reads RSSI and reschedules itself every READ_REMOTE_RSSI_INTERVAL while a link exists; the
     * chain ends once mBluetoothGatt is null.
     */
    private final Runnable mRssiRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.readRemoteRssi();
                mHandler.postDelayed(this, LeConstant.READ_REMOTE_RSSI_INTERVAL);
            }
        }
    };

    public void monitorRssiValue(boolean enable) {
        Log.d(logTitle, "monitorRssiValue enable=" + enable);
        // Removing first keeps a repeated enable from starting a second polling chain.
        mHandler.removeCallbacks(mRssiRunnable);
        if (enable) {
            mHandler.postDelayed(mRssiRunnable, LeConstant.READ_REMOTE_RSSI_INTERVAL);
        }
    }

    /**
     * Queues the command on whatever link is up; with no link it does nothing.
     */
    public void executeLockCmd(CmdType cmdType, Map<String, byte[]> cmdMap) {
        Log.d(logTitle, "executeLockCmd cmdType=" + cmdType + " gattStatus=" + mGattStatus);
        // Frames are accepted on a link that is only CONNECTED too; they are written once
        // sendNextCmd finds mTxChara set and no answer pending.
        if (mGattStatus == LeConstant.STATUS_DISCONNECTED) {
            return;
        }
        switch (cmdType) {
            case CMD_LOCK_DOOR:
                // Lock and unlock frames are the fixed unencrypted prefix followed by the
                // encrypted key bytes.
                mCmdQueue.add(concat(LeConstant.UNENCRYPTED_LOCK_DOOR, cmdMap.get("ENCRYPTED_KEY")));
                break;
            case CMD_UNLOCK_DOOR:
                mCmdQueue.add(concat(LeConstant.UNENCRYPTED_UNLOCK_DOOR, cmdMap.get("ENCRYPTED_KEY")));
                break;
            case CMD_READ_KEYPAD_CODE:
                byte[] keypadSlot = cmdMap.get("KEYPAD_SLOT");
                // Only the last byte of KEYPAD_SLOT is sent: an array 0, 0, 0, 2 sends slot 2.
                mCmdQueue.add(new byte[]{LeConstant.LOCK_READ_KEYPAD_CODE, keypadSlot[keypadSlot.length - 1]});
                break;
            case CMD_ADJUST_SENSITIVITY:
                mCmdQueue.add(new byte[]{LeConstant.LOCK_ADJUST_SENSITIVITY, cmdMap.get("SENSITIVITY")[0],
                        cmdMap.get("SEQ1")[0], cmdMap.get("SEQ2")[0]});
                break;
        }
        sendNextCmd();
    }

    private void sendNextCmd() {
        // Nothing is written while an answer is pending, before the TX characteristic is known, or
        // when the queue is empty.
        if (mIsWaitingAnswer || mTxChara == null || mCmdQueue.isEmpty()) {
            return;
        }
        byte[] frame = mCmdQueue.poll();
        Log.d(logTitle, "sendNextCmd frame=" + Utilities.getHex(frame));
        // handleAnswer clears this flag and calls back here, which is what sends the next frame.
        mIsWaitingAnswer = true;
        mTxChara.setValue(frame);
        mBluetoothGatt.writeCharacteristic(mTxChara);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // Example: first 01 02 and second 03 give 01 02 03.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    private byte[] lockConnectKey() {
        // Reads mLockConnect, so it only works after the connectLock overload that takes a
        // LockConnect.
        return Utilities.hexStringToByteArray(mLockConnect.getKeyEncryptedKey());
    }

    private byte[] connectRequest() {
        switch (mConnectMode) {
            case LeConstant.CONNECT_MODE_VERIFICATION:
            case LeConstant.CONNECT_MODE_PASSCODE_CONFIRM:
                // Frame: the code byte, the mode, then Core's passcode as US-ASCII bytes passed
                // through Utilities.encryptData.
                byte[] passcode = Utilities.encryptData(Core.getInstance().getPasscode().getBytes(StandardCharsets.US_ASCII));
                return concat(new byte[]{LeConstant.LOCK_CONNECTED, (byte) mConnectMode}, passcode);
            case LeConstant.CONNECT_MODE_NORMAL:
                // The slot is cut to one byte and sent between the mode and the key bytes.
                byte slot = mLockConnect.getKeyAssignedSlot().byteValue();
                // Key registration goes in place of the normal connect request
                if (mIsKeyRegistrationActive) {
                    return concat(new byte[]{LeConstant.LOCK_REGISTRATION, slot}, lockConnectKey());
                }
                return concat(new byte[]{LeConstant.LOCK_CONNECTED, (byte) mConnectMode, slot}, lockConnectKey());
            default:
                // Hardware version and hard reset registration send the mode alone
                return new byte[]{LeConstant.LOCK_CONNECTED, (byte) mConnectMode};
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void broadcastLockStatus(int lockStatus) {
        Intent intent = new Intent(LeConstant.GATT_LOCK_STATUS);
        intent.putExtra("LOCK_STATUS", lockStatus);
        broadcast(intent);
    }

    private static int doorToLockStatus(byte door) {
        return door == LeConstant.DOOR_LOCKED ? LockConstant.STATUS_CLOSE_LOCK : LockConstant.STATUS_OPEN_LOCK;
    }

    private void handleAnswer(byte[] value) {
        Log.d(logTitle, "handleAnswer value=" + Utilities.getHex(value));
        Core core = Core.getInstance();
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        Task task;
        // Switches on the answer code in byte 0; every case that breaks goes on to free the gate
        // and send the next request.
        switch (value[0]) {
            case LeConstant.LOCK_TOUCH_SENSOR:
                // The lock reports a touch on its own; no request waits for it
                if (mGattStatus == LeConstant.STATUS_PASSED_SECURITY && value[1] == LeConstant.TOUCH_SENSOR_DETECTED
                        && !mLockConnect.getIsLockTouchDisabled()) {
                    // Unlocks with the connected key unless touch is disabled for this lock; the
                    // frame waits its turn behind any request in flight.
                    mCmdQueue.add(concat(LeConstant.UNENCRYPTED_UNLOCK_DOOR, lockConnectKey()));
                    sendNextCmd();
                }
                // Returns without clearing mIsWaitingAnswer, so a request already in flight still
                // waits for its own answer.
                return;
            case LeConstant.LOCK_LOG_RESPONSE:
                // One answer per event, and a bare 53 once the log is sent
                if (value.length > 1) {
                    // Entry answers return early and keep the gate closed; only the bare 53 frees
                    // it and lets the next request go.
                    broadcastRecord(value);
                    return;
                }
                break;
            case LeConstant.LOCK_CONNECTED_RESPONSE:
                handleConnectAnswer(value);
                break;
            case LeConstant.LOCK_REGISTRATION_RESPONSE:
                handleRegistrationAnswer(value);
                break;
            case 0x02: // Door answer: 02 F2 (lock) / 02 F1 (unlock), result, door state
                core.setLockStatus(value[3]);
                broadcastLockStatus(doorToLockStatus(value[3]));
                break;
            case LeConstant.LOCK_TIMESTAMP_RESPONSE:
                if (value[1] == LeConstant.COMMAND_VALID) {
                    broadcast(new Intent(LeConstant.GATT_UPDATE_TIMESTAMP));
                }
                break;
            // Answers come back one per request and in order, so the head of mTaskQueue belongs to
            // this frame; the task and its key row are deleted whatever the result.
            case LeConstant.LOCK_DELETE_KEY:
                // DELETE_VALID or DELETE_INVALID: either way the slot is empty now
                task = mTaskQueue.poll();
                dbAdapter.open(mContext);
                dbAdapter.deleteTask(task);
                Key deletedKey = new Key();
                deletedKey.setUuid(task.getKeyID());
                dbAdapter.deleteKey(deletedKey);
                break;
            case LeConstant.LOCK_AUTOLOCK_TIME:
                task = mTaskQueue.poll();
                // Only a valid answer deletes the stored task; otherwise it stays in the database
                // for the next secured link, though it still leaves mTaskQueue here to keep the
                // order.
                if (value[1] == LeConstant.COMMAND_VALID) {
                    dbAdapter.open(mContext);
                    dbAdapter.deleteTaskByEvent(task.getKeyID(), "updateAutoLockTime");
                }
                break;
            case LeConstant.LOCK_READ_KEYPAD_CODE:
                // Sent on a registration link: the lock row is the one stored under the device name
                dbAdapter.open(mContext);
                Lock lock = dbAdapter.getLock(mDevice.getName());
                // The bytes after the code are the keypad code in US-ASCII: an answer of the code
                // byte plus '1', '2', '3', '4' stores 1234.
                lock.setKeypadCode1(new String(value, 1, value.length - 1, StandardCharsets.US_ASCII));
                dbAdapter.updateLock(lock);
                Intent keypadIntent = new Intent(LockConstant.LOCK_READ_KEYPAD_STATUS);
                keypadIntent.putExtra("READ_KEYPAD_STATUS", "SUCCESS");
                broadcast(keypadIntent);
                break;
            case LeConstant.LOCK_ADJUST_SENSITIVITY:
                if (value[1] == LeConstant.COMMAND_VALID) {
                    mSensitivityValue = 0;
                    Intent updateIntent = new Intent(LeConstant.GATT_LOCK_UPDATE);
                    updateIntent.putExtra("LOCK_UPDATE_INFO", new String[]{"UpdateSensitivity"});
                    broadcast(updateIntent);
                }
                break;
            default:
                Log.e(logTitle, "handleAnswer unknown answer");
                break;
        }
        // Every answer except a touch report or a log entry reaches this point. It frees the gate
        // and sends the next queued frame, including any that passSecurity has just queued.
        mIsWaitingAnswer = false;
        sendNextCmd();
    }

    private void handleConnectAnswer(byte[] value) {
        Core core = Core.getInstance();
        // & 0xFF makes the mode byte 0 to 255, so it can match the int mode constants.
        switch (value[1] & 0xFF) {
            case LeConstant.CONNECT_MODE_HW_VERSION:
                String version = new String(value, 2, value.length - 2, StandardCharsets.US_ASCII);
                Log.d(logTitle, "CONNECT_MODE_HW_VERSION version=" + version);
                core.setVersion(version);
                Intent versionIntent = new Intent(LeConstant.GATT_HW_VERSION_CODE);
                versionIntent.putExtra("LOCK_VERSION", version);
                broadcast(versionIntent);
                // A version link is used once and closes after the version is broadcast.
                closeLink();
                break;
            case LeConstant.CONNECT_MODE_VERIFICATION:
                Intent verifyIntent = new Intent(LockConstant.LOCK_VERIFICATION_STATUS);
                verifyIntent.putExtra("PASSCODE_VERIFY_STATUS",
                        new String[]{value[2] == LeConstant.COMMAND_VALID ? "SUCCESS" : "FAILED"});
                broadcast(verifyIntent);
                // A valid passcode keeps the link open; a refused one closes it after the
                // broadcast.
                if (value[2] != LeConstant.COMMAND_VALID) {
                    closeLink();
                }
                break;
            case LeConstant.CONNECT_MODE_NORMAL:
                if (value[2] == LeConstant.KEY_VALID) {
                    // Byte 3 is the door state and byte 4 the battery, read unsigned: 0xC8 gives
                    // 200, not -56.
                    passSecurity(value[3], value[4] & 0xFF);
                } else {
                    Log.d(logTitle, "CONNECT_MODE_NORMAL key invalid");
                    // Leave the control view stage, so the refused key is not tried again
                    core.setLockViewStage(LockConstant.LOCK_VIEW_NONE);
                    // The third entry is guest for a guest key and owner for any other type.
                    Intent alertIntent = new Intent(LeConstant.GATT_ALERT_MESSAGE);
                    alertIntent.putExtra("ALERT_MESSAGE_INFO", new String[]{"REMOVE_KEY",
                            mContext.getString(R.string.remove_key_message),
                            KeyConstant.KEY_TYPE_GUEST.equals(mLockConnect.getKeyType()) ? "guest" : "owner"});
                    broadcast(alertIntent);
                    closeLink();
                }
                break;
        }
    }

    private void handleRegistrationAnswer(byte[] value) {
        String result;
        switch (value[1]) {
            case LeConstant.REGISTRATION_SUCCESS:
                // Success carries 16 bytes, positions 2 to 17, which are passed on as hex.
                result = Utilities.getHex(Arrays.copyOfRange(value, 2, 18));
                break;
            case LeConstant.REGISTRATION_DUPLICATE:
                result = "DUPLICATE";
                break;
            case LeConstant.REGISTRATION_NOT_IN_MODE:
                result = "NOTINREG";
                break;
            default:
                result = "FAILURE";
                break;
        }
        String[] response;
        // A normal-mode link registers a key and reports its UUID. Other modes register the lock
        // itself: a passcode confirm as SOFT_RESET and any other mode as HARD_RESET.
        if (mConnectMode == LeConstant.CONNECT_MODE_NORMAL) {
            // Answer to a key registration
            response = new String[]{"KEY_RESPONSE", result, mLockConnect.getKeyUUID(), ""};
        } else {
            response = new String[]{"LOCK_RESPONSE", result, mDevice.getName(),
                    mConnectMode == LeConstant.CONNECT_MODE_PASSCODE_CONFIRM ? "SOFT_RESET" : "HARD_RESET"};
        }
        Log.d(logTitle, "handleRegistrationAnswer " + response[0] + " " + result);
        Intent regIntent = new Intent(LeConstant.GATT_REGISTRATION_STATUS);
        regIntent.putExtra("REGISTRATION_RESPONSE", response);
        broadcast(regIntent);
        // Only a failed hard reset registration closes the link here; other results leave it open.
        if (mConnectMode == LeConstant.CONNECT_MODE_HARD_RESET && value[1] != LeConstant.REGISTRATION_SUCCESS) {
            closeLink();
        }
    }

    /**
     * The lock took the key: report the lock's state, then queue the upkeep of a secured link.
     */
    private void passSecurity(byte door, int battery) {
        Log.d(logTitle, "passSecurity door=" + door + " battery=" + battery);
        Core core = Core.getInstance();
        // Set first, so touch reports and later commands see a secured link.
        mGattStatus = LeConstant.STATUS_PASSED_SECURITY;
        core.setSecurityPassed(true);
        core.setPeripheralName(mLockConnect.getLockName());
        core.setLockStatus(door);
        mLockConnect.setLockStatus(doorToLockStatus(door));
        mLockConnect.setBattery(battery);
        broadcastLockStatus(doorToLockStatus(door));
        monitorRssiValue(true);

        // Upkeep order: time sync, unlock, this lock's tasks, sensitivity, and the log request
        // last. Nothing is written here; handleAnswer sends the first frame once it frees the
        // gate.
        if (!mIsTimestampUpdated) {
            // The time goes as whole seconds in an int: 1,234,567 ms becomes 1,234 s.
            mCmdQueue.add(concat(new byte[]{LeConstant.LOCK_TIMESTAMP_RESPONSE},
                    Utilities.intToByte((int) (System.currentTimeMillis() / 1000))));
        }
        if (mIsOpenLock) {
            mCmdQueue.add(concat(LeConstant.UNENCRYPTED_UNLOCK_DOOR, lockConnectKey()));
        }
        String deviceName = mLockConnect.getLockDeviceName();
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(mContext);
        for (Task task : dbAdapter.getAllTaskList()) {
            // Tasks of other locks are left for their own links.
            if (!deviceName.equals(task.getLockID())) {
                continue;
            }
            if ("deleteKey".equals(task.getEvent())) {
                mCmdQueue.add(new byte[]{LeConstant.LOCK_DELETE_KEY, task.getAssignedSlot().byteValue()});
                mTaskQueue.add(task);
            } else if ("updateAutoLockTime".equals(task.getEvent())) {
                // The auto-lock time is read from the stored lock row when the frame is queued and
                // cut to one byte.
                mCmdQueue.add(new byte[]{LeConstant.LOCK_AUTOLOCK_TIME, dbAdapter.getLock(deviceName).getAutoLockTime().byteValue()});
                mTaskQueue.add(task);
            }
        }
        if (mSensitivityValue != 0) {
            // Both sequence bytes are fixed at 1 here, unlike the SEQ1 and SEQ2 that
            // executeLockCmd takes.
            mCmdQueue.add(new byte[]{LeConstant.LOCK_ADJUST_SENSITIVITY, (byte) mSensitivityValue, 1, 1});
        }
        // Asks for the event log. Its entries return as broadcastRecord answers, and a bare 53
        // ends it.
        mCmdQueue.add(new byte[]{LeConstant.LOCK_LOG_RESPONSE});
    }

    /**
     * One log answer: 53, event, time(4), slot.
     */
    private void broadcastRecord(byte[] value) {
        String deviceName = mLockConnect.getLockDeviceName();
        // The slot is read unsigned so that slots above 127 match the stored ones.
        int slot = value[6] & 0xFF;
        Record record = new Record();
        record.setEventDetail(value[1] == LeConstant.DOOR_LOCKED ? "Locked" : "Unlocked");
        record.setEventDevice(deviceName);
        // The seconds are multiplied by 1000L as a long; an int product would overflow for any
        // value above 2,147,483 seconds.
        record.setEventTime(new Timestamp(Utilities.byteArrayToInt(Arrays.copyOfRange(value, 2, 6)) * 1000L));
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(mContext);
        // The first key of this lock with that slot names the event; with no match, the record's
        // name and type stay unset.
        for (Key key : dbAdapter.getKeyListForLock(deviceName)) {
            if (key.getAssignedSlot() == slot) {
                record.setEventName(key.getName());
                record.setEventType(key.getType());
                break;
            }
        }
        Log.d(logTitle, "broadcastRecord " + record.getEventDetail() + " slot=" + slot);
        Intent recordIntent = new Intent(LeConstant.GATT_NEW_RECORD);
        recordIntent.putExtra("NewRecord", record);
        broadcast(recordIntent);
    }

    /**
     * Each callback arrives on a binder thread and is handed to the main looper. Events of a link
     * already closed are dropped.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTitle, "onConnectionStateChange status=" + status + " newState=" + newState);
                    // Drops events from a link that was closed or replaced, since closeLink nulls
                    // mBluetoothGatt and its late events then match nothing.
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mGattStatus = LeConstant.STATUS_CONNECTED;
                        // Services are looked up only once the link is up, and the connect request
                        // waits for them.
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A drop reported by the stack runs the same teardown as a manual close.
                        closeLink();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTitle, "onServicesDiscovered status=" + status);
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    BluetoothGattService service = gatt.getService(LeConstant.UUID_LOCKSERVICE);
                    if (service == null) {
                        Log.e(logTitle, "onServicesDiscovered lock service not found");
                        // A device without the lock service has its link closed.
                        closeLink();
                        return;
                    }
                    mTxChara = service.getCharacteristic(LeConstant.UUID_TXCHARA);
                    BluetoothGattCharacteristic rxChara = service.getCharacteristic(LeConstant.UUID_RXCHARA);
                    // Both steps are needed: the local flag lets Android deliver notifications,
                    // and the descriptor write asks the lock to send them.
                    gatt.setCharacteristicNotification(rxChara, true);
                    BluetoothGattDescriptor descriptor = rxChara.getDescriptor(UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTitle, "onDescriptorWrite status=" + status);
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Notifications are on: send the connect request of the mode
                    mCmdQueue.add(connectRequest());
                    sendNextCmd();
                }
            });
        }

        /**
         * The only notification handler: on SDK 33 and later the three-argument
         * onCharacteristicChanged calls this one, so each notification is handled once.
         */
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Read now: the next notification replaces the characteristic's value
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    handleAnswer(value);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    // Only the latest reading is kept, in Core.
                    Core.getInstance().setRssiLevel(rssi);
                }
            });
        }
    };
}
