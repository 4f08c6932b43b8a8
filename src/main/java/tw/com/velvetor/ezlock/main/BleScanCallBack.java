/*
 * Lets a BLE scan report each found lock's name and address.
 */
package tw.com.velvetor.ezlock.main;

public interface BleScanCallBack {
    public void addScannedLock(String name, String address);
}
