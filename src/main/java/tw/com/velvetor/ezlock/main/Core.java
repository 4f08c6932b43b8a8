/*
 * Holds the app's shared lock-session state in one lazily created instance: scan signal values,
 * lock status, registration and verification ids, progress flags for import, registration, hard
 * reset and connection, and the list of known lock connections. Callers reach it only through
 * getInstance and read or change each value by its getter and setter; none of the accessors checks
 * or derives anything. The lock connection list is keyed by device name: add appends, while
 * remove, update and select each act on the first entry whose name matches.
 */
package tw.com.velvetor.ezlock.main;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.velvetor.ezlock.Lock.LockConstant;
import tw.com.velvetor.ezlock.model.LockConnect;

public class Core {

    /**
     * Static, so the state below lives as long as the class stays loaded and is shared by every
     * caller of getInstance.
     */
    private static Core _core = null;

    /************************************************* Variable List ******************************************************/

    private int rssiLevel = 0;
    /**
     * Starts at -70 while rssiLevel and rssiCprMark start at 0; nothing in this class compares
     * them, so any use of these values lies with callers.
     */
    private int rssiCPRvel = -70;
    private int rssiCprMark = 0;
    /**
     * Starts at LockConstant.LOCK_VIEW_NONE and only changes through setLockViewStage.
     */
    private int lockViewStage = LockConstant.LOCK_VIEW_NONE;

    private byte lockStatus = 0;
    
    /**
     * String fields start empty rather than null, so callers can call equals or length on them
     * before any setter runs.
     */
    private String peripheralName = "";

    private String importType = "";
    private String boundingCode = "";
    private String passcode = "";

    private String lockRegistrationId = "";
    private String lockVerificationId = "";
    private String hwVersionCheckID = "";
    private String keypadRegistrationId = "";

    private String version = "";
    private String ownerId = "";

    private boolean isAtLock = false;
    private boolean isInBackground = false;

    private boolean isTouchResponded = false;
    private boolean isSecurityPassed = false;
    private boolean isAllowToConnect = false;

    private boolean isNotificationEnabled = false;
    private boolean isTouchUnlockEnabled = false;
    private boolean isNearfieldUnlockEnabled = false;

    private boolean isBatteryNotificationSent = false;
    private boolean isAutolockUpdated = false;
    private boolean isCoarseLocAccessGranted = false;
    private boolean isLeScanning = false;

    private boolean isImportRunning = false;
    private boolean isRegistrationRunning = false;
    private boolean isHardResetRunning = false;
   
    private boolean isConnecting = false;

    private boolean isTouchTriggered = false;
    private boolean isRestartBLE = false;
    private boolean isHwVersionVerifyOn = false;

    private boolean isPasscodeInputOn = false;

    /**
     * Declared raw: the instance is created with String keys and Integer values, but
     * setBatterylist accepts any HashMap, so entries read back need a cast and are not
     * type-checked.
     */
    private HashMap batterylist = new HashMap<String, Integer>();

    /**
     * Live shared list; getLockConnectList hands out this same object, so changes a caller makes
     * to it show up for every user of Core.
     */
    private ArrayList<LockConnect> lockConnectList = new ArrayList<LockConnect>();

	/**
	 * Starts as an empty LockConnect rather than null, so getSelectedLockConnect returns an object
	 * even before any selection is made.
	 */
	private LockConnect selectedLockConnect = new LockConnect();

    public static Core getInstance(){
        // The first call creates the instance and every later call returns that same object; there
        // is no reset, so replacing state means calling the setters.
        if (_core == null) {
            _core = new Core();
        }
        return _core;
    }

    /********************************************* Getter and Setter List **************************************************/

    public int getRssiLevel() {
        return rssiLevel;
    }
    public void setRssiLevel(int rssiLevel) {
        this.rssiLevel = rssiLevel;
    }

    public int getRssiCPRvel() {
        return rssiCPRvel;
    }

    public void setRssiCPRvel(int rssiCPRvel) {
        this.rssiCPRvel = rssiCPRvel;
    }

