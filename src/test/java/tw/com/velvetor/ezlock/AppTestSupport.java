package tw.com.velvetor.ezlock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;


import tw.com.velvetor.ezlock.Key.KeyContent;
import tw.com.velvetor.ezlock.Lock.LockContent;
import tw.com.velvetor.ezlock.Lock.Scan.LockScan;
import tw.com.velvetor.ezlock.Record.RecordContent;
import tw.com.velvetor.ezlock.bluetoothLE.LeGatt;
import tw.com.velvetor.ezlock.db.DbAdapter;
import tw.com.velvetor.ezlock.main.Core;
import tw.com.velvetor.ezlock.main.LockService;

/**
 * What every test needs from the phone: the process-wide singletons and lists of the app start
 * empty, as in a new process, and Bluetooth is on.
 */
public final class AppTestSupport {

    private static final List<Class<?>> SINGLETONS =
            List.of(Core.class, DbAdapter.class, LeGatt.class, LocalBroadcastManager.class);

    private AppTestSupport() {
    }

    /** A new process: singletons dropped, static lists emptied, Bluetooth on. */
    public static void newProcess() throws Exception {
        for (Class<?> owner : List.of(Core.class, DbAdapter.class, LeGatt.class, LockService.class,
                LocalBroadcastManager.class, LockContent.class, KeyContent.class, RecordContent.class,
                LockScan.class)) {
            for (Field field : owner.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                if (SINGLETONS.contains(field.getType()) && !Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                } else if (field.get(null) instanceof Collection) {
                    ((Collection<?>) field.get(null)).clear();
                } else if (field.get(null) instanceof Map) {
                    ((Map<?, ?>) field.get(null)).clear();
                }
            }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper's work due within the next milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
