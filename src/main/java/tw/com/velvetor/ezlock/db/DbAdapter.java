/*
 * Stores and loads the app's locks, keys, settings, event records, temporary keys, passcodes and
 * pending tasks in a local SQLite database, converting each model object to and from table rows.
 * Callers get the single shared instance from getDbAdapter, must call open with a Context before
 * any other method, and call close when done, which discards that instance so the next
 * getDbAdapter returns a fresh one that has to be opened again. Writes build ContentValues from
 * model getters, and reads run a query with a fixed column projection, then copy each row's
 * columns into a new model object through its setters. Times are stored as epoch milliseconds and
 * rebuilt as Timestamp objects on read.
 */
package tw.com.velvetor.ezlock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velvetor.ezlock.Key.KeyConstant;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Passcode;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Setting;
import tw.com.velvetor.ezlock.model.Task;
import tw.com.velvetor.ezlock.model.TempKey;

public class DbAdapter {
	
	/**
	 * Tag passed to every Log call in this class, so all of its log lines can be filtered
	 * together.
	 */
	private static final String logTitle = "DbAdapter";
	/**
	 * Shared instance handed out by getDbAdapter; close sets it back to null, so the adapter that
	 * close was called on is no longer the one later callers receive.
	 */
	private static DbAdapter adapterInstance;
	
	/**
	 * Open writable connection used by every insert, update, delete and query; it stays null until
	 * open runs, so calling any of those methods first throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	/**
	 * Created only on the first open of this instance and reused by later open calls, so repeated
	 * opens reuse the same helper.
	 */
	private SQLiteHelper dbHelper;

	/**
	 * Column projection for every lock query; getLock, getLockList and getLockListWithOwnerId look
	 * up these names with getColumnIndex, which returns -1 for a name not projected, so each
	 * column they read must stay listed here.
	 */
	private String[] mLockDatabaseRow = new String[] { 
			"id", 
			"device_name", 
			"name", 
			"autolock_time", 
			"battery_level", 
			"editable", 
			"owner_id", 
			"registered", 
			"sensitivity", 
			"touch", 
			"nearfield", 
			"touch_range", 
			"nearfield_range", 
			"version",
			"keypad_name1", 
			"keypad_name2", 
			"keypad_name3", 
			"keypad_name4", 
			"keypad_name5",
			"keypad_code1",
			"keypad_code2",
			"keypad_code3",
			"keypad_code4",
			"keypad_code5", 
			"passcode",
			"uuid"
		};
	
	/**
	 * Column projection shared by all five key queries; the same rule applies, and start_time and
	 * end_time hold epoch milliseconds.
	 */
	private String[] mKeyDatabaseRow = new String[] { 
			"id", 
			"name", 
			"lock_device_name",
			"master_id", 
			"uuid", 
			"assigned_slot", 
			"type", 
			"encrypted_key",
			"start_time",
			"end_time",
			"owner_id"
		};
	
	/**
	 * Projection for getSetting; id is read here so updateSetting can later match the same row.
	 */
	private String[] mSettingDatabaseRow = new String[] { 
			"id", 
			"notification", 
			"touch", 
			"nearfield", 
			"owner_id"
		};
	
	/**
	 * Projection for getRecordList; event_time holds epoch milliseconds, which is what makes its
	 * numeric sort a time sort.
	 */
	private String[] mRecordDatabaseRow = new String[] { 
			"event_id", 
			"event_detail", 
			"event_device", 
			"event_name", 
			"event_time", 
			"event_type"
		};
	
	/**
	 * Projection for getTempKey; id is projected but not copied into the TempKey.
	 */
	private String[] mTempKeyDatabaseRow = new String[] { 
			"id", 
			"lock_id", 
			"assigned_slot", 
			"encrypt_key"
		};
	
	/**
	 * Projection for both getPasscode overloads, of which only code is copied.
	 */
	private String[] mPasscodeDatabaseRow = new String[] { 
			"id", 
			"code"
		};	
	
	/**
	 * Projection for getAllTaskList; key_assigned_slot is the column behind Task's assigned slot.
	 */
	private String[] mTaskDatabaseRow = new String[] { 
			"id", 
			"event", 
			"key_encryptedid", 
			"key_id", 
			"key_assigned_slot", 
			"lock_id", 
			"message"
		};
	
	/**
	 * Lazily creates the shared adapter; synchronized so two threads calling at once cannot each
	 * create a separate instance and overwrite the other.
	 */
	public static synchronized DbAdapter getDbAdapter() {
		if (adapterInstance == null) {
			adapterInstance = new DbAdapter();
		}
		return adapterInstance;
	}
	
