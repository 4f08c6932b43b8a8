/*
 * Shows and edits the stored settings of one lock, identified by a device name passed in the
 * launching intent. onCreate loads the lock, its key list and the app setting from DbAdapter. It
 * then decides whether the current user owns the lock and which of the lock's keys belongs to the
 * user, wires each setting row, and sizes or hides rows by ownership, key count and the type
 * letters in the device name. Switches and seek bars write to the database through updateLock as
 * they change, while the name and auto-lock fields are written when the toolbar home button is
 * pressed. The adapter opened in onCreate is closed in onDestroy.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import tw.com.velvetor.ezlock.Key.ShareKeyActivity;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.keypad.KeypadListActivity;
import tw.com.velvetor.ezlock.model.Key;
import tw.com.velvetor.ezlock.model.Lock;
import tw.com.velvetor.ezlock.model.Setting;

public class UpdateLockActivity extends AppCompatActivity{

    private static final String logTitle="UpdateLockActivity";

    private EditText mLockNameEditText;
    private EditText mAutoLockEditText;
    /**
     * The lock being edited. Every listener changes this one object and passes it to updateLock,
     * so changes made by different rows build up in it and are written together at each update.
     */
    private Lock mLock;
    /**
     * The first key for this lock whose owner ID matches the setting's owner ID. It stays null
     * when none matches, which hides the keypad row for "_K" locks.
     */
    private Key mLockKey;
    private DbAdapter mDbAdapter;
    /**
     * Number of keys stored for the lock; 40 or more disables sharing.
     */
    private int mKeyCount=0;
    /**
     * Set to true in onOptionsItemSelected just before it is read, so the name field is always
     * written back.
     */
    private boolean mIsUpdateLockNameOK=false;
    /**
     * Holds the watcher's last validation result; only when it is true is the auto-lock field
     * parsed and saved on home.
     */
    private boolean mIsUpdateAutoLockTimeOK=false;
    /**
     * True only when the lock has a non-null owner ID equal to the setting's owner ID; it decides
     * whether the auto-lock and share rows get a height.
     */
    private boolean mIsOwner=false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_lock);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;   //null check
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Update Lock");
        // The extras must hold a string array under "UPDATE_LOCK_INFO" with at least two entries;
        // index 1 is the device name used as the key for every database lookup below.
        Bundle extras=getIntent().getExtras();
        String deviceName = extras.getStringArray("UPDATE_LOCK_INFO")[1];
        final View removeLockButton=findViewById(R.id.removeLockButton);
        if(removeLockButton==null)throw new RuntimeException(); //null pointer check
        // Multiplying by white and adding white saturates every channel, so the button
        // background is drawn white.
        removeLockButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE,Color.WHITE));

        mDbAdapter=DbAdapter.getDbAdapter();
        // Opened with the application context and closed in onDestroy, so the listeners' queries
        // and updates have an open adapter for the activity's lifetime.
        mDbAdapter.open(getApplicationContext());
        Setting setting=mDbAdapter.getSetting();
        mLock=mDbAdapter.getLock(deviceName);
        ArrayList<Key> keys = mDbAdapter.getKeyListForLock(deviceName);
        mKeyCount=keys.size();
        Log.d(logTitle,"mLock ownerId="+mLock.getOwnerID()+" setting ownerId="+setting.getOwnerID());
        // A lock with no owner ID is treated as not owned, whatever the setting's owner ID is.
        if(mLock.getOwnerID()!=null){
            if(mLock.getOwnerID().equals(setting.getOwnerID()))
                mIsOwner=true;
            else
                mIsOwner=false;
        }else mIsOwner=false;
        // Takes the first key whose owner ID equals the setting's; the break ignores any later
        // match.
        Iterator<Key> keyIterator=keys.iterator();
        while(keyIterator.hasNext()){
            Key key=keyIterator.next();
            Log.d(logTitle,"key name="+key.getName()+" type="+key.getType());
            if(key.getOwnerID().equals(setting.getOwnerID())){
                mLockKey=key;
                break;
            }
        }
        mLockNameEditText=findViewById(R.id.updateNameEditText);
        mLockNameEditText.setText(mLock.getName());

        mAutoLockEditText=findViewById(R.id.updateAutoLockEditText);
        // Shows the stored seconds followed by the auto_lock_secs string. The field is disabled,
        // and this setText runs before the watcher below is attached, so it does not trigger
        // validation.
        mAutoLockEditText.setText(mLock.getAutoLockTime().toString()+" "+getResources().getString(R.string.auto_lock_secs));
        mAutoLockEditText.setEnabled(false);
        final View autoLockDivider=findViewById(R.id.autoLockDivider);
        if(autoLockDivider==null)throw new RuntimeException();
        final View autoLockLinearView=findViewById(R.id.autoLockLinearView);
        if(autoLockLinearView==null)throw new RuntimeException();
        mAutoLockEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Accepts 0 or any value from 5 to 99: "0" and "30" pass and turn the text the
                // valid color. "3" fails the first test and "120" the second, turning the text the
                // invalid color and showing a toast at the top. Empty text leaves the flag
                // unchanged.
                if(s.length()>0){
                    Integer autolockSecs=Integer.parseInt(s.toString());
                    if((autolockSecs<5&&autolockSecs!=0)||autolockSecs>99){
                        mIsUpdateAutoLockTimeOK=false;
                        mAutoLockEditText.setTextColor(getResources().getColor(R.color.colorNotValid));
                        Toast warnToast = Toast.makeText(UpdateLockActivity.this, getString(R.string.set_autolock_error_message), Toast.LENGTH_LONG);
                        warnToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        warnToast.show();
                    }else{
                        mIsUpdateAutoLockTimeOK=true;
                        mAutoLockEditText.setTextColor(getResources().getColor(R.color.colorValid));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Deletion asks for confirmation. Only the Yes branch deletes the lock, sets result code
        // 10 and closes the screen, while No just dismisses the dialog.
        removeLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(UpdateLockActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.remove_lock_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.remove_lock_message))
                        .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDbAdapter.deleteLock(mLock);
                                setResult(10);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alertDialog=alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        final View touchUnlockDivider=findViewById(R.id.touchUnlockDividerLayout);
        if(touchUnlockDivider==null)throw new RuntimeException();
        final View touchUnlockLayout=findViewById(R.id.touchUnlockLayout);
        if(touchUnlockLayout==null)throw new RuntimeException();
        final Switch touchUnlockSwitch = findViewById(R.id.touchUnlockSwitch);
        if(touchUnlockSwitch==null)throw new RuntimeException();
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write back to the database. A nonzero stored int means enabled.
        touchUnlockSwitch.setChecked(mLock.getTouchEnabled()!=0);
        touchUnlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, along with any other unsaved changes held in
                // mLock, such as a moved seek bar value.
                mLock.setTouchEnabled(isChecked?1:0);
                mDbAdapter.updateLock(mLock);
            }
        });

        final SeekBar touchSeekBar=findViewById(R.id.touchUnlockSeekBar);
        if(touchSeekBar==null)throw new RuntimeException();
        // The seek bar works at an offset of 60 from the stored range: a stored range of 75 shows
        // as progress 15, and progress 0 maps back to 60. As with the switch, the position is set
        // before the listener, so it is not saved.
        touchSeekBar.setProgress(mLock.getTouchRange()-60);
        touchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each drag step updates only the in-memory lock; the database write waits for
                // onStopTrackingTouch, so one drag gives one write.
                mLock.setTouchRange(progress+60);
                Log.d(logTitle,"touchSeekBar setTouchRange="+(progress+60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDbAdapter.updateLock(mLock);
                Log.d(logTitle,"touchSeekBar onStopTrackingTouch");
            }
        });

        final View nearfieldDivider=findViewById(R.id.nearfieldDivider);
        if(nearfieldDivider==null)throw new RuntimeException();
        final View nearfieldLinearView=findViewById(R.id.nearfieldLayout);
        if(nearfieldLinearView==null)throw new RuntimeException();
        final Switch nearfieldSwitch = findViewById(R.id.nearfieldSwitch);
        if(nearfieldSwitch==null)throw new RuntimeException();
        // Same load-before-listen order as the touch switch, with nonzero meaning enabled.
        nearfieldSwitch.setChecked(mLock.getNearFieldEnabled()!=0);
        nearfieldSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mLock.setNearFieldEnabled(isChecked?1:0);
                mDbAdapter.updateLock(mLock);
            }
        });
        final SeekBar nearfieldSeekBar=findViewById(R.id.nearfieldSeekBar);
        if(nearfieldSeekBar==null)throw new RuntimeException();
        // Uses the same offset of 60 as the touch range, so a stored 60 puts the thumb at progress
        // 0.
        nearfieldSeekBar.setProgress(mLock.getNearFieldRange()-60);
        nearfieldSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only mLock changes here; the write happens when tracking stops below.
                mLock.setNearFieldRange(progress + 60);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDbAdapter.updateLock(mLock);
            }
        });
        final View shareKeyDivider=findViewById(R.id.shareKeyDivider);
        if(shareKeyDivider==null)throw new RuntimeException();
        final View shareKeyLinearView=findViewById(R.id.shareLinearView);
        if(shareKeyLinearView==null)throw new RuntimeException();
        // Both this row and the nav button below open the share screen with a one-element array
        // holding the lock's device name.
        shareKeyLinearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareKeyIntent=new Intent(getApplicationContext(), ShareKeyActivity.class);
                Bundle shareKeyBundle=new Bundle();
                shareKeyBundle.putStringArray("SHARE_KEY_INFO",new String[]{mLock.getDeviceName()});
                shareKeyIntent.putExtras(shareKeyBundle);
                startActivity(shareKeyIntent);
            }
        });
        View shareKeyBtn=findViewById(R.id.shareKeyNavBtn);
        if(shareKeyBtn==null)throw new RuntimeException();
        shareKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTitle,"ShareKeyNavBtn onClick");
                Intent shareKeyIntent=new Intent(getApplicationContext(), ShareKeyActivity.class);
                Bundle shareKeyBundle=new Bundle();
                shareKeyBundle.putStringArray("SHARE_KEY_INFO",new String[]{mLock.getDeviceName()});
                shareKeyIntent.putExtras(shareKeyBundle);
                startActivity(shareKeyIntent);
            }
        });
        final View keypadCodeDivider=findViewById(R.id.keypadCodeDivider);
        if(keypadCodeDivider==null)throw new RuntimeException();
        final View keypadLinearView=findViewById(R.id.keypadLinearView);
        if(keypadLinearView==null)throw new RuntimeException();
        // Both this row and the nav button below open the keypad list for this lock, passing the
        // device name as "LOCK_NAME" with request code 10.
        keypadLinearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent keypadIntent=new Intent(UpdateLockActivity.this, KeypadListActivity.class);
                Bundle keypadBundle=new Bundle();
                keypadBundle.putString("LOCK_NAME", mLock.getDeviceName());
                keypadIntent.putExtras(keypadBundle);
                startActivityForResult(keypadIntent, 10);
            }
        });
        View keypadCodesNavBtn=findViewById(R.id.keypadCodesNavBtn);
        if(keypadCodesNavBtn==null)throw new RuntimeException();
        keypadCodesNavBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent keypadIntent=new Intent(UpdateLockActivity.this, KeypadListActivity.class);
                Bundle keypadBundle=new Bundle();
                keypadBundle.putString("LOCK_NAME", mLock.getDeviceName());
                keypadIntent.putExtras(keypadBundle);
                startActivityForResult(keypadIntent, 10);
            }
        });

        // Converts 60 and 80 dp to pixels with rounding. At density 1.5, 60*1.5+0.5 = 90.5
        // truncates to 90 px, and 80 dp gives 120 px.
        final float scale=getResources().getDisplayMetrics().density;
        final int smallLayoutHeight=(int)(60*scale+0.5f);
        final int largeLayoutHeight=(int)(80*scale+0.5f);
        // INVISIBLE keeps a view's space, so hidden rows also get height 0 to collapse them, and
        // visible rows get an explicit height. These params are set in onCreate, before the first
        // layout pass, so they apply when the screen is first measured.
        if(mIsOwner){
            autoLockDivider.setVisibility(View.VISIBLE);
            autoLockLinearView.getLayoutParams().height=smallLayoutHeight;
            shareKeyDivider.setVisibility(View.VISIBLE);
            shareKeyLinearView.getLayoutParams().height=smallLayoutHeight;
        }else{
            autoLockDivider.setVisibility(View.INVISIBLE);
            autoLockLinearView.getLayoutParams().height=0;
            shareKeyDivider.setVisibility(View.INVISIBLE);
            shareKeyLinearView.getLayoutParams().height=0;
        }
        // At 40 or more keys both share entry points are disabled. Below that, only the nav button
        // is explicitly enabled, and the row keeps its layout default.
        if(mKeyCount>=40){
            shareKeyBtn.setEnabled(false);
            shareKeyLinearView.setEnabled(false);
        }else
            shareKeyBtn.setEnabled(true);
        // Show the option rows that fit the device type encoded in the lock name
        if(mLock.getDeviceName().contains("_B")){
            // The tests run in order and the first matching substring wins, so a name containing
            // both "_B" and "_K" gets this layout. A name matching none keeps the layout's default
            // visibility and heights. For "_B" and "_T", the touch row is the only device row
            // shown.
            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=0;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if(mLock.getDeviceName().contains("_T")){
            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=0;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if (mLock.getDeviceName().contains("_C")) {
            // "_C" shows both the near-field and touch rows at the large height with the keypad
            // row collapsed; "_M" and "_H" below produce the same layout.
            nearfieldDivider.setVisibility(View.VISIBLE);
            nearfieldLinearView.setVisibility(View.VISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=largeLayoutHeight;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if(mLock.getDeviceName().contains("_K")) {
            // Of all the branches, only "_K" can show the keypad row and its divider.
            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.VISIBLE);
            nearfieldLinearView.getLayoutParams().height=0;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            // The keypad row is shown only when the user's key for this lock has type "A", so not
            // when the user has no key for the lock.
            if(mLockKey==null||!mLockKey.getType().equals("A")){
                keypadLinearView.setVisibility(View.INVISIBLE);
                keypadLinearView.getLayoutParams().height=0;
            }else{
                keypadLinearView.setVisibility(View.VISIBLE);
                keypadLinearView.getLayoutParams().height=smallLayoutHeight;
            }
        }else if(mLock.getDeviceName().contains("_P")) {
            // "_P" collapses the near-field, touch and keypad rows, leaving only the rows already
            // set by ownership.
            nearfieldDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.setVisibility(View.INVISIBLE);
            touchUnlockDivider.setVisibility(View.INVISIBLE);
            touchUnlockLayout.setVisibility(View.INVISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=0;
            touchUnlockLayout.getLayoutParams().height=0;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if(mLock.getDeviceName().contains("_M")) {
            nearfieldDivider.setVisibility(View.VISIBLE);
            nearfieldLinearView.setVisibility(View.VISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=largeLayoutHeight;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if(mLock.getDeviceName().contains("_H")) {
            nearfieldDivider.setVisibility(View.VISIBLE);
            nearfieldLinearView.setVisibility(View.VISIBLE);
            touchUnlockDivider.setVisibility(View.VISIBLE);
            touchUnlockLayout.setVisibility(View.VISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=largeLayoutHeight;
            touchUnlockLayout.getLayoutParams().height=largeLayoutHeight;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }else if(mLock.getDeviceName().contains("_D")){
            // "_D" is the reverse of "_B": the near-field row is shown at the large height and the
            // touch row is collapsed.
            nearfieldDivider.setVisibility(View.VISIBLE);
            nearfieldLinearView.setVisibility(View.VISIBLE);
            touchUnlockDivider.setVisibility(View.INVISIBLE);
            touchUnlockLayout.setVisibility(View.INVISIBLE);
            keypadCodeDivider.setVisibility(View.INVISIBLE);
            nearfieldLinearView.getLayoutParams().height=largeLayoutHeight;
            touchUnlockLayout.getLayoutParams().height=0;
            keypadLinearView.setVisibility(View.INVISIBLE);
            keypadLinearView.getLayoutParams().height=0;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Toolbar home saves the edited fields. The name is always copied from its field, and the
        // auto-lock seconds are parsed from the field's text only if the watcher last marked it
        // valid. One updateLock call writes these together with any pending changes in mLock, and
        // result code 10 is set, the same code used after deletion. Returning false does not
        // report the selection as consumed.
        switch(item.getItemId()){
            case android.R.id.home:
                Log.i(logTitle,"Update lock info");
                String autoLockString=mAutoLockEditText.getText().toString();
                Log.d(logTitle,"autoLockString="+autoLockString);
                mIsUpdateLockNameOK=true;
                if(mIsUpdateLockNameOK)
                    mLock.setName(mLockNameEditText.getText().toString());
                if(mIsUpdateAutoLockTimeOK)
                    mLock.setAutoLockTime(Integer.parseInt(autoLockString));
                mDbAdapter.updateLock(mLock);
                this.setResult(10);
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTitle,"onPause");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i(logTitle,"onBackPressed");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate and clears the reference, so a repeated call does
        // nothing.
        if(mDbAdapter!=null){
            mDbAdapter.close();
            mDbAdapter=null;
        }
    }
}
