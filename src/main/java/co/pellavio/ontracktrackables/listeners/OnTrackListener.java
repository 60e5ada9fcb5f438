package co.pellavio.ontracktrackables.listeners;

import co.pellavio.ontracktrackables.entities.Novelty;
import co.pellavio.ontracktrackables.entities.ShowableNotification;

import com.google.android.gms.maps.model.LatLng;

/**
 * Callbacks from the tracking service, the push channels and the demo to the screen in front
 * (see ApplicationManager.getOnTrackListener and getDialogOnTrackListener). Callers may run on
 * worker threads, so implementers move UI work to the main thread themselves.
 */
public interface OnTrackListener {

    /**
     * A health form was filled for a trackable: the trackable's code and the resulting risk.
     */
    void healthFormFilled(String trackableCode, int risk);

    /**
     * TrackingService passes km/h; the demo passes its points' speed as recorded.
     */
    void updateSpeed(double speed);

    void locationChanged(LatLng latLng, int bearing);

    void newNovelty();

    void startMapActivity();

    void stopMapActivity();

    void showNotificationMessage(ShowableNotification notificationMessage);

    void speak(String text);

    void onNewNovelty(Novelty novelty);

    void onNoveltyUpdated(Novelty novelty);

    void onNoveltyDeleted(int noveltyId);

    /**
     * An event of a trackable on a route schedule: the schedule id, the trackable's code and the
     * new status.
     */
    void onNewEvent(int routeScheduleId, String trackableCode, int status);
}
