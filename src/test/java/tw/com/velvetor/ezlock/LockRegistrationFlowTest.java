/*
 * Drives the lock-adding path under Robolectric. A LockStandIn is put in range, and MainActivity's
 * add button opens LockScanActivity. A tapped row opens LockVerificationActivity, which opens
 * LockRegistrationActivity or LockRegShowActivity depending on Core's passcode-input flag, and
 * both of those end in LockRegSuccessActivity. The screens and the assertions share Core's
 * singleton state (passcode-input flag, verification and registration ids, scanning flag, connect
 * list) and the DbAdapter database. Time moves only through AppTestSupport.idle, so each test
 * depends on the order of its clicks and idles.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tw.com.velvetor.ezlock.Lock.LockRegShowActivity;
import tw.com.velvetor.ezlock.Lock.LockRegSuccessActivity;
import tw.com.velvetor.ezlock.Lock.LockRegistrationActivity;
import tw.com.velvetor.ezlock.Lock.LockVerificationActivity;
import tw.com.velvetor.ezlock.Lock.Scan.LockScanActivity;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Task;
import tw.com.velvetor.ezlock.standin.LockStandIn;
import tw.com.velvetor.ezlock.standin.StartApp;

/** J3–J6: a scanned lock checked, verified and registered through the screens, with the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockRegistrationFlowTest {

    /**
     * Built fresh in setUp for every test, but only the scan test clicks through it; the other
     * tests build the later screens directly from intents.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before the services are served and MainActivity is built, so each test starts from
        // a new process state rather than whatever an earlier test left in Core or the database.
        AppTestSupport.newProcess();
        StartApp.serveDeclaredServices(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume; the short idle then lets
        // work it posted run before a test begins.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle(100);
    }

    @Test
    public void tappedScannedLockIsCheckedAndOpensVerificationWithInputByVersionDate() {
        LockStandIn late = inRange("ezLock_T001", "123456", "061517");
        LockStandIn early = inRange("ezLock_T002", "123456", "052717");
        main.findViewById(R.id.addLockButton).performClick();
        Intent toScan = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScanActivity.class.getName(), toScan.getComponent().getClassName());
        // The 1500 ms idle lets the in-range locks reach the scan list; tapScanned only sees rows
        // that are already laid out.
        LockScanActivity scan = Robolectric.buildActivity(LockScanActivity.class, toScan).setup().get();
        AppTestSupport.idle(1500);

        tapScanned(scan, "ezLock_T001");
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(LockVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ezLock_T001", next.getStringExtra("VERIFY_LOCK_NAME"));
        // The version strings are compared as the message states: 061517 is after 052717, so the
        // flag goes off. The second tap, on a lock at exactly 052717, must turn it back on, which
        // shows the flag is set again on every tap.
        assertFalse("061517 is after 052717: passcode input off", Core.getInstance().isPasscodeInputOn());
        assertFalse("the version check ends the link", late.isConnected());

        tapScanned(scan, "ezLock_T002");
        assertEquals("ezLock_T002", shadowOf(scan).getNextStartedActivity().getStringExtra("VERIFY_LOCK_NAME"));
        assertTrue("052717 is not after 052717: passcode input on", Core.getInstance().isPasscodeInputOn());
        assertFalse(early.isConnected());
    }

    @Test
    public void verificationAlertsOnBadInputAndGoesOnWithTheLocksPasscode() {
        LockStandIn lock = inRange("ezLock_T001", "123456", "052717");
        LockVerificationActivity verify = Robolectric.buildActivity(LockVerificationActivity.class,
                new Intent().putExtra("VERIFY_LOCK_NAME", "ezLock_T001")).setup().get();
        View next = verify.findViewById(R.id.next_button);
        // Next starts disabled; the type helper sends an Enter key after setting the text, and
        // that is what enables it.
        assertFalse(next.isEnabled());

        // Enter on an empty field still enables Next, so validation happens on the click: an empty
        // field gives one alert, and three digits give the six-digit alert.
        type(verify, R.id.passcode_edit_text, "");
        assertTrue("Enter enables Next", next.isEnabled());
        next.performClick();
        assertAlert(verify.getString(R.string.lock_verification_passcode_empty));
        type(verify, R.id.passcode_edit_text, "123");
        next.performClick();
        assertAlert(verify.getString(R.string.lock_verification_passcode_6_digits));

        // The flag is set directly on Core instead of through a scan. With it on, the right
        // passcode leads to the registration screen, which carries the lock name under its own
        // extra key.
        Core.getInstance().setPasscodeInputOn(true);
        type(verify, R.id.passcode_edit_text, "123456");
        next.performClick();
        AppTestSupport.idle(2000);
        Intent toRegistration = shadowOf(verify).getNextStartedActivity();
        assertEquals(LockRegistrationActivity.class.getName(), toRegistration.getComponent().getClassName());
        assertEquals("ezLock_T001", toRegistration.getStringExtra("REGISTER_LOCK_NAME"));
        assertFalse("the verification link is ended", lock.isConnected());

        // The field still holds 123456 from the step above, so only the flag changes here and the
        // route switches to LockRegShowActivity.
        Core.getInstance().setPasscodeInputOn(false);
        next.performClick();
        AppTestSupport.idle(2000);
        Intent toShow = shadowOf(verify).getNextStartedActivity();
        assertEquals(LockRegShowActivity.class.getName(), toShow.getComponent().getClassName());
        assertEquals("ezLock_T001", toShow.getStringExtra("REG_SHOW_LOCK_NAME"));

        // A wrong passcode gives the incorrect-passcode alert, leaves the lock's passcode as it
        // was and still ends the link.
        type(verify, R.id.passcode_edit_text, "654321");
        next.performClick();
        AppTestSupport.idle(2000);
        assertAlert(verify.getString(R.string.lock_verification_passcode_incorrect));
        assertEquals("123456", lock.getPasscode());
        assertFalse("the refused link is ended", lock.isConnected());

        // No wait or reset is needed after a refusal: the right passcode on the next click goes on
        // to the next screen.
        type(verify, R.id.passcode_edit_text, "123456");
        next.performClick();
        AppTestSupport.idle(2000);
        assertEquals("the right passcode goes on at once", LockRegShowActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screensThatGetNoAnswerEndAndTheLockIsNotTouchedLater() {
        LockVerificationActivity verify = Robolectric.buildActivity(LockVerificationActivity.class,
                new Intent().putExtra("VERIFY_LOCK_NAME", "ezLock_T001")).setup().get();
        // Clears earlier started intents so the final assertNull only covers what the screen
        // starts after giving up.
        shadowOf(verify).clearNextStartedActivities();
        type(verify, R.id.passcode_edit_text, "123456");
        verify.findViewById(R.id.next_button).performClick();
        AppTestSupport.idle(26_000);
        assertFalse("the HUD is closed", ShadowDialog.getLatestDialog().isShowing());
        // After giving up, the screen resets Core's verification id to the empty string.
        assertEquals("", Core.getInstance().getLockVerificationId());
        assertFalse(Core.getInstance().isLeScanning());

        LockRegistrationActivity reg = Robolectric.buildActivity(LockRegistrationActivity.class,
                new Intent().putExtra("REGISTER_LOCK_NAME", "ezLock_T002")).setup().get();
        type(reg, R.id.passcode_new, "246810");
        type(reg, R.id.passcode_confirm, "246810");
        reg.findViewById(R.id.next_button).performClick();
        AppTestSupport.idle(26_000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Core.getInstance().isLeScanning());

        LockRegShowActivity show = Robolectric.buildActivity(LockRegShowActivity.class,
                new Intent().putExtra("REG_SHOW_LOCK_NAME", "ezLock_T003")).setup().get();
        show.findViewById(R.id.next_button).performClick();
        AppTestSupport.idle(36_000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Core.getInstance().isLeScanning());

        // The 2000 ms idle after the locks appear gives any leftover request a chance to connect
        // or write; the loop checks that none did.
        List<LockStandIn> locks = List.of(inRange("ezLock_T001", "123456", "052717"),
                inRange("ezLock_T002", "123456", "052717"), inRange("ezLock_T003", "123456", "052717"));
        AppTestSupport.idle(2000);
        for (LockStandIn lock : locks) {
            assertFalse(lock.isConnected());
            assertEquals("123456", lock.getPasscode());
            assertTrue(lock.getSlots().isEmpty());
        }
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void registrationWithNewPasscodeStoresLockKeyAndTask() {
        LockStandIn lock = inRange("ezLock_T001", "123456", "052717");
        Core.getInstance().setPasscodeInputOn(true);
        LockRegistrationActivity reg = Robolectric.buildActivity(LockRegistrationActivity.class,
                verify("ezLock_T001", "123456")).setup().get();
        View next = reg.findViewById(R.id.next_button);

        type(reg, R.id.passcode_confirm, "");
        next.performClick();
        assertAlert(reg.getString(R.string.lock_registration_confirm_passcode_empty));
        type(reg, R.id.passcode_confirm, "246810");
        next.performClick();
        assertAlert(reg.getString(R.string.lock_registration_new_passcode_empty));
        type(reg, R.id.passcode_new, "246811");
        next.performClick();
        assertAlert(reg.getString(R.string.lock_registration_passcode_not_match));
        assertTrue("nothing registered yet", lock.getSlots().isEmpty());

        type(reg, R.id.passcode_new, "246810");
        next.performClick();
        AppTestSupport.idle(2000);
        // The success screen shows the new passcode 246810, and the lock now holds that same
        // value.
        assertSuccessShows(shadowOf(reg).getNextStartedActivity(), "246810");
        assertEquals("the lock holds the new passcode", "246810", lock.getPasscode());
        assertFalse(lock.isConnected());
        assertRegistered(lock, "246810");
        // Registration queues exactly one task, an updateAutoLockTime for the registered lock.
        List<Task> tasks = DbAdapter.getDbAdapter().getAllTaskList();
        assertEquals(1, tasks.size());
        assertEquals("updateAutoLockTime", tasks.get(0).getEvent());
        assertEquals("ezLock_T001", tasks.get(0).getLockID());
    }

    @Test
    public void registrationWithPasscodeShownReadsKeypadCodeOfKLock() {
        LockStandIn lock = inRange("ezLock_K001", "123456", "061517");
        lock.setKeypadCode("135790");
        Core.getInstance().setPasscodeInputOn(false);
        ActivityController<LockRegShowActivity> showController = Robolectric.buildActivity(LockRegShowActivity.class,
                verify("ezLock_K001", "123456")).setup();
        LockRegShowActivity show = showController.get();
        show.findViewById(R.id.next_button).performClick();
        AppTestSupport.idle(3000);

        assertSuccessShows(shadowOf(show).getNextStartedActivity(), "123456");
        assertRegistered(lock, "123456");
        assertEquals("135790", DbAdapter.getDbAdapter().getLock("ezLock_K001").getKeypadCode1());

        // The screen is destroyed before the status broadcast is sent. A SUCCESS status then
        // starts no success screen, and Core's registration id keeps the value set just before.
        showController.pause().stop().destroy();
        shadowOf(show).clearNextStartedActivities();
        Core.getInstance().setLockRegistrationId("ezLock_T002");
        // The action and extra key are the ones the registration screens listen for with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(show).sendBroadcast(new Intent("tw.com.velvetor.ezlock.LOCK_REGISTRATION_STATUS")
                .putExtra("LOCK_REGISTRATION_STATUS", "SUCCESS"));
        AppTestSupport.idle(100);
        assertNull("a closed screen no longer answers", shadowOf(show).getNextStartedActivity());
        assertEquals("ezLock_T002", Core.getInstance().getLockRegistrationId());
    }

    private static LockStandIn inRange(String name, String passcode, String version) {
        // The last byte of the address-style string is the name's hash masked to 0..255 and
        // printed as two uppercase hex digits, so a low byte of 10 gives the suffix 0A. Two names
        // whose hashes share a low byte get the same string.
        LockStandIn lock = new LockStandIn(name, String.format("C0:4E:30:00:00:%02X", name.hashCode() & 0xFF),
                passcode, version);
        lock.putInRange();
        return lock;
    }

    /** LockVerificationActivity with the lock's passcode: the intent of the screen it opens. */
    private static Intent verify(String name, String passcode) {
        // Returns whatever the verification screen starts after the 2000 ms idle, or null if it
        // started nothing. Which screen that is depends on Core's passcode-input flag at the time.
        LockVerificationActivity verify = Robolectric.buildActivity(LockVerificationActivity.class,
                new Intent().putExtra("VERIFY_LOCK_NAME", name)).setup().get();
        type(verify, R.id.passcode_edit_text, passcode);
        verify.findViewById(R.id.next_button).performClick();
        AppTestSupport.idle(2000);
        return shadowOf(verify).getNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        // Sends only the ACTION_DOWN of Enter, which the verification screen's Next button needs
        // before it is enabled.
        EditText field = activity.findViewById(id);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static void tapScanned(LockScanActivity scan, String name) {
        // Searches only the rows currently laid out in the recycler, compares each title as a
        // CharSequence, clicks the first match and idles so the version check can finish. It
        // throws AssertionError if no row matches.
        RecyclerView list = scan.findViewById(R.id.lockScanRecycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.titleTextView)).getText())) {
                row.performClick();
                AppTestSupport.idle(2000);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void assertAlert(String message) {
        // Reads the message view of the latest dialog shown anywhere, so a check only holds if no
        // other dialog opened after the alert. The shown text carries a leading # before the
        // string resource.
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("#" + message, shown.getText().toString());
    }

    private static void assertSuccessShows(Intent intent, String passcode) {
        // Starts the success screen from the given intent so the shown passcode is read from real
        // views.
        assertEquals(LockRegSuccessActivity.class.getName(), intent.getComponent().getClassName());
        LockRegSuccessActivity success = Robolectric.buildActivity(LockRegSuccessActivity.class, intent).setup().get();
        assertEquals(passcode, ((TextView) success.findViewById(R.id.passcode_text_view)).getText().toString());
    }

    /** The lock row and its owner key (slot 1, the secret the lock issued) are stored. */
    private static void assertRegistered(LockStandIn lock, String passcode) {
        // The row's passcode and owner id must match, and exactly one key of type A in slot 1 must
        // be stored. The lock must hold only slot 1, and Core's connect list must name this lock's
        // device.
        DbAdapter db = DbAdapter.getDbAdapter();
        Lock row = db.getLock(lock.getName());
        assertEquals(passcode, row.getPasscode());
        assertEquals(Core.getInstance().getOwnerId(), row.getOwnerID());
        List<Key> keys = db.getKeyListForLock(lock.getName());
        assertEquals(1, keys.size());
        assertEquals(Integer.valueOf(1), keys.get(0).getAssignedSlot());
        assertEquals("A", keys.get(0).getType());
        assertEquals(Arrays.asList(1), List.copyOf(lock.getSlots().keySet()));
        assertTrue("the service's connect list has the lock", Core.getInstance().getLockConnectList().stream()
                .anyMatch(connect -> lock.getName().equals(connect.getLockDeviceName())));
        // The stored key is hex, turned into bytes and decrypted; Arrays.copyOf cuts or zero-pads
        // the result to 8 bytes before comparing it with the bytes the lock holds in slot 1.
        assertArrayEquals(lock.getSlots().get(1), Arrays.copyOf(
                Utilities.decryptData(Utilities.hexStringToByteArray(keys.get(0).getEncryptedKey())), 8));
    }
}
