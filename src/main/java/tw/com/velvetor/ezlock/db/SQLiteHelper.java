/*
 * Defines the app's SQLite schema and lets Android's SQLiteOpenHelper create or replace it. Column
 * names are public constants so other code can refer to them, and each table's create statement is
 * built from those constants. On first open, onCreate builds all seven tables. When the stored
 * version is lower than DATABASE_VERSION, onUpgrade drops all seven tables and rebuilds them, so
 * every upgrade wipes every row.
 */
package tw.com.velvetor.ezlock.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String logTitle = "SQLiteHelper";
    public static final String DATABASE_NAME = "ezlock";
    /**
     * Raising this number makes existing installs run onUpgrade on their next open, which deletes
     * all data in the seven tables. A schema change must come with a raise here, or databases that
     * already exist keep their old tables, since onCreate does not run again.
     */
    public static final int DATABASE_VERSION = 5;

    public static final String LOCK_TABLE = "lock_table";
    /**
     * Several tables reuse the same column names, such as id, name, uuid and owner_id, so each
     * constant only identifies a column together with its table name.
     */
    public static final String LOCK_ID = "id";
    public static final String LOCK_DEVICE_NAME = "device_name";
    public static final String LOCK_NAME = "name";
    public static final String LOCK_UUID = "uuid";
    public static final String LOCK_TOUCH_RANGE = "touch_range";
    public static final String LOCK_NEARFIELD_RANGE = "nearfield_range";
    public static final String LOCK_AUTOLOCK_TIME = "autolock_time";
    public static final String LOCK_BATTERY_LEVEL = "battery_level";
    public static final String LOCK_EDITABLE = "editable";
    public static final String LOCK_OWNER_ID = "owner_id";
    public static final String LOCK_REGISTERED = "registered";
    public static final String LOCK_SENSITIVITY = "sensitivity";
    public static final String LOCK_TOUCH = "touch";
    public static final String LOCK_NEARFIELD = "nearfield";
    public static final String LOCK_VERSION = "version";
    public static final String LOCK_PASSCODE = "passcode";
    /**
     * Keypad names and codes are five fixed column pairs. A sixth entry needs new columns, a
     * change to the create string and a version raise.
     */
    public static final String LOCK_KEYPAD_NAME1 = "keypad_name1";
    public static final String LOCK_KEYPAD_NAME2 = "keypad_name2";
    public static final String LOCK_KEYPAD_NAME3 = "keypad_name3";
    public static final String LOCK_KEYPAD_NAME4 = "keypad_name4";
    public static final String LOCK_KEYPAD_NAME5 = "keypad_name5";
    public static final String LOCK_KEYPAD_CODE1 = "keypad_code1";
    public static final String LOCK_KEYPAD_CODE2 = "keypad_code2";
    public static final String LOCK_KEYPAD_CODE3 = "keypad_code3";
    public static final String LOCK_KEYPAD_CODE4 = "keypad_code4";
    public static final String LOCK_KEYPAD_CODE5 = "keypad_code5";

    public static final String KEY_TABLE = "key_table";
    public static final String KEY_ID = "id";
    public static final String KEY_MASTER_ID = "master_id";
    public static final String KEY_LOCK_DEVICE_NAME = "lock_device_name";
    public static final String KEY_NAME = "name";
    public static final String KEY_ASSIGNED_SLOT = "assigned_slot";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ENCRYPTED_KEY = "encrypted_key";
    public static final String KEY_START_TIME = "start_time";
    public static final String KEY_END_TIME = "end_time";
    public static final String KEY_OWNER_ID = "owner_id";

    public static final String SETTING_TABLE = "setting_table";
    public static final String SETTING_ID = "id";
    public static final String SETTING_NOTIFICATION = "notification";
    public static final String SETTING_TOUCH_UNLOCK = "touch";
    public static final String SETTING_NEARFIELD_UNLOCK = "nearfield";
    public static final String SETTING_OWNER_ID = "owner_id";

    public static final String RECORD_TABLE = "record_table";
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_DETAIL = "event_detail";
    public static final String EVENT_DEVICE = "event_device";
    public static final String EVENT_NAME = "event_name";
    public static final String EVENT_TIME = "event_time";
    public static final String EVENT_TYPE = "event_type";

    public static final String TEMPKEY_TABLE = "tempkey_table";
    public static final String TEMPKEY_ID = "id";
    public static final String TEMPKEY_ASSIGNED_SLOT = "assigned_slot";
    public static final String TEMPKEY_ENCRYPT_KEY = "encrypt_key";
    public static final String TEMPKEY_LOCK_ID = "lock_id";

    public static final String PASSCODE_TABLE = "passcode_table";
    public static final String PASSCODE_ID = "id";
    public static final String PASSCODE_CODE = "code";

    public static final String TASK_TABLE = "task_table";
    public static final String TASK_ID = "id";
    public static final String TASK_EVENT = "event";
    public static final String TASK_KEY_ENCRYPTEDID = "key_encryptedid";
    public static final String TASK_KEY_ID = "key_id";
    public static final String TASK_ASSIGNED_SLOT = "key_assigned_slot";
    public static final String TASK_LOCK_ID = "lock_id";
    public static final String TASK_MESSAGE = "message";



    /**
     * integer primary key autoincrement makes id an alias of the rowid and stops SQLite from
     * reusing the ids of deleted rows.
     */
    private static final String DATABASE_CREATE_LOCK_TABLE = "create table "
            + LOCK_TABLE + "(" + LOCK_ID + " integer primary key autoincrement, "
            + LOCK_DEVICE_NAME + " text, "
            + LOCK_NAME + " text, "
            + LOCK_AUTOLOCK_TIME + " integer, "
            + LOCK_BATTERY_LEVEL + " integer, "
            + LOCK_EDITABLE + " integer, "
            + LOCK_OWNER_ID + " text, "
            + LOCK_REGISTERED + " integer, "
            + LOCK_SENSITIVITY + " integer, "
            + LOCK_TOUCH + " integer, "
            + LOCK_NEARFIELD + " integer, "
            + LOCK_TOUCH_RANGE + " integer, "
            + LOCK_NEARFIELD_RANGE + " integer, "
            + LOCK_VERSION + " text,"
            + LOCK_UUID + " text, "
            + LOCK_KEYPAD_NAME1 + " text, "
            + LOCK_KEYPAD_NAME2 + " text, "
            + LOCK_KEYPAD_NAME3 + " text, "
            + LOCK_KEYPAD_NAME4 + " text, "
            + LOCK_KEYPAD_NAME5 + " text, "
            + LOCK_KEYPAD_CODE1 + " text, "
            + LOCK_KEYPAD_CODE2 + " text, "
            + LOCK_KEYPAD_CODE3 + " text, "
            + LOCK_KEYPAD_CODE4 + " text, "
            + LOCK_KEYPAD_CODE5 + " text, "
            + LOCK_PASSCODE + " text)";

    /**
     * Under SQLite's type rules, the timestamp columns get NUMERIC affinity, because that type
     * name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB. Text that reads as a
     * number is stored as a number, and other values are stored as given.
     */
    private static final String DATABASE_CREATE_KEY_TABLE = "create table "
            + KEY_TABLE + "("
            + KEY_ID + " integer primary key autoincrement, "
            + KEY_NAME + " text, "
            + KEY_LOCK_DEVICE_NAME + " text, "
            + KEY_MASTER_ID + " text, "
            + KEY_ASSIGNED_SLOT + " integer, "
            + KEY_UUID + " text, "
            + KEY_TYPE + " text, "
            + KEY_ENCRYPTED_KEY + " text, "
            + KEY_START_TIME + " timestamp, "
            + KEY_END_TIME + " timestamp, "
            + KEY_OWNER_ID + " text)";

    private static final String DATABASE_CREATE_SETTING_TABLE = "create table "
            + SETTING_TABLE + "("
            + SETTING_ID + " integer primary key autoincrement, "
            + SETTING_NOTIFICATION + " integer, "
            + SETTING_TOUCH_UNLOCK + " integer, "
            + SETTING_NEARFIELD_UNLOCK + " integer, "
            + SETTING_OWNER_ID + " text)";

    /**
     * Unlike the first three create strings, this one and the three after it are public, so code
     * outside this class can run them directly.
     */
    public static final String DATABASE_CREATE_RECORD_TABLE = "create table "
            + RECORD_TABLE + "("
            + EVENT_ID + " integer primary key autoincrement, "
            + EVENT_DETAIL + " text, "
            + EVENT_DEVICE + " text, "
            + EVENT_NAME + " text, "
            + EVENT_TIME + " timestamp, "
            + EVENT_TYPE + " text)";

    public static final String DATABASE_CREATE_TEMPKEY_TABLE = "create table "
            + TEMPKEY_TABLE + "("
            + TEMPKEY_ID + " integer primary key autoincrement, "
            + TEMPKEY_ASSIGNED_SLOT + " integer, "
            + TEMPKEY_ENCRYPT_KEY + " text, "
            + TEMPKEY_LOCK_ID + " text)";

    public static final String DATABASE_CREATE_PASSCODE_TABLE = "create table "
            + PASSCODE_TABLE + "("
            + PASSCODE_ID + " integer primary key autoincrement, "
            + PASSCODE_CODE + " text)";

    /**
     * key_id is declared text while key_assigned_slot is integer. SQLite stores whatever is given,
     * so the declared type only sets affinity and does not reject values.
     */
    public static final String DATABASE_CREATE_TASK_TABLE = "create table "
            + TASK_TABLE + "("
            + TASK_ID + " integer primary key autoincrement, "
            + TASK_EVENT + " text, "
            + TASK_KEY_ENCRYPTEDID + " text, "
            + TASK_KEY_ID + " text,"
            + TASK_ASSIGNED_SLOT + " integer, "
            + TASK_LOCK_ID + " text, "
            + TASK_MESSAGE + " text)";

    /**
     * Lets the caller pick the file name and version. Because this class does not override
     * onDowngrade, passing a number lower than the stored one makes the default onDowngrade throw.
     */
    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Uses the fixed name and version. The trailing null selects the default DatabaseErrorHandler.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, null);
    }

    /**
     * Called by SQLiteOpenHelper when it opens a database whose version is 0. No table declares a
     * foreign key, so the order of creation does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_LOCK_TABLE);
        db.execSQL(DATABASE_CREATE_KEY_TABLE);
        db.execSQL(DATABASE_CREATE_SETTING_TABLE);
        db.execSQL(DATABASE_CREATE_RECORD_TABLE);
        db.execSQL(DATABASE_CREATE_TEMPKEY_TABLE);
        db.execSQL(DATABASE_CREATE_PASSCODE_TABLE);
        db.execSQL(DATABASE_CREATE_TASK_TABLE);
    }

    /**
     * Called inside the helper's transaction when the stored version is below the requested one,
     * for example stored 4 and DATABASE_VERSION 5. It ignores both numbers, drops every table and
     * rebuilds them through onCreate, so all data is lost rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(logTitle, "upgrading database from old version " + oldVersion +
                "to new version " + newVersion);
        // IF EXISTS keeps the drop from failing when an older schema lacked one of these tables.
        db.execSQL("DROP TABLE IF EXISTS " + LOCK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TEMPKEY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PASSCODE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TASK_TABLE);
        // Needed after the drops, since SQLiteOpenHelper does not call onCreate itself during an
        // upgrade.
        onCreate(db);
    }
}
