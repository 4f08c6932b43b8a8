/*
 * Shows one stored key's details and lets the user rename or remove it. onCreate reads a
 * two-string launch extra (key UUID, then the name of the calling screen), opens the shared
 * DbAdapter, loads the key, and fills the name field and the slot, type and date labels. The
 * remove button queues a "deleteKey" Task for the key's lock, deletes the key row and finishes
 * with a result code chosen by the caller name. The toolbar Up arrow instead saves the edited name
 * and returns result 40.
 */
package tw.com.velvetor.ezlock.Key;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Task;

public class UpdateKeyActivity extends AppCompatActivity {
    private static final String logTitle = "UpdateKeyActivity";

    /**
     * Loaded once in onCreate; the rename path changes this same object and writes it back.
     */
    private Key mKey;
    private EditText mUpdateKeyNameTxt;
    /**
     * Second element of the launch extra; compared with "ShareKeyActivity" to pick the result code
     * on removal.
     */
    private String mParentActivity;
    private DbAdapter mDbAdapter; //For db operations

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_key);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Update Key");

        //他頁傳過來的資料
        Bundle bundle = this.getIntent().getExtras();
        // Index 0 is the key UUID and index 1 the caller name; a missing extra or an array shorter
        // than two throws here.
        final String[] keyInfo = bundle.getStringArray("UPDATE_KEY_INFO");
        final String keyUUID = keyInfo[0];
        mParentActivity =keyInfo[1];
        // open must run before any query, and getKeyUsingUUID is called right after.
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(getApplicationContext());
        mKey = mDbAdapter.getKeyUsingUUID(keyUUID);

        Log.d(logTitle, "keyUUID="+mKey.getUuid()+" keyName="+mKey.getName()+
                " assignedSlot="+mKey.getAssignedSlot());

        Button removeKeyBtn = findViewById(R.id.removeKeyButton);
        assert removeKeyBtn != null;
        // A lighting filter that multiplies by white and adds white tints the button background
        // white.
        removeKeyBtn.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE,Color.WHITE));
        removeKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the key from the database at click time, so the task gets the stored
                // slot, encrypted id and lock name rather than fields of mKey.
                Key key = mDbAdapter.getKeyUsingUUID(keyUUID);
                Lock lock = mDbAdapter.getLock(key.getLockDeviceName());
                Task task = new Task();
                task.setLockID(lock.getDeviceName());
                task.setAssignedSlot(key.getAssignedSlot());
                task.setKeyEncryptedID(key.getEncryptedKey());
                task.setKeyID(key.getUuid());
                // Message is the slot number, a space, then the localized remove text; slot 3
                // gives "3 " followed by that string.
                task.setMessage(key.getAssignedSlot() + " " +
                        getResources().getString(R.string.remove_key_message));
                task.setEvent("deleteKey");

                Log.d(logTitle, "####### Remove Key Task #######");
                Log.d(logTitle, "lockID="+lock.getDeviceName());
                Log.d(logTitle, "assignedSlot="+key.getAssignedSlot());

                // The task is inserted before the key row is deleted, so the queued deleteKey
                // record already holds the key's slot and ids when the key disappears.
                mDbAdapter.insertTask(task);
                mDbAdapter.deleteKey(mKey);

                // A ShareKeyActivity caller gets result 40; every other caller gets 50.
                if(mParentActivity.equals("ShareKeyActivity")) {
                    setResult(40);
                } else {
                    setResult(50);
                }

                finish();
            }
        });

        mUpdateKeyNameTxt = findViewById(R.id.updateKeyNameText);
        assert mUpdateKeyNameTxt != null;
        mUpdateKeyNameTxt.setText(mKey.getName());

        TextView keyNumberView = findViewById(R.id.keyNumberLabel);
        assert keyNumberView != null;
        // The slot is an object (toString is called on it), so a null slot throws here.
        keyNumberView.setText(mKey.getAssignedSlot().toString());

        Log.d(logTitle, "keyType="+mKey.getType());
        TextView keyTypeView = findViewById(R.id.keyTypeLabel);
        assert keyTypeView != null;
        // "A" and "F" are matched as literals while family and guest use KeyConstant values; any
        // other type leaves the label at its layout text, and a null type throws.
        switch (mKey.getType()) {
            case "A":
                keyTypeView.setText(getText(R.string.key_type_owner));
                break;

            case KeyConstant.KEY_TYPE_FAMILY:
                keyTypeView.setText(getText(R.string.key_type_family));
                break;

            case KeyConstant.KEY_TYPE_GUEST:
                keyTypeView.setText(getText(R.string.key_type_guest));
                break;

            case "F":
                keyTypeView.setText(getText(R.string.key_type_keyfob));
                break;
        }

        TextView keyStartDateView = findViewById(R.id.keyStartDateLabel);
        assert keyStartDateView != null;
        // Two-digit month and day, four-digit year, then 24-hour hours and minutes, formatted in
        // the device's default locale and time zone.
        String startDateStr = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(mKey.getStartTime());
        keyStartDateView.setText(startDateStr);

        TextView keyEndDateView = findViewById(R.id.keyEndDateLabel);
        assert keyEndDateView != null;
        String endDateStr = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(mKey.getEndTime());
        keyEndDateView.setText(endDateStr);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The name is written only on this Up-arrow path; the system back key does not
                // reach this menu handler, so an edit is not saved that way.
                mKey.setName(mUpdateKeyNameTxt.getText().toString());
                mDbAdapter.updateKey(mKey);
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives 40.
                setResult(40);
                onBackPressed();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
