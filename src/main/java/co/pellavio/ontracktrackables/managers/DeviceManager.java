/*
 * Supplies device readings for the status and location packets: location mode, satellite count,
 * GSM signal strength, battery charge and charging state, plus identity strings. One instance is
 * created when the class loads, using ApplicationManager's context, so that context must already
 * exist. Signal strength updates only after startServices registers a phone state listener, while
 * the battery values are read fresh on each call.
 */
package co.pellavio.ontracktrackables.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceManager implements GpsStatus.Listener {
    private static DeviceManager instance = new DeviceManager();
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;
    private int numberOfSatellites;
    private int gsmSignalStrength;

    private DeviceManager() {
        locationManager = (LocationManager) ApplicationManager.getContext().getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) ApplicationManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        numberOfSatellites = 10;
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    /**
     * On KitKat and later this returns the system location mode. If that setting is missing, or on
     * older versions, it derives a mode from the enabled providers, so network alone gives battery
     * saving.
     */
    public int getGPSMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            try {
                return Settings.Secure.getInt(ApplicationManager.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // fall back to checking the providers
            }

        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (network_enabled && gps_enabled)
            return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        else if (network_enabled && !gps_enabled)
            return Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        else if (!network_enabled && gps_enabled)
            return Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
        else
            return Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Caps the count at 15 so that it fits in the single hex digit DemoManager uses for the
     * satellite byte.
     */
    public int getNumberOfSatellites() {
        if (numberOfSatellites >= 16) {
            return 15;
        } else {
            return numberOfSatellites;
        }
    }

    public int getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    /**
     * Returns the charge as a percentage, not a voltage: the sticky battery intent's level divided
     * by its scale, times 100. For example, 45 of 50 gives 90.
     */
    public float getBatteryVoltage() {
        Intent batteryStatus = ApplicationManager.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return (float) level / scale * 100f;
    }

    public boolean isBatteryCharging() {
        Intent batteryStatus = ApplicationManager.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return true;
        } else {
            return false;
        }
    }

    public String getBrand() {
        return android.os.Build.MANUFACTURER;
    }

    public String getModel() {
        return android.os.Build.MODEL;
    }

    public String getImei() {
        return OnTrackManager.getInstance().getImei();
    }

    /**
     * Creates a random UUID on the first call and stores it in shared preferences, so later calls
     * return the same value.
     */
    public String getUUID() {
        if (OnTrackManager.getInstance().getSharedPreference("UUID") == null) {
            OnTrackManager.getInstance().setSharedPreference("UUID", UUID.randomUUID().toString());
        }

        return OnTrackManager.getInstance().getSharedPreference("UUID");
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public void startServices() {
        // Until this runs, gsmSignalStrength stays 0.
        telephonyManager.listen(new OnTrackPhoneStateListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    private class OnTrackPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Stores the raw GSM value, 0-31 or 99 when unknown, which DemoManager maps to a
            // level.
            gsmSignalStrength = signalStrength.getGsmSignalStrength();
        }
    }
}
