/*
 * Shows the keypad confirmation layout and installs its toolbar as the action bar; the screen has
 * no other behavior of its own.
 */
package tw.com.velvetor.ezlock.keypad;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import tw.com.velvetor.ezlock.R;

public class KeypadConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad_confirm);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
