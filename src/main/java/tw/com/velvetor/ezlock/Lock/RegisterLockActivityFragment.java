/*
 * Shows one page of a four-page lock registration tutorial and starts registration from its last
 * page. The factory packs the page number and lock device name into arguments, which onCreate
 * unpacks before onCreateView picks the tutorial image and whether the ready button is enabled. A
 * ready click marks a hard reset in Core, records the device name, shows a progress HUD and
 * broadcasts a scan-control intent. The HUD counts down once a second through scheduleDismiss. The
 * click handler, the countdown and resetDismissCount all share mDismissCount.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kaopiz.kprogresshud.KProgressHUD;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.main.Core;

public class RegisterLockActivityFragment extends Fragment {

    private static final String logTitle = "RegisterLockFragment";

    private int mPageNumber;
    private String mLockDeviceName;

    private KProgressHUD mHud;

    /**
     * Seconds left on the HUD countdown. Zero means no registration is counting down, so a ready
     * click may start one.
     */
    private int mDismissCount = 0;

    public static RegisterLockActivityFragment create(int pageNumber, String lockDeviceName) {
        RegisterLockActivityFragment fragment = new RegisterLockActivityFragment();

        Log.d(logTitle, "lockDeviceName=" + lockDeviceName);

        Bundle args = new Bundle();
        // Both values travel as strings in one array. onCreate parses index 0 back to an int and
        // reads the name from index 1.
        String[] fragmentInfo = new String[]{String.valueOf(pageNumber), lockDeviceName};

        args.putStringArray("FRAGMENT_INFO", fragmentInfo);
        fragment.setArguments(args);

        return fragment;
    }

    public RegisterLockActivityFragment() {

    }

    /**
     * Zeroing the count makes the next tick dismiss the HUD and lets a later ready click start a
     * fresh registration.
     */
    public void resetDismissCount() {
        mDismissCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments built with the no-argument constructor instead of create have no FRAGMENT_INFO
        // array here.
        String[] fragmentInfo = getArguments().getStringArray("FRAGMENT_INFO");

        mPageNumber = Integer.parseInt(fragmentInfo[0]);
        mLockDeviceName = fragmentInfo[1];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_register_lock, container, false);
        // Pages 1 to 3 grey out and disable the ready button, and page 4 enables it in green. Any
        // other page number leaves the layout's defaults.
        switch (mPageNumber) {

            case 1:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register1);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 2:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register2);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 3:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register3);
                rootView.findViewById(R.id.readyButton).setEnabled(false);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorLightGrey);
                break;
            case 4:
                rootView.findViewById(R.id.tutorialImageView).setBackgroundResource(R.mipmap.register4);
                rootView.findViewById(R.id.readyButton).setEnabled(true);
                rootView.findViewById(R.id.readyButton).setBackgroundResource(R.color.colorGreen);
                break;
        }

        rootView.findViewById(R.id.readyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTitle, "LOCK_REGISTRATION");
                // A registration already counting down keeps its HUD and its one tick chain.
                if (mDismissCount > 0) {
                    return;
                }
                Core core = Core.getInstance();
                core.setHardResetRunning(true);
                core.setLockRegistrationId(mLockDeviceName);

                // Starting at 30, the label shows 30, each tick lowers it by one down to 0, and
                // the tick after that dismisses the HUD, about 31 seconds in all.
                mDismissCount = 30;

                mHud = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getResources().getString(R.string.lock_registration_progress_title))
                        .setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + mDismissCount);

                mHud.show();
                scheduleDismiss();

                // The extra value 1 goes to whatever receiver listens for LOCK_SCAN_CONTROL on the
                // local broadcast manager.
                Intent resetIntent = new Intent(LockConstant.LOCK_SCAN_CONTROL);
                resetIntent.putExtra("SCAN_CONTROL_SWITCH", 1);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(resetIntent);
            }
        });

        rootView.findViewById(R.id.abortButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });



        return rootView;
    }

    /**
     * Each call posts one tick a second ahead. A tick either dismisses the HUD or decrements,
     * relabels and posts the next tick, so one chain runs per registration.
     */
    private void scheduleDismiss() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run() {
                // A fragment taken off its activity stops counting and closes its HUD.
                if (mDismissCount == 0 || !isAdded()) {
                    mHud.dismiss();
                } else {
                    mDismissCount--;
                    mHud.setDetailsLabel(getResources().getString(R.string.lock_registration_progress_detail) + " " + mDismissCount);
                    scheduleDismiss();
                }
            }
        }, 1000);
    }
}
