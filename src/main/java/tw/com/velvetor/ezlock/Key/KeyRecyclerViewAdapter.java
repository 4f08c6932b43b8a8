/*
 * Binds key items from a shared list to rows that show the key name and a navigation button, and
 * keeps that list and KeyContent in step as keys are added or removed. A row tap passes the item
 * to the listener. A button tap opens UpdateKeyActivity for a result, with the request code and
 * extra chosen by the parent activity name given through setParentActivityName.
 * loadAllKeyToFragment and addNewKeyToFragment add through KeyContent.addKeyItem, which skips ids
 * already present, and notify the view only when an item was actually inserted.
 */
package tw.com.velvetor.ezlock.Key;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.ezlock.Key.KeyContent.KeyItem;
import tw.com.velvetor.ezlock.Key.KeyFragment.OnListFragmentInteractionListener;
import tw.com.velvetor.ezlock.R;
import tw.com.velvetor.ezlock.model.Key;

/**
 * {@link RecyclerView.Adapter} that can display a {@link KeyItem} and makes a call to the
 * specified {@link OnListFragmentInteractionListener}.
 */
public class KeyRecyclerViewAdapter extends RecyclerView.Adapter<KeyRecyclerViewAdapter.ViewHolder> {

    private static final String logTitle = "KeyRecyclerViewAdapter";
    private final List<KeyItem> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Must be an Activity, since the navigation button casts it to start UpdateKeyActivity for a
     * result.
     */
    private Context mContext;
    /**
     * Stays null until setParentActivityName is called, and a button tap before then throws on the
     * equals call.
     */
    private String mParentActivityName;


    public KeyRecyclerViewAdapter(Context context, List<KeyItem> items, OnListFragmentInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_key, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = mValues.get(position);
        holder.mKeyNameView.setText(mValues.get(position).keyName);
        holder.mNavButton.setBackgroundResource(R.mipmap.ic_chevron_right_black_24dp);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                String keyName = holder.mItem.keyName;
                String uuid = holder.mItem.id;
                Bundle bundle = new Bundle();

                // The extra holds the key id and the caller's name. ShareKeyActivity uses request
                // code 110 and MainActivity uses 100, so the two results can be told apart on
                // return.
                if(mParentActivityName.equals("ShareKeyActivity")){
                    bundle.putStringArray("UPDATE_KEY_INFO", new String[]{uuid, "ShareKeyActivity"});
                    Intent intent = new Intent(context, UpdateKeyActivity.class);
                    intent.putExtras(bundle);
                    ((Activity)mContext).startActivityForResult(intent, 110);
                }else if(mParentActivityName.equals("MainActivity")){
                    bundle.putStringArray("UPDATE_KEY_INFO", new String[]{uuid, "MainActivity"});
                    Intent intent = new Intent(context, UpdateKeyActivity.class);
                    intent.putExtras(bundle);
                    ((Activity)mContext).startActivityForResult(intent, 100);
                }else {
                    Log.e(logTitle, "Incorrect activity name="+mParentActivityName);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    // Get item position by id
    public int getItemById(String id){
        // Returns the first matching index found by linear search, or -1 when no item has that id.
        int position = -1;
        for(int i=0;i<mValues.size();i++){
            if(mValues.get(i).id.equals(id)){
                position = i;
                break;
            }
        }
        return position;
    }

    public void setParentActivityName(String activityName){
        mParentActivityName = activityName;
    }

    /**
     * A null or empty list adds nothing; otherwise keys are added in list order and ids already
     * present are skipped.
     */
    public void loadAllKeyToFragment(ArrayList<Key> keyList){
        if(keyList!=null){
            if(keyList.size()>0){
                for(Key key:keyList){
                    addNewKeyToFragment(key.getUuid(), key.getName(), key.getLockDeviceName());
                }
            }
        }
    }

    public void addNewKeyToFragment(String id, String keyName, String lockName){
        if (KeyContent.addKeyItem(id, keyName, lockName)) {
            Log.d(logTitle, "Add new key (" + keyName + ") to fragment list");
            // KeyContent.addKeyItem appends to KEY_ITEMS, so this is the new row's index only when
            // mValues is that same list; with 3 items before the add, position 3 is notified.
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * The name is used only for logging, and lookup goes by id. The item is removed from mValues
     * and its id from KEY_ITEM_MAP, which keeps both in step when mValues is KEY_ITEMS.
     */
    public void removeKeyFromFragment(String name, String id){
        int position = getItemById(id);
        if(position>=0){
            Log.d(logTitle, "Key (" + name + ") is removed from fragment list");
            KeyContent.KEY_ITEM_MAP.remove(mValues.remove(position).id);
            notifyItemRemoved(position);
        }else{
            Log.e(logTitle, "Key (" + name + ") doesn't exist");
        }
    }

    // Remove all items
    public void clearAllItem(){
        // Empties both KeyContent collections and redraws every row with notifyDataSetChanged,
        // since no single position describes the change.
        Log.i(logTitle, "clearAllItem");
        if(KeyContent.KEY_ITEMS!=null){
            KeyContent.removeAllKeyItem();
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's views. mItem is replaced on each bind, so the click handlers read whichever
     * item is bound to this holder at tap time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mKeyNameView;
        public final Button mNavButton;
        public KeyItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mKeyNameView = view.findViewById(R.id.keyName);
            mNavButton = view.findViewById(R.id.navButton);
        }

    }
}
