/*
 * Keeps a static, app-wide list of scanned lock names, which the scan screen's adapter displays
 * directly, so adding to or clearing this list changes what that screen shows. Callers check for
 * duplicates before adding, because the list itself accepts repeats.
 */
package tw.com.velvetor.ezlock.Lock.Scan;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LockScan
{
    private static final String logTitle = LockScan.class.getSimpleName();

    /**
     * Holds one scanned name that cannot be changed; toString returns the title so the item prints
     * as its name.
     */
    public static class LockScanItem
    {
        public final String title;
        
        public LockScanItem(String title)
        {
            this.title = title;
        }

        @Override
        public String toString()
        {
            return title;
        }
    }

    public static final List<LockScanItem> ITEMS = new ArrayList<LockScanItem>();

    /**
     * Returns true when no item's title equals lockName, meaning the name may be added; the first
     * match stops the loop and returns false.
     */
    public static boolean checkDuplicateLockScanItem(String lockName)
    {
        boolean isAddLockScan = true;

        for (int i = 0; i < ITEMS.size(); i++)
        {
            LockScanItem lockItem = ITEMS.get(i);

            if (lockItem.title.equals(lockName))
            {
                isAddLockScan = false;
                break;
            }
        }

        return isAddLockScan;
    }

    public static void addLockScanItem(String title)
    {
        Log.d(logTitle, "addNewLockScanItem: title=" + title + " ITEMS size=" + ITEMS.size());
        addItem(createLockScanItem(title));
    }

    private static void addItem(LockScanItem item)
    {
        ITEMS.add(item);
    }
    
    public static void removeAllItem(){
        ITEMS.clear();
    }
    
    private static LockScanItem createLockScanItem(String title)
    {
        return new LockScanItem(title);
    }
}
