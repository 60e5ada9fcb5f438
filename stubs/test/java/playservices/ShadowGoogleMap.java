// Stand-in for the Play services host (maps renderer): a GoogleMap that draws nothing and records what the app
// draws on it. Read it in a test with ShadowGoogleMap.of(mapView): markers (live, removed ones leave),
// polylines, cameraMoves (each [CameraUpdateFactory method, arguments...]), uiSettings (setter name without
// "set" -> value), myLocationEnabled, clears, and the listeners the app set. The map reports itself loaded
// (OnMapLoadedCallback) on the main looper as soon as the callback is set.
package playservices;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    public final List<Marker> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<List<Object>> cameraMoves = new ArrayList<>();
    public final Map<String, Object> uiSettings = new TreeMap<>();
    public boolean myLocationEnabled;
    public int clears;
    public GoogleMap.OnMarkerClickListener onMarkerClickListener;
    public GoogleMap.OnMapLoadedCallback onMapLoadedCallback;
    private UiSettings ui;

    /** The recording map of a MapView, or null while the app has not asked for it (getMapAsync). */
    public static ShadowGoogleMap of(MapView mapView) {
        GoogleMap map = ((ShadowMapView) Shadow.extract(mapView)).map;
        return map == null ? null : Shadow.extract(map);
    }

    /** What a CameraUpdate or BitmapDescriptor was made from: [factory method name, arguments...]. */
    public static List<Object> describe(Object cameraUpdateOrBitmapDescriptor) {
        IObjectWrapper wrapper = cameraUpdateOrBitmapDescriptor instanceof CameraUpdate
                ? ((CameraUpdate) cameraUpdateOrBitmapDescriptor).zza()
                : ((BitmapDescriptor) cameraUpdateOrBitmapDescriptor).zza();
        return ObjectWrapper.unwrap(wrapper);
    }

    static GoogleMap newMap() {
        return build(GoogleMap.class, ShadowGoogleMap::inertValue);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = build(Marker.class, ShadowGoogleMap::inertValue);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.options = options;
        shadow.map = this;
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return build(Polyline.class, ShadowGoogleMap::inertValue);
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        cameraMoves.add(describe(update));
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        cameraMoves.add(describe(update));
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        cameraMoves.add(describe(update));
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Implementation
    protected void clear() {
        markers.clear();
        polylines.clear();
        clears++;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (ui == null) {
            ui = build(UiSettings.class, (proxy, method, args) -> {
                if (method.getName().startsWith("set") && args != null && args.length == 1) {
                    uiSettings.put(method.getName().substring(3), args[0]);
                    return null;
                }
                return inertValue(proxy, method, args);
            });
        }
        return ui;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    /** Builds a maps class around its delegate interface (its one constructor's parameter), answered by handler. */
    private static <T> T build(Class<T> type, InvocationHandler handler) {
        try {
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                Class<?>[] delegate = constructor.getParameterTypes();
                if (delegate.length == 1 && delegate[0].isInterface()) {
                    constructor.setAccessible(true);
                    return type.cast(constructor.newInstance(
                            Proxy.newProxyInstance(delegate[0].getClassLoader(), delegate, handler)));
                }
            }
            throw new IllegalStateException("no delegate constructor in " + type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A delegate that does nothing: equal only to itself, zero/false/null otherwise. */
    static Object inertValue(Object proxy, Method method, Object[] args) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return args != null && args.length == 1 && args[0] == proxy;
        }
        if (type == int.class) {
            return System.identityHashCode(proxy);
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        return method.getName().equals("toString") ? "stand-in delegate" : null;
    }
}
