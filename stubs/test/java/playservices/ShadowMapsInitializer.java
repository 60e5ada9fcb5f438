// Stand-in for the Play services host (maps renderer): initialising the Maps SDK loads no renderer; it gives
// CameraUpdateFactory and BitmapDescriptorFactory a factory whose products just describe themselves, as
// [factory method name, arguments...] (read them with ShadowGoogleMap.describe; for icons the name is the SDK's
// internal one, e.g. fromResource(id) -> [zzk, id], so compare the arguments).
package playservices;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MapsInitializer.class)
public class ShadowMapsInitializer {

    @Implementation
    protected static int initialize(Context context) {
        install(CameraUpdateFactory.class);
        install(BitmapDescriptorFactory.class);
        return ConnectionResult.SUCCESS;
    }

    /** Hands the factory class its delegate: the one public static setter that takes an interface. */
    private static void install(Class<?> factory) {
        try {
            for (Method setter : factory.getMethods()) {
                Class<?>[] types = setter.getParameterTypes();
                if (Modifier.isStatic(setter.getModifiers()) && types.length == 1 && types[0].isInterface()) {
                    setter.invoke(null, Proxy.newProxyInstance(types[0].getClassLoader(), types, (proxy, method, args) -> {
                        if (method.getReturnType() != IObjectWrapper.class) {
                            return ShadowGoogleMap.inertValue(proxy, method, args);
                        }
                        List<Object> description = new ArrayList<>();
                        description.add(method.getName());
                        if (args != null) {
                            description.addAll(Arrays.asList(args));
                        }
                        return ObjectWrapper.wrap(description);
                    }));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
