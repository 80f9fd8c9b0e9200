/*
 * Test support. reset clears static state that would otherwise carry over from one test to the
 * next, and idle advances the main looper's clock so posted work runs.
 */
package com.melrelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.melrelix.device.BleModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.scanner.JellyBeanScanner;
import com.melrelix.modulekit.scanner.LolipopScanner;
import com.melrelix.mtmodulekit.fragment.DataFragment;
import com.melrelix.mtmodulekit.fragment.TestFragment;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** Shared by the tests: a fresh phone for each test, and the app's time. */
public final class Harness {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Forgets the singletons of an earlier test; the phone has BLE, Bluetooth on, permissions. */
    public static void reset(boolean host) throws Exception {
        // Nulls the static singleton fields by reflection, so no singleton of an earlier test
        // survives.
        clear(MTModuleManager.class, "instance");
        clear(BaseBleManager.class, "instance");
        clear(LolipopScanner.class, "single");
        clear(JellyBeanScanner.class, "single");
        // The shared static gatt collection is emptied in place.
        BaseBleManager.bluetoothGatts.clear();
        // Puts static UI flags back to their defaults, including DataFragment's hex display.
        TestFragment.testing = false;
        TestFragment.allSelected = false;
        DataFragment.hexShow = false;
        // Only when host is true does BleModule.host receive the application and PERMISSIONS.
        if (host) {
            BleModule.host(RuntimeEnvironment.getApplication(), PERMISSIONS);
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // getDeclaredField finds private fields and setAccessible lets set write them; a field
        // that is not there throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void idle(long millis) {
        // Runs main-looper tasks that fall due within millis of simulated time, such as
        // DataFragment's repeatTask postings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
