/*
 * Drives MainActivity, ControlLockActivity and LockService against LockStandIn devices. The checks
 * cover the lock's door, slots, clock and settings along with the database rows, Core state and
 * button images. Each test resets the process and opens the database, stores lock and key rows
 * with store(), and calls launch() to serve the declared services and create MainActivity.
 * putInRange and tapRow make a lock reachable and connect it, while AppTestSupport.idle moves the
 * main looper on so that scheduled connects, reconnects, minute checks and monitors run. The
 * helpers share db, mainController, main and the locks counter.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.velvetor.ezlock.Lock.ControlLockActivity;
import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.Lock.Scan.LockScanActivity;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.bluetoothLE.LeGatt;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.LockService;
import tw.com.velvetor.ezlock.main.MainActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Record;
import tw.com.velvetor.ezlock.model.Task;
import tw.com.velvetor.ezlock.standin.LockStandIn;
import tw.com.velvetor.ezlock.standin.StartApp;

/** J8, J9, J15–J17, J20–J22 and the key and link rules: stored locks reached from the list, with the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockConnectionTest {

    private DbAdapter db;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * This counter gives each stored lock its own address within a test.
     */
    private int locks;

    @Before
    public void setUp() throws Exception {
        // A fresh adapter and empty static lists for each test, as in DataLayerTest.
        AppTestSupport.newProcess();
        db = DbAdapter.getDbAdapter();
        db.open(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rowTapConnectsWithStoredKeyAndControlTogglesTheDoor() throws Exception {
        // Touch is enabled, and an owner key of type A sits in slot 1.
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        launch();
        lock.putInRange();
        tapRow("Front door");
        View control = main.findViewById(R.id.controlButton);
        assertEquals(R.mipmap.ic_locked, shown(control));
        assertEquals("Front door", main.getTitle().toString());

        // Each click toggles the door; 500 ms lets the command reach the lock and its reply update
        // the button image.
        control.performClick();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_UNLOCKED, lock.getDoor());
        assertEquals(R.mipmap.ic_unlock, shown(control));
        control.performClick();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_LOCKED, lock.getDoor());
        assertEquals(R.mipmap.ic_locked, shown(control));
    }

    @Test
    public void securedConnectRunsUpkeepAndADroppedLinkIsReconnected() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        // For upkeep on connect: a battery level to read, slot 3 holding a key to delete, and
        // three tasks, two for this lock and one for another lock.
        lock.setBattery(57);
        lock.registerSlot(3);
        task("updateAutoLockTime", "ezLock_T001-key", "ezLock_T001", 1);
        task("deleteKey", "guest-3", "ezLock_T001", 3);
        task("deleteKey", "guest-4", "ezLock_T999", 4);
        launch();
        lock.putInRange();
        View row = row("Front door");
        // Tapping the type image starts ControlLockActivity instead of connecting in the list, and
        // the started intent is used to build that screen.
        row.findViewById(R.id.lockTypeImageView).performClick();
        ControlLockActivity control = Robolectric.buildActivity(ControlLockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.idle(2000);

        assertTrue(lock.isConnected());
        // The lock's clock is in seconds and must be within a minute of now.
        assertTrue("clock set", Math.abs(lock.getClock() - System.currentTimeMillis() / 1000) < 60);
        // The stored auto-lock time of 45 from store() reaches the lock through the
        // updateAutoLockTime task.
        assertEquals(45, lock.getAutoLock());
        assertFalse("slot 3 deleted", lock.getSlots().containsKey(3));
        List<Task> left = db.getAllTaskList();
        assertEquals(1, left.size());
        // Both tasks for this lock end once answered, and the ezLock_T999 task stays queued.
        assertEquals("ezLock_T999", left.get(0).getLockID());
        assertEquals(Integer.valueOf(57), Core.getInstance().getSelectedLockConnect().getBattery());
        assertEquals(Integer.valueOf(LockConstant.STATUS_CLOSE_LOCK), Core.getInstance().getSelectedLockConnect().getLockStatus());
        assertEquals("57%", ((TextView) row("Front door").findViewById(R.id.batteryTextView)).getText().toString());
        View button = control.findViewById(R.id.controlButton);
        assertEquals(R.mipmap.ic_locked, shown(button));
        // Back is consumed on this screen, while other keys go on to the system.
        assertTrue("back is held", control.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse("volume keys go on to the phone", control.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        button.performClick();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_UNLOCKED, lock.getDoor());
        // The unlock is not logged until the lock's log is read again after a reconnect.
        assertTrue("no records before the log is read again", db.getRecordList().isEmpty());

        // Dropping the link clears security, shows the Bluetooth image, restarts scanning and
        // marks the chosen lock disconnected.
        lock.dropLink();
        AppTestSupport.idle(100);
        assertFalse(Core.getInstance().isSecurityPassed());
        assertEquals(R.mipmap.ic_bluetooth, shown(button));
        assertTrue("scanning resumes", Core.getInstance().isLeScanning());
        assertEquals(Integer.valueOf(LockConstant.STATUS_DISCONNECTED), Core.getInstance().getSelectedLockConnect().getLockStatus());

        // Within two seconds the lock is reconnected and secured. The button shows the door still
        // unlocked, and reading the log stores one record named after the key that store() named.
        AppTestSupport.idle(2000);
        assertTrue("reconnected", lock.isConnected() && Core.getInstance().isSecurityPassed());
        assertEquals(R.mipmap.ic_unlock, shown(button));
        List<Record> records = db.getRecordList();
        assertEquals(1, records.size());
        assertEquals("Unlocked", records.get(0).getEventDetail());
        assertEquals("ezLock_T001", records.get(0).getEventDevice());
        assertEquals("Front door key", records.get(0).getEventName());
    }

    @Test
    public void refusedGuestKeyAlertsAndSendsTheGuestBackToMain() throws Exception {
        // Guest key in slot 2. Registering the slot again after store() is what the assertions
        // below expect to be refused, with an alert.
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "G", 2);
        lock.registerSlot(2);
        launch();
        lock.putInRange();
        row("Front door").findViewById(R.id.lockTypeImageView).performClick();
        ControlLockActivity control = Robolectric.buildActivity(ControlLockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppTestSupport.idle(1500);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(control.getString(R.string.remove_key_message),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // A refused key leaves the door locked.
        assertEquals(LeConstant.DOOR_LOCKED, lock.getDoor());
        // Dismissing the alert sends the guest back to MainActivity.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle(10);
        assertEquals(MainActivity.class.getName(), shadowOf(control).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOwnerKeyAlertsOnceAndIsNotTriedAgain() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        lock.registerSlot(1);
        launch();
        lock.putInRange();
        row("Front door").findViewById(R.id.lockTypeImageView).performClick();
        Robolectric.buildActivity(ControlLockActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Eight seconds leave room for retries, yet only one alert is shown, the lock view goes
        // back to none and the lock stays unconnected.
        AppTestSupport.idle(8000);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(LockConstant.LOCK_VIEW_NONE, Core.getInstance().getLockViewStage());
        assertFalse(lock.isConnected());
    }

    @Test
    public void answeredDeleteKeyTasksLeaveTheTableAndAnExpiredGuestKeyIsDeletedOnce() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        // The stored owner key row is reused as a template for a guest key in slot 3, which the
        // lock knows and which expired a minute ago.
        Key guest = db.getKeyUsingUUID("ezLock_T001-key");
        guest.setUuid("guest-3");
        guest.setType("G");
        guest.setAssignedSlot(3);
        guest.setEncryptedKey(lock.registerSlot(3));
        guest.setEndTime(new Timestamp(System.currentTimeMillis() - 60_000L));
        db.insertKey(guest);
        // Slot 5 is never registered on the lock, so this task gets an invalid answer.
        task("deleteKey", "never-sent-5", "ezLock_T001", 5);
        launch();
        // 62 seconds let the minute check run once, which adds a delete task for the expired
        // guest, taking the queue from 1 to 2.
        AppTestSupport.idle(62_000);
        assertEquals("the minute check queues the expired guest key", 2, db.getAllTaskList().size());

        lock.putInRange();
        tapRow("Front door");
        assertFalse(lock.getSlots().containsKey(3));
        assertTrue("valid and invalid answers both end their task", db.getAllTaskList().isEmpty());
        // The answered delete also removes the guest key row, so only the owner key is left.
        assertEquals(List.of("ezLock_T001-key"), db.getAllKeyList().stream().map(Key::getUuid).collect(Collectors.toList()));
        // One more minute passes with no new task, since the expired key row is gone.
        AppTestSupport.idle(62_000);
        assertTrue("no second task", db.getAllTaskList().isEmpty());
    }

    @Test
    public void deleteKeyTaskEmptiesTheSlotAndItsKeyIsRefusedOnTheNextConnect() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "G", 2);
        // The task deletes the very key this phone connects with.
        task("deleteKey", "ezLock_T001-key", "ezLock_T001", 2);
        launch();
        lock.putInRange();
        tapRow("Front door");
        assertFalse(lock.getSlots().containsKey(2));
        assertTrue(db.getAllTaskList().isEmpty());

        // On the next connect the now-deleted key is refused, with the same alert text shown with
        // a "#" in front.
        lock.dropLink();
        AppTestSupport.idle(1500);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("#" + main.getString(R.string.remove_key_message), message.getText().toString());
        assertFalse(Core.getInstance().isSecurityPassed());
    }

    @Test
    public void autoUnlockWhenInBackgroundNearTheLock() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        launch();
        lock.putInRange();
        // At -60 the lock counts as near; at -80 it counts as too far.
        lock.setRssi(-60);
        tapRow("Front door");
        AppTestSupport.idle(1500);
        // Near but in the foreground, the door is not unlocked.
        assertEquals("foreground: no auto-unlock", LeConstant.DOOR_LOCKED, lock.getDoor());

        lock.setRssi(-80);
        AppTestSupport.idle(1100);
        // Pausing and stopping MainActivity puts the app in the background while the lock is still
        // too far away.
        mainController.pause().stop();
        AppTestSupport.idle(2000);
        assertEquals("too far: no auto-unlock", LeConstant.DOOR_LOCKED, lock.getDoor());
        lock.setRssi(-60);
        // Back near while in the background, the door unlocks within 2.5 seconds.
        AppTestSupport.idle(2500);
        assertEquals(LeConstant.DOOR_UNLOCKED, lock.getDoor());
    }

    @Test
    public void theAppsOwnScreenIsNotBackgroundForAutoUnlock() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        launch();
        lock.putInRange();
        lock.setRssi(-60);
        tapRow("Front door");
        main.findViewById(R.id.addLockButton).performClick();
        mainController.pause();
        // LockScanActivity starts before MainActivity stops, so the app still has a screen of its
        // own showing and is not in the background.
        Robolectric.buildActivity(LockScanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        mainController.stop();
        AppTestSupport.idle(3000);
        assertTrue(Core.getInstance().isSecurityPassed());
        // The link stays secured, but with no background the door is not unlocked.
        assertEquals(LeConstant.DOOR_LOCKED, lock.getDoor());
    }

    @Test
    public void choosingALockAgainOrAnotherLockConnectsTheChosenLock() throws Exception {
        LockStandIn front = store("Front door", "ezLock_T001", 1, "A", 1);
        LockStandIn back = store("Back door", "ezLock_T002", 1, "A", 1);
        launch();
        front.putInRange();
        back.putInRange();
        tapRow("Front door");
        // This returns to the lock list; 100 ms lets the list show before a row is tapped.
        main.findViewById(R.id.locksButton).performClick();
        AppTestSupport.idle(100);
        // Choosing the same lock again leaves it connected, with a working control button.
        tapRow("Front door");
        View control = main.findViewById(R.id.controlButton);
        assertEquals(R.mipmap.ic_locked, shown(control));
        control.performClick();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_UNLOCKED, front.getDoor());

        main.findViewById(R.id.locksButton).performClick();
        AppTestSupport.idle(100);
        tapRow("Back door");
        // Choosing another lock drops the first link before connecting the chosen one.
        assertFalse(front.isConnected());
        assertTrue(back.isConnected());
        assertEquals("Back door", main.getTitle().toString());
        assertEquals(R.mipmap.ic_locked, shown(main.findViewById(R.id.controlButton)));
    }

    @Test
    public void touchUnlocksUnlessTheLocksTouchIsDisabled() throws Exception {
        // Porch is stored with touch disabled (0), so a touch must leave its door locked.
        LockStandIn porch = store("Porch", "ezLock_P001", 0, "A", 1);
        LockStandIn front = store("Front door", "ezLock_T001", 1, "A", 1);
        launch();
        porch.putInRange();
        tapRow("Porch");
        assertTrue(porch.isConnected());
        porch.touch();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_LOCKED, porch.getDoor());

        // Porch is taken out of range before the switch, so only the front door can connect.
        porch.takeAway();
        main.findViewById(R.id.locksButton).performClick();
        AppTestSupport.idle(100);
        front.putInRange();
        tapRow("Front door");
        front.touch();
        AppTestSupport.idle(500);
        assertEquals(LeConstant.DOOR_UNLOCKED, front.getDoor());
        assertEquals(R.mipmap.ic_unlock, shown(main.findViewById(R.id.controlButton)));
    }

    @Test
    public void sensitivityReachesASecuredLockOrWaitsForTheNextConnect() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        launch();
        lock.putInRange();
        tapRow("Front door");
        // While secured, the new level reaches the lock at once.
        send(new Intent(LockConstant.LOCK_ADJUST_SENSITIVITY).putExtra("SENSITIVITY_LEVEL", LockConstant.SENSITIVITY_LEVEL2));
        AppTestSupport.idle(500);
        assertEquals(LockConstant.SENSITIVITY_LEVEL2, lock.getSensitivity());

        // Out of range, the level 3 request is held, and it is sent on the next connect within two
        // seconds.
        lock.takeAway();
        AppTestSupport.idle(100);
        send(new Intent(LockConstant.LOCK_ADJUST_SENSITIVITY).putExtra("SENSITIVITY_LEVEL", LockConstant.SENSITIVITY_LEVEL3));
        AppTestSupport.idle(500);
        assertEquals(LockConstant.SENSITIVITY_LEVEL2, lock.getSensitivity());
        lock.putInRange();
        AppTestSupport.idle(2000);
        assertEquals(LockConstant.SENSITIVITY_LEVEL3, lock.getSensitivity());
    }

    @Test
    public void serviceBroadcastsAsLockServiceCodesThem() throws Exception {
        store("Front door", "ezLock_T001", 1, "A", 1);
        LockStandIn back = store("Back door", "ezLock_T002", 1, "A", 1);
        launch();
        Core core = Core.getInstance();

        // Both modes choose the named lock; "Connect" allows connecting and "Register" does not.
        send(connectionDevice("Connect", "ezLock_T002"));
        assertEquals("ezLock_T002", core.getSelectedLockConnect().getLockDeviceName());
        assertTrue(core.isAllowToConnect());
        send(connectionDevice("Register", "ezLock_T001"));
        assertEquals("ezLock_T001", core.getSelectedLockConnect().getLockDeviceName());
        assertFalse(core.isAllowToConnect());

        send(new Intent(LockConstant.APP_IN_BACKGROUND).putExtra("Background", LockConstant.IN_BACKGROUND));
        assertTrue(core.isInBackground());
        send(new Intent(LockConstant.APP_IN_BACKGROUND).putExtra("Background", LockConstant.NOT_IN_BACKGROUND));
        assertFalse(core.isInBackground());

        // Switch 0 stops scanning and 1 starts it, and the scanner's count of active scans
        // matches.
        send(new Intent(LockConstant.LOCK_SCAN_CONTROL).putExtra("SCAN_CONTROL_SWITCH", 0));
        assertFalse(core.isLeScanning());
        assertEquals(0, activeScans());
        send(new Intent(LockConstant.LOCK_SCAN_CONTROL).putExtra("SCAN_CONTROL_SWITCH", 1));
        assertTrue(core.isLeScanning());
        assertEquals(1, activeScans());

        // A failed registration chooses the named lock and stops scanning.
        send(new Intent(LockConstant.LOCK_REGISTRATION_FAILED).putExtra("LOCK_DEVICE_NAME", "ezLock_T002"));
        assertEquals("ezLock_T002", core.getSelectedLockConnect().getLockDeviceName());
        assertFalse(core.isLeScanning());
        assertEquals(0, activeScans());

        // With the control stage set and ezLock_T002 chosen, restarting the scan connects and
        // secures the back door without a tap.
        core.setLockViewStage(LockConstant.LOCK_VIEW_CONTROL);
        back.putInRange();
        send(new Intent(LockConstant.LOCK_SCAN_CONTROL).putExtra("SCAN_CONTROL_SWITCH", 1));
        AppTestSupport.idle(1500);
        assertTrue(back.isConnected() && core.isSecurityPassed());
        // This broadcast drops the link and clears security.
        send(new Intent(LeConstant.GATT_DISCONNECT_LOCK));
        assertFalse(back.isConnected());
        assertFalse(core.isSecurityPassed());
    }

    @Test
    public void serviceWithNoLinkOrNoChosenLockRunsOnAndUnbindingStopsItsScanAndMonitors() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        // The service is built and bound directly, with no MainActivity and no lock chosen.
        ServiceController<LockService> service = Robolectric.buildService(LockService.class).create().bind();
        service.get().initialize();
        Core core = Core.getInstance();
        // A second with auto-unlock conditions set but no link must pass without error.
        core.setNearfieldUnlockEnabled(true);
        core.setInBackground(true);
        core.setSecurityPassed(true);
        AppTestSupport.idle(1000);
        core.setSecurityPassed(false);

        core.setLockViewStage(LockConstant.LOCK_VIEW_CONTROL);
        lock.putInRange();
        AppTestSupport.idle(1500);
        // Even in range and at the control stage, nothing connects until a lock is chosen, though
        // one scan runs.
        assertFalse("no lock chosen since the bind", lock.isConnected());
        assertEquals(1, activeScans());

        // Unbinding stops the scan, and after a further second no task is left scheduled on the
        // main looper.
        service.unbind();
        assertEquals(0, activeScans());
        lock.takeAway();
        AppTestSupport.idle(1000);
        assertEquals("no monitor left running", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void keyRegistrationReplacesTheStoredKeyWithTheLocksNewKey() throws Exception {
        LockStandIn lock = store("Front door", "ezLock_T001", 1, "A", 1);
        // Cloned so that the old bytes survive even if the lock writes the new secret into the
        // same array.
        byte[] oldSecret = lock.getSlots().get(1).clone();
        // Set before launch so that the first connect runs key registration.
        LeGatt.getInstance().setIsKeyRegistrationActive(true);
        launch();
        lock.putInRange();
        tapRow("Front door");

        byte[] newSecret = lock.getSlots().get(1);
        assertFalse("the lock issued a new secret", Arrays.equals(oldSecret, newSecret));
        String stored = db.getKeyUsingUUID("ezLock_T001-key").getEncryptedKey();
        // The stored hex decrypts to bytes that start with the lock's new eight-byte secret, so
        // the new key replaced the old one.
        assertArrayEquals(newSecret, Arrays.copyOf(Utilities.decryptData(Utilities.hexStringToByteArray(stored)), 8));
        AppTestSupport.idle(1500);
        assertTrue("the new key opens a secured link", lock.isConnected() && Core.getInstance().isSecurityPassed());
    }

    /** A lock row and its key (from the stand-in's slot) stored for the list; the stand-in is out of range. */
    private LockStandIn store(String name, String deviceName, int touch, String keyType, int slot) {
        // ++locks gives each lock a distinct last address byte, for example 01 for the first and
        // 02 for the second stored lock.
        LockStandIn lock = new LockStandIn(deviceName, String.format("C0:4E:30:00:00:%02X", ++locks), "123456", "061517");
        Lock row = new Lock();
        row.setName(name);
        row.setDeviceName(deviceName);
        // Auto-lock 45 is what the updateAutoLockTime task is later checked against.
        row.setAutoLockTime(45);
        row.setTouchEnabled(touch);
        row.setEditable(1);
        row.setRegistered(1);
        db.insertLock(row);
        Key key = new Key();
        key.setName(name + " key");
        key.setLockDeviceName(deviceName);
        key.setMasterID("NONE");
        key.setUuid(deviceName + "-key");
        key.setAssignedSlot(slot);
        key.setType(keyType);
        // registerSlot returns the encrypted key string that the row stores, so the stored key
        // matches the lock's slot.
        key.setEncryptedKey(lock.registerSlot(slot));
        key.setStartTime(new Timestamp(System.currentTimeMillis()));
        // The key is valid from now for one day (86_400_000 ms).
        key.setEndTime(new Timestamp(System.currentTimeMillis() + 86_400_000L));
        db.insertKey(key);
        return lock;
    }

    private void task(String event, String keyId, String lockId, int slot) {
        db.insertTask(new Task(event, "None", keyId, lockId, slot, "None"));
    }

    private void launch() throws Exception {
        // The services are served before MainActivity is built, so its start can bind to them.
        StartApp.serveDeclaredServices(RuntimeEnvironment.getApplication());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // 100 ms lets the work posted at startup, such as filling the list, run.
        AppTestSupport.idle(100);
    }

    private View row(String name) {
        // The fragment's root view is the RecyclerView of lock rows.
        RecyclerView list = (RecyclerView) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.id)).getText())) {
                return row;
            }
        }
        // The test fails here if no shown row carries that name.
        throw new AssertionError(name + " not listed");
    }

    /** Taps the lock's row; the lock, in range, is connected within two seconds. */
    private void tapRow(String name) {
        row(name).performClick();
        AppTestSupport.idle(2000);
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // 10 ms lets the receivers handle the broadcast before the next assertion.
        AppTestSupport.idle(10);
    }

    private static Intent connectionDevice(String mode, String deviceName) {
        // The extra is a two-element array holding the mode first and then the device name.
        return new Intent(LockConstant.LOCK_SET_CONNECTION_DEVICE).putExtra("CONNECTION_INFO", new String[]{mode, deviceName});
    }

    private static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    private static int shown(View view) {
        // Buttons show their state through their background, so the resource id that background
        // came from names the image.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
