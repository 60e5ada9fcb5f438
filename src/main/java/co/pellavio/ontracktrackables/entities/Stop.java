/*
 * Models one numbered stop with its address, map position, the trackables assigned to it and two
 * flags. The notified flag resets itself: setNotified sets it and schedules a Timer task that
 * clears it two minutes later on the timer's own thread.
 */
package co.pellavio.ontracktrackables.entities;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Stop {

    private int id;
    private int number;
    private String addres;
    private LatLng location;
    private boolean special;
    private ArrayList<Trackable> trackables;
    private boolean notified;
    private boolean selectedForMissingStop;

    public Stop(int id, int number, String addres, double lat, double lng, boolean special, ArrayList<Trackable> trackables) {
        this.id = id;
        this.number = number;
        this.addres = addres;
        // Google Maps LatLng clamps latitude to -90..90 and wraps longitude into -180..180, so
        // out-of-range input is stored adjusted.
        this.location = new LatLng(lat, lng);
        this.special = special;
        this.trackables = trackables;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getAddres() {
        return addres;
    }

    public boolean isSpecial() {
        return special;
    }

    public LatLng getLocation() {
        return location;
    }

    public ArrayList<Trackable> getTrackables() {
        return trackables;
    }

    public boolean hasTrackable(String id) {

        boolean result = false;
        // Linear search by id; the trackables list passed to the constructor must be non-null.
        for (Trackable trackable : trackables) {

            if (trackable.getId().equals(id)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean wasNotified() {
        return notified;
    }

    public void setNotified() {
        notified = true;

        // Each call starts a separate Timer and cancels none. After two calls made 60000 ms apart,
        // the first timer clears the flag only 60000 ms after the second call. The delay is 120000
        // ms, two minutes.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                notified = false;
            }
        }, 120000);
    }

    public boolean isSelectedForMissingStop() {
        return selectedForMissingStop;
    }

    public void setSelectedForMissingStop(boolean selectedForMissingStop) {
        this.selectedForMissingStop = selectedForMissingStop;
    }
}
