/*
 * Shows, full screen, the passcode from index 1 of the REGISTER_LOCK_SUCCESS_INFO extra after a
 * lock registers. It resets Core's lock view stage to none and opens MainActivity when OK is
 * tapped.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.MainActivity;

public class LockRegSuccessActivity extends AppCompatActivity {

    // This Activity is shown when lock registration is succeeded.
    private static final String logTitle = "LockRegSuccess";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both window changes come before setContentView, because a window feature must be
        // requested before content is added.
        setContentView(R.layout.activity_lock_reg_success);
        String[] lockSuccessInfo = getIntent().getExtras().getStringArray("REGISTER_LOCK_SUCCESS_INFO");
        // Index 0 holds the lock name and is not used here; a missing extra or an array shorter
        // than two throws.
        String passcode = lockSuccessInfo[1];
        Log.d(logTitle, "REGISTER_LOCK_SUCCESS_INFO");

        Core core = Core.getInstance();
        // Ends the registration stage that LockRegShowActivity set.
        core.setLockViewStage(LockConstant.LOCK_VIEW_NONE);

        TextView passCodeTextView = findViewById(R.id.passcode_text_view);
        assert passCodeTextView != null;
        passCodeTextView.setBackgroundResource(R.color.colorPasscode);
        passCodeTextView.setText(passcode);

        Button okButton = findViewById(R.id.ok_button);
        assert okButton != null;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts MainActivity without finishing this screen.
                startActivity(new Intent(LockRegSuccessActivity.this, MainActivity.class));
            }
        });
    }
}
