/*
 * Shared constants for the lock screens: numeric codes for connect permission, view stages, lock
 * states, actions, lock types and sensitivity levels, plus action strings for local broadcasts.
 * Every broadcast action string starts with the app package name, which keeps it apart from system
 * and other apps' actions.
 */
package tw.com.velvetor.ezlock.Lock;

public class LockConstant {
    // Password
    public static final String PASSWORD = "YOUR_LOCK_PASSWORD";

    /**
     * Connect permission flag: 1 allows a connection, 0 refuses it.
     */
    public static final int LOCK_ALLOW_CONNECT = 1;
    public static final int LOCK_NOT_ALLOW_CONNECT = 0;

    /**
     * View stage codes stored in Core through setLockViewStage; they are compared as plain ints,
     * so each must stay distinct.
     */
    public static final int LOCK_VIEW_SCAN = 7;
    public static final int LOCK_VIEW_NONE = 4;
    public static final int LOCK_VIEW_VERIFICATION = 5;
    public static final int LOCK_VIEW_REGISTRATION = 6;
    public static final int LOCK_VIEW_CONTROL = 8;

    /**
     * Lock state codes carried in the LOCK_STATUS extra; the receivers treat any value other than
     * 0 or 1 as disconnected and a missing extra as open.
     */
    public static final int STATUS_OPEN_LOCK = 1;
    public static final int STATUS_CLOSE_LOCK = 0;
    public static final int STATUS_DISCONNECTED = 2;

    /**
     * Action codes 10 to 14 are spread across this class (ACTION_ADJUST_SENSITIVITY is 13), so a
     * new action needs a value none of them uses.
     */
    public static final int ACTION_NONE = 14;

    /**
     * Intent action names; sender and receiver must use the same constant for a broadcast to
     * arrive.
     */
    public static final String LOCK_VERIFICATION_STATUS = "tw.com.velvetor.ezlock.LOCK_VERIFICATION_STATUS";
    public static final String LOCK_REGISTRATION_STATUS = "tw.com.velvetor.ezlock.LOCK_REGISTRATION_STATUS";
    public static final String LOCK_REGISTRATION_FAILED = "tw.com.velvetor.ezlock.LOCK_REGISTRATION_FAILED";
    public static final String LOCK_REGISTRATION_RESPONSE = "tw.com.velvetor.ezlock.LOCK_REGISTRATION_RESPONSE";
    public static final String LOCK_SET_CONNECTION_DEVICE = "tw.com.velvetor.ezlock.LOCK_SET_CONNECTION_DEVICE";
    public static final String LOCKCONNECT_LIST_REFRESH = "tw.com.velvetor.ezlock.LOCKCONNECT_LIST_REFRESH";

    public static final String APP_IN_BACKGROUND = "tw.com.velvetor.ezlock.APP_IN_BACKGROUND";
    public static final String LOCK_SCAN_CONTROL = "tw.com.velvetor.ezlock.LOCK_SCAN_CONTROL";
    public static final String LOCK_STATUS_UPDATE = "tw.com.velvetor.ezlock.LOCK_STATUS_UPDATE";
    public static final String LOCK_CLEAR_ALL_RECORD = "tw.com.velvetor.ezlock.LOCK_CLEAR_ALL_RECORD";
    public static final String LOCK_READ_KEYPAD_STATUS = "tw.com.velvetor.ezlock.LOCK_READ_KEYPAD_STATUS";
    public static final String LOCK_CONNECTION_NAME = "tw.com.velvetor.ezlock.LOCK_CONNECTION_NAME";

    // Service Handler message
    public static final int SERVICE_MSG_LOCK_STATUS = 100;

    // Lock sensitivity
    public static final int ACTION_ADJUST_SENSITIVITY = 13;
    /**
     * Each level value fits in one byte, and the values decrease from level 1 to level 5.
     */
    public static final int SENSITIVITY_LEVEL1 = 0xA3;
    public static final int SENSITIVITY_LEVEL2 = 0x89;
    public static final int SENSITIVITY_LEVEL3 = 0x6B;
    public static final int SENSITIVITY_LEVEL4 = 0x66;
    public static final int SENSITIVITY_LEVEL5 = 0x64;
    public static final String LOCK_ADJUST_SENSITIVITY = "tw.com.velvetor.ezlock.LOCK_ADJUST_SENSITIVITY";

    // Background
    public static final int NOT_IN_BACKGROUND = 0;
    /**
     * Integer form of the background flag that Core otherwise stores as a boolean.
     */
    public static final int IN_BACKGROUND = 1;

    // Request
    public static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 101;

    // Action
    public static final int ACTION_SCAN_LOCK = 10;
    public static final int ACTION_CONNECT_LOCK = 11;
    public static final int ACTION_REGISTER_LOCK = 12;

    // Lock type
    public static final int LOCK_TYPE_ROSE_RING = 0;
    /**
     * Lock type codes start at 0 and run without gaps.
     */
    public static final int LOCK_TYPE_KEYPAD = 1;
    public static final int LOCK_TYPE_PODLOCK = 2;
}
