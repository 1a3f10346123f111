/*
 * Replaces the static factories of LocationServices under Robolectric with dynamic proxies. The
 * location client turns callback-based update requests into GPS-provider listeners on the
 * LocationManager. Those listeners are keyed by callback, so a repeated request adds nothing and a
 * removal detaches the matching listener. The settings client answers every location-settings
 * check with success. Each call to getFusedLocationProviderClient gets its own listener map, so
 * updates must be removed through the client that requested them.
 */
package shadows;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location provider (a Google Play services device service, which does not
 * run here): its client hands on to Android's LocationManager (GPS provider), whose position a test
 * sets with Robolectric's ShadowLocationManager; the settings check finds the settings satisfied.
 * Only the members the app calls.
 */
@Implements(LocationServices.class)
public class FusedLocationShadow {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Maps each LocationCallback to the LocationManager listener made for it; only this
        // proxy's calls see it.
        Map<Object, android.location.LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationShadow.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    // Matches only the overload taking (request, callback, looper); every other
                    // overload falls through to the UnsupportedOperationException at the end.
                    if (name.equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        // A callback already registered is skipped, so the interval of a repeated
                        // request is ignored.
                        if (!listeners.containsKey(callback)) {
                            // Wraps each fix in a one-location LocationResult for the callback.
                            android.location.LocationListener listener = (Location location) ->
                                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            // Uses the request's interval with a minimum distance of 0, delivering
                            // on the caller's Looper.
                            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    ((LocationRequest) args[0]).getIntervalMillis(), 0f, listener, (Looper) args[2]);
                        }
                        // A completed task with a null result, so the caller's success listeners
                        // run.
                        return Tasks.forResult(null);
                    }
                    if (name.equals("removeLocationUpdates") && args.length == 1) {
                        // An unknown callback finds no listener and still completes successfully.
                        android.location.LocationListener listener = listeners.remove(args[0]);
                        if (listener != null) manager.removeUpdates(listener);
                        return Tasks.forResult(null);
                    }
                    // The proxy also routes Object's equals and hashCode through this handler;
                    // identity semantics let the client be compared or used as a key, while
                    // toString still throws.
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    throw new UnsupportedOperationException(name);
                });
    }

    @Implementation
    public static SettingsClient getSettingsClient(Activity activity) {
        return (SettingsClient) Proxy.newProxyInstance(FusedLocationShadow.class.getClassLoader(),
                new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("checkLocationSettings")) {
                        // RESULT_SUCCESS makes the check report the location settings as
                        // satisfied.
                        return Tasks.forResult(new LocationSettingsResponse(
                                new LocationSettingsResult(com.google.android.gms.common.api.Status.RESULT_SUCCESS, null)));
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }
}
