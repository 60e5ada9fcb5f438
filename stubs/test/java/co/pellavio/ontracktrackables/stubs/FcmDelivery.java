/*
 * Stand-in for Firebase Cloud Messaging's delivery to the device: builds the data message that the
 * app's messaging service reads and hands it to a created OnTrackFireBaseMessageService, as
 * Android does when a message for the app arrives.
 */
package co.pellavio.ontracktrackables.stubs;

import co.pellavio.ontracktrackables.services.OnTrackFireBaseMessageService;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;

public final class FcmDelivery {

    private FcmDelivery() {
    }

    /** data: {route_id, code, risk} (a health form result) or {abbreviation, title, message} (an announcement). */
    public static void deliver(Map<String, String> data) {
        RemoteMessage message = new RemoteMessage.Builder("stand-in").setData(data).build();
        Robolectric.buildService(OnTrackFireBaseMessageService.class).create().get().onMessageReceived(message);
    }
}
