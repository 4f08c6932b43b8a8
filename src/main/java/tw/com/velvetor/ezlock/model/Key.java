/*
 * Holds one key's columns as private fields, each with a plain getter and setter. Nothing is
 * checked or converted when a value is set. Start and end times use java.sql.Timestamp, which
 * keeps fractional seconds as well as date and time.
 */
package tw.com.velvetor.ezlock.model;

import java.sql.Timestamp;

/**
 * One row of the key table. The type is "A" (owner), "M" (family), "G" (guest) or "F" (key fob);
 * the encrypted key is the lock's 16-byte key in hex.
 */
public class Key {

    private String name;
    private String lockDeviceName;
    private String masterID;
    private String uuid;
    /**
     * Integer rather than int, so a new Key holds null here, and unboxing that null into an int
     * throws NullPointerException.
     */
    private Integer assignedSlot;
    private String type;
    private String encryptedKey;
    private Timestamp startTime;
    private Timestamp endTime;
    private String ownerID;

    /**
     * Every field starts null, and a key is filled one setter at a time.
     */
    public Key() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLockDeviceName() {
        return lockDeviceName;
    }

    public void setLockDeviceName(String lockDeviceName) {
        this.lockDeviceName = lockDeviceName;
    }

    public String getMasterID() {
        return masterID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getAssignedSlot() {
        return assignedSlot;
    }

    public void setAssignedSlot(Integer assignedSlot) {
        this.assignedSlot = assignedSlot;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }
}
