/*
 * Holds a process-wide, in-memory record of locks in two static collections, a list in insertion
 * order and a map by id. Items are added to both together, so they stay in step, and removeAllItem
 * clears both. Each item carries an id, a device name and a battery value, and toString returns
 * the device name, which is what a standard ArrayAdapter displays.
 */
package tw.com.velvetor.ezlock.Lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockContent {
    private static final String logTitle = "LockContent";

    /**
     * List of lock items.
     */
    public static final List<LockItem> ITEMS = new ArrayList<LockItem>();

    /**
     * Lock items by ID.
     */
    public static final Map<String, LockItem> ITEM_MAP = new HashMap<String, LockItem>();

    /**
     * Scans ITEMS by id; a repeated id adds nothing and returns false, so the first item's battery
     * value is kept. For example, adding id "X" twice leaves one item and returns true, then
     * false.
     */
    public static boolean addLockItem(String id, String deviceName, Integer battery) {
        boolean isAddLock = true;
        for(int i=0; i<ITEMS.size(); i++) {
            if (ITEMS.get(i).id.equals(id)) {
                isAddLock = false;
                break;
            }
        }

        if(isAddLock) {
            addItem( createLockItem(id, deviceName, battery) );
            return true;
        }
        return false;
    }

    /**
     * Writes both collections together, so a lookup in ITEM_MAP finds the same object as the list.
     */
    private static void addItem(LockItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static LockItem createLockItem(String id, String deviceName, Integer battery) {
        return new LockItem(id, deviceName, battery);
    }

    /**
     * Empties both collections at once, so the list and map never disagree after a reset.
     */
    public static void removeAllItem() {
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * A lock item shown in the list.
     */
    public static class LockItem {
        public final String id;
        public final String deviceName;
        public final Integer battery;

        public LockItem(String id, String deviceName, Integer battery) {
            this.id = id;
            this.deviceName = deviceName;
            this.battery = battery;
        }

        @Override
        public String toString() {
            // Adapters that render items through toString show the device name, not the id or
            // battery.
            return deviceName;
        }
    }
}
