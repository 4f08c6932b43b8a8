/*
 * Keeps a process-wide, in-memory list of record items and an index from id to item. addRecordItem
 * skips any id already in the list, so the list and the map stay in step with one entry per id.
 * Both collections are static and shared by every caller, and nothing here synchronizes access to
 * them.
 */
package tw.com.velvetor.ezlock.Record;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the record items shown in the record list.
 */
public class RecordContent {
    private static final String logTitle = "RecordContent";

    /**
     * The record items.
     */
    public static final List<RecordItem> ITEMS = new ArrayList<RecordItem>();

    /**
     * The record items, by ID.
     */
    public static final Map<String, RecordItem> ITEM_MAP = new HashMap<String, RecordItem>();

    /**
     * Returns true only when it added the item. The duplicate check is a linear scan of ITEMS by
     * id, so a repeated id returns false and leaves both collections untouched.
     */
    public static boolean addRecordItem(String id, String device, String dateTime, String log) {
        boolean isAddRecord = true;
        for (int i=0;i<ITEMS.size();i++) {
            if (ITEMS.get(i).id.equals(id)) {
                isAddRecord = false;
                break;
            }
        }

        if (isAddRecord) {
            Log.d(logTitle, "addNewLockItem: id=" + id + " device=" + device +
                    " dateTime=" + dateTime + " log=" + log);
            addItem(createRecordItem(id, device, dateTime, log));
            return true;
        }
        return false;
    }

    /**
     * Adds to the list and the map together. The list keeps insertion order for display by
     * position, while the map gives lookup by id.
     */
    private static void addItem(RecordItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static RecordItem createRecordItem(String id, String device, String dateTime, String log) {
        return new RecordItem(id, device, dateTime, log);
    }

    public static void removeAllItem() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * A record item representing a piece of content.
     */
    public static class RecordItem {
        public final String id;
        public final String device;
        public final String dateTime;
        public final String log;

        public RecordItem(String id, String device, String dateTime, String log) {
            this.id = id;
            this.device = device;
            this.dateTime = dateTime;
            this.log = log;
        }

        @Override
        public String toString() {
            return dateTime;
        }
    }
}
