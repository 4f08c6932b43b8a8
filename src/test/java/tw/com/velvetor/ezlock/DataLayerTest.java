/*
 * Checks DbAdapter against every table and Utilities against its conversions, encryption, date
 * check and alert. Each test first resets the process state and then opens the adapter on the
 * Robolectric application. The tests cover insert, update and delete round trips, the key filters
 * by type, lock and owner, and that every query that finds nothing closes its cursor. The closing
 * check works by swapping the adapter's private database for a second connection to the same file,
 * one whose cursor factory records each cursor it makes.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.keypad.KeypadConfirmActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Passcode;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Setting;
import tw.com.velvetor.ezlock.model.Task;
import tw.com.velvetor.ezlock.model.TempKey;

/** DbAdapter over SQLiteHelper (J23) and Utilities (J24). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private DbAdapter db;

    @Before
    public void setUp() throws Exception {
        // This must run before getDbAdapter so that the singleton field is null and a new adapter
        // is built, rather than one left over from an earlier test.
        AppTestSupport.newProcess();
        db = DbAdapter.getDbAdapter();
        db.open(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storesUpdatesDeletesAndQueriesEveryTable() {
        db.insertLock(lock("ezLock_K1", "owner-1"));
        db.insertLock(lock("KeeFree_B2", "owner-2"));
        Lock front = db.getLock("ezLock_K1");
        assertEquals("owner-1", front.getOwnerID());
        // The helper stores 75, so this shows that the touch range round-trips as an Integer.
        assertEquals(Integer.valueOf(75), front.getTouchRange());
        front.setName("Front");
        front.setKeypadCode5("123456");
        front.setOwnerID("owner-2");
        db.updateLock(front);
        front = db.getLock("ezLock_K1");
        assertEquals("Front", front.getName());
        assertEquals("123456", front.getKeypadCode5());
        // updateLock writes the new name and keypad code but leaves the owner column alone, so the
        // owner-2 set above is not stored.
        assertEquals("owner-1", front.getOwnerID());
        assertEquals(2, db.getLockList().size());
        assertEquals("KeeFree_B2", db.getLockListWithOwnerId("owner-2").get(0).getDeviceName());
        // A device with no row still returns a Lock, only with null fields, so callers test a
        // field rather than the object.
        assertNull(db.getLock("ezLock_X9").getDeviceName());

        db.insertKey(key("ezLock_K1", "A", 1, "k1", "owner-1"));
        db.insertKey(key("KeeFree_B2", "A", 1, "b2", "owner-2"));
        Key mine = db.getKeyUsingUUID("k1");
        assertEquals("ezLock_K1", mine.getLockDeviceName());
        // The 2_000_000_000_000 ms end time set by the helper comes back unchanged.
        assertEquals(new Timestamp(2_000_000_000_000L), mine.getEndTime());
        mine.setName("Mine");
        mine.setEndTime(new Timestamp(5_000L));
        db.updateKey(mine);
        assertEquals("Mine", db.getKeyUsingUUID("k1").getName());
        assertEquals(5_000L, db.getKeyUsingUUID("k1").getEndTime().getTime());
        db.deleteKey(mine);
        // Once a key is deleted, looking it up returns an empty Key with a null uuid, and only the
        // b2 key is left.
        assertNull(db.getKeyUsingUUID("k1").getUuid());
        assertEquals(1, db.getAllKeyList().size());

        db.insertSetting(new Setting(null, 1, 1, 1, "owner-1"));
        Setting setting = db.getSetting();
        setting.setNearfieldUnlock(0);
        setting.setOwnerID("owner-2");
        db.updateSetting(setting);
        assertEquals(Integer.valueOf(0), db.getSetting().getNearfieldUnlock());
        // As with locks, updateSetting changes nearfieldUnlock but keeps the stored owner.
        assertEquals("owner-1", db.getSetting().getOwnerID());

        db.insertRecord(record("Locked", 1));
        db.insertRecord(record("Unlocked", 2));
        // Records come back newest first: the minute-2 "Unlocked" comes before the minute-1
        // "Locked".
        assertEquals(List.of("Unlocked", "Locked"),
                db.getRecordList().stream().map(Record::getEventDetail).collect(Collectors.toList()));
        db.deleteAllRecord();
        assertTrue(db.getRecordList().isEmpty());

        db.insertTempKey(new TempKey(3, "ezLock_K1", "ABCD"));
        assertEquals(Integer.valueOf(3), db.getTempKey("ezLock_K1").getAssignedSlot());
        assertEquals("ABCD", db.getTempKey("ezLock_K1").getEncryptKey());
        db.deleteAllTempKey();
        // After the rows are deleted, the lookup gives an empty TempKey rather than null.
        assertNull(db.getTempKey("ezLock_K1").getLockID());

        db.insertPasscode(passcode("123456"));
        assertEquals("123456", db.getPasscode("123456").getCode());
        assertNull(db.getPasscode("000000").getCode());
        // The no-argument getPasscode returns the stored code, while a lookup of an unknown code
        // gives an empty Passcode.
        assertEquals("123456", db.getPasscode().getCode());
        db.deleteAllPasscode();
        assertNull(db.getPasscode().getCode());

        db.insertTask(new Task("deleteKey", "00", "b2", "KeeFree_B2", 1, "m"));
        db.insertTask(new Task("updateAutoLockTime", "00", "b2", "KeeFree_B2", 1, "m"));
        db.insertTask(new Task("deleteKey", "00", "k9", "ezLock_K1", 9, "m"));
        // Only the row that matches both the key id b2 and the event deleteKey is removed. b2's
        // updateAutoLockTime and k9's deleteKey are left, in the order they were inserted.
        db.deleteTaskByEvent("b2", "deleteKey");
        assertEquals(List.of("updateAutoLockTime", "deleteKey"),
                db.getAllTaskList().stream().map(Task::getEvent).collect(Collectors.toList()));
        // The match uses event, key id and slot alone, with the other fields null, and the one k9
        // row is still removed.
        db.deleteTask(new Task("deleteKey", null, "k9", null, 9, null));
        assertEquals(1, db.getAllTaskList().size());

        db.insertTask(new Task("deleteKey", "00", "k9", "ezLock_K1", 9, "m"));
        // Deleting the KeeFree_B2 lock also removes its remaining key b2 and its
        // updateAutoLockTime task. The ezLock_K1 lock and its k9 task are left.
        db.deleteLock(db.getLock("KeeFree_B2"));
        assertEquals(List.of("ezLock_K1"), db.getLockList().stream().map(Lock::getDeviceName).collect(Collectors.toList()));
        assertTrue(db.getAllKeyList().isEmpty());
        assertEquals(List.of("ezLock_K1"), db.getAllTaskList().stream().map(Task::getLockID).collect(Collectors.toList()));
    }

    @Test
    public void keyQueriesFilterByTypeLockAndOwner() {
        // Four keys are put on one lock, one of each type, so that each filter below can be told
        // apart by uuid.
        for (String type : new String[]{"A", "M", "G", "F"}) {
            db.insertKey(key("ezLock_K1", type, 1, "k1" + type, "owner-1"));
        }
        db.insertKey(key("KeeFree_B2", "M", 2, "b2M", "owner-2"));
        // This key has the uuid "NONE"; the last assertion shows that getKeyListForLock does not
        // list it.
        db.insertKey(key("BV-lock_T3", "M", 3, "NONE", "owner-2"));

        // Share keys are the M and G types; F goes to the key-fob list and A is in neither.
        assertEquals(Set.of("k1M", "k1G"), uuids(db.getShareKeyListForLock("ezLock_K1")));
        assertEquals(Set.of("k1F"), uuids(db.getKeyFobListForLock("ezLock_K1")));
        // With Condition "Type" the Type entry filters the result; with "All" it is ignored. Each
        // call gets its own copy of the map.
        Map<String, String> condition = new HashMap<>(Map.of("LockDeviceName", "ezLock_K1", "Condition", "Type", "Type", "G"));
        assertEquals(Set.of("k1G"), uuids(db.getKeyListWithCondition(new HashMap<>(condition))));
        condition.put("Condition", "All");
        assertEquals(Set.of("k1A", "k1M", "k1G", "k1F"), uuids(db.getKeyListWithCondition(new HashMap<>(condition))));
        assertEquals(Integer.valueOf(1), db.getNumberOfMasterKey("ezLock_K1"));
        // Importable keys for owner-1 are every type except A.
        assertEquals(Set.of("k1M", "k1G", "k1F"), uuids(db.getImportKeyList("owner-1")));
        assertTrue(db.getKeyListForLock("BV-lock_T3").isEmpty());
    }

    @Test
    public void queriesThatFindNoRowsCloseTheirCursors() throws Exception {
        List<Cursor> cursors = new ArrayList<>();
        Field database = DbAdapter.class.getDeclaredField("database");
        database.setAccessible(true);
        // The path is the adapter's own database file. The factory records each cursor before
        // returning it, so the list holds every cursor the queries open.
        SQLiteDatabase counted = SQLiteDatabase.openDatabase(((SQLiteDatabase) database.get(db)).getPath(),
                (sqLiteDatabase, driver, table, query) -> {
                    Cursor cursor = new SQLiteCursor(driver, table, query);
                    cursors.add(cursor);
                    return cursor;
                }, SQLiteDatabase.OPEN_READWRITE);
        // Every call below now goes through the counting connection.
        database.set(db, counted);

        assertTrue(db.getRecordList().isEmpty());
        db.getTempKey("ezLock_K1");
        db.getPasscode("123456");
        db.getPasscode();
        db.getLock("ezLock_K1");
        assertTrue(db.getLockList().isEmpty());
        assertTrue(db.getLockListWithOwnerId("owner-1").isEmpty());
        db.getKeyUsingUUID("k1A");
        assertTrue(db.getAllKeyList().isEmpty());
        assertTrue(db.getImportKeyList("owner-1").isEmpty());
        assertTrue(db.getKeyListWithCondition(new HashMap<>(Map.of("LockDeviceName", "ezLock_K1", "Condition", "All"))).isEmpty());
        assertTrue(db.getShareKeyListForLock("ezLock_K1").isEmpty());
        assertTrue(db.getKeyFobListForLock("ezLock_K1").isEmpty());
        assertTrue(db.getKeyListForLock("ezLock_K1").isEmpty());
        db.getSetting();
        assertTrue(db.getAllTaskList().isEmpty());

        // Sixteen query calls yield sixteen cursors, so each call opens exactly one cursor, and
        // every one of them must be closed even when it finds no rows.
        assertEquals(16, cursors.size());
        assertTrue(cursors.stream().allMatch(Cursor::isClosed));
        counted.close();
    }

    @Test
    public void utilitiesEncryptConvertCheckDatesAndShowAlerts() {
        // Eight bytes, the last of which has its top bit set.
        byte[] secret = {1, 2, 3, 4, 5, 6, 7, (byte) 0xF8};
        // Each of twenty rounds must give a 16-byte result whose decryption starts with the eight
        // original bytes.
        for (int i = 0; i < 20; i++) {
            byte[] sealed = Utilities.encryptData(secret);
            assertEquals(16, sealed.length);
            assertArrayEquals(secret, Arrays.copyOf(Utilities.decryptData(sealed), 8));
        }
        // getHex writes upper case, while hexStringToByteArray also accepts lower case.
        assertEquals("0001ABFF", Utilities.getHex(new byte[]{0, 1, (byte) 0xAB, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0, 1, (byte) 0xAB, (byte) 0xFF}, Utilities.hexStringToByteArray("0001abff"));
        // intToByte and byteArrayToInt are big-endian, while byteToInt reads little-endian: {1, 2}
        // gives 0x0201.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Utilities.intToByte(0x01020304));
        assertEquals(0x01020304, Utilities.byteArrayToInt(new byte[]{1, 2, 3, 4}));
        assertEquals(Integer.valueOf(0x0201), Utilities.byteToInt(new byte[]{1, 2}));
        assertEquals("ABC", Utilities.getAscii("414243"));
        assertTrue(Utilities.validDateRange("03/07/2021|14:05", "03/07/2021|14:06"));
        assertFalse(Utilities.validDateRange("03/07/2021|14:06", "03/07/2021|14:05"));
        // The end must be strictly later than the start; an equal or earlier end is refused.
        assertFalse(Utilities.validDateRange("03/07/2021|14:05", "03/07/2021|14:05"));

        KeypadConfirmActivity screen = Robolectric.buildActivity(KeypadConfirmActivity.class).setup().get();
        Utilities.showAlertMessage(screen, "Warning", "Door is open");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The alert text appears with a "#" in front of the given message.
        assertEquals("#Door is open", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void utilitiesEdgeBranches() {
        assertEquals(0x0102, Utilities.byteArrayToInt(new byte[]{1, 2}));
        // Two bytes give 0x0102, but a three-byte array gives 0 instead of a value.
        assertEquals(0, Utilities.byteArrayToInt(new byte[]{1, 2, 3}));
        assertNull(Utilities.getHex(null));
        // a screen where no view has focus
        Utilities.hideSoftKeyboard(Robolectric.buildActivity(Activity.class).setup().get());
    }

    // ---- helpers

    private static Lock lock(String deviceName, String owner) {
        Lock lock = new Lock();
        lock.setDeviceName(deviceName);
        lock.setName(deviceName);
        lock.setOwnerID(owner);
        // Auto-lock 10 and touch range 75 are set so that the round trip of both can be checked.
        lock.setAutoLockTime(10);
        lock.setTouchRange(75);
        return lock;
    }

    private static Key key(String lock, String type, int slot, String uuid, String owner) {
        Key key = new Key();
        key.setName(type + slot);
        key.setLockDeviceName(lock);
        key.setType(type);
        key.setAssignedSlot(slot);
        key.setUuid(uuid);
        key.setOwnerID(owner);
        key.setEncryptedKey("00");
        key.setStartTime(new Timestamp(1_000_000_000_000L));
        key.setEndTime(new Timestamp(2_000_000_000_000L));
        return key;
    }

    private static Record record(String detail, int minute) {
        Record record = new Record();
        record.setEventDevice("ezLock_K1");
        record.setEventDetail(detail);
        // The minute offsets order the records; minute 2 gives 1_700_000_120_000 ms.
        record.setEventTime(new Timestamp(1_700_000_000_000L + minute * 60_000L));
        return record;
    }

    private static Passcode passcode(String code) {
        Passcode passcode = new Passcode();
        passcode.setCode(code);
        return passcode;
    }

    private static Set<String> uuids(List<Key> keys) {
        // A set, so the key queries may return rows in any order.
        return keys.stream().map(Key::getUuid).collect(Collectors.toSet());
    }
}
