/*
 * Carries one event about a key and a lock: two key IDs, the lock ID, a slot number and a message.
 * It also lets Android pass this data between components as a Parcel. CREATOR calls the Parcel
 * constructor, which reads the six fields in the order writeToParcel writes them. The plain
 * constructors and the setters only store values, with no checks.
 */
package tw.com.velvetor.ezlock.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Task implements Parcelable {

    /**
     * Android calls createFromParcel to rebuild a Task and newArray to make a typed array when
     * reading several.
     */
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    private String event;
    private String keyEncryptedID;
    private String keyID;
    private String lockID;
    /**
     * The only numeric field. writeToParcel unboxes it with writeInt, so it must be set before
     * parcelling or a NullPointerException is thrown. After a read from a Parcel it is never null.
     */
    private Integer assignedSlot;
    private String message;

    public Task() {
    }

    public Task(String event, String keyEncryptedID, String keyID, String lockID, Integer assignedSlot, String message) {
        this.event = event;
        this.keyEncryptedID = keyEncryptedID;
        this.keyID = keyID;
        this.lockID = lockID;
        this.assignedSlot = assignedSlot;
        this.message = message;
    }

    /**
     * Order must stay in step with writeToParcel: event, keyEncryptedID, keyID, lockID,
     * assignedSlot, message. A mismatch shifts every later value into the wrong field.
     */
    protected Task(Parcel in) {
        event = in.readString();
        keyEncryptedID = in.readString();
        keyID = in.readString();
        lockID = in.readString();
        assignedSlot = in.readInt();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(event);
        dest.writeString(keyEncryptedID);
        dest.writeString(keyID);
        dest.writeString(lockID);
        dest.writeInt(assignedSlot);
        dest.writeString(message);
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getKeyEncryptedID() {
        return keyEncryptedID;
    }

    public void setKeyEncryptedID(String keyEncryptedID) {
        this.keyEncryptedID = keyEncryptedID;
    }

    public String getKeyID() {
        return keyID;
    }

    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public String getLockID() {
        return lockID;
    }

    public void setLockID(String lockID) {
        this.lockID = lockID;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
