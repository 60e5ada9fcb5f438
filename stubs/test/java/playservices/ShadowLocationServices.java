// Stand-in for the Play services host: the fused location client passes on the locations that Android's
// LocationManager is given (under Robolectric: shadowOf(locationManager).simulateLocation(location), any
// provider) to the app's LocationCallback, and the location settings check always succeeds.
package playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Both clients are dynamic proxies dispatched by method name, and each fused client keeps its own
 * callback-to-listener map. Unhandled methods throw UnsupportedOperationException, while the real
 * clients support them.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return client(FusedLocationProviderClient.class, (name, args) -> {
            switch (name) {
                case "getLastLocation":
                    return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
                case "requestLocationUpdates": {
                    // (LocationRequest, LocationCallback, Looper): a null looper means the calling thread's.
                    if (!(args[1] instanceof LocationCallback)) {
                        throw new UnsupportedOperationException("requestLocationUpdates without a LocationCallback");
                    }
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = (Location location) ->
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    // the passive provider hears every location; a callback registered again replaces its old registration
                    LocationListener old = listeners.put(callback, listener);
                    if (old != null) {
                        locationManager.removeUpdates(old);
                    }
                    // The LocationRequest in args[0] is ignored, so interval and priority have no
                    // effect, unlike the real client, which honors them.
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener,
                            args[2] != null ? (Looper) args[2] : Looper.myLooper());
                    return Tasks.forResult(null);
                }
                case "removeLocationUpdates": {
                    LocationListener listener = listeners.remove(args[0]);
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                    }
                    return Tasks.forResult(null);
                }
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return client(SettingsClient.class, (name, args) -> {
            if (!name.equals("checkLocationSettings")) {
                throw new UnsupportedOperationException(name);
            }
            // Every check succeeds, whatever the request asks, while the real SettingsClient's
            // task fails when location settings are off.
            LocationSettingsStates states = new LocationSettingsStates(true, true, true, true, true, true);
            return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
        });
    }

    private interface Calls {
        Object call(String name, Object[] args);
    }

    /** A client interface answered by method name; equals/hashCode/toString are those of an identity. */
    private static <T> T client(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + " stand-in";
                default: return calls.call(method.getName(), args);
            }
        }));
    }
}
