/*
 * Plays a Bluetooth door lock on Robolectric's Bluetooth shadows. While in range, it posts an
 * advertisement to the active scans each second. It takes over the GATT callback of each
 * connection to its device. It answers each write to TX with reply frames computed from its slots,
 * passcode, door, clock and event log, sent as RX notifications once the app has enabled them. All
 * work is posted to the main looper, so nothing happens until the test idles it.
 */
package tw.com.velvetor.ezlock.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import tw.com.velvetor.ezlock.Utilities;
import tw.com.velvetor.ezlock.bluetoothLE.LeConstant;

/**
 * A plain stand-in for the Bluetooth door lock, a device this project does not rebuild. It runs on
 * Robolectric's Bluetooth shadows and is not product code. It speaks the project's protocol, the
 * lock's side of what LeGatt sends: every answer is computed from its state and the bytes it
 * receives. Everything runs on the main looper; idle it to let the lock act.
 */
public class LockStandIn {

    /** One entry of the lock's event log. */
    public static class Event {
        public final int event;
        public final int time;
        public final int slot;
        public boolean sent;

        Event(int event, int time, int slot) {
            this.event = event;
            this.time = time;
            this.slot = slot;
        }
    }

    private static final UUID CCC = UUID.fromString(LeConstant.CLIENT_CHARACTERISTIC_CONFIG);
    private static final int GATT_ERROR = 133;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothDevice device;
    private final String name;
    private final String address;
    private final String version;
    private String passcode;
    private String keypadCode;
    private final Map<Integer, byte[]> slots = new TreeMap<>();
    private int door = LeConstant.DOOR_LOCKED;
    private int battery = 100;
    private int clock;
    private long clockSetAt = SystemClock.elapsedRealtime();
    private int autoLock;
    private int sensitivity;
    private final List<Event> events = new ArrayList<>();
    private boolean registrationMode;
    private boolean verified;
    private boolean inRange;
    private int rssi = -50;
    private int touches;
    private Link link;

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (inRange) {
                advertise();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public LockStandIn(String name, String address, String passcode, String version) {
        this.name = name;
        this.address = address;
        this.passcode = passcode;
        this.version = version;
        keypadCode = String.format("%06d", random.nextInt(1000000));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    // ---- calls for a run or a test

    public void putInRange() {
        inRange = true;
        handler.removeCallbacks(advertising);
        handler.post(advertising);
    }

    public void takeAway() {
        inRange = false;
        handler.removeCallbacks(advertising);
        dropLink();
    }

    /** The lock ends the link; the app hears STATE_DISCONNECTED. */
    public void dropLink() {
        if (link != null) {
            BluetoothGatt gatt = link.gatt;
            link = null;
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (link != null) {
            shadowOf(link.gatt).setRssi(rssi);
        }
    }

    /** A hand on the lock: reported as 5B 01 on a live link. */
    public void touch() {
        touches++;
        notifyApp(new byte[]{LeConstant.LOCK_TOUCH_SENSOR, LeConstant.TOUCH_SENSOR_DETECTED});
    }

    /** Holds the reset button: the lock takes a hard-reset registration (0x64). */
    public void holdResetButton() {
        registrationMode = true;
    }

    /** Gives the slot a fresh secret and returns the key the app stores for it (hex). */
    public String registerSlot(int slot) {
        return Utilities.getHex(Utilities.encryptData(newSecret(slot)));
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setKeypadCode(String keypadCode) {
        this.keypadCode = keypadCode;
    }

    public BluetoothDevice getDevice() { return device; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getVersion() { return version; }
    public String getPasscode() { return passcode; }
    public String getKeypadCode() { return keypadCode; }
    /** Slot number to its 8-byte secret. */
    public Map<Integer, byte[]> getSlots() { return slots; }
    public int getDoor() { return door; }
    public int getBattery() { return battery; }
    /** The lock's clock, epoch seconds; it runs on from the last time it was set. */
    public int getClock() { return clock + (int) ((SystemClock.elapsedRealtime() - clockSetAt) / 1000); }
    public int getAutoLock() { return autoLock; }
    public int getSensitivity() { return sensitivity; }
    /** Every logged event; those the app has read are marked sent. */
    public List<Event> getEvents() { return events; }
    public boolean isInRegistrationMode() { return registrationMode; }
    public boolean isInRange() { return inRange; }
    public int getRssi() { return rssi; }
    public int getTouches() { return touches; }
    public boolean isConnected() { return link != null && !shadowOf(link.gatt).isClosed(); }

    // ---- advertising

    private void advertise() {
        // A lock on a link does not advertise
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null || isConnected()) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        // Android's scanner honors each scan's ScanSettings, but this hands every result straight
        // to onScanResult as CALLBACK_TYPE_ALL_MATCHES, whatever callback type or report delay the
        // scan asked for; only the scan's filters are applied.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(result)))) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Flags, the lock service UUID (128-bit, little-endian) and the complete local name. */
    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});
        ad.put((byte) 17).put((byte) ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        ad.putLong(LeConstant.UUID_LOCKSERVICE.getLeastSignificantBits());
        ad.putLong(LeConstant.UUID_LOCKSERVICE.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(nameBytes);
        return ad.array();
    }

    // ---- the link

    private void onNewGattConnection(BluetoothGatt gatt) {
        Link newLink = new Link(gatt, shadowOf(gatt).getGattCallback());
        BluetoothGattService service = new BluetoothGattService(LeConstant.UUID_LOCKSERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(LeConstant.UUID_TXCHARA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        newLink.rx.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(newLink.rx);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(newLink.rx);
        shadowOf(gatt).setRssi(rssi);
        shadowOf(gatt).setGattCallback(newLink);
        if (!inRange) {
            // Nothing answers: the stack gives up after its connection timeout
            handler.postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    newLink.app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 30000);
            return;
        }
        link = newLink;
        handler.post(() -> {
            if (link == newLink) {
                shadowOf(gatt).notifyConnection(address);
            }
        });
    }

    /** Sends a notification on RX, if the link is up and the app has turned notifications on. */
    private void notifyApp(byte[] value) {
        Link current = link;
        handler.post(() -> {
            if (current != null && current == link && current.notifying && !shadowOf(current.gatt).isClosed()) {
                current.rx.setValue(value);
                current.app.onCharacteristicChanged(current.gatt, current.rx, value);
            }
        });
    }

    /**
     * The lock's side of one link: the shadows call it in place of the app's callback. It passes
     * every report on to the app, posted, and answers what the app writes to TX.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(LeConstant.UUID_RXCHARA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
            }
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCC.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == rx) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue().clone();
            handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (LeConstant.UUID_TXCHARA.equals(characteristic.getUuid()) && link == this) {
                handler.post(() -> {
                    for (byte[] answer : answer(request)) {
                        notifyApp(answer);
                    }
                });
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            handler.post(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> app.onMtuChanged(g, mtu, status));
        }
    }

    // ---- the protocol

    private List<byte[]> answer(byte[] q) {
        List<byte[]> out = new ArrayList<>();
        int slot;
        switch (q[0]) {
            case LeConstant.LOCK_CONNECTED:
                out.add(connectAnswer(q));
                break;
            case 0x02: // Door: 02 F2 (lock) / 02 F1 (unlock) 01 12 34 56 78 + key(16)
                slot = slotOf(Arrays.copyOfRange(q, 7, 23));
                if (slot >= 0) {
                    door = q[1] == LeConstant.UNENCRYPTED_LOCK_DOOR[1] ? LeConstant.DOOR_LOCKED : LeConstant.DOOR_UNLOCKED;
                    events.add(new Event(door, getClock(), slot));
                }
                out.add(new byte[]{0x02, q[1], (byte) (slot >= 0 ? LeConstant.COMMAND_VALID : LeConstant.COMMAND_INVALID), (byte) door});
                break;
            case LeConstant.LOCK_TIMESTAMP_RESPONSE:
                clock = Utilities.byteArrayToInt(Arrays.copyOfRange(q, 1, 5));
                clockSetAt = SystemClock.elapsedRealtime();
                out.add(new byte[]{LeConstant.LOCK_TIMESTAMP_RESPONSE, LeConstant.COMMAND_VALID});
                break;
            case LeConstant.LOCK_LOG_RESPONSE:
                for (Event e : events) {
                    if (!e.sent) {
                        e.sent = true;
                        out.add(concat(new byte[]{LeConstant.LOCK_LOG_RESPONSE, (byte) e.event},
                                Utilities.intToByte(e.time), new byte[]{(byte) e.slot}));
                    }
                }
                out.add(new byte[]{LeConstant.LOCK_LOG_RESPONSE});
                break;
            case LeConstant.LOCK_DELETE_KEY:
                boolean deleted = slots.remove(q[1] & 0xFF) != null;
                out.add(new byte[]{LeConstant.LOCK_DELETE_KEY, (byte) (deleted ? LeConstant.DELETE_VALID : LeConstant.DELETE_INVALID)});
                break;
            case LeConstant.LOCK_AUTOLOCK_TIME:
                autoLock = q[1] & 0xFF;
                out.add(new byte[]{LeConstant.LOCK_AUTOLOCK_TIME, LeConstant.COMMAND_VALID});
                break;
            case LeConstant.LOCK_READ_KEYPAD_CODE:
                out.add(concat(new byte[]{LeConstant.LOCK_READ_KEYPAD_CODE}, keypadCode.getBytes(StandardCharsets.US_ASCII)));
                break;
            case LeConstant.LOCK_ADJUST_SENSITIVITY:
                sensitivity = q[1] & 0xFF;
                out.add(new byte[]{LeConstant.LOCK_ADJUST_SENSITIVITY, LeConstant.COMMAND_VALID});
                break;
            case LeConstant.LOCK_REGISTRATION:
                slot = q[1] & 0xFF;
                byte[] key = Arrays.copyOfRange(q, 2, 18);
                if (validFor(slot, key) || validFor(1, key)) {
                    out.add(registrationSuccess(newSecret(slot)));
                } else {
                    out.add(new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_FAILURE});
                }
                break;
        }
        return out;
    }

    private byte[] connectAnswer(byte[] q) {
        byte r = LeConstant.LOCK_CONNECTED_RESPONSE;
        switch (q[1] & 0xFF) {
            case LeConstant.CONNECT_MODE_HW_VERSION:
                return concat(new byte[]{r, q[1]}, version.getBytes(StandardCharsets.US_ASCII));
            case LeConstant.CONNECT_MODE_VERIFICATION:
                verified = passcode.equals(digits(Arrays.copyOfRange(q, 2, 18)));
                return new byte[]{r, q[1], (byte) (verified ? LeConstant.COMMAND_VALID : LeConstant.COMMAND_INVALID)};
            case LeConstant.CONNECT_MODE_PASSCODE_CONFIRM:
                // Soft reset: taken once after a passed verification; the passcode sent becomes the lock's
                String newPasscode = digits(Arrays.copyOfRange(q, 2, 18));
                if (!verified || !newPasscode.matches("[0-9]+")) {
                    return new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_FAILURE};
                }
                verified = false;
                passcode = newPasscode;
                slots.clear();
                return registrationSuccess(newSecret(1));
            case LeConstant.CONNECT_MODE_HARD_RESET:
                if (!registrationMode) {
                    return new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_NOT_IN_MODE};
                }
                if (slots.containsKey(1)) {
                    return new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_DUPLICATE};
                }
                registrationMode = false;
                slots.clear();
                return registrationSuccess(newSecret(1));
            default: // CONNECT_MODE_NORMAL: slot + key(16)
                boolean valid = validFor(q[2] & 0xFF, Arrays.copyOfRange(q, 3, 19));
                return new byte[]{r, q[1], (byte) (valid ? LeConstant.KEY_VALID : LeConstant.KEY_INVALID),
                        (byte) door, (byte) battery};
        }
    }

    private byte[] newSecret(int slot) {
        byte[] secret = new byte[8];
        random.nextBytes(secret);
        slots.put(slot, secret);
        return secret;
    }

    private static byte[] registrationSuccess(byte[] secret) {
        return concat(new byte[]{LeConstant.LOCK_REGISTRATION_RESPONSE, LeConstant.REGISTRATION_SUCCESS},
                Utilities.encryptData(secret));
    }

    private boolean validFor(int slot, byte[] key) {
        return slots.containsKey(slot) && Arrays.equals(slots.get(slot), Arrays.copyOf(Utilities.decryptData(key), 8));
    }

    /** The slot whose secret the key carries, or -1. */
    private int slotOf(byte[] key) {
        for (int slot : slots.keySet()) {
            if (validFor(slot, key)) {
                return slot;
            }
        }
        return -1;
    }

    /** A passcode as sent: decryptData's 8 data bytes, zero-padded ASCII digits. */
    private static String digits(byte[] encrypted) {
        byte[] data = Arrays.copyOf(Utilities.decryptData(encrypted), 8);
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length, StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
