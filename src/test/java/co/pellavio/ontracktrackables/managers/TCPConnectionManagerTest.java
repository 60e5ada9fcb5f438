package co.pellavio.ontracktrackables.managers;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import co.pellavio.ontracktrackables.AppRun;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone position sent over GT06 (emergency mode: the phone's IMEI) is what last-points answers. */
@RunWith(RobolectricTestRunner.class)
public class TCPConnectionManagerTest {

    private static final String PHONE_IMEI = "352099001761481"; // the driver's fixed_imei in the seed

    @Test
    public void theLastPointIsThePositionSentToTheTrackerServer() throws Exception {
        AppRun.start();
        Pair<Integer, String> login = WebServicesManager.executeTask(null, false, WebServicesManager.POST, "ws/api/web/v1/w-s-authentication/login",
                "email", AppRun.DRIVER, "password", AppRun.DRIVER_PASSWORD, "device_information", "{}");
        OnTrackManager.getInstance().setSharedPreference("USER_LOGIN", AppRun.DRIVER);
        OnTrackManager.getInstance().setSharedPreference("SESSION_TOKEN", new JSONObject(login.second).getString("token"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(4.6097);
        location.setLongitude(-74.0817);
        location.setSpeed(10);
        location.setBearing(300);

        // Connecting, logging in and sending run side by side, so early points can be lost, as on a phone:
        // a point goes every half second until the tracker server has one.
        long[] next = {0};
        AppRun.waitUntil(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                next[0] = System.currentTimeMillis() + 500;
                TCPConnectionManager.getInstance().onLocationChanged(location, PHONE_IMEI);
            }
            return !StubServers.state().positions(PHONE_IMEI).isEmpty();
        });

        Pair<Integer, String> lastPoints = WebServicesManager.executeTask(null, true, WebServicesManager.GET, "ws/api/web/v1/w-s-location/last-points",
                "devices", "[{\"imei\":\"" + PHONE_IMEI + "\"}]", "quantity", "1");
        TrackedPoint point = JSONManager.getLastTrackedPoint(new JSONObject(lastPoints.second));
        assertEquals(4.6097, point.getLocation().latitude, 1e-5);
        assertEquals(-74.0817, point.getLocation().longitude, 1e-5);
        assertEquals(36, point.getSpeed()); // 10 m/s in km/h
        assertEquals(300, point.getBearing());
    }
}
