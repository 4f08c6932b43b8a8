/*
 * Shows the stored keys in a list, or a message when none are stored. newInstance puts a column
 * count in the arguments, onCreate reads it back, and onCreateView opens the database, reads every
 * key and builds a list or grid around an adapter. The host activity must implement
 * OnListFragmentInteractionListener. onAttach stores it and onCreateView hands it to the adapter.
 */
package tw.com.velvetor.ezlock.Key;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.model.Key;

/**
 * Lists every stored key. A key's arrow opens UpdateKeyActivity from the host with request 100.
 */
public class KeyFragment extends Fragment {

    private static final String logTitle = "KeyFragment";

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment has no arguments; any value of 1 or less gives a single-column
     * list.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    @SuppressWarnings("unused")
    public static KeyFragment newInstance(int columnCount) {
        Log.i(logTitle, "newInstance");
        KeyFragment fragment = new KeyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt gives 0 when the key is missing, which onCreateView also treats as one
            // column.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(logTitle, "onCreateView");
        View view;
        DbAdapter dbAdapter = DbAdapter.getDbAdapter();
        // The database is opened and the key list read fresh on every view build, so a rebuilt
        // view shows the rows stored since the last one.
        dbAdapter.open(getActivity().getApplicationContext());
        ArrayList<Key> keyList = dbAdapter.getAllKeyList();
        // As in LockFragment, the layout is picked once per view.
        if (keyList.size() > 0) {
            view = inflater.inflate(R.layout.fragment_key_list, container, false);

            // If the list layout's root is not a RecyclerView, the view is returned with no
            // manager or adapter set.
            if (view instanceof RecyclerView) {
                Context context = view.getContext();
                RecyclerView recyclerView = (RecyclerView) view;
                // Example: a column count of 3 gives a three-column grid; 0 or 1 give a vertical
                // list.
                if (mColumnCount <= 1) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
                }

                // KeyContent.KEY_ITEMS is a static list that ShareKeyActivity also hands to its
                // adapter, and clearAllItem runs before loadAllKeyToFragment on each build.
                KeyRecyclerViewAdapter keyRecyclerViewAdapter = new KeyRecyclerViewAdapter(getActivity(), KeyContent.KEY_ITEMS, mListener);
                // Names the hosting screen to the adapter; ShareKeyActivity passes its own name
                // instead.
                keyRecyclerViewAdapter.setParentActivityName("MainActivity");
                recyclerView.setAdapter(keyRecyclerViewAdapter);

                keyRecyclerViewAdapter.clearAllItem();
                keyRecyclerViewAdapter.loadAllKeyToFragment(keyList);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_list_empty, container, false);
            TextView textView = view.findViewById(R.id.emptyMessage);
            textView.setText(R.string.key_list_empty);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(logTitle, "onAttach");
        // The host must implement the listener; attaching to any other context throws at once.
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
        // Only this field is cleared; an adapter built earlier keeps the listener it was given.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(KeyContent.KeyItem item);
    }
}
