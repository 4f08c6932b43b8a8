/*
 * Binds the shared RecordContent item list to RecyclerView rows and pushes new records into it.
 * Records arrive as model objects through loadAllRecordToFragment or as plain strings through
 * addNewRecordToFragment. Both paths go through RecordContent.addRecordItem, which drops repeated
 * ids, and the view is notified only when a row was really added. The list given to the
 * constructor is read directly, so it must be the same list that RecordContent fills, or inserts
 * and clears would not match what the view shows.
 */
package tw.com.velvetor.ezlock.Record;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.model.Record;

/**
 * {@link RecyclerView.Adapter} that can display a {@link RecordContent.RecordItem} and makes a call to the
 * specified {@link RecordFragment.OnListFragmentInteractionListener}.
 */
public class RecordRecyclerViewAdapter extends RecyclerView.Adapter<RecordRecyclerViewAdapter.ViewHolder> {
    private static final String logTitle = "RecordRecyViewAdapter";

    private final List<RecordContent.RecordItem> mValues;
    private final RecordFragment.OnListFragmentInteractionListener mListener;

    public RecordRecyclerViewAdapter(List<RecordContent.RecordItem> items, RecordFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound item so the click listener reports the item currently shown,
        // even after the holder is rebound to another position.
        holder.mItem = mValues.get(position);
        holder.mLockNameView.setText(mValues.get(position).device);
        holder.mDateTimeView.setText(mValues.get(position).dateTime);
        holder.mLogView.setText(mValues.get(position).log);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void loadAllRecordToFragment(ArrayList<Record> recordList) {
        for (Record record : recordList) {
            Log.d(logTitle, "loadAllRecordToFragment eventId=" + record.getEventID() +
                    " eventDevice=" + record.getEventDevice());
            // Formats times as month/day hour:minute with no year, in the default time zone and
            // locale. A new formatter is built for each record.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
            // A null event id would throw here, since toString is called on it.
            addNewRecordToFragment(record.getEventID().toString(),
                    record.getEventDevice(),
                    sdf.format(record.getEventTime()),
                    record.getEventDetail());
        }
    }

    public void addNewRecordToFragment(String eventId, String eventDevice, String eventTime,
                                       String eventDetail) {
        if (RecordContent.addRecordItem(eventId, eventDevice, eventTime, eventDetail)) {
            Log.d(logTitle, "Add new record (" + eventId + ") to fragment list");
            // The new item is appended at the end of the list, so its position is the last index.
            // For example, with 4 rows after adding, position 3 is announced.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void clearAllRecordItem() {
        // Clears both the list and the map, then redraws every row, since a bulk removal has no
        // single position to report.
        if (RecordContent.ITEMS != null) {
            RecordContent.removeAllItem();
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLockNameView;
        public final TextView mDateTimeView;
        public final TextView mLogView;
        public RecordContent.RecordItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mLockNameView = view.findViewById(R.id.lock_name_view);
            mDateTimeView = view.findViewById(R.id.date_time_view);
            mLogView = view.findViewById(R.id.log_view);
        }
    }
}
