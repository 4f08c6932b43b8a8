/*
 * Exercises MainActivity and the screens reached from it. Tests seed the database directly through
 * DbAdapter with settings, locks, keys, records and tasks, then start screens with Robolectric and
 * read back views, started intents and stored rows. A child screen's result is fed back to
 * MainActivity with receiveResult, so list refreshes are checked the way MainActivity receives
 * them. The row helpers take the first RecyclerView in a window, found depth-first, and read text
 * by view id. Timed work such as the minute check for expired keys is reached only by idling with
 * AppTestSupport.idle.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import tw.com.velvetor.ezlock.Key.KeyContent;
import tw.com.velvetor.ezlock.Key.KeyRecyclerViewAdapter;
import tw.com.velvetor.ezlock.Key.UpdateKeyActivity;
import tw.com.velvetor.ezlock.Lock.LockContent;
import tw.com.velvetor.ezlock.Lock.LockRecyclerViewAdapter;
import tw.com.velvetor.ezlock.Lock.UpdateLockActivity;
import tw.com.velvetor.ezlock.Lock.Scan.LockScanActivity;
import tw.com.velvetor.ezlock.Record.RecordContent;
import tw.com.velvetor.ezlock.Record.RecordRecyclerViewAdapter;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.db.SQLiteHelper;
import tw.com.velvetor.ezlock.keypad.KeypadConfirmActivity;
import tw.com.velvetor.ezlock.keypad.KeypadListActivity;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.LockService;
import tw.com.velvetor.ezlock.main.MainActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Setting;
import tw.com.velvetor.ezlock.model.Task;
import tw.com.velvetor.ezlock.standin.LockStandIn;
import tw.com.velvetor.ezlock.standin.StartApp;

/** MainActivity and the screens a person reaches from it (J1, J2, J10, J11, J13, J14, J18, J19). */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    /**
     * Stored by storeOwner and used by storeKey as both owner and master id. Locks stored with it
     * count as owned in the update-lock tests; one stored with owner-2 does not.
     */
    private static final String OWNER = "owner-1";
    /**
     * One day in milliseconds. storeKey adds it to the current time, so a negative value gives a
     * key that has already ended.
     */
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        StartApp.serveDeclaredServices(app);
    }

    @Test
    public void startStoresOwnerStartsServiceAndListsLocksWithKeys() {
        storeLock("ezLock_K1", null);
        storeKey("ezLock_K1", "Owner", "A", 1, DAY);
        storeLock("ezLock_K2", null);

        MainActivity main = startMain().get();

        Setting setting = db().getSetting();
        assertNotNull(setting.getOwnerID());
        assertEquals(setting.getOwnerID(), Core.getInstance().getOwnerId());
        assertTrue(Core.getInstance().isNearfieldUnlockEnabled() && Core.getInstance().isTouchUnlockEnabled()
                && Core.getInstance().isNotificationEnabled());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // initialize() ran on the bound service: the lock scan is on
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals(List.of("ezLock_K1 door"), column(main, R.id.id));
    }

    @Test
    public void firstStartShowsEmptyListAndSecondStartKeepsOwnerId() throws Exception {
        ActivityController<MainActivity> first = startMain();
        assertEquals(app.getString(R.string.lock_list_empty), text(first.get(), R.id.emptyMessage));
        String owner = db().getSetting().getOwnerID();
        first.pause().stop().destroy();

        AppTestSupport.newProcess();
        StartApp.serveDeclaredServices(app);
        startMain();

        assertEquals(owner, Core.getInstance().getOwnerId());
        // Counts rows by opening the database file read-only instead of going through DbAdapter,
        // so the count comes straight from storage.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath(SQLiteHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(raw, SQLiteHelper.SETTING_TABLE));
        raw.close();
    }

    @Test
    public void addLockScanListsEachLockNameOnce() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.addLockButton).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScanActivity.class.getName(), open.getComponent().getClassName());
        LockScanActivity scan = Robolectric.buildActivity(LockScanActivity.class, open).setup().get();

        // Four names are put in range after the scan screen opens, but only three are expected;
        // Other_K4 must not appear, and no name may appear twice.
        String[] names = {"ezLock_K1", "KeeFree_B2", "BV-lock_T3", "Other_K4"};
        for (int i = 0; i < names.length; i++) {
            new LockStandIn(names[i], "C0:4E:30:00:00:0" + (i + 1), "123456", "061517").putInRange();
        }
        AppTestSupport.idle(2500);

        List<String> listed = column(scan, R.id.titleTextView);
        assertEquals(3, listed.size());
        assertEquals(Set.of("ezLock_K1", "KeeFree_B2", "BV-lock_T3"), new HashSet<>(listed));
    }

    @Test
    public void recordsListShowsStoredEventsNewestFirst() {
        storeRecord("ezLock_K1", "Unlocked", 2);
        storeRecord("BV-lock_T3", "Touched", 3);
        storeRecord("ezLock_K1", "Locked", 1);
        MainActivity main = startMain().get();

        main.findViewById(R.id.recordsButton).performClick();
        AppTestSupport.idle(100);

        assertEquals(List.of("Touched", "Unlocked", "Locked"), column(main, R.id.log_view));
        assertEquals(List.of("BV-lock_T3", "ezLock_K1", "ezLock_K1"), column(main, R.id.lock_name_view));
    }

    @Test
    public void editLockSavesOnUpAndRemoveDeletesLockKeysTasksAndRefreshesList() {
        storeOwner();
        storeLock("ezLock_M1", OWNER);
        storeKey("ezLock_M1", "Owner", "A", 1, DAY);
        db().insertTask(new Task("updateAutoLockTime", "00", "k", "ezLock_M1", 1, ""));
        MainActivity main = startMain().get();

        IntentForResult open = openLockDetail(main);
        ActivityController<UpdateLockActivity> edit = Robolectric.buildActivity(UpdateLockActivity.class, open.intent).setup();
        UpdateLockActivity update = edit.get();
        ((EditText) update.findViewById(R.id.updateNameEditText)).setText("Front door");
        update.findViewById(R.id.touchUnlockSwitch).performClick();
        update.findViewById(R.id.nearfieldSwitch).performClick();
        drag(update, R.id.touchUnlockSeekBar, 15);
        drag(update, R.id.nearfieldSeekBar, 25);
        tapUp(update);

        Lock saved = db().getLock("ezLock_M1");
        assertEquals("Front door", saved.getName());
        assertEquals(1, (int) saved.getTouchEnabled());
        assertEquals(1, (int) saved.getNearFieldEnabled());
        assertEquals(75, (int) saved.getTouchRange());
        assertEquals(85, (int) saved.getNearFieldRange());
        // The list only shows the new name after this result reaches MainActivity.
        shadowOf(main).receiveResult(open.intent, shadowOf(update).getResultCode(), null);
        AppTestSupport.idle(100);
        assertEquals(List.of("Front door"), column(main, R.id.id));
        edit.pause().stop().destroy();

        open = openLockDetail(main);
        update = Robolectric.buildActivity(UpdateLockActivity.class, open.intent).setup().get();
        update.findViewById(R.id.removeLockButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);

        assertTrue(update.isFinishing());
        // getLock still returns an object after removal, so a missing row shows up as a null
        // device name.
        assertNull(db().getLock("ezLock_M1").getDeviceName());
        assertTrue(db().getAllKeyList().isEmpty());
        assertTrue(db().getAllTaskList().isEmpty());
        shadowOf(main).receiveResult(open.intent, shadowOf(update).getResultCode(), null);
        AppTestSupport.idle(100);
        assertEquals(app.getString(R.string.lock_list_empty), text(main, R.id.emptyMessage));
    }

    @Test
    public void updateLockShowsOwnerOnlyAndModelSpecificRows() {
        storeOwner();
        String[][] locks = {{"ezLock_K1", OWNER, "A"}, {"ezLock_K2", "owner-2", "M"}, {"KeeFree_B3", OWNER, "A"},
                {"BV-lock_P4", OWNER, "A"}, {"ezLock_M5", OWNER, "A"}, {"ezLock_D6", OWNER, "A"}};
        for (String[] lock : locks) {
            storeLock(lock[0], lock[1]);
            storeKey(lock[0], "Mine", lock[2], 1, DAY);
        }
        storeLock("ezLock_K7", OWNER);
        // The order of these ids is the order of the booleans that seen returns.
        int[] rows = {R.id.autoLockLinearView, R.id.shareLinearView, R.id.keypadLinearView, R.id.touchUnlockLayout,
                R.id.nearfieldLayout};

        assertEquals(List.of(true, true, true, true, false), seen(openUpdateLock("ezLock_K1"), rows));
        assertEquals(List.of(false, false, false, true, false), seen(openUpdateLock("ezLock_K2"), rows));
        assertEquals(List.of(true, true, false, true, false), seen(openUpdateLock("KeeFree_B3"), rows));
        assertEquals(List.of(true, true, false, false, false), seen(openUpdateLock("BV-lock_P4"), rows));
        assertEquals(List.of(true, true, false, true, true), seen(openUpdateLock("ezLock_M5"), rows));
        assertEquals("near-field only", List.of(true, true, false, false, true), seen(openUpdateLock("ezLock_D6"), rows));
        assertEquals("no key of this phone", List.of(true, true, false, true, false), seen(openUpdateLock("ezLock_K7"), rows));
    }

    @Test
    public void keyArrowRenamesOrRemovesKeyAndKeyListRefreshes() {
        storeOwner();
        storeLock("ezLock_K1", OWNER);
        storeKey("ezLock_K1", "Owner", "A", 1, DAY);
        Key guest = storeKey("ezLock_K1", "Guest", "G", 3, DAY);
        MainActivity main = startMain().get();
        main.findViewById(R.id.keysButton).performClick();
        AppTestSupport.idle(100);

        IntentForResult open = openKey(main, "Guest");
        UpdateKeyActivity update = Robolectric.buildActivity(UpdateKeyActivity.class, open.intent).setup().get();
        ((EditText) update.findViewById(R.id.updateKeyNameText)).setText("Visitor");
        tapUp(update);
        assertTrue(update.isFinishing());
        assertEquals("Visitor", db().getKeyUsingUUID(guest.getUuid()).getName());
        shadowOf(main).receiveResult(open.intent, shadowOf(update).getResultCode(), null);
        AppTestSupport.idle(100);
        assertEquals(List.of("Owner", "Visitor"), column(main, R.id.keyName));

        open = openKey(main, "Visitor");
        update = Robolectric.buildActivity(UpdateKeyActivity.class, open.intent).setup().get();
        update.findViewById(R.id.removeKeyButton).performClick();

        assertTrue(update.isFinishing());
        List<Task> tasks = db().getAllTaskList();
        assertEquals(1, tasks.size());
        assertEquals("deleteKey", tasks.get(0).getEvent());
        assertEquals("ezLock_K1", tasks.get(0).getLockID());
        assertEquals(guest.getUuid(), tasks.get(0).getKeyID());
        assertEquals(3, (int) tasks.get(0).getAssignedSlot());
        assertNull(db().getKeyUsingUUID(guest.getUuid()).getUuid());
        shadowOf(main).receiveResult(open.intent, shadowOf(update).getResultCode(), null);
        AppTestSupport.idle(100);
        assertEquals(List.of("Owner"), column(main, R.id.keyName));
    }

    @Test
    public void listsTellEachNewRowAtItsPlaceAndDropTheRowTheyTellRemoved() {
        List<String> told = new ArrayList<>();
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told.add("+" + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told.add("-" + start);
            }
        };
        LockRecyclerViewAdapter locks = new LockRecyclerViewAdapter(app, LockContent.ITEMS, null);
        locks.registerAdapterDataObserver(observer);
        locks.addNewLockToFragment("Front", "ezLock_K1", 50);
        locks.addNewLockToFragment("Back", "ezLock_K2", 50);
        // Removes the row found by display name and device name; Front was added first, so the
        // removal is reported at position 0.
        locks.removeLockFromFragment("Front", "ezLock_K1");
        assertEquals(List.of("+0", "+1", "-0"), told);
        assertEquals(1, locks.getItemCount());
        assertEquals("ezLock_K2", LockContent.ITEMS.get(0).deviceName);

        told.clear();
        KeyRecyclerViewAdapter keys = new KeyRecyclerViewAdapter(app, KeyContent.KEY_ITEMS, null);
        keys.registerAdapterDataObserver(observer);
        keys.addNewKeyToFragment("k1", "Owner", "ezLock_K1");
        keys.addNewKeyToFragment("k2", "Guest", "ezLock_K1");
        keys.removeKeyFromFragment("Owner", "k1");
        assertEquals(List.of("+0", "+1", "-0"), told);
        assertEquals(1, keys.getItemCount());
        assertEquals("k2", KeyContent.KEY_ITEMS.get(0).id);

        told.clear();
        // Only insertion is checked for records, since this adapter is given no removal call here.
        RecordRecyclerViewAdapter records = new RecordRecyclerViewAdapter(RecordContent.ITEMS, null);
        records.registerAdapterDataObserver(observer);
        records.addNewRecordToFragment("1", "ezLock_K1", "03/05 14:07", "Unlocked");
        records.addNewRecordToFragment("2", "ezLock_K1", "03/05 14:08", "Locked");
        assertEquals(List.of("+0", "+1"), told);
    }

    @Test
    public void minuteCheckQueuesOneDeleteKeyTaskPerExpiredGuestKey() {
        storeOwner();
        storeLock("ezLock_K1", OWNER);
        storeKey("ezLock_K1", "Owner", "A", 1, DAY);
        Key expired3 = storeKey("ezLock_K1", "Guest 3", "G", 3, -DAY);
        Key expired4 = storeKey("ezLock_K1", "Guest 4", "G", 4, -DAY);
        storeKey("ezLock_K1", "Guest 5", "G", 5, DAY);
        storeKey("ezLock_K1", "Family 6", "M", 6, -DAY);
        storeLock("ezLock_K2", OWNER);
        Key otherLocks3 = storeKey("ezLock_K2", "Guest 3", "G", 3, -DAY);
        startMain();

        // Idling 62 s lets at least one minute check run.
        AppTestSupport.idle(62_000);
        assertEquals(Set.of(expired3.getUuid(), expired4.getUuid(), otherLocks3.getUuid()), db().getAllTaskList().stream()
                .filter(t -> t.getEvent().equals("deleteKey")).map(Task::getKeyID).collect(Collectors.toSet()));
        // A second check a minute later must still leave three tasks, so keys that are already
        // queued are not queued again.
        AppTestSupport.idle(62_000);
        assertEquals(3, db().getAllTaskList().size());
    }

    @Test
    public void keypadRowOpensKeypadListWithStoredNamesAndCodes() {
        storeOwner();
        // The keypad names and codes are set on the stored object and written with updateLock,
        // since storeLock inserts the lock without them.
        Lock lock = storeLock("ezLock_K1", OWNER);
        lock.setKeypadName1("Front");
        lock.setKeypadCode1("123456");
        lock.setKeypadName5("Garage");
        lock.setKeypadCode5("654321");
        db().updateLock(lock);
        storeKey("ezLock_K1", "Owner", "A", 1, DAY);

        UpdateLockActivity update = openUpdateLock("ezLock_K1");
        update.findViewById(R.id.keypadLinearView).performClick();
        Intent open = shadowOf(update).getNextStartedActivity();
        KeypadListActivity keypad = Robolectric.buildActivity(KeypadListActivity.class, open).setup().get();

        assertEquals("Front", text(keypad, R.id.keypad_name_edit1));
        assertEquals("123456", text(keypad, R.id.keypad_code_textview1));
        assertEquals("Garage", text(keypad, R.id.keypad_name_edit5));
        assertEquals("654321", text(keypad, R.id.keypad_code_textview5));
    }

    @Test
    public void keypadConfirmOpensWithItsToolbar() {
        // The toolbar must be shown and installed as the support action bar when the screen
        // starts.
        KeypadConfirmActivity confirm = Robolectric.buildActivity(KeypadConfirmActivity.class).setup().get();
        assertTrue(confirm.findViewById(R.id.toolbar).isShown());
        assertNotNull(confirm.getSupportActionBar());
    }

    // ---- helpers

    private DbAdapter db() {
        // Opens the singleton adapter against the application on every call, so helpers can use it
        // before any activity exists.
        DbAdapter db = DbAdapter.getDbAdapter();
        db.open(app);
        return db;
    }

    private void storeOwner() {
        // Seeds the setting row before any screen starts, carrying OWNER.
        db().insertSetting(new Setting(null, 1, 1, 1, OWNER));
    }

    /**
     * The display name is always the device name plus " door". The list assertions and
     * openUpdateLock's extra depend on this naming, and owner may be null.
     */
    private Lock storeLock(String deviceName, String owner) {
        Lock lock = new Lock();
        lock.setDeviceName(deviceName);
        lock.setName(deviceName + " door");
        lock.setOwnerID(owner);
        lock.setAutoLockTime(10);
        lock.setBatteryLevel(100);
        lock.setEditable(1);
        lock.setRegistered(1);
        lock.setSensitivity(1);
        lock.setTouchEnabled(0);
        lock.setNearFieldEnabled(0);
        lock.setTouchRange(70);
        lock.setNearFieldRange(70);
        db().insertLock(lock);
        return lock;
    }

    /**
     * Each key gets a random uuid, a fixed hex key, a start at the epoch and an end measured from
     * now, so the sign of endFromNow decides whether the key has expired.
     */
    private Key storeKey(String lock, String name, String type, int slot, long endFromNow) {
        Key key = new Key();
        key.setName(name);
        key.setLockDeviceName(lock);
        key.setUuid(UUID.randomUUID().toString());
        key.setType(type);
        key.setAssignedSlot(slot);
        key.setEncryptedKey("00112233445566778899AABBCCDDEEFF");
        key.setOwnerID(OWNER);
        key.setMasterID(OWNER);
        key.setStartTime(new Timestamp(0));
        key.setEndTime(new Timestamp(System.currentTimeMillis() + endFromNow));
        db().insertKey(key);
        return key;
    }

    private void storeRecord(String lock, String detail, int minute) {
        Record record = new Record();
        record.setEventDevice(lock);
        record.setEventDetail(detail);
        // Times are offsets in whole minutes from one fixed instant, so the list order follows the
        // minute argument alone.
        record.setEventTime(new Timestamp(1_700_000_000_000L + minute * 60_000L));
        db().insertRecord(record);
    }

    private ActivityController<MainActivity> startMain() {
        // Runs through resume and then idles 100 ms, so work MainActivity posts at start, such as
        // starting the service, has run before the caller asserts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle(100);
        return main;
    }

    private UpdateLockActivity openUpdateLock(String deviceName) {
        // The extra holds the display name first and the device name second, matching storeLock's
        // naming.
        Intent intent = new Intent(app, UpdateLockActivity.class)
                .putExtra("UPDATE_LOCK_INFO", new String[]{deviceName + " door", deviceName});
        return Robolectric.buildActivity(UpdateLockActivity.class, intent).setup().get();
    }

    private static IntentForResult openLockDetail(MainActivity main) {
        // Always opens the first listed lock and expects request code 10.
        rows(main).get(0).findViewById(R.id.actionButton).performClick();
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10, open.requestCode);
        return open;
    }

    private static IntentForResult openKey(MainActivity main, String name) {
        // Clicks the arrow on every row whose name matches, then expects one started result with
        // request code 100.
        for (View row : rows(main)) {
            if (((TextView) row.findViewById(R.id.keyName)).getText().toString().equals(name)) {
                row.findViewById(R.id.navButton).performClick();
            }
        }
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, open.requestCode);
        return open;
    }

    /** A drag of the bar to the given position, ending with the finger lifted. */
    private static void drag(Activity activity, int id, int progress) {
        // setProgress alone never calls onStopTrackingTouch, so the listener is called by hand to
        // finish the drag.
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The toolbar's up arrow. */
    private static void tapUp(Activity activity) {
        // The up arrow is taken to be the toolbar's first ImageButton child. The idle after the
        // click lets the save finish before the caller reads the database.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                AppTestSupport.idle(100);
                return;
            }
        }
        fail("no up arrow");
    }

    private static List<Boolean> seen(Activity activity, int... ids) {
        List<Boolean> seen = new ArrayList<>();
        for (int id : ids) {
            View row = activity.findViewById(id);
            // A row counts as seen only if it is shown and its layout height is not 0, so a row
            // collapsed to zero height counts as hidden.
            seen.add(row.isShown() && row.getLayoutParams().height != 0);
        }
        return seen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<View> rows(Activity activity) {
        // Gives an empty list when the window has no RecyclerView, which the empty-list assertions
        // rely on.
        RecyclerView list = find(activity.getWindow().getDecorView());
        List<View> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> column(Activity activity, int id) {
        return rows(activity).stream().map(row -> ((TextView) row.findViewById(id)).getText().toString())
                .collect(Collectors.toList());
    }

    /**
     * Searches depth-first in child order and returns the first RecyclerView found, or null if
     * there is none.
     */
    private static RecyclerView find(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
