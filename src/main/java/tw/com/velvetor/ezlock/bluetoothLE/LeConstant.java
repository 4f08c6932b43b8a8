/*
 * Collects the shared constants for talking to the lock over Bluetooth LE: string keys for GATT
 * events, one-byte command and response codes, small int codes for states and results, the service
 * and characteristic UUIDs, and fixed command byte arrays. Everything is static, so any class
 * reads these values without an instance. The UUID objects are parsed once, when the class loads.
 */
package tw.com.velvetor.ezlock.bluetoothLE;

import java.util.UUID;

public class LeConstant {
    /**
     * Each key carries the package name as a prefix, so it differs from any key that lacks that
     * prefix.
     */
    public static final String GATT_ALERT_MESSAGE = "tw.com.velvetor.ezlock.GATT_ALERT_MESSAGE";
    public static final String GATT_SCANNED_LOCK = "tw.com.velvetor.ezlock.GATT_SCANNED_LOCK";
    public static final String GATT_HW_VERSION_CODE = "tw.com.velvetor.ezlock.GATT_HW_VERSION_CODE";
    public static final String GATT_REGISTER_PASSCODE = "tw.com.velvetor.ezlock.GATT_REGISTER_PASSCODE";
    public static final String GATT_REGISTRATION_STATUS = "tw.com.velvetor.ezlock.GATT_REGISTRATION_STATUS";
    public static final String GATT_DISCONNECT_LOCK = "tw.com.velvetor.ezlock.GATT_DISCONNECT_LOCK";
    public static final String GATT_LOCK_STATUS = "tw.com.velvetor.ezlock.GATT_LOCK_STATUS";
    public static final String GATT_SCAN_CONTROL = "tw.com.velvetor.ezlock.GATT_SCAN_CONTROL";
    public static final String GATT_LOCK_UPDATE = "tw.com.velvetor.ezlock.GATT_LOCK_UPDATE";
    public static final String GATT_NEW_RECORD = "tw.com.velvetor.ezlock.GATT_NEW_RECORD";
    public static final String GATT_LOCK_DOOR = "tw.com.velvetor.ezlock.GATT_LOCK_DOOR";
    public static final String GATT_UNLOCK_DOOR = "tw.com.velvetor.ezlock.GATT_UNLOCK_DOOR";
    public static final String GATT_UPDATE_TIMESTAMP = "tw.com.velvetor.ezlock.GATT_UPDATE_TIMESTAMP";
    public static final String GATT_STOP_LE = "tw.com.velvetor.ezlock.GATT_STOP_LE";

    public static final int DEFAULT_RSSICPRVEL = -60;

    /**
     * Response and command codes are one byte each. All thirteen values from here to
     * LOCK_TOUCH_SENSOR differ, so one byte is enough to tell them apart. All of them are below
     * 0x80, so no byte cast is needed.
     */
    public static final byte LOCK_LOG_RESPONSE = 0x53;
    public static final byte LOCK_ALL_KEY_RESPONSE = 0x57;
    public static final byte LOCK_TIMESTAMP_RESPONSE = 0x58;
    public static final byte LOCK_REGISTRATION_RESPONSE = 0x51;
    public static final byte LOCK_REGISTER_PASSCODE_RESPONSE = 0x5A;
    public static final byte LOCK_CONNECTED_RESPONSE = 0x62;

    public static final byte LOCK_REGISTRATION = 0x61;
    public static final byte LOCK_CONNECTED = 0x60;

    public static final byte LOCK_DELETE_KEY = 0x54;
    public static final byte LOCK_AUTOLOCK_TIME = 0x55;
    public static final byte LOCK_READ_KEYPAD_CODE = 0x56;
    public static final byte LOCK_ADJUST_SENSITIVITY = 0x59;
    public static final byte LOCK_TOUCH_SENSOR = 0x5B;

