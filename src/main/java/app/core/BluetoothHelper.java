/*
 * Reference-counts app requests to turn Bluetooth on or off, so the adapter is switched off only
 * after the last request is released and only if the user had not turned it on. All state is
 * static and guarded by one lock. The first setBluetoothRequested call records whether the adapter
 * was already on, as the user's own choice. toggledByApp marks a change the app made.
 * saveUserState and restoreUserState clear that mark when it is set; otherwise they record the
 * user as having turned Bluetooth on or off.
 */
package app.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;

public class BluetoothHelper {
    private static boolean enabledByUser;
    private static boolean initialized;
    private static final Object lock = new Object();
    /**
     * Fetched on first use. It stays null when the device has no adapter, and then isBluetoothOn
     * reports false and setBluetoothRequested does nothing.
     */
    private static BluetoothAdapter adapter;
    /**
     * Enable requests minus disable requests, clamped so it never goes below zero.
     */
    private static int requestCount;
    private static boolean requestedEnabled;
    private static boolean toggledByApp;

    private static boolean isAdapterEnabled() {
        return getAdapter() != null && getAdapter().isEnabled();
    }

    private static BluetoothAdapter getAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    /**
     * Integer.MIN_VALUE is returned for a null intent or a missing EXTRA_STATE extra, a value
     * distinct from every BluetoothAdapter state constant.
     */
    public static int getAdapterState(Intent intent) {
        synchronized (lock) {
            if (intent == null) {
                return Integer.MIN_VALUE;
            }
            return intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        }
    }

    public static boolean isBluetoothOn() {
        synchronized (lock) {
            if (getAdapter() == null) {
                return false;
            }
            // Reports on as soon as the latest request was an enable, even before the adapter has
            // finished turning on.
            return requestedEnabled || getAdapter().isEnabled();
        }
    }

    public static void restoreUserState() {
        synchronized (lock) {
            if (toggledByApp) {
                toggledByApp = false;
            } else {
                enabledByUser = false;
            }
        }
    }

    public static void saveUserState() {
        synchronized (lock) {
            if (toggledByApp) {
                toggledByApp = false;
            } else {
                enabledByUser = true;
            }
        }
    }

    public static void setBluetoothRequested(boolean enable) {
        // On API 31 and above, if any of the connect, scan or advertise permissions is missing,
        // the request is ignored and not even counted.
        if (Build.VERSION.SDK_INT >= 31 && (ContextCompat.checkSelfPermission(DCApplication.getInstance(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DCApplication.getInstance(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(DCApplication.getInstance(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        synchronized (lock) {
            if (getAdapter() == null) {
                return;
            }
            boolean isAdapterEnabled = isAdapterEnabled();
            // Only the first call snapshots the adapter state as the user's preference.
            if (!initialized) {
                enabledByUser = isAdapterEnabled;
                initialized = true;
            }
            // Example: enable, enable, disable leaves the count at 1, so the adapter stays on. One
            // more disable brings it to 0 and turns the adapter off unless the user had enabled
            // it. Extra disables stay at 0.
            requestCount = enable ? requestCount + 1 : requestCount - 1;
            requestedEnabled = enable;
            requestCount = Math.max(requestCount, 0);
            if (enable && !isAdapterEnabled) {
                getAdapter().enable();
                toggledByApp = true;
            } else if (!enable && isAdapterEnabled && requestCount == 0 && !enabledByUser) {
                getAdapter().disable();
                toggledByApp = true;
            }
        }
    }
}