    public int getRssiCprMark() {
        return rssiCprMark;
    }

    public void setRssiCprMark(int rssiCprMark) {
        this.rssiCprMark = rssiCprMark;
    }

    public boolean isAtLock() {
        return isAtLock;
    }

    public  void setAtLock(boolean atLock) {
        isAtLock = atLock;
    }

    public boolean isInBackground() {
        return isInBackground;
    }

    public void setInBackground(boolean inBackground) {
        isInBackground = inBackground;
    }

    public boolean isTouchResponded() {
        return isTouchResponded;
    }

    public void setTouchResponded(boolean touchResponded) {
        isTouchResponded = touchResponded;
    }

    public boolean isSecurityPassed() {
        return isSecurityPassed;
    }

    public void setSecurityPassed(boolean securityPassed) {
        isSecurityPassed = securityPassed;
    }

    public byte getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(byte lockStatus) {
        this.lockStatus = lockStatus;
    }

    public String getPeripheralName() {
        return peripheralName;
    }

    public void setPeripheralName(String peripheralName) {
        this.peripheralName = peripheralName;
    }

    public boolean isAllowToConnect() {
        return isAllowToConnect;
    }

    public void setAllowToConnect(boolean allowToConnect) {
        isAllowToConnect = allowToConnect;
    }

    public boolean isNotificationEnabled() {
        return isNotificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        isNotificationEnabled = notificationEnabled;
    }

    public boolean isTouchUnlockEnabled() {
        return isTouchUnlockEnabled;
    }

    public void setTouchUnlockEnabled(boolean touchUnlockEnabled) {
        isTouchUnlockEnabled = touchUnlockEnabled;
    }

    public boolean isNearfieldUnlockEnabled() {
        return isNearfieldUnlockEnabled;
    }

    public void setNearfieldUnlockEnabled(boolean nearfieldUnlockEnabled) {
        isNearfieldUnlockEnabled = nearfieldUnlockEnabled;
    }

    public boolean isBatteryNotificationSent() {
        return isBatteryNotificationSent;
    }

    public void setBatteryNotificationSent(boolean batteryNotificationSent) {
        isBatteryNotificationSent = batteryNotificationSent;
    }

    public boolean isAutolockUpdated() {
        return isAutolockUpdated;
    }

    public void setAutolockUpdated(boolean autolockUpdated) {
        isAutolockUpdated = autolockUpdated;
    }

    public boolean isCoarseLocAccessGranted() {
        return isCoarseLocAccessGranted;
    }

    public boolean isLeScanning() {
        return isLeScanning;
    }

    public void setLeScanning(boolean leScanning) {
        isLeScanning = leScanning;
    }

