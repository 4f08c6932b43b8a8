/*
 * Displays the five keypad name and code slots stored for one lock, looked up by the LOCK_NAME
 * string passed in the launching intent. onCreate binds the ten views, opens the shared database
 * adapter, loads the matching Lock record and copies each slot's name into an editable field and
 * its code into a read-only text view. The toolbar's up arrow simply triggers the back action.
 */
package tw.com.velvetor.ezlock.keypad;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Lock;

public class KeypadListActivity extends AppCompatActivity {

    private static final String logTitle = "KeypadListActivity";

    /**
     * Slot codes are only shown, so they use TextView; index n pairs with mKeypadNameEditn and
     * with the Lock getter getKeypadCoden.
     */
    private TextView mKeypadCodeView1, mKeypadCodeView2, mKeypadCodeView3, mKeypadCodeView4, mKeypadCodeView5;
    private EditText mKeypadNameEdit1, mKeypadNameEdit2, mKeypadNameEdit3, mKeypadNameEdit4, mKeypadNameEdit5;
    private String mKeypadListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_list);

        //隱藏狀態列
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Keypad");

        mKeypadNameEdit1 = findViewById(R.id.keypad_name_edit1); assert mKeypadNameEdit1 != null;
        mKeypadNameEdit2 = findViewById(R.id.keypad_name_edit2); assert mKeypadNameEdit2 != null;
        mKeypadNameEdit3 = findViewById(R.id.keypad_name_edit3); assert mKeypadNameEdit3 != null;
        mKeypadNameEdit4 = findViewById(R.id.keypad_name_edit4); assert mKeypadNameEdit4 != null;
        mKeypadNameEdit5 = findViewById(R.id.keypad_name_edit5); assert mKeypadNameEdit5 != null;

        mKeypadCodeView1 = findViewById(R.id.keypad_code_textview1); assert mKeypadCodeView1 != null;
        mKeypadCodeView2 = findViewById(R.id.keypad_code_textview2); assert mKeypadCodeView2 != null;
        mKeypadCodeView3 = findViewById(R.id.keypad_code_textview3); assert mKeypadCodeView3 != null;
        mKeypadCodeView4 = findViewById(R.id.keypad_code_textview4); assert mKeypadCodeView4 != null;
        mKeypadCodeView5 = findViewById(R.id.keypad_code_textview5); assert mKeypadCodeView5 != null;

        // The launching intent must carry extras; getExtras() returns null otherwise and this line
        // throws before any data loads.
        mKeypadListName = getIntent().getExtras().getString("LOCK_NAME");

        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        dbAdapter.open(this);
        Lock lock = dbAdapter.getLock(mKeypadListName);
        // Name fields and code views are filled from getters with the same number, so slot n lines
        // up across both view groups; the codes become display text only.
        mKeypadNameEdit1.setText(lock.getKeypadName1()); mKeypadCodeView1.setText(lock.getKeypadCode1());
        mKeypadNameEdit2.setText(lock.getKeypadName2()); mKeypadCodeView2.setText(lock.getKeypadCode2());
        mKeypadNameEdit3.setText(lock.getKeypadName3()); mKeypadCodeView3.setText(lock.getKeypadCode3());
        mKeypadNameEdit4.setText(lock.getKeypadName4()); mKeypadCodeView4.setText(lock.getKeypadCode4());
        mKeypadNameEdit5.setText(lock.getKeypadName5()); mKeypadCodeView5.setText(lock.getKeypadCode5());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The toolbar's up arrow reports this id; routing it to onBackPressed returns to the
            // previous screen like the hardware back key, and true marks the event handled.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