	/**
	 * Must run before any data method; calling it again on an opened instance keeps the helper and
	 * fetches the writable database from it again.
	 */
	public void open(Context ctx) throws SQLException {
		if (dbHelper == null) {
			dbHelper = new SQLiteHelper(ctx);	
		}
		// getWritableDatabase may create or upgrade the schema through the helper, and it throws
		// SQLException if the database cannot be opened, which this method passes on to the
		// caller.
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Requires open to have run on this instance, because dbHelper is only set there; closing the
	 * helper also ends the connection held in database.
	 */
	public void close() {
		dbHelper.close();
		// Clearing the singleton makes the next getDbAdapter build a new adapter whose helper and
		// database are null, so that caller must call open again.
		adapterInstance = null;
	}
	
	/*****************************************************
	 * 
	 * 	INSERT REGION
	 * 
	 *****************************************************/
	public void insertLock(Lock lock) {
		// Writes one lock row from the Lock's getters; id is not given a value, so the database
		// assigns it, and owner_id and uuid are set only here because updateLock never changes
		// them.
		Log.i(logTitle, "insertLock --->");
		ContentValues values = new ContentValues();
		values.put("device_name", lock.getDeviceName());
		values.put("name", lock.getName());
		values.put("autolock_time", lock.getAutoLockTime());
		values.put("battery_level", lock.getBatteryLevel());
		values.put("editable", lock.getEditable());
		values.put("owner_id", lock.getOwnerID());
		values.put("registered", lock.getRegistered());
		values.put("sensitivity", lock.getSensitivity());
		values.put("touch", lock.getTouchEnabled());
		values.put("nearfield", lock.getNearFieldEnabled());		
		values.put("touch_range", lock.getTouchRange());
		values.put("nearfield_range", lock.getNearFieldRange());
		values.put("version", lock.getVersion());
		values.put("keypad_name1", lock.getKeypadName1());
		values.put("keypad_name2", lock.getKeypadName2());
		values.put("keypad_name3", lock.getKeypadName3());
		values.put("keypad_name4", lock.getKeypadName4());
		values.put("keypad_name5", lock.getKeypadName5());		
		values.put("keypad_code1", lock.getKeypadCode1());
		values.put("keypad_code2", lock.getKeypadCode2());
		values.put("keypad_code3", lock.getKeypadCode3());
		values.put("keypad_code4", lock.getKeypadCode4());
		values.put("keypad_code5", lock.getKeypadCode5());
		values.put("passcode", lock.getPasscode());
		values.put("uuid", lock.getUuid());
		// The row id returned by insert is not passed back, so callers cannot tell whether the row
		// was added.
		database.insert("lock_table", null, values);		
	}
	
	public void insertKey(Key k) {
		// Writes one key row; id is not given a value, so the database assigns it.
		Log.i(logTitle, "insertKey --->");
		ContentValues values = new ContentValues();
		values.put("name", k.getName());
		values.put("lock_device_name", k.getLockDeviceName());
		values.put("master_id", k.getMasterID());
		values.put("uuid", k.getUuid());
		values.put("assigned_slot", k.getAssignedSlot());
		values.put("type", k.getType());
		values.put("encrypted_key", k.getEncryptedKey());
		// Timestamps are stored as epoch milliseconds from getTime, and the read methods rebuild
		// them with new Timestamp(long); a Key with a null start or end time throws a
		// NullPointerException here before anything is written.
		values.put("start_time", k.getStartTime().getTime());
		values.put("end_time", k.getEndTime().getTime());
		values.put("owner_id", k.getOwnerID());
		database.insert("key_table", null, values);	
	}
	
	public void insertSetting(Setting setting) {
		// Adds a settings row; getSetting reads back only the first row the query returns, so an
		// added row is not visible to it when an earlier row is returned first.
		Log.i(logTitle, "insertSetting --->");
		ContentValues values = new ContentValues();
		values.put("notification", setting.getNotification());
		values.put("touch", setting.getTouchUnlock());
		values.put("nearfield", setting.getNearfieldUnlock());
		values.put("owner_id", setting.getOwnerID());
		database.insert("setting_table",null, values);
	}
	
	public void insertRecord(Record record) {
		// Event records are only added and read as a whole list; deleteAllRecord is the only way
		// they are removed.
		Log.i(logTitle, "insertRecord --->");
		ContentValues values = new ContentValues();
		values.put("event_detail", record.getEventDetail());
		values.put("event_device", record.getEventDevice());
		values.put("event_name", record.getEventName());
		// Stored as milliseconds so that the event_time DESC order in getRecordList sorts newest
		// first; a null event time throws here.
		values.put("event_time", record.getEventTime().getTime());
		values.put("event_type", record.getEventType());
		database.insert("record_table", null, values);
	}
	
	public void insertTempKey(TempKey tempKey) {
		// getTempKey looks these rows up by lock_id and returns only the first match, so a second
		// row for the same lock is not what it reads.
		Log.i(logTitle, "insertTempKey --->");
		ContentValues values = new ContentValues();
		values.put("lock_id", tempKey.getLockID());
		values.put("assigned_slot", tempKey.getAssignedSlot());
		values.put("encrypt_key", tempKey.getEncryptKey());
		database.insert("tempkey_table", null, values);
	}
	
	public void insertPasscode(Passcode passcode) {
		// Stores a code for later lookup by getPasscode(String), which matches on exact string
		// equality.
		Log.i(logTitle, "insert passcode --->");
		ContentValues values = new ContentValues();
		values.put("code", passcode.getCode());
		database.insert("passcode_table", null, values);
	}
	
	public void insertTask(Task t) {
		// Queued task rows are later removed by key_id through deleteTask or deleteTaskByEvent, or
		// by lock_id when their lock is removed by deleteLock.
		Log.i(logTitle, "insert task --->");
		ContentValues values = new ContentValues();
		values.put("event", t.getEvent());
		values.put("key_encryptedid", t.getKeyEncryptedID());
		values.put("key_id", t.getKeyID());
		// Task's assigned slot goes into key_assigned_slot, matching the name read back in
		// getAllTaskList.
		values.put("key_assigned_slot", t.getAssignedSlot());
		values.put("lock_id", t.getLockID());
		values.put("message", t.getMessage());
		database.insert("task_table", null, values);
	}
	
	/*****************************************************
	 * 
	 * 	UPDATE REGION
	 * 
	 *****************************************************/
	public void updateLock(Lock lock) {
		// Rewrites every row whose device_name equals the Lock's device name; if none matches,
		// nothing changes and no row is added.
		Log.i(logTitle, "updateLock --->");
		String whereClause = "device_name = ?";
		String[] whereArgs = new String[] { lock.getDeviceName() };	
		ContentValues values = new ContentValues();
		// device_name, owner_id and uuid are left out, so an update can never change which lock a
		// row belongs to or who owns it.
		values.put("name", lock.getName());
		values.put("autolock_time", lock.getAutoLockTime());
		values.put("battery_level", lock.getBatteryLevel());
		values.put("editable", lock.getEditable());
		values.put("registered", lock.getRegistered());
		values.put("sensitivity", lock.getSensitivity());
		values.put("touch", lock.getTouchEnabled());
		values.put("nearfield", lock.getNearFieldEnabled());		
		values.put("touch_range", lock.getTouchRange());
		values.put("nearfield_range", lock.getNearFieldRange());
		values.put("version", lock.getVersion());
		values.put("keypad_name1", lock.getKeypadName1());
		values.put("keypad_name2", lock.getKeypadName2());
		values.put("keypad_name3", lock.getKeypadName3());
		values.put("keypad_name4", lock.getKeypadName4());
		values.put("keypad_name5", lock.getKeypadName5());	
		values.put("keypad_code1", lock.getKeypadCode1());
		values.put("keypad_code2", lock.getKeypadCode2());
		values.put("keypad_code3", lock.getKeypadCode3());
		values.put("keypad_code4", lock.getKeypadCode4());
		values.put("keypad_code5", lock.getKeypadCode5());
		values.put("passcode", lock.getPasscode());
		// The number of rows affected is not passed back, so a missed match is invisible to the
		// caller.
		database.update("lock_table", values, whereClause, whereArgs);
	}
	
	public void updateKey(Key k) {
		// Matches key rows by uuid, so every row sharing that uuid receives the same new values.
		Log.i(logTitle, "updateKey --->");
		String whereClause = "uuid = ?";
		String[] whereArgs = new String[] { k.getUuid() };
		ContentValues values = new ContentValues();
		// Only name, slot, encrypted key and the time window change; lock_device_name, master_id,
		// type and owner_id keep their inserted values.
		values.put("name", k.getName());
		values.put("assigned_slot", k.getAssignedSlot());
		values.put("encrypted_key", k.getEncryptedKey());
		// Start and end time must both be non-null, as in insertKey, and are stored again as
		// milliseconds.
		values.put("start_time", k.getStartTime().getTime());
		values.put("end_time", k.getEndTime().getTime());
		database.update("key_table", values, whereClause, whereArgs);
	}	

	public void updateSetting(Setting setting) {
		// Matches on the id that getSetting copied out of the row, so the Setting passed in should
		// come from getSetting and not from a fresh object.
		Log.i(logTitle, "updateSetting --->");
		String whereClause = "id = ?";
		// id is bound as text; SQLite's column affinity usually lets this match an integer id
		// column, depending on how the table declares it.
		String[] whereArgs = new String[] { String.valueOf(setting.getId()) };
		ContentValues values = new ContentValues();
		values.put("notification", setting.getNotification());
		values.put("touch", setting.getTouchUnlock());
		values.put("nearfield", setting.getNearfieldUnlock());
		database.update("setting_table", values,
				whereClause, whereArgs);
	}
	
	/*****************************************************
	 * 
	 * 	DELETE REGION
	 * 
	 *****************************************************/
	public void deleteLock(Lock lock) {
		// Removes a lock together with the rows that point to it by the lock's device name: its
		// queued tasks, the lock row itself, then its keys.
		Log.i(logTitle, "deleteLock xxxxxxxxx");
		// Tasks refer to locks through lock_id, which holds the lock's device name rather than the
		// lock row's id.
		String taskWhereClause = "lock_id = ? ";
		String[] taskWhereArgs = new String[] { lock.getDeviceName() };
		// The three deletes are separate statements with no transaction around them, so a failure
		// partway leaves the earlier deletions in place.
		database.delete("task_table", taskWhereClause, taskWhereArgs);		
		
		String whereClause = "device_name = ?";
		String[] whereArgs = new String[] { lock.getDeviceName() };
		database.delete("lock_table", whereClause, whereArgs);
		
		String keyWhereClause = "lock_device_name = ?";
		String[] keyWhereArgs = new String[] { lock.getDeviceName() };
		// Keys are linked through lock_device_name, so every key of this lock goes, whatever its
		// type or owner.
		database.delete("key_table", keyWhereClause, keyWhereArgs);
	}
	
	public void deleteKey(Key key) {
		// Deletes every key row with this uuid; a key without a stored row deletes nothing.
		Log.i(logTitle, "deleteKey xxx---xxx");
		String whereClause = "uuid = ?";
		String[] whereArgs = new String[] { key.getUuid() };
		database.delete("key_table", whereClause, whereArgs);
	}
	
	public void deleteAllRecord() {
		// Empties record_table; passing a null where clause to delete removes every row.
		Log.e(logTitle, "delete all record");
		database.delete("record_table", null, null);
	}
	
	public void deleteAllTempKey() {
		// Empties tempkey_table in the same way, so getTempKey then returns a TempKey with no
		// fields set for any lock.
		Log.e(logTitle, "deleteAllTempKeys");
		database.delete("tempkey_table", null, null);
	}
	
	public void deleteAllPasscode() {
		// Empties passcode_table, after which both getPasscode overloads return a Passcode with no
		// code set.
		Log.e(logTitle, "deleteAllPasscode");
		database.delete("passcode_table", null, null);
	}
	
	public void deleteTask(Task t) {
		Log.i(logTitle, "deleteTask xxx---xxx");
		// Matches on key_id alone, so every task queued for that key is removed whatever its
		// event; deleteTaskByEvent is the narrower form.
		String whereClause = "key_id = ?";
		String[] whereArgs = new String[] { t.getKeyID() };
		database.delete("task_table", whereClause, whereArgs);
	}
	
	public void deleteTaskByEvent(String key_id, String event) {
		Log.i(logTitle, "deleteTaskByEvent xxx---xxx");
		// Removes only tasks whose key_id and event both match, leaving other events queued for
		// the same key in place.
		String whereClause = "key_id = ? AND event = ?";
		String[] whereArgs = new String[] { key_id, event };
		database.delete("task_table", whereClause, whereArgs);
	}
	
	/*****************************************************
	 * 
	 * 	DROP REGION
	 * 
	 *****************************************************/
	public void dropTable(String tb_name) {
		// The table name is placed into the statement text as given rather than bound as an
		// argument, so it must be a plain table name; IF EXISTS makes dropping a missing table
		// succeed silently.
		database.execSQL("DROP TABLE IF EXISTS " + tb_name);
		Log.e(logTitle, tb_name + " table has been removed");
	}
	
	/*****************************************************
	 * 
	 * 	SELECT REGION
	 * 
	 *****************************************************/	
	
	
	public ArrayList<Record> getRecordList () {
		ArrayList<Record> list =  new ArrayList<Record> ();
		// Returns every event record, newest first; since event_time is stored in milliseconds,
		// DESC order means, for example, 2000 comes before 1000.
		Cursor cursor = database.query("record_table", 
				mRecordDatabaseRow, null, null, null, null, "event_time DESC");
		try {
			// An empty table yields an empty list rather than null, because the loop is skipped
			// and the list already exists.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(cursor.isAfterLast() == false) {
					Record r = new Record();
					r.setEventDetail(cursor.getString(
							cursor.getColumnIndex("event_detail")));
					r.setEventDevice(cursor.getString(
							cursor.getColumnIndex("event_device")));
					r.setEventID(cursor.getInt(
							cursor.getColumnIndex("event_id")));
					r.setEventName(cursor.getString(
							cursor.getColumnIndex("event_name")));
					// Rebuilds the stored millisecond value as a Timestamp; a NULL event_time
					// reads as 0 through getLong and becomes the epoch start.
					r.setEventTime(new Timestamp(
							cursor.getLong(cursor.getColumnIndex("event_time"))));
					r.setEventType(cursor.getString(
							cursor.getColumnIndex("event_type")));
					list.add(r);
					cursor.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even when a getter or setter throws partway
			// through the rows.
			cursor.close();
		}
		return list;
	}
	
	public TempKey getTempKey(String lock_id) {
		// Looks up the temporary key for one lock; with several matching rows only the first
		// returned row is used.
		String whereClause = "lock_id = ?";
		String[] whereArgs = new String[] { lock_id };
		Cursor cursor = database.query("tempkey_table", 
				mTempKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		// Created before the query so a lock with no row still gets a TempKey, with no setters
		// called, rather than null; callers must check its fields to detect the miss.
		TempKey tempKey = new TempKey();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				tempKey.setLockID(cursor.getString(cursor.getColumnIndex("lock_id")));
				tempKey.setEncryptKey(cursor.getString(cursor.getColumnIndex("encrypt_key")));
				// A NULL assigned_slot reads as 0 through getInt, the same value as a stored slot
				// of 0.
				tempKey.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
			}
		} finally {
			cursor.close();
		}
		return tempKey;
	}
	
