/*
 * Holds the state of one lock together with the key used on it, and lets Android pass that state
 * between components as a Parcel. The Parcel constructor and writeToParcel handle the same fifteen
 * fields in the same order, so CREATOR can rebuild an object with the same field values from what
 * writeToParcel wrote. The other constructors and the setters only fill fields, with no checks.
 */
package tw.com.velvetor.ezlock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LockConnect implements Parcelable {

    /**
     * Android calls createFromParcel to rebuild a LockConnect from a Parcel, and newArray to make
     * a typed array when it reads several.
     */
    public static final Creator<LockConnect> CREATOR = new Creator<LockConnect>() {
        @Override
        public LockConnect createFromParcel(Parcel in) {
            return new LockConnect(in);
        }

        @Override
        public LockConnect[] newArray(int size) {
            return new LockConnect[size];
        }
    };

    private String lockName;
    private String lockDeviceName;
    private String lockOwnerID;
    /**
     * These Integer fields can hold null, but writeToParcel unboxes lockAutoLockTime, lockStatus,
     * keyAssignedSlot and battery with writeInt. Each must therefore be set before the object is
     * parcelled, or a NullPointerException is thrown.
     */
    private Integer lockAutoLockTime;
    private Integer lockStatus;
    /**
     * The four flags start as false, and in a Parcel each travels as an int: 1 for true, 0 for
     * false.
     */
    private boolean isLockEditable;
    private boolean isLockRegistered;
    private boolean isLockInDatabase;
    private boolean isLockTouchDisabled;
    private String keyEncryptedKey;
    private Integer keyAssignedSlot;
    private String keyType;
    private String keyMasterID;
    private String keyUUID;
    private Integer battery;

    public LockConnect() {
    }

    /**
     * Fills every field from the arguments except the touch-disabled flag, which has no parameter
     * here and stays false until setLockTouchDisabled is called.
     */
    public LockConnect(String lockName, String lockDeviceName, String lockOwnerID, Integer lockAutoLockTime, Integer lockStatus, boolean lockEditable, boolean lockRegistered, boolean lockInDatabase, String keyEncryptedKey, Integer keyAssignedSlot, String keyType, String keyMasterID, String keyUUID, Integer battery) {
        this.lockName = lockName;
        this.lockDeviceName = lockDeviceName;
        this.lockOwnerID = lockOwnerID;
        this.lockAutoLockTime = lockAutoLockTime;
        this.lockStatus = lockStatus;
        isLockEditable = lockEditable;
        isLockRegistered = lockRegistered;
        isLockInDatabase = lockInDatabase;
        isLockTouchDisabled = isLockTouchDisabled;
        this.keyEncryptedKey = keyEncryptedKey;
        this.keyAssignedSlot = keyAssignedSlot;
        this.keyType = keyType;
        this.keyMasterID = keyMasterID;
        this.keyUUID = keyUUID;
        this.battery = battery;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; changing the order or count on
     * one side only would shift every later value into the wrong field. Integer fields read here
     * are never null, because readInt returns a primitive.
     */
    protected LockConnect(Parcel in) {
        lockName = in.readString();
        lockDeviceName = in.readString();
        lockOwnerID = in.readString();
        lockAutoLockTime = in.readInt();
        lockStatus = in.readInt();
        // Any nonzero int counts as true, so the 1 written for true comes back as true.
        isLockEditable = in.readInt() != 0;
        isLockRegistered = in.readInt() != 0;
        isLockInDatabase = in.readInt() != 0;
        isLockTouchDisabled = in.readInt() != 0;
        keyEncryptedKey = in.readString();
        keyAssignedSlot = in.readInt();
        keyType = in.readString();
        keyMasterID = in.readString();
        keyUUID = in.readString();
        battery = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lockName);
        dest.writeString(lockDeviceName);
        dest.writeString(lockOwnerID);
        dest.writeInt(lockAutoLockTime);
        dest.writeInt(lockStatus);
        dest.writeInt(isLockEditable ? 1: 0);
        dest.writeInt(isLockRegistered ? 1 : 0);
        dest.writeInt(isLockInDatabase ? 1 : 0);
        dest.writeInt(isLockTouchDisabled ? 1 : 0);
        dest.writeString(keyEncryptedKey);
        dest.writeInt(keyAssignedSlot);
        dest.writeString(keyType);
        dest.writeString(keyMasterID);
        dest.writeString(keyUUID);
        dest.writeInt(battery);
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public String getLockOwnerID() {
        return lockOwnerID;
    }

    public void setLockOwnerID(String lockOwnerID) {
        this.lockOwnerID = lockOwnerID;
    }

    public Integer getLockAutoLockTime() {
        return lockAutoLockTime;
    }

    public void setLockAutoLockTime(Integer lockAutoLockTime) {
        this.lockAutoLockTime = lockAutoLockTime;
    }

    public Integer getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(Integer lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * The flag getters use a getIs prefix while their setters drop the Is, so each pair follows a
     * different naming pattern.
     */
    public boolean getIsLockEditable() {
        return isLockEditable;
    }

    public void setLockEditable(boolean editable) {
        isLockEditable = editable;
    }

    public boolean getIsLockRegistered() {
        return isLockRegistered;
    }

    public void setLockRegistered(boolean registered) {
        isLockRegistered = registered;
    }

    public boolean getIsLockInDatabase() {
        return isLockInDatabase;
    }

    public void setLockInDatabase(boolean lockInDatabase) {
        isLockInDatabase = lockInDatabase;
    }

    public boolean getIsLockTouchDisabled() {
        return isLockTouchDisabled;
    }

    public void setLockTouchDisabled(boolean lockTouchDisabled) {
        isLockTouchDisabled = lockTouchDisabled;
    }

    public String getKeyEncryptedKey() {
        return keyEncryptedKey;
    }

    public void setKeyEncryptedKey(String keyEncryptedKey) {
        this.keyEncryptedKey = keyEncryptedKey;
    }

    public Integer getKeyAssignedSlot() {
        return keyAssignedSlot;
    }

    public void setKeyAssignedSlot(Integer keyAssignedSlot) {
        this.keyAssignedSlot = keyAssignedSlot;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getKeyMasterID() {
        return keyMasterID;
    }

    public void setKeyMasterID(String keyMasterID) {
        this.keyMasterID = keyMasterID;
    }

    public String getKeyUUID() {
        return keyUUID;
    }

    public void setKeyUUID(String uuid) {
        this.keyUUID = uuid;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }
}