    public void setCoarseLocAccessGranted(boolean coarseLocAccessGranted) {
        isCoarseLocAccessGranted = coarseLocAccessGranted;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public HashMap getBatterylist() {
        return batterylist;
    }

    public void setBatterylist(HashMap batterylist) {
        this.batterylist = batterylist;
    }

    public ArrayList<LockConnect> getLockConnectList() {
        return lockConnectList;
    }

    /**
     * Replaces the list object wholesale; references obtained earlier from getLockConnectList keep
     * pointing at the old list.
     */
    public void setLockConnectList(ArrayList<LockConnect> lockConnectList) {
        this.lockConnectList = lockConnectList;
    }

    /**
     * Removes at most one entry: the first whose device name equals the argument's, compared with
     * equals so name text, not object identity, decides. With [A, B, A] and a connection named A,
     * only index 0 goes and the list becomes [B, A]; with no match the list is unchanged.
     */
    public void removeFromLockConnectList(LockConnect lockConnect) {

        for(int i=0;i<lockConnectList.size();i++){
            // Every stored entry needs a non-null device name, because equals is called on it.
            if(lockConnectList.get(i).getLockDeviceName().equals(lockConnect.getLockDeviceName())){
                lockConnectList.remove(i);
                // Stopping here also avoids the index shift that removal causes, which would
                // otherwise skip the element moved into slot i.
                break;
            }
        }

    }

    /**
     * Appends without checking for an existing entry of the same name, so duplicates are possible
     * and the name-based methods then reach only the earliest one.
     */
    public void addToLockConnectList(LockConnect lockConnect) {

        lockConnectList.add(lockConnect);

    }

    /**
     * Swaps in the new object at the position of the first entry with the same device name,
     * keeping list order. It never adds: with no match the list stays as it was, so a new lock
     * must go through addToLockConnectList first.
     */
    public void updateLockConnectList(LockConnect lockConnect) {

        for(int i=0;i<lockConnectList.size();i++){
            if(lockConnectList.get(i).getLockDeviceName().equals(lockConnect.getLockDeviceName())){
                lockConnectList.set(i,lockConnect);
                break;
            }
        }
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public String getBoundingCode() {
        return boundingCode;
    }

    public void setBoundingCode(String boundingCode) {
        this.boundingCode = boundingCode;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public String getLockRegistrationId() {
        return lockRegistrationId;
    }

    public void setLockRegistrationId(String lockRegistrationId) {
        this.lockRegistrationId = lockRegistrationId;
    }

    public String getLockVerificationId() {
        return lockVerificationId;
    }

    public void setLockVerificationId(String lockVerificationId) {
        this.lockVerificationId = lockVerificationId;
    }

    public boolean isImportRunning(){
        return isImportRunning;
    }

    public void setImportRunning(boolean importRunning) {
        isImportRunning = importRunning;
    }

    public boolean isRegistrationRunning(){
        return isRegistrationRunning;
    }

    public void setRegistrationRunning(boolean registrationRunning) {
        isRegistrationRunning = registrationRunning;
    }

    public boolean isHardResetRunning() {
        return isHardResetRunning;
    }

    public void setHardResetRunning(boolean hardResetRunning) {
        isHardResetRunning = hardResetRunning;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }

    public boolean isTouchTriggered() {
        return isTouchTriggered;
    }

    public void setTouchTriggered(boolean touchTriggered) {
        isTouchTriggered = touchTriggered;
    }

    public boolean isRestartBLE() {
        return isRestartBLE;
    }

    public void setRestartBLE(boolean restartBLE) {
        isRestartBLE = restartBLE;
    }

    public String getHwVersionCheckID() {
        return hwVersionCheckID;
    }

    public void setHwVersionCheckID(String hwVersionCheckID) {
        this.hwVersionCheckID = hwVersionCheckID;
    }

    public boolean isHwVersionVerifyOn() {
        return isHwVersionVerifyOn;
    }

    public void setHwVersionVerifyOn(boolean hwVersionVerifyOn) {
        isHwVersionVerifyOn = hwVersionVerifyOn;
    }

    public boolean isPasscodeInputOn() {
        return isPasscodeInputOn;
    }

    public void setPasscodeInputOn(boolean passcodeInputOn) {
        isPasscodeInputOn = passcodeInputOn;
    }

    public LockConnect getSelectedLockConnect() {
        return selectedLockConnect;
    }

    public void setSelectedLockConnect(LockConnect selectedLockConnect) {
        this.selectedLockConnect = selectedLockConnect;
    }

    /**
     * Scans the list in order and selects the first connection whose device name equals lockName,
     * returning true. On no match it returns false and leaves the previous selection in place, so
     * callers should check the result before using getSelectedLockConnect.
     */
    public boolean setSelectedLockConnectUsingLockName(String lockName) {

        for(LockConnect lockConnect: lockConnectList){
            if(lockConnect.getLockDeviceName().equals(lockName)){
                selectedLockConnect = lockConnect;
                return true;
            }
        }
        return false;
    }

    public String getKeypadRegistrationId() {
        return keypadRegistrationId;
    }

    public void setKeypadRegistrationId(String keypadRegistrationId) {
        this.keypadRegistrationId = keypadRegistrationId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getLockViewStage() {
        return lockViewStage;
    }

    /**
     * Stores any int without checking it against the LockConstant values used for the initial
     * stage.
     */
    public void setLockViewStage(int lockViewStage) {
        this.lockViewStage = lockViewStage;
    }
}
