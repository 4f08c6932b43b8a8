/*
 * Keeps a process-wide, in-memory set of key items in two static collections: an ordered list for
 * display and a map from id to item. addKeyItem refuses an id already in the list and otherwise
 * appends through addItem, which updates both collections together, and removeAllKeyItem empties
 * both. Code elsewhere that changes one collection directly must change the other as well to keep
 * them matching.
 */
package tw.com.velvetor.ezlock.Key;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the key items shown in the key list.
 */

public class KeyContent {


    private static final String logTitle = "KeyContent";
    /**
     * All key items.
     */
    public static final List<KeyItem> KEY_ITEMS = new ArrayList<KeyItem>();

    /**
     * Key items by ID.
     */
    public static final Map<String, KeyItem> KEY_ITEM_MAP = new HashMap<String, KeyItem>();

    /**
     * Scans the list for an equal id, so a duplicate is refused and the cost grows with list size.
     * Returns true only when a new item was appended at the end.
     */
    public static boolean addKeyItem(String id, String keyName, String lockName){
        boolean isAddKey = true;
        for(int i=0;i<KEY_ITEMS.size();i++){
            if(KEY_ITEMS.get(i).id.equals(id)){
                isAddKey = false;
                break;
            }
        }
        if(isAddKey){
            Log.d(logTitle, "addNewLockItem: name="+id+" keyName="+keyName+" lockName="+lockName+" KEY_ITEMS size="+KEY_ITEMS.size());
            addItem(createKeyItem(id, keyName, lockName));
            return true;
        }
        return false;
    }

    private static void addItem(KeyItem keyItem) {
        KEY_ITEMS.add(keyItem);
        KEY_ITEM_MAP.put(keyItem.id, keyItem);
    }

    private static KeyItem createKeyItem(String id, String keyName, String lockName) {
        return new KeyItem(id, keyName, lockName);
    }

    public static void removeAllKeyItem(){
        KEY_ITEMS.clear();
        KEY_ITEM_MAP.clear();
    }

    /**
     * A key item shown in the list.
     */
    public static class KeyItem {
        public final String id;
        public final String keyName;
        public final String lockName;

        public KeyItem(String id, String keyName, String lockName) {
            this.id = id;
            this.keyName = keyName;
            this.lockName = lockName;
        }

        /**
         * Returns the lock name, not the key name, so anything that renders an item through
         * toString shows its lock.
         */
        @Override
        public String toString() {
            return lockName;
        }
    }
}