    // Connect request modes, as LockService passes them to LeGatt.connectLock
    public static final int CONNECT_MODE_HARD_RESET = 0x64;
    public static final int CONNECT_MODE_NORMAL = 0x65;
    public static final int CONNECT_MODE_VERIFICATION = 0x66;
    public static final int CONNECT_MODE_PASSCODE_CONFIRM = 0x67;
    public static final int CONNECT_MODE_HW_VERSION = 0x68;

    // Second byte of a LOCK_REGISTRATION_RESPONSE
    public static final int REGISTRATION_SUCCESS = 0;
    public static final int REGISTRATION_FAILURE = 1;
    public static final int REGISTRATION_DUPLICATE = 2;
    public static final int REGISTRATION_NOT_IN_MODE = 3;

    public static final byte STATUS_CONNECTED = 0x01;
    public static final byte STATUS_DISCONNECTED = 0x00;
    public static final byte STATUS_PASSED_SECURITY = 0x02;

    /**
     * These equal the CONNECT_MODE values above as numbers (0x64 is 100, through 0x68 is 104), so
     * an int alone cannot show which of the two sets it came from.
     */
    public static final int CONNECT_LOCK_REGISTRATION = 100;
    public static final int CONNECT_LOCK_NORMAL = 101;
    public static final int CONNECT_LOCK_VERIFICATION = 102;
    public static final int CONNECT_LOCK_PASSCODE_CONFIRM = 103;
    public static final int CONNECT_LOCK_HW_VERSION_VERIFY = 104;


    /**
     * The two-value codes below all use 0 and 1, but which member of a pair is 0 differs between
     * groups. For example, DOOR_LOCKED is 0 while KEY_VALID is 1, so compare against the named
     * constant, never a bare literal.
     */
    public static final int BATTERY_NORMAL = 0;
    public static final int BATTERY_LOW = 1;

    public static final int COMMAND_VALID = 0;
    public static final int COMMAND_INVALID = 1;

    public static final int DOOR_LOCKED = 0;
    public static final int DOOR_UNLOCKED = 1;

    public static final int OPEN_LOCK_NO = 0;
    public static final int OPEN_LOCK_YES = 1;

    public static final int TOUCH_SENSOR_NOT_DETECTED = 0;
    public static final int TOUCH_SENSOR_DETECTED = 1;

    public static final int KEY_INVALID = 0;
    public static final int KEY_VALID = 1;

    public static final int TASK_NOT_DELETED = 0;
    public static final int TASK_DELETED = 1;

    public static final int DELETE_INVALID = 0;
    public static final int DELETE_VALID = 1;

    /**
     * These strings are public and not final, but the UUID fields below are parsed from them once
     * at class load. Changing a string later does not change its UUID.
     */
    public static String TxCharaUUID = "955A1531-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String RxCharaUUID = "955A1530-0FE2-F5AA-A094-84B8D4F3E8AD";
    public static String LockServiceUUID = "955A1523-0FE2-F5AA-A094-84B8D4F3E8AD";

    /**
     * UUID.fromString throws on a malformed string, which would make class initialization fail.
     */
    public static final UUID UUID_TXCHARA = UUID.fromString(TxCharaUUID);
    public static final UUID UUID_RXCHARA = UUID.fromString(RxCharaUUID);
    public static final UUID UUID_LOCKSERVICE = UUID.fromString(LockServiceUUID);

    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902 in the base
     * UUID), which is written to turn notifications or indications on for a characteristic.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public static final int READ_REMOTE_RSSI_INTERVAL = 1000;

    /**
     * The (byte) cast is needed because the int literal exceeds 127, the largest byte value.
     */
    public static final byte[] UNENCRYPTED_LOCK_DOOR = {
            0x02, (byte) 0xF2, 0x01, 0x12, 0x34, 0x56, 0x78
    };

    public static final byte[] UNENCRYPTED_UNLOCK_DOOR = {
            0x02, (byte) 0XF1, 0x01, 0x12, 0x34, 0x56, 0x78
    };

    // Placeholder: the lock's 72-byte security table goes here.
    public static final byte[] SECURITY_TABLE = new byte[72];
}
