/*
 * Shows the keys shared from one lock and creates new ones. onCreate takes the lock's device name
 * from the first entry of the SHARE_KEY_INFO extra and fills the list through reloadShareKeyList.
 * It then sets up the name, key type and guest date and time fields, which the pickers write back
 * into as text. shareKey reads those fields and stores a new Key that copies the lock's owner key.
 * It then reloads the list and mails the key as JSON. A return from request 110 reloads the list
 * again.
 */
package tw.com.velvetor.ezlock.Key;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import tw.com.velvetor.ezlock.Helper.EmailHelper;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Key;

/**
 * Lists the shared keys of one lock and shares a new family or guest key by mail. The key's
 * arrow opens UpdateKeyActivity with request 110, which answers 40.
 */
public class ShareKeyActivity extends AppCompatActivity {

    private static final String logTitle = "ShareKeyActivity";

    /**
     * Device name of the lock whose keys are listed and shared; set once in onCreate and used by
     * every query.
     */
    private String mLockDeviceName;
    private DbAdapter mDbAdapter;
    private KeyRecyclerViewAdapter mKeyRecyclerViewAdapter;
    private EditText mKeyNameText;
    private RadioGroup mKeyTypeGroup;
    /**
     * Hold the guest range as text, dates as MM/dd/yyyy and times as HH:mm, which shareKey joins
     * with a bar and parses back.
     */
    private TextView mStartDateView, mStartTimeView, mEndDateView, mEndTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_key);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_key_title);

        // The extra must be present with at least one entry; only index 0 is read.
        mLockDeviceName = getIntent().getExtras().getStringArray("SHARE_KEY_INFO")[0];
        Log.d(logTitle, "lockDeviceName=" + mLockDeviceName);
        mDbAdapter = DbAdapter.getDbAdapter();
        mDbAdapter.open(getApplicationContext());

        RecyclerView recyclerView = findViewById(R.id.shareKeyList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // No listener is given, so rows here report to no host listener; the adapter shares the
        // static KeyContent.KEY_ITEMS with KeyFragment.
        mKeyRecyclerViewAdapter = new KeyRecyclerViewAdapter(this, KeyContent.KEY_ITEMS, null);
        mKeyRecyclerViewAdapter.setParentActivityName("ShareKeyActivity");
        recyclerView.setAdapter(mKeyRecyclerViewAdapter);
        // Needs mDbAdapter and mLockDeviceName, so it runs only after both are set above.
        reloadShareKeyList();

        mKeyNameText = findViewById(R.id.shareKeyNameText);
        mStartDateView = findViewById(R.id.startDateText);
        mStartTimeView = findViewById(R.id.startTimeText);
        mEndDateView = findViewById(R.id.endDateText);
        mEndTimeView = findViewById(R.id.endTimeText);

        // The guest range starts now and ends a day later, so the fields are never empty.
        Calendar calendar = Calendar.getInstance();
        mStartDateView.setText(new SimpleDateFormat("MM/dd/yyyy").format(calendar.getTime()));
        mStartTimeView.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
        // Calendar.add rolls into the next month or year where needed, so the default end is a
        // real calendar day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        mEndDateView.setText(new SimpleDateFormat("MM/dd/yyyy").format(calendar.getTime()));
        mEndTimeView.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));

        // Each field opens its own picker, and the constant passed tells the shared callback which
        // view to fill.
        mStartDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(KeyConstant.DATE_TYPE_START);
            }
        });
        mEndDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(KeyConstant.DATE_TYPE_END);
            }
        });
        mStartTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(KeyConstant.TIME_TYPE_START);
            }
        });
        mEndTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(KeyConstant.TIME_TYPE_END);
            }
        });

        // The start and end fields are for a guest key only.
        final View guestDateLayout = findViewById(R.id.guestDateLayout);
        // Visibility only follows the radio group; shareKey checks the checked id itself, so a
        // hidden range is ignored for a family key.
        mKeyTypeGroup = findViewById(R.id.keyTypeGroup);
        mKeyTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                guestDateLayout.setVisibility(checkedId == R.id.guestRadioButton ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.shareKeyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareKey();
            }
        });
    }

    /**
     * Reopens the database, empties the adapter and loads only this lock's shared keys. It runs at
     * start, after a new key is stored, and when request 110 returns.
     */
    private void reloadShareKeyList() {
        mDbAdapter.open(getApplicationContext());
        mKeyRecyclerViewAdapter.clearAllItem();
        mKeyRecyclerViewAdapter.loadAllKeyToFragment(mDbAdapter.getShareKeyListForLock(mLockDeviceName));
    }

    private void showDatePicker(final int dateType) {
        // The picker opens at today's date, not at the date already shown in the field.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                // DatePicker months count from 0 as Calendar's do, so month passes straight
                // through; the current time of day kept here is not formatted.
                date.set(year, month, dayOfMonth);
                String dateStr = new SimpleDateFormat("MM/dd/yyyy").format(date.getTime());
                if (dateType == KeyConstant.DATE_TYPE_START) {
                    mStartDateView.setText(dateStr);
                } else {
                    mEndDateView.setText(dateStr);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(final int timeType) {
        Calendar calendar = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads to two digits: hour 9 and minute 5 give 09:05, the same HH:mm text onCreate
                // writes.
                String timeStr = String.format("%02d:%02d", hourOfDay, minute);
                if (timeType == KeyConstant.TIME_TYPE_START) {
                    mStartTimeView.setText(timeStr);
                } else {
                    mEndTimeView.setText(timeStr);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private void shareKey() {
        String keyName = mKeyNameText.getText().toString();
        // An empty name stops sharing with an alert; nothing is stored or sent.
        if (keyName.isEmpty()) {
            Utilities.showAlertMessage(this, getResources().getString(R.string.share_key_failed_title),
                    getResources().getString(R.string.share_key_name_empty));
            return;
        }

        String type;
        Timestamp startTime;
        Timestamp endTime;
        if (mKeyTypeGroup.getCheckedRadioButtonId() == R.id.guestRadioButton) {
            type = KeyConstant.KEY_TYPE_GUEST;
            // Joined with a bar to match the MM/dd/yyyy|HH:mm pattern parsed below.
            String fromDateTimeStr = mStartDateView.getText() + "|" + mStartTimeView.getText();
            String toDateTimeStr = mEndDateView.getText() + "|" + mEndTimeView.getText();
            // Utilities.validDateRange decides on the joined strings; when it returns false, an
            // alert is shown and nothing is stored.
            if (!Utilities.validDateRange(fromDateTimeStr, toDateTimeStr)) {
                Utilities.showAlertMessage(this, getResources().getString(R.string.share_key_failed_title),
                        getResources().getString(R.string.share_key_date_invalid));
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy|HH:mm");
            try {
                startTime = new Timestamp(sdf.parse(fromDateTimeStr).getTime());
                endTime = new Timestamp(sdf.parse(toDateTimeStr).getTime());
            } catch (ParseException e) {
                // A field that does not parse ends sharing after logging, with no alert shown.
                Log.e(logTitle, e.getLocalizedMessage());
                return;
            }
        } else {
            // A family key does not expire: start and end are now, as for the owner key.
            type = KeyConstant.KEY_TYPE_FAMILY;
            startTime = new Timestamp(System.currentTimeMillis());
            endTime = startTime;
        }

        // The new key takes the lowest free slot from 2 up (slot 1 is the owner's) and the
        // master id and encrypted key of the lock's owner key.
        mDbAdapter.open(getApplicationContext());
        // All keys of the lock, shared or not, so the owner key and every taken slot are seen.
        ArrayList<Key> lockKeys = mDbAdapter.getKeyListForLock(mLockDeviceName);
        ArrayList<Integer> usedSlots = new ArrayList<>();
        Key ownerKey = null;
        for (Key lockKey : lockKeys) {
            usedSlots.add(lockKey.getAssignedSlot());
            // A key of type A is taken as the owner key. Its UUID becomes the master ID and its
            // encrypted key is reused.
            if ("A".equals(lockKey.getType())) {
                ownerKey = lockKey;
            }
        }
        // Example: taken slots 1, 2 and 4 skip 2, stop at 3 and give slot 3; with only the owner
        // in slot 1 the result is 2.
        int assignedSlot = 2;
        while (usedSlots.contains(assignedSlot)) {
            assignedSlot++;
        }

        Key key = new Key();
        // A fresh random UUID identifies the shared key both in the database and in the mailed
        // JSON.
        key.setUuid(UUID.randomUUID().toString());
        key.setLockDeviceName(mLockDeviceName);
        key.setName(keyName);
        key.setType(type);
        key.setAssignedSlot(assignedSlot);
        // The owner ID comes from the app's settings row, not from the owner key.
        key.setOwnerID(mDbAdapter.getSetting().getOwnerID());
        key.setMasterID(ownerKey.getUuid());
        key.setEncryptedKey(ownerKey.getEncryptedKey());
        key.setStartTime(startTime);
        key.setEndTime(endTime);
        mDbAdapter.insertKey(key);
        Log.d(logTitle, "shareKey name=" + keyName + " type=" + type + " assignedSlot=" + assignedSlot);
        // Reloaded after the insert so the new key appears in the list.
        reloadShareKeyList();

        // The JSON repeats the stored key's fields. The times go out as milliseconds since the
        // epoch from Timestamp.getTime.
        JSONObject keyJson = new JSONObject();
        try {
            keyJson.put("name", key.getName());
            keyJson.put("lockDeviceName", key.getLockDeviceName());
            keyJson.put("masterID", key.getMasterID());
            keyJson.put("uuid", key.getUuid());
            keyJson.put("assignedSlot", key.getAssignedSlot());
            keyJson.put("type", key.getType());
            keyJson.put("encryptedKey", key.getEncryptedKey());
            keyJson.put("startTime", key.getStartTime().getTime());
            keyJson.put("endTime", key.getEndTime().getTime());
            keyJson.put("ownerID", key.getOwnerID());
        } catch (JSONException e) {
            // A failed put is only logged; the mail still goes out with the fields already added.
            Log.e(logTitle, e.getLocalizedMessage());
        }
        // The JSON text and the file name sharekey.ezkey go to EmailHelper together with the
        // localized subject and message.
        EmailHelper.sendEmailToClientWithAttachment(this,
                getResources().getString(R.string.share_key_email_subject),
                getResources().getString(R.string.share_key_email_message),
                keyJson.toString(), "sharekey.ezkey");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTitle, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // UpdateKeyActivity answers 40 after a rename or a removal.
        if (requestCode == 110) {
            // Only the request code is checked, so any result from that request reloads the list.
            reloadShareKeyList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