	public Passcode getPasscode(String code) {
		// Serves as an exact-match lookup: the returned Passcode has its code set only when that
		// same code is stored, and otherwise has no setters called.
		String whereClause = "code = ?";
		String[] whereArgs = new String[] { code };
		Cursor cursor = database.query("passcode_table", 
				mPasscodeDatabaseRow, whereClause, whereArgs, null, null, null);
		// Never null, so callers tell a match from a miss by whether the code was set.
		Passcode passcode = new Passcode();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				passcode.setCode(cursor.getString(cursor.getColumnIndex("code")));
			}
		} finally {
			cursor.close();
		}
		return passcode;
	}	
	
	public Passcode getPasscode() {		
		// Returns the code from the first row of passcode_table; with no ORDER BY, which row comes
		// first when there are several is up to SQLite.
		Cursor cursor = database.query("passcode_table", 
				mPasscodeDatabaseRow, null, null, null, null, null);
		Passcode passcode = new Passcode();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				passcode.setCode(cursor.getString(cursor.getColumnIndex("code")));
			}
		} finally {
			cursor.close();
		}
		return passcode;
	}
	
	public Lock getLock(String deviceName){
		// Finds a lock by its device name, the same key updateLock and deleteLock use.
		String whereClause = "device_name = ?";
		String[] whereArgs = new String[] { deviceName };
		Cursor cursor = database.query("lock_table", mLockDatabaseRow, whereClause, whereArgs, null, null, null);
		// Returned even when no row matches, with no setters called, so a missing lock is not
		// signalled by null.
		Lock lock = new Lock();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The id column is projected but not copied, so the Lock carries no row id; the
				// copies below are repeated in getLockList and getLockListWithOwnerId and must be
				// kept in step with them and with insertLock.
				lock.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
				lock.setName(cursor.getString(cursor.getColumnIndex("name")));
				lock.setAutoLockTime(cursor.getInt(cursor.getColumnIndex("autolock_time")));
				lock.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
				// Integer columns such as editable, registered, touch and nearfield are read with
				// getInt, and a NULL in any of them reads as 0.
				lock.setEditable(cursor.getInt(cursor.getColumnIndex("editable")));
				lock.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
				lock.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
				lock.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")));		
				lock.setTouchEnabled(cursor.getInt(cursor.getColumnIndex("touch")));
				lock.setNearFieldEnabled(cursor.getInt(cursor.getColumnIndex("nearfield")));		
				lock.setTouchRange(cursor.getInt(cursor.getColumnIndex("touch_range")));
				lock.setNearFieldRange(cursor.getInt(cursor.getColumnIndex("nearfield_range")));
				lock.setVersion(cursor.getString(cursor.getColumnIndex("version")));	
				lock.setKeypadName1(cursor.getString(cursor.getColumnIndex("keypad_name1")));
				lock.setKeypadName2(cursor.getString(cursor.getColumnIndex("keypad_name2")));		
				lock.setKeypadName3(cursor.getString(cursor.getColumnIndex("keypad_name3")));
				lock.setKeypadName4(cursor.getString(cursor.getColumnIndex("keypad_name4")));		
				lock.setKeypadName5(cursor.getString(cursor.getColumnIndex("keypad_name5")));
				lock.setKeypadCode1(cursor.getString(cursor.getColumnIndex("keypad_code1")));
				lock.setKeypadCode2(cursor.getString(cursor.getColumnIndex("keypad_code2")));	
				lock.setKeypadCode3(cursor.getString(cursor.getColumnIndex("keypad_code3")));
				lock.setKeypadCode4(cursor.getString(cursor.getColumnIndex("keypad_code4")));		
				lock.setKeypadCode5(cursor.getString(cursor.getColumnIndex("keypad_code5")));
				lock.setPasscode(cursor.getString(cursor.getColumnIndex("passcode")));
				lock.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
			}
		} finally {
			cursor.close();
		}
		return lock;
	}
	
	public ArrayList<Lock> getLockList(){
		ArrayList<Lock> list = new ArrayList<Lock>();
		// Every lock row in the table, in whatever order SQLite returns them, since no ORDER BY is
		// given.
		Cursor cursor = database.query("lock_table", mLockDatabaseRow, null, null, null, null, null);
		try {
			if(cursor.getCount() >0) {
				cursor.moveToFirst();
				// Each row becomes a new Lock, so the list holds one object per row, or nothing
				// for an empty table.
				while(!cursor.isAfterLast()) {
					Lock lock = new Lock();
					lock.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
					lock.setName(cursor.getString(cursor.getColumnIndex("name")));
					lock.setAutoLockTime(cursor.getInt(cursor.getColumnIndex("autolock_time")));
					lock.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
					lock.setEditable(cursor.getInt(cursor.getColumnIndex("editable")));
					lock.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					lock.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
					lock.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")));		
					lock.setTouchEnabled(cursor.getInt(cursor.getColumnIndex("touch")));
					lock.setNearFieldEnabled(cursor.getInt(cursor.getColumnIndex("nearfield")));		
					lock.setTouchRange(cursor.getInt(cursor.getColumnIndex("touch_range")));
					lock.setNearFieldRange(cursor.getInt(cursor.getColumnIndex("nearfield_range")));
					lock.setVersion(cursor.getString(cursor.getColumnIndex("version")));	
					lock.setKeypadName1(cursor.getString(cursor.getColumnIndex("keypad_name1")));
					lock.setKeypadName2(cursor.getString(cursor.getColumnIndex("keypad_name2")));		
					lock.setKeypadName3(cursor.getString(cursor.getColumnIndex("keypad_name3")));
					lock.setKeypadName4(cursor.getString(cursor.getColumnIndex("keypad_name4")));		
					lock.setKeypadName5(cursor.getString(cursor.getColumnIndex("keypad_name5")));
					lock.setKeypadCode1(cursor.getString(cursor.getColumnIndex("keypad_code1")));
					lock.setKeypadCode2(cursor.getString(cursor.getColumnIndex("keypad_code2")));	
					lock.setKeypadCode3(cursor.getString(cursor.getColumnIndex("keypad_code3")));
					lock.setKeypadCode4(cursor.getString(cursor.getColumnIndex("keypad_code4")));		
					lock.setKeypadCode5(cursor.getString(cursor.getColumnIndex("keypad_code5")));
					lock.setPasscode(cursor.getString(cursor.getColumnIndex("passcode")));
					lock.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					list.add(lock);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Lock> getLockListWithOwnerId(String ownerId){
		// Same mapping as getLockList, but only for rows whose owner_id equals ownerId exactly; a
		// null ownerId passed as a bind argument makes the query throw.
		String whereClause = "owner_id = ?";
		String[] whereArgs = new String[] { ownerId };
		ArrayList<Lock> list = new ArrayList<Lock>();
		Cursor cursor = database.query("lock_table", 
				mLockDatabaseRow, whereClause, whereArgs, null, null, null);
		try {
			if(cursor.getCount() >0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Lock lock = new Lock();
					lock.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
					lock.setName(cursor.getString(cursor.getColumnIndex("name")));
					lock.setAutoLockTime(cursor.getInt(cursor.getColumnIndex("autolock_time")));
					lock.setBatteryLevel(cursor.getInt(cursor.getColumnIndex("battery_level")));
					lock.setEditable(cursor.getInt(cursor.getColumnIndex("editable")));
					lock.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					lock.setRegistered(cursor.getInt(cursor.getColumnIndex("registered")));
					lock.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")));		
					lock.setTouchEnabled(cursor.getInt(cursor.getColumnIndex("touch")));
					lock.setNearFieldEnabled(cursor.getInt(cursor.getColumnIndex("nearfield")));		
					lock.setTouchRange(cursor.getInt(cursor.getColumnIndex("touch_range")));
					lock.setNearFieldRange(cursor.getInt(cursor.getColumnIndex("nearfield_range")));
					lock.setVersion(cursor.getString(cursor.getColumnIndex("version")));	
					lock.setKeypadName1(cursor.getString(cursor.getColumnIndex("keypad_name1")));
					lock.setKeypadName2(cursor.getString(cursor.getColumnIndex("keypad_name2")));		
					lock.setKeypadName3(cursor.getString(cursor.getColumnIndex("keypad_name3")));
					lock.setKeypadName4(cursor.getString(cursor.getColumnIndex("keypad_name4")));		
					lock.setKeypadName5(cursor.getString(cursor.getColumnIndex("keypad_name5")));
					lock.setKeypadCode1(cursor.getString(cursor.getColumnIndex("keypad_code1")));
					lock.setKeypadCode2(cursor.getString(cursor.getColumnIndex("keypad_code2")));	
					lock.setKeypadCode3(cursor.getString(cursor.getColumnIndex("keypad_code3")));
					lock.setKeypadCode4(cursor.getString(cursor.getColumnIndex("keypad_code4")));		
					lock.setKeypadCode5(cursor.getString(cursor.getColumnIndex("keypad_code5")));
					lock.setPasscode(cursor.getString(cursor.getColumnIndex("passcode")));
					lock.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					list.add(lock);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public Key getKeyUsingUUID(String uuid) {
		// Looks a key up by uuid and copies only the first matching row; the projected id column
		// is not copied.
		String whereClause = "uuid = ?";
		String[] whereArgs = new String[] { uuid };
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		// Returned with no setters called when no row matches, so callers detect a missing key
		// from its fields, not from null.
		Key key = new Key();
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				key.setName(cursor.getString(cursor.getColumnIndex("name")));
				key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
				key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
				key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
				key.setType(cursor.getString(cursor.getColumnIndex("type")));
				key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
				key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
				key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
				// NULL time columns read as 0 and become epoch-start Timestamps rather than null.
				key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
				key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
			}
		} finally {
			cursor.close();
		}
		return key;
	}
	
	public ArrayList<Key> getAllKeyList() {
		ArrayList<Key> list = new ArrayList<Key>();
		// Every key row of every lock, with no filter and no defined order.
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, null, null, null, null, null);
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Key> getImportKeyList(String ownerId) {
		// Keeps this owner's keys whose type is anything but "A"; rows with a NULL type are
		// dropped too, because a comparison with NULL is never true in SQL.
		String whereClause = "owner_id = ? AND type != ?";
		String[] whereArgs = new String[] { ownerId, "A" };
		ArrayList<Key> list = new ArrayList<Key>();
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Key> getKeyListWithCondition(HashMap<String, String> conditionMap) {
		// The lock filter is always applied; conditionMap must hold "LockDeviceName" and
		// "Condition", and a missing "Condition" entry throws a NullPointerException on equals.
		String whereClause = "lock_device_name = ?";
		String[] whereArgs = new String[] { conditionMap.get("LockDeviceName") }; 
				
		// Only the exact value "Type" adds a type filter; for example {LockDeviceName=L1,
		// Condition=Type, Type=F} gives "lock_device_name = ? AND type = ?" with args [L1, F],
		// while any other Condition value lists all keys of L1.
		if (conditionMap.get("Condition").equals("Type")) {
			whereClause += " AND type = ?";
			// The arguments array is rebuilt so its order matches the two placeholders in the
			// extended clause.
			whereArgs = new String[] {
					conditionMap.get("LockDeviceName"),
					conditionMap.get("Type")
			};
		}
		
		ArrayList<Key> list = new ArrayList<Key>();
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, 
			whereClause, whereArgs, null, null, null);		
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Key> getShareKeyListForLock(String lockDeviceName) {
		// Keys of this lock whose type is neither "A" nor "F"; in SQLite == is the same as =, and
		// NULL types are excluded by the != tests.
		String whereClause = "type != ? AND lock_device_name == ? AND type != ?";
		String[] whereArgs = new String[] { "A", lockDeviceName, "F" };
		ArrayList<Key> list = new ArrayList<Key>();
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Key> getKeyFobListForLock(String lockDeviceName) {
		// Keys of this lock whose type is exactly "F", the type that getShareKeyListForLock leaves
		// out.
		String whereClause = "type == ? AND lock_device_name == ?";
		String[] whereArgs = new String[] { "F", lockDeviceName };
		ArrayList<Key> list = new ArrayList<Key>();
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public ArrayList<Key> getKeyListForLock(String lockDeviceName) {
		// All keys of the lock except those whose uuid is the literal "NONE"; keys with a NULL
		// uuid are excluded as well, since NULL != 'NONE' is not true.
		String whereClause = "uuid != ? AND lock_device_name = ?";
		String[] whereArgs = new String[] { "NONE", lockDeviceName };
		ArrayList<Key> list = new ArrayList<Key>();
		Cursor cursor = database.query("key_table", mKeyDatabaseRow, whereClause, whereArgs, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Key key = new Key();
					key.setName(cursor.getString(cursor.getColumnIndex("name")));
					key.setLockDeviceName(cursor.getString(cursor.getColumnIndex("lock_device_name")));
					key.setMasterID(cursor.getString(cursor.getColumnIndex("master_id")));
					key.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
					key.setType(cursor.getString(cursor.getColumnIndex("type")));
					key.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("assigned_slot")));
					key.setEncryptedKey(cursor.getString(cursor.getColumnIndex("encrypted_key")));
					key.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
					key.setStartTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("start_time"))));
					key.setEndTime(new Timestamp(cursor.getLong(cursor.getColumnIndex("end_time"))));
					list.add(key);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
	
	public Integer getNumberOfMasterKey(String lockDeviceName) {
		// Counts this lock's keys whose type equals KeyConstant.KEY_TYPE_FAMILY.
		String SQL_MASTER_KEY_COUNT = "SELECT COUNT(*) FROM key_table"
				+ " WHERE type = ? AND lock_device_name = ?";
		String[] whereArgs = new String[] { KeyConstant.KEY_TYPE_FAMILY, lockDeviceName };		
		Cursor cursor = database.rawQuery(SQL_MASTER_KEY_COUNT, whereArgs);
		cursor.close();
		// longForQuery runs the count and returns the first column of the first result row, so a
		// lock with no matching keys yields 0.
		long numberOfMasterKey = DatabaseUtils.longForQuery(database,
				SQL_MASTER_KEY_COUNT, whereArgs);
		
		// Narrowed to int and boxed as Integer on return.
		return (int) numberOfMasterKey;
	}
	
	public Setting getSetting() {
		Setting setting = new Setting();
		// Settings are read from the first row only; with an empty table the Setting is returned
		// with no setters called, including no id.
		Cursor cursor = database.query("setting_table", mSettingDatabaseRow, null, null, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The id copied here is what updateSetting later binds in its where clause.
				setting.setId(cursor.getInt(cursor.getColumnIndex("id")));
				setting.setNotification(cursor.getInt(cursor.getColumnIndex("notification")));
				setting.setTouchUnlock(cursor.getInt(cursor.getColumnIndex("touch")));
				setting.setNearfieldUnlock(cursor.getInt(cursor.getColumnIndex("nearfield")));
				setting.setOwnerID(cursor.getString(cursor.getColumnIndex("owner_id")));
			}
		} finally {
			cursor.close();
		}
		return setting;
	}
	
	public ArrayList<Task> getAllTaskList() {
		ArrayList<Task> list = new ArrayList<Task>();
		// Every queued task in the table, with no filter or order, each mapped to a new Task.
		Cursor cursor = database.query("task_table", mTaskDatabaseRow, null, null, null, null, null);
		try {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					Task t = new Task();
					t.setEvent(cursor.getString(cursor.getColumnIndex("event")));
					t.setKeyEncryptedID(cursor.getString(cursor.getColumnIndex("key_encryptedid")));
					t.setKeyID(cursor.getString(cursor.getColumnIndex("key_id")));
					// The key_assigned_slot column fills Task's assigned slot, and a NULL value
					// reads as 0.
					t.setAssignedSlot(cursor.getInt(cursor.getColumnIndex("key_assigned_slot")));
					t.setLockID(cursor.getString(cursor.getColumnIndex("lock_id")));
					t.setMessage(cursor.getString(cursor.getColumnIndex("message")));
					list.add(t);
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
