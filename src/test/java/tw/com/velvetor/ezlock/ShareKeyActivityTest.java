/*
 * Checks key sharing for an owned lock. setUp stores a setting with the owner id, a lock row and
 * the owner's key of type "A" in slot 1. Each test opens UpdateLockActivity for that lock and
 * builds ShareKeyActivity from the intent one of its controls starts. A share is expected to store
 * a key row and to start a mail chooser whose attached file decrypts, with AES256JNCryptor, to
 * JSON equal to that row. Refused input, and removing a shared key through UpdateKeyActivity with
 * its result handed back, are checked against the database and the shown list.
 */
package tw.com.velvetor.ezlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tw.com.velvetor.ezlock.Key.ShareKeyActivity;
import tw.com.velvetor.ezlock.Key.UpdateKeyActivity;
import tw.com.velvetor.ezlock.Lock.UpdateLockActivity;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Setting;

/** J12: sharing family and guest keys of an owned lock from UpdateLockActivity's share row. */
@RunWith(RobolectricTestRunner.class)
public class ShareKeyActivityTest {

    private static final String LOCK = "ezLock_T001";
    private static final String OWNER = "owner-1";
    /**
     * The key each shared key must copy: its uuid becomes their master id and its encrypted key is
     * reused unchanged.
     */
    private Key ownerKey;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        // The setting's owner id matches the lock's, which marks the lock as owned.
        db().insertSetting(new Setting(null, 1, 1, 1, OWNER));
        Lock lock = new Lock();
        lock.setDeviceName(LOCK);
        lock.setName("Front door");
        lock.setOwnerID(OWNER);
        lock.setAutoLockTime(30);
        lock.setTouchRange(75);
        lock.setNearFieldRange(75);
        db().insertLock(lock);
        // The owner key takes slot 1 and has "NONE" as its master id, so the first share is
        // expected in slot 2.
        ownerKey = key("Front door key", "A", 1, "NONE", "00112233445566778899AABBCCDDEEFF");
    }

    @Test
    public void familyAndGuestKeysAreStoredListedAndMailedEncrypted() throws Exception {
        ShareKeyActivity share = openShareKey(R.id.shareLinearView);
        ((TextView) share.findViewById(R.id.shareKeyNameText)).setText("Mom");
        // With Member left selected the first share is type "M" in slot 2; the guest that follows
        // is type "G" in slot 3, the next slot.
        assertStored(shareAndOpenMail(share), "Mom", "M", 2);

        ((TextView) share.findViewById(R.id.shareKeyNameText)).setText("Visitor");
        share.findViewById(R.id.guestRadioButton).performClick();
        Key guest = assertStored(shareAndOpenMail(share), "Visitor", "G", 3);
        // The form shows date and time in separate fields; joined with a space they must match the
        // stored guest times formatted to the minute, e.g. "03/04/2021 09:05".
        SimpleDateFormat shown = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        View form = share.findViewById(android.R.id.content);
        assertEquals(text(form, R.id.startDateText) + " " + text(form, R.id.startTimeText),
                shown.format(guest.getStartTime()));
        assertEquals(text(form, R.id.endDateText) + " " + text(form, R.id.endTimeText),
                shown.format(guest.getEndTime()));

        // Both shares are listed in the order they were made.
        assertEquals(List.of("Mom", "Visitor"), listed(share));
    }

    @Test
    public void emptyNameAndGuestEndingBeforeItStartsAreRefused() {
        ShareKeyActivity share = openShareKey(R.id.shareLinearView);
        // Share with no name entered must raise the empty-name alert.
        share.findViewById(R.id.shareKeyButton).performClick();
        assertAlert(share, R.string.share_key_name_empty);

        ((TextView) share.findViewById(R.id.shareKeyNameText)).setText("Visitor");
        share.findViewById(R.id.guestRadioButton).performClick();
        // The end date is picked through the date dialog and confirmed with its positive button,
        // giving an end before the guest start.
        share.findViewById(R.id.endDateText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2020, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(10);
        share.findViewById(R.id.shareKeyButton).performClick();
        assertAlert(share, R.string.share_key_date_invalid);

        // Neither refusal may store a share or start the mail chooser.
        assertTrue(db().getShareKeyListForLock(LOCK).isEmpty());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void removingASharedKeyInUpdateKeyActivityRefreshesTheList() {
        // A guest already shared from the owner key in slot 2, so the list opens with one row.
        Key shared = key("Visitor", "G", 2, ownerKey.getUuid(), ownerKey.getEncryptedKey());
        ShareKeyActivity share = openShareKey(R.id.shareKeyNavBtn);
        assertEquals(List.of("Visitor"), listed(share));
        RecyclerView list = share.findViewById(R.id.shareKeyList);
        // The row's nav button opens UpdateKeyActivity for a result with request code 110.
        list.getChildAt(0).findViewById(R.id.navButton).performClick();

        IntentForResult opened = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(110, opened.requestCode);
        UpdateKeyActivity update = Robolectric.buildActivity(UpdateKeyActivity.class, opened.intent).setup().get();
        update.findViewById(R.id.removeKeyButton).performClick();
        assertTrue(update.isFinishing());
        // The removal result is handed back to ShareKeyActivity by hand, since the two activities
        // are built separately.
        shadowOf(share).receiveResult(opened.intent, shadowOf(update).getResultCode(), null);

        // Removal ends with result code 40, and a lookup by the removed uuid returns a key whose
        // uuid is null rather than no key.
        assertEquals(40, shadowOf(update).getResultCode());
        assertNull(db().getKeyUsingUUID(shared.getUuid()).getUuid());
        assertEquals(List.of(), listed(share));
    }

    private ShareKeyActivity openShareKey(int control) {
        // UpdateLockActivity reads the lock's display name and device name from this two-element
        // array.
        Intent intent = new Intent().putExtra("UPDATE_LOCK_INFO", new String[]{"Front door", LOCK});
        UpdateLockActivity update = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup().get();
        update.findViewById(control).performClick();
        // The intent started by the clicked control is turned directly into the ShareKeyActivity
        // under test.
        Intent next = shadowOf(update).getNextStartedActivity();
        return Robolectric.buildActivity(ShareKeyActivity.class, next).setup().get();
    }

    /** Presses Share; the mail chooser must carry the encrypted key file, returned decrypted. */
    private static JSONObject shareAndOpenMail(ShareKeyActivity share) throws Exception {
        share.findViewById(R.id.shareKeyButton).performClick();
        // The chooser wraps the ACTION_SEND intent, whose stream is a file: URI to sharekey.ezkey;
        // the file is read from that local path and decrypted into the JSON the test returns.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", file.getScheme());
        assertTrue(file.getPath().endsWith("/sharekey.ezkey"));
        byte[] plain = new AES256JNCryptor().decryptData(Files.readAllBytes(Paths.get(file.getPath())),
                "ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray());
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    /** The mailed key is the stored one: a new slot and the owner key's master id and key. */
    private Key assertStored(JSONObject mailed, String name, String type, int slot) throws Exception {
        // The stored key is found through the uuid in the mailed JSON, which ties the two
        // together.
        Key key = db().getKeyUsingUUID(mailed.getString("uuid"));
        assertEquals(List.of(name, type, slot, LOCK, OWNER, ownerKey.getUuid(), ownerKey.getEncryptedKey()),
                List.of(key.getName(), key.getType(), key.getAssignedSlot(), key.getLockDeviceName(),
                        key.getOwnerID(), key.getMasterID(), key.getEncryptedKey()));
        // Start and end times are compared as epoch milliseconds, the form they take in the JSON.
        assertEquals(List.of(name, type, slot, LOCK, OWNER, ownerKey.getUuid(), ownerKey.getEncryptedKey(),
                        key.getStartTime().getTime(), key.getEndTime().getTime()),
                List.of(mailed.get("name"), mailed.get("type"), mailed.get("assignedSlot"),
                        mailed.get("lockDeviceName"), mailed.get("ownerID"), mailed.get("masterID"),
                        mailed.get("encryptedKey"), mailed.getLong("startTime"), mailed.getLong("endTime")));
        return key;
    }

    private static void assertAlert(ShareKeyActivity share, int message) {
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The alert text is shown with a leading "#".
        assertEquals("#" + share.getString(message), shown.getText().toString());
    }

    /**
     * Builds and inserts a key for LOCK and OWNER with a random uuid, valid from now until
     * 86_400_000 ms, i.e. 24 hours, later.
     */
    private static Key key(String name, String type, int slot, String master, String encrypted) {
        Key key = new Key();
        key.setName(name);
        key.setType(type);
        key.setAssignedSlot(slot);
        key.setLockDeviceName(LOCK);
        key.setOwnerID(OWNER);
        key.setMasterID(master);
        key.setEncryptedKey(encrypted);
        key.setUuid(UUID.randomUUID().toString());
        key.setStartTime(new Timestamp(System.currentTimeMillis()));
        key.setEndTime(new Timestamp(System.currentTimeMillis() + 86_400_000L));
        db().insertKey(key);
        return key;
    }

    private static List<String> listed(ShareKeyActivity share) {
        // Idles first so list changes from the last click are laid out before the rows are read.
        AppTestSupport.idle(10);
        RecyclerView list = share.findViewById(R.id.shareKeyList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.keyName));
        }
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Opens the shared adapter on every call, so each check reads the current database.
     */
    private static DbAdapter db() {
        DbAdapter db = DbAdapter.getDbAdapter();
        db.open(RuntimeEnvironment.getApplication());
        return db;
    }
}
