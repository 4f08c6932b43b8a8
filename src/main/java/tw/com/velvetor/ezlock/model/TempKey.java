/*
 * Holds a slot number, a lock ID and an encryption key string, and lets Android pass them between
 * components as a Parcel. The fields are public as well as having getters and setters, so other
 * code can change them directly.
 */
package tw.com.velvetor.ezlock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TempKey implements Parcelable {

    public static final Creator<TempKey> CREATOR = new Creator<TempKey>() {
        @Override
        public TempKey createFromParcel(Parcel in) {
            return new TempKey(in);
        }

        @Override
        public TempKey[] newArray(int size) {
            return new TempKey[size];
        }
    };

    /**
     * Written first with writeInt, so it must not be null when the object is parcelled. After a
     * read from a Parcel it is never null.
     */
    public Integer assignedSlot;
    public String lockID;
    public String encryptKey;

    public TempKey() {
    }

    public TempKey(Integer assignedSlot, String lockID, String encryptKey) {
        this.assignedSlot = assignedSlot;
        this.lockID = lockID;
        this.encryptKey = encryptKey;
    }

    /**
     * Reads slot, lock ID and key in the order writeToParcel writes them, which CREATOR relies on.
     */
    protected TempKey(Parcel in) {
        assignedSlot = in.readInt();
        lockID = in.readString();
        encryptKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(assignedSlot);
        dest.writeString(lockID);
        dest.writeString(encryptKey);
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
