/*
 * Shows one button that reflects the lock's latest reported state and asks the Bluetooth layer to
 * toggle it. A receiver registered in onResume and removed in onPause listens for lock-status and
 * alert broadcasts on the in-process bus. Status updates change the button icon, the activity
 * title and mControlButtonStatus. A click reads that field and broadcasts an unlock request when
 * closed, a lock request when open, and nothing while disconnected, so commands go out only after
 * a status broadcast has arrived.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;

public class ControlFragment extends Fragment {
    private static final String logTitle = "ControlFragment";
    private boolean mIsInBackground;
    private Button mControlButton;
    /**
     * Mirrors the last status broadcast; reset to STATUS_DISCONNECTED each time the view is
     * created.
     */
    private Integer mControlButtonStatus;

    public ControlFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment ControlFragment.
     */
    public static ControlFragment newInstance() {
        ControlFragment fragment = new ControlFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_control, container, false);

        mControlButton = view.findViewById(R.id.controlButton);
        mControlButton.setBackgroundResource(R.mipmap.ic_bluetooth);
        mControlButtonStatus = LockConstant.STATUS_DISCONNECTED;
        mControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent actionIntent;

                // The Integer is unboxed here; onCreateView sets it before the listener exists, so
                // it is not null. STATUS_DISCONNECTED has no case, so clicks do nothing then.
                switch (mControlButtonStatus) {
                    case LockConstant.STATUS_CLOSE_LOCK:
                        actionIntent = new Intent(LeConstant.GATT_UNLOCK_DOOR);
                        // Goes to the in-process bus only, so a handler of GATT_UNLOCK_DOOR must
                        // be registered with LocalBroadcastManager to see it.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(actionIntent);
                        break;

                    case LockConstant.STATUS_OPEN_LOCK:
                        actionIntent = new Intent(LeConstant.GATT_LOCK_DOOR);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(actionIntent);
                        break;
                }
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");
        // Pairs with the registration in onResume, so status updates are applied only while the
        // fragment is resumed and its button exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLockControlBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");

        //註冊事件
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLockControlBroadcastReceiver, lockIntentFilter());
    }

    ////////////////////////////////////////////
    // LockControlBroadcastReceiver
    ////////////////////////////////////////////
    private final BroadcastReceiver mLockControlBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Core core = Core.getInstance();

            if (action.equals(LeConstant.GATT_LOCK_STATUS)) {
                // A status intent without the LOCK_STATUS extra is treated as open.
                final int lockStatus = intent.getIntExtra("LOCK_STATUS", LockConstant.STATUS_OPEN_LOCK);
                Log.d(logTitle, "FragmentControlReceiver LOCK_STATUS="+lockStatus);

                switch(lockStatus) {
                    case LockConstant.STATUS_CLOSE_LOCK:
                        // While a lock is open or closed, the title shows the peripheral name held
                        // by the Core singleton.
                        getActivity().setTitle(core.getPeripheralName());
                        mControlButton.setBackgroundResource(R.mipmap.ic_locked);
                        mControlButtonStatus = LockConstant.STATUS_CLOSE_LOCK;
                        break;

                    case LockConstant.STATUS_OPEN_LOCK:
                        getActivity().setTitle(core.getPeripheralName());
                        mControlButton.setBackgroundResource(R.mipmap.ic_unlock);
                        mControlButtonStatus = LockConstant.STATUS_OPEN_LOCK;
                        break;

                    // Any value other than open (1) or closed (0), such as STATUS_DISCONNECTED
                    // (2), resets the title to "ezLock" and the icon to the Bluetooth symbol.
                    default:
                        getActivity().setTitle("ezLock");
                        mControlButton.setBackgroundResource(R.mipmap.ic_bluetooth);
                        mControlButtonStatus = LockConstant.STATUS_DISCONNECTED;
                        break;
                }

            }
            else if(action.equals(LeConstant.GATT_ALERT_MESSAGE)) {
                Log.d(logTitle, "LockControlReceiver GATT_ALERT_MESSAGE");
                // The array must hold the title at index 0 and the message at index 1.
                String[] messageInfo = intent.getExtras().getStringArray("ALERT_MESSAGE_INFO");
                String title = messageInfo[0];
                String message = messageInfo[1];
                Utilities.showAlertMessage(getActivity(), title, message);
            }
        }
    };

    /**
     * Builds a fresh filter for both actions on each call, so each onResume registers status and
     * alert handling together.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeConstant.GATT_LOCK_STATUS);
        intentFilter.addAction(LeConstant.GATT_ALERT_MESSAGE);
        return intentFilter;
    }

}
