/*
 * Drives the lock registration journey end to end under Robolectric. A LockStandIn lock is put in
 * range, MainActivity's add button starts LockScanActivity, and picking the scanned lock starts
 * RegisterLockActivity, where Ready on the fourth pager page starts registration while the looper
 * is idled. Screens are chained by taking the next started intent from the previous activity's
 * shadow and building the next activity from it. Results are read back through the DbAdapter
 * singleton, the lock's slots, the screens' lists and the latest dialog.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import tw.com.velvetor.ezlock.Lock.RegisterLockActivity;
import tw.com.velvetor.ezlock.Lock.Scan.LockScanActivity;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.standin.LockStandIn;
import tw.com.velvetor.ezlock.standin.StartApp;

/** J7: a "_C" lock registered by hard reset from LockScanActivity through RegisterLockActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLockActivityTest {

    /**
     * Kept for the whole test so it can be restarted after registration, to check that the new
     * lock appears in its list.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // A fresh process comes first so no setting, lock or key from an earlier test is seen;
        // MainActivity is built only after the declared services are served.
        AppTestSupport.newProcess();
        StartApp.serveDeclaredServices(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.idle(100);
    }

    @Test
    public void lockInRegistrationModeIsRegisteredFromTheScanListAndListed() {
        LockStandIn lock = new LockStandIn("ezLock_C001", "C0:4E:30:00:00:0C", "123456", "061517");
        // Holding reset is what puts this lock in registration mode, as the check after
        // registration confirms by finding it out of that mode.
        lock.holdResetButton();
        lock.putInRange();
        main.get().findViewById(R.id.addLockButton).performClick();
        // MainActivity is paused and stopped as if the scan screen covered it; it is restarted
        // once registration has finished.
        main.pause().stop();
        ActivityController<LockScanActivity> scan =
                Robolectric.buildActivity(LockScanActivity.class, next(main.get())).setup();
        AppTestSupport.idle(1500);
        RecyclerView list = scan.get().findViewById(R.id.lockScanRecycler);
        // Only the lock put in range is listed, so row 0 is the one clicked next.
        assertEquals(List.of("ezLock_C001"), texts(list, R.id.titleTextView));
        list.getChildAt(0).performClick();
        scan.pause().stop();

        // The intent started by the row click already names the chosen lock, so no extra is added
        // here.
        RegisterLockActivity register = pressReady(next(scan.get()));
        AppTestSupport.idle(2000);

        // A finished screen that started MainActivity marks success.
        assertTrue(register.isFinishing());
        assertEquals(MainActivity.class.getName(), next(register).getComponent().getClassName());
        DbAdapter db = db();
        // The owner id comes from the stored setting, and both the lock row and its single key
        // must carry it.
        String ownerId = db.getSetting().getOwnerID();
        assertEquals(ownerId, db.getLock("ezLock_C001").getOwnerID());
        List<Key> keys = db.getKeyListForLock("ezLock_C001");
        assertEquals(1, keys.size());
        Key key = keys.get(0);
        assertEquals("A", key.getType());
        assertEquals(1, (int) key.getAssignedSlot());
        assertEquals(ownerId, key.getOwnerID());
        // the stored key is the one the lock issued for slot 1
        assertArrayEquals(lock.getSlots().get(1), Arrays.copyOf(
                Utilities.decryptData(Utilities.hexStringToByteArray(key.getEncryptedKey())), 8));
        // Registering ends the lock's registration mode.
        assertFalse(lock.isInRegistrationMode());

        // The fragment container's view is itself the RecyclerView of locks, whose rows show the
        // device name in R.id.id.
        main.restart().resume();
        AppTestSupport.idle(100);
        RecyclerView locks = (RecyclerView) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer).getView();
        assertEquals(List.of("ezLock_C001"), texts(locks, R.id.id));
    }

    @Test
    public void alreadyRegisteredAndNotInRegistrationModeAreRefusedWithTheirAlertAndARetryRegisters() {
        // This lock already has slot 1 registered before reset is held, so it is in registration
        // mode yet already owned.
        LockStandIn owned = new LockStandIn("ezLock_C003", "C0:4E:30:00:00:0E", "123456", "061517");
        owned.registerSlot(1);
        byte[] secret = owned.getSlots().get(1);
        owned.holdResetButton();
        owned.putInRange();
        refused("ezLock_C003", R.string.register_lock_duplicate);
        // The refusal must leave the slot's secret untouched and end the link.
        assertArrayEquals(secret, owned.getSlots().get(1));
        assertFalse("the refused link is ended", owned.isConnected());

        // Never held in reset, so the lock is in range but not in registration mode.
        LockStandIn idle = new LockStandIn("ezLock_C002", "C0:4E:30:00:00:0D", "123456", "061517");
        idle.putInRange();
        refused("ezLock_C002", R.string.register_lock_not_in_registration);
        // After reset is held, a fresh RegisterLockActivity for the same name registers at once
        // and stores exactly one key.
        idle.holdResetButton();
        RegisterLockActivity register = pressReady(
                new Intent(main.get(), RegisterLockActivity.class).putExtra("REGISTER_LOCK_NAME", "ezLock_C002"));
        AppTestSupport.idle(2000);
        assertTrue("registered at once", register.isFinishing());
        assertEquals(1, db().getKeyListForLock("ezLock_C002").size());
    }

    @Test
    public void abortWhileCountingDownClosesTheScreen() {
        // No lock named ezLock_C004 is created here, so nothing answers during the countdown.
        ActivityController<RegisterLockActivity> register = Robolectric.buildActivity(RegisterLockActivity.class,
                new Intent(main.get(), RegisterLockActivity.class).putExtra("REGISTER_LOCK_NAME", "ezLock_C004")).setup();
        View page = readyPage(register.get());
        page.findViewById(R.id.readyButton).performClick();
        // Abort is pressed 1000 into the countdown started by Ready.
        AppTestSupport.idle(1000);
        page.findViewById(R.id.abortButton).performClick();
        assertTrue(register.get().isFinishing());
        // The screen is torn down and the looper idled well past the countdown, so a HUD reopened
        // late would show in the latest dialog.
        register.pause().stop().destroy();
        AppTestSupport.idle(3000);
        assertFalse("the HUD is closed", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Runs one attempt that must fail with the given alert. ShadowDialog is reset first so the
     * latest dialog belongs to this attempt. The message shows with a leading "#", the screen
     * stays open, scanning has stopped and no lock or key row is written.
     */
    private void refused(String name, int message) {
        ShadowDialog.reset();
        RegisterLockActivity register = pressReady(
                new Intent(main.get(), RegisterLockActivity.class).putExtra("REGISTER_LOCK_NAME", name));
        AppTestSupport.idle(2000);
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("#" + register.getString(message), shown.getText().toString());
        assertFalse(register.isFinishing());
        assertFalse(Core.getInstance().isLeScanning());
        assertTrue(db().getLockList().isEmpty());
        assertTrue(db().getAllKeyList().isEmpty());
    }

    /** Opens the screen, pages to the fourth page and presses its Ready button. */
    private RegisterLockActivity pressReady(Intent intent) {
        // setup() takes the screen through create, start and resume, so the pager exists before
        // paging.
        RegisterLockActivity register = Robolectric.buildActivity(RegisterLockActivity.class, intent).setup().get();
        readyPage(register).findViewById(R.id.readyButton).performClick();
        return register;
    }

    /** Pages to the fourth page, the one with the Ready button on. */
    private static View readyPage(RegisterLockActivity register) {
        ViewPager pager = register.findViewById(R.id.registerLockPager);
        // Index 3 is the fourth page; the short idle lets the pager settle before its fragment's
        // view is read.
        pager.setCurrentItem(3);
        AppTestSupport.idle(10);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
    }

    /**
     * Opens the shared adapter on every call, so each check reads the current database.
     */
    private static DbAdapter db() {
        DbAdapter db = DbAdapter.getDbAdapter();
        db.open(RuntimeEnvironment.getApplication());
        return db;
    }

    /**
     * Robolectric removes the intent from its queue when it returns it, so each call yields the
     * next one, or null when none is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads only rows that are laid out as children, in on-screen order.
     */
    private static List<String> texts(RecyclerView list, int id) {
        String[] texts = new String[list.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
        }
        return Arrays.asList(texts);
    }
}
