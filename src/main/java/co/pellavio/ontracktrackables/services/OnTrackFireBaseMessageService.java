/*
 * Receives push messages and acts on their data payload. A health result for a trackable on the
 * currently selected route is written into that trackable and forwarded to the listener. An
 * announcement is turned into a notification that is spoken and shown. Both paths read shared
 * state from OnTrackManager and ApplicationManager, and any failure is recorded to Crashlytics
 * instead of propagating.
 */
package co.pellavio.ontracktrackables.services;

import androidx.annotation.NonNull;

import co.pellavio.ontracktrackables.entities.ShowableNotification;
import co.pellavio.ontracktrackables.entities.Trackable;
import co.pellavio.ontracktrackables.managers.ApplicationManager;
import co.pellavio.ontracktrackables.managers.JSONManager;
import co.pellavio.ontracktrackables.managers.OnTrackManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class OnTrackFireBaseMessageService extends FirebaseMessagingService {

    public OnTrackFireBaseMessageService() {
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        System.out.println("YAY llegó algo");

        try {
            // Messages without a data payload, such as notification-only ones, do nothing here.
            if(remoteMessage.getData()!=null && !remoteMessage.getData().isEmpty()){
                // The data map holds strings, so getInt below relies on org.json converting
                // numeric text, e.g. "7" to 7; a non-numeric value throws and is recorded below.
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());
                if (jsonObject.has("route_id") && jsonObject.has("code") && jsonObject.has("risk")) {
                    int routeId = jsonObject.getInt("route_id");
                    String trackableId = jsonObject.getString("code");
                    int risk = jsonObject.getInt("risk");
                    // Results for any route other than the selected one are ignored.
                    if (OnTrackManager.getInstance().getSelectedRouteSchedule().getRoute().getId()==routeId) {
                        for (Trackable trackable : OnTrackManager.getInstance().getSelectedRouteSchedule().getTrackables()) {
                            if (trackable.getId().equals(trackableId)) {
                                trackable.getHealth().setFilled(true);
                                trackable.getHealth().setRisk(risk);
                                if (ApplicationManager.getOnTrackListener()!=null) {
                                    ApplicationManager.getOnTrackListener().healthFormFilled(trackableId, risk);
                                }
                                // Only the first trackable with a matching id is updated.
                                break;
                            }
                        }
                    }
                } else if (jsonObject.has("abbreviation") && jsonObject.getString("abbreviation").equals("AN-GA")) {

                    // A null result means the payload did not form an announcement, and nothing is
                    // spoken or shown.
                    ShowableNotification showableNotification = JSONManager.newAnnouncement(jsonObject);
                    if (showableNotification != null) {
                        if (ApplicationManager.getOnTrackListener()!=null){
                            // Example: title "Delay" and message "Bus late" are spoken as "Delay.
                            // Bus late".
                            String speech = showableNotification.getTitle() + ". " + showableNotification.getMessage();
                            ApplicationManager.getOnTrackListener().speak(speech);
                            ApplicationManager.getOnTrackListener().showNotificationMessage(showableNotification);
                        }
                    }

                }

            }
        } catch (Exception e) {
            // Any exception, including JSON parsing errors, is logged here and the message is
            // dropped.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
