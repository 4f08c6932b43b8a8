/*
 * Shows the locks held in Core's lock connect list, or an empty-list message when that list has no
 * entries at the moment the view is built. With locks present, a RecyclerView is given an adapter
 * over LockContent.ITEMS, which is cleared and refilled from Core. While the fragment is resumed,
 * a local broadcast receiver repeats that clear-and-reload whenever a list refresh or GATT lock
 * status broadcast arrives. The host context must implement OnListFragmentInteractionListener,
 * which onAttach enforces; that listener is passed to the adapter for row taps.
 */
package tw.com.velvetor.ezlock.Lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.model.Lock;

public class LockFragment extends Fragment {

    private static final String logTitle = "LockFragment";

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column unless the arguments say otherwise; values of 1 or less give a vertical list.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private ArrayList<Lock> mLockList;
    private LockRecyclerViewAdapter mLockRecyclerViewAdapter;

    /**
     * Ignores any action other than the two in lockIntentFilter, and does nothing when no adapter
     * was created.
     */
    private final BroadcastReceiver mLockBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Core core = Core.getInstance();
            // the adapter only exists when the list view was inflated
            if (mLockRecyclerViewAdapter == null) {
                return;
            }
            // Both actions trigger the same full rebuild: every row is cleared, then each lock in
            // Core's list is added again. This picks up removals as well as battery or status
            // changes.
            if (action.equals(LockConstant.LOCKCONNECT_LIST_REFRESH)) {
                Log.d(logTitle, "mLockBroadcastReceiver LOCKCONNECT_LIST_REFRESH");
                mLockRecyclerViewAdapter.clearAllItem();
                mLockRecyclerViewAdapter.loadAllLockToFragment(core.getLockConnectList());
            } else if (action.equals(LeConstant.GATT_LOCK_STATUS)) {
                Log.d(logTitle, "mLockBroadcastReceiver GATT_LOCK_STATUS");
                mLockRecyclerViewAdapter.clearAllItem();
                mLockRecyclerViewAdapter.loadAllLockToFragment(core.getLockConnectList());
            }
        }


    };

    /**
     * The column count travels in the fragment arguments, so onCreate reads it back when the
     * fragment is recreated.
     */
    @SuppressWarnings("unused")
    public static LockFragment newInstance(
            int columnCount) {
        Log.i(logTitle, "newInstance");
        LockFragment fragment = new LockFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt gives 0 when arguments exist but lack the key, and 0 takes the same
            // single-column path as 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(logTitle, "onCreateView");
        View view;
        Core core = Core.getInstance();
        // The layout is chosen once per view creation; a list that fills later only appears after
        // the view is created again.
        if (core.getLockConnectList().size() > 0) {
            view = inflater.inflate(R.layout.fragment_lock_list, container, false);

            // Set the adapter
            if (view instanceof RecyclerView) {
                Context context = view.getContext();
                RecyclerView recyclerView = (RecyclerView) view;
                // For example, a count of 3 gives a three-column grid; 0 or 1 gives a linear list.
                if (mColumnCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
                }

                // The adapter wraps the shared static LockContent.ITEMS. Clearing it first drops
                // rows left by an earlier view before Core's locks are loaded.
                mLockRecyclerViewAdapter = new LockRecyclerViewAdapter(getActivity(), LockContent.ITEMS, mListener);
                recyclerView.setAdapter(mLockRecyclerViewAdapter);

                mLockRecyclerViewAdapter.clearAllItem();
                mLockRecyclerViewAdapter.loadAllLockToFragment(core.getLockConnectList());
            }
        } else {
            view = inflater.inflate(R.layout.fragment_list_empty, container, false);
            TextView textView = view.findViewById(R.id.emptyMessage);
            textView.setText(R.string.lock_list_empty);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTitle, "onPause");

        // Pairs with the registration in onResume, so list broadcasts are only handled while the
        // fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLockBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTitle, "onResume");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLockBroadcastReceiver, lockIntentFilter());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(logTitle, "onAttach");
        // Attaching to a context that lacks the callback fails at once with a RuntimeException
        // instead of failing later on a tap.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(logTitle, "onDetach");
        // Releases the host reference; the adapter keeps its own copy, passed at construction.
        mListener = null;
    }

    /**
     * Lists exactly the two actions the receiver acts on.
     */
    private static IntentFilter lockIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LeConstant.GATT_LOCK_STATUS);
        intentFilter.addAction(LockConstant.LOCKCONNECT_LIST_REFRESH);
        return intentFilter;
    }

    /**
     * The host activity implements this to learn which row the user tapped.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(LockContent.LockItem item);
    }
}
