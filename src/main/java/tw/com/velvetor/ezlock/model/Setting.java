/*
 * Plain holder for one set of settings tied to an owner ID: an id, three Integer settings and the
 * owner string, read and written through getters and setters, with no checks and no Parcel
 * support.
 */
package tw.com.velvetor.ezlock.model;

public class Setting {

    private Integer id;
    private Integer notification;
    private Integer touchUnlock;
    private Integer nearfieldUnlock;
    private String ownerID;

    public Setting() {
    }

    /**
     * Copies each argument as given. Any Integer here may be null, since nothing in this class
     * unboxes them.
     */
    public Setting(Integer id, Integer notification, Integer touchUnlock, Integer nearfieldUnlock, String ownerID) {
        this.id = id;
        this.notification = notification;
        this.touchUnlock = touchUnlock;
        this.nearfieldUnlock = nearfieldUnlock;
        this.ownerID = ownerID;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getNotification() {
        return notification;
    }

    public void setNotification(Integer notification) {
        this.notification = notification;
    }

    public Integer getTouchUnlock() {
        return touchUnlock;
    }

    public void setTouchUnlock(Integer touchUnlock) {
        this.touchUnlock = touchUnlock;
    }

    public Integer getNearfieldUnlock() {
        return nearfieldUnlock;
    }

    public void setNearfieldUnlock(Integer nearfieldUnlock) {
        this.nearfieldUnlock = nearfieldUnlock;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }
}
