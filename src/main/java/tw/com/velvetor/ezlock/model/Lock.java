/*
 * Holds one lock row as private fields. Each field has a getter that returns it and a setter that
 * stores the given value unchanged, with no checks or other logic. Numeric values such as battery
 * level, ranges and auto-lock time are Integer, so reading one into an int on a Lock where it was
 * never set throws NullPointerException. The keypad entries are five name and code pairs kept in
 * numbered fields rather than an array, so code that walks them must call each of the ten
 * accessors by its number.
 */
package tw.com.velvetor.ezlock.model;

/**
 * One row of the lock table. Plain holder like Setting; the Integer flags hold 0 or 1 and, like
 * every field, stay null until set.
 */
public class Lock {

    private String name;
    private String deviceName;
    private String uuid;
    /**
     * Like every numeric field here, null means never set, which is not the same as zero.
     */
    private Integer autoLockTime;
    private Integer batteryLevel;
    private Integer editable;
    private String ownerID;
    private Integer registered;
    private Integer sensitivity;
    private Integer touchEnabled;
    private Integer nearFieldEnabled;
    private Integer touchRange;
    private Integer nearFieldRange;
    /**
     * Kept as text, so this class never parses or compares it as a number.
     */
    private String version;
    /**
     * The passcode and keypad codes are strings, so their characters are kept exactly as they were
     * set.
     */
    private String passcode;
    /**
     * keypadNameN and keypadCodeN share a number but are set separately, so nothing here keeps a
     * pair in step.
     */
    private String keypadName1;
    private String keypadName2;
    private String keypadName3;
    private String keypadName4;
    private String keypadName5;
    private String keypadCode1;
    private String keypadCode2;
    private String keypadCode3;
    private String keypadCode4;
    private String keypadCode5;

    /**
     * Every field starts null, and a Lock is filled field by field through the setters.
     */
    public Lock() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Example: new Lock().getAutoLockTime() returns null, and assigning that to an int throws
     * NullPointerException.
     */
    public Integer getAutoLockTime() {
        return autoLockTime;
    }

    public void setAutoLockTime(Integer autoLockTime) {
        this.autoLockTime = autoLockTime;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Integer getEditable() {
        return editable;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getRegistered() {
        return registered;
    }

    public void setRegistered(Integer registered) {
        this.registered = registered;
    }

    public Integer getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        this.sensitivity = sensitivity;
    }

    public Integer getTouchEnabled() {
        return touchEnabled;
    }

    public void setTouchEnabled(Integer touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public Integer getNearFieldEnabled() {
        return nearFieldEnabled;
    }

    public void setNearFieldEnabled(Integer nearFieldEnabled) {
        this.nearFieldEnabled = nearFieldEnabled;
    }

    public Integer getTouchRange() {
        return touchRange;
    }

    public void setTouchRange(Integer touchRange) {
        this.touchRange = touchRange;
    }

    public Integer getNearFieldRange() {
        return nearFieldRange;
    }

    public void setNearFieldRange(Integer nearFieldRange) {
        this.nearFieldRange = nearFieldRange;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getKeypadName1() {
        return keypadName1;
    }

    public void setKeypadName1(String keypadName1) {
        this.keypadName1 = keypadName1;
    }

    public String getKeypadName2() {
        return keypadName2;
    }

    public void setKeypadName2(String keypadName2) {
        this.keypadName2 = keypadName2;
    }

    public String getKeypadName3() {
        return keypadName3;
    }

    public void setKeypadName3(String keypadName3) {
        this.keypadName3 = keypadName3;
    }

    public String getKeypadName4() {
        return keypadName4;
    }

    public void setKeypadName4(String keypadName4) {
        this.keypadName4 = keypadName4;
    }

    public String getKeypadName5() {
        return keypadName5;
    }

    public void setKeypadName5(String keypadName5) {
        this.keypadName5 = keypadName5;
    }

    public String getKeypadCode1() {
        return keypadCode1;
    }

    public void setKeypadCode1(String keypadCode1) {
        this.keypadCode1 = keypadCode1;
    }

    public String getKeypadCode2() {
        return keypadCode2;
    }

    public void setKeypadCode2(String keypadCode2) {
        this.keypadCode2 = keypadCode2;
    }

    public String getKeypadCode3() {
        return keypadCode3;
    }

    public void setKeypadCode3(String keypadCode3) {
        this.keypadCode3 = keypadCode3;
    }

    public String getKeypadCode4() {
        return keypadCode4;
    }

    public void setKeypadCode4(String keypadCode4) {
        this.keypadCode4 = keypadCode4;
    }

    public String getKeypadCode5() {
        return keypadCode5;
    }

    public void setKeypadCode5(String keypadCode5) {
        this.keypadCode5 = keypadCode5;
    }
}
