/*
 * Keeps one realtime Pusher connection and routes server events to the app's listener. A personal
 * channel carries announcements and a device channel carries alarm and novelty events. Each
 * subscribe call replaces the channel of its kind, and reset drops both. Every bound event arrives
 * in onEvent, which unwraps the quoted JSON payload and then branches on the event name. Alarms
 * become speed notifications, announcements are spoken and shown, and novelties fire only when
 * they name the selected route. Event handling reads the selected route schedule, organization and
 * vehicle from the OnTrackManager singleton.
 */
package co.pellavio.ontracktrackables.managers;

import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.Alarm;
import co.pellavio.ontracktrackables.entities.Notification;
import co.pellavio.ontracktrackables.entities.RouteSchedule;
import co.pellavio.ontracktrackables.entities.ShowableNotification;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is both the connection listener and the one event listener bound on every channel,
 * so all three event names end up in onEvent.
 */
public class PusherManager extends Observable implements ConnectionEventListener, SubscriptionEventListener {

    private static final String PUSHER_API_KEY = "YOUR_PUSHER_API_KEY";

    private static final String ALARM_EVENT = "alarm_event";
    private static final String NEW_ANNOUNCEMENT = "new_announcement";
    private static final String NEW_NOVELTY = "new_novelty";

    /**
     * getInstance creates this lazily on its first call and returns the same object after that.
     */
    private static PusherManager instance = null;
    private Pusher pusher;

    /**
     * first holds the channel name, which is what unsubscribe needs; second holds the subscribed
     * Channel.
     */
    private Pair<String, Channel> personalChannelPair;
    private Pair<String, Channel> deviceChannelPair;

    public PusherManager() {
        // Host and port can be overridden through system properties. The connection opens as soon
        // as the object is built, and all state changes are reported to onConnectionStateChange,
        // which ignores them.
        this.pusher = new Pusher(PUSHER_API_KEY, new PusherOptions().setHost(System.getProperty("ontrack.pusher.host", "ws.pusherapp.com")).setWssPort(Integer.getInteger("ontrack.pusher.port", 443)));
        this.pusher.connect(this, ConnectionState.ALL);
    }

    public static PusherManager getInstance() {
        if (instance == null)
            instance = new PusherManager();
        return instance;
    }

    public void subscribeToPersonalChannel(String channelName) {
        // Only one personal channel is kept, so the earlier one is unsubscribed before the new one
        // is subscribed.
        if (this.personalChannelPair != null)
            this.pusher.unsubscribe(this.personalChannelPair.first);

        Channel channel = this.pusher.subscribe(channelName);
        channel.bind(NEW_ANNOUNCEMENT, this);
        this.personalChannelPair = new Pair<>(channelName, channel);
    }

    public void subscribeToDeviceChannel(String channelName) {
        if (this.deviceChannelPair != null)
            this.pusher.unsubscribe(this.deviceChannelPair.first);

        Channel channel = this.pusher.subscribe(channelName);
        channel.bind(ALARM_EVENT, this);
        channel.bind(NEW_NOVELTY, this);
        this.deviceChannelPair = new Pair<>(channelName, channel);
    }

    public void unsubscribeFromPersonalChannel() {
        // The stored pair is left in place and only reset clears it, so a later subscribe call
        // unsubscribes this same name again.
        if (this.personalChannelPair != null)
            this.pusher.unsubscribe(this.personalChannelPair.first);
    }

    public void unsubscribeFromDeviceChannel() {
        if (this.deviceChannelPair != null)
            this.pusher.unsubscribe(this.deviceChannelPair.first);
    }

    @Override
    public void onEvent(String channel, String event, String data) {
        try {
            // The payload arrives as a quoted, possibly escaped JSON string; unwrap it
            if (data == null || data.length() < 2)
                return;
            String jsonData = data.substring(1, data.length() - 1);
            // Escaping is detected by a backslash at index 1 or 2 of the unwrapped text. For
            // example, the payload "{\"a\":1}" becomes {\"a\":1}, and removing every backslash
            // gives {"a":1}.
            if ((jsonData.length() > 1 && jsonData.charAt(1) == '\\') || (jsonData.length() > 2 && jsonData.charAt(2) == '\\'))
                jsonData = jsonData.replaceAll("\\\\", "");
            // Bare key/value text such as "a":1 is wrapped to {"a":1} so JSONObject can parse it.
            if (!jsonData.startsWith("{"))
                jsonData = "{" + jsonData + "}";
            JSONObject eventData = new JSONObject(jsonData);

            if (event.equals(ALARM_EVENT)) {
                ArrayList<Alarm> alarms = JSONManager.parseAlarmEvent(eventData);

                // Alarms are ignored unless a route schedule is selected, and each alarm is then
                // filtered by the user's setting for its type.
                if (OnTrackManager.getInstance().getSelectedRouteSchedule() != null) {
                    for (Alarm alarm : alarms) {
                        if (OnTrackManager.getInstance().getSelectedOrganization().getUser().shouldNotifyAlarm(alarm.getType())) {
                            Notification notification = OnTrackManager.getInstance().getSelectedOrganization().getUser().getNotificationByAlarmType(alarm.getType());

                            // Any priority other than low or medium gets the generic speed icon.
                            if (alarm.getPriority() == Alarm.LOW_PRIORITY)
                                notification.setImageURL("drawable://" + R.drawable.ic_marker_speed_up);
                            else if (alarm.getPriority() == Alarm.MEDIUM_PRIORITY)
                                notification.setImageURL("drawable://" + R.drawable.ic_marker_speed_down);
                            else
                                notification.setImageURL("drawable://" + R.drawable.ic_marker_speed_notification);

                            if (ApplicationManager.getOnTrackListener() != null) {
                                // The title resource is found by name: abbreviation "SP-UP" gives
                                // notification_spup_name. The message inserts the vehicle device's
                                // max speed and the alarm's to value.
                                ShowableNotification showableNotification = new ShowableNotification(notification, ApplicationManager.getContext().getString(ApplicationManager.getContext().getResources().getIdentifier("notification_" + notification.getAbbreviation().replace("-", "").toLowerCase() + "_name", "string", ApplicationManager.getContext().getPackageName())), ApplicationManager.getContext().getString(R.string.main_activity_exceeded_speed, String.valueOf(OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getMaxSpeed()), String.valueOf(alarm.getToValue())));
                                ApplicationManager.getOnTrackListener().showNotificationMessage(showableNotification);
                            }
                        }
                    }
                }
            } else if (event.equals(NEW_ANNOUNCEMENT)) {
                ShowableNotification showableNotification = JSONManager.newAnnouncement(eventData);

                if (showableNotification != null) {
                    if (ApplicationManager.getOnTrackListener() != null) {
                        // The announcement is spoken as "title. message" and then shown.
                        String message = showableNotification.getTitle() + ". " + showableNotification.getMessage();

                        ApplicationManager.getOnTrackListener().speak(message);
                        ApplicationManager.getOnTrackListener().showNotificationMessage(showableNotification);
                    }
                }
            } else if (event.equals(NEW_NOVELTY)) {
                RouteSchedule selectedRouteSchedule = OnTrackManager.getInstance().getSelectedRouteSchedule();
                if (selectedRouteSchedule != null) {
                    // A missing route_ids array throws JSONException, so the event is dropped. The
                    // loop stops at the first id that matches the selected route, so newNovelty is
                    // called at most once per event.
                    JSONArray routeIds = eventData.getJSONArray("route_ids");

                    boolean containsRouteNovelty = false;
                    for (int i = 0; i < routeIds.length(); i++) {
                        int routeId = routeIds.getInt(i);

                        if (selectedRouteSchedule.getRoute().getId() == routeId) {
                            containsRouteNovelty = true;
                            break;
                        }
                    }

                    if (containsRouteNovelty) {
                        if (ApplicationManager.getOnTrackListener() != null)
                            ApplicationManager.getOnTrackListener().newNovelty();
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
    }

    @Override
    public void onError(String message, String code, Exception e) {
    }

    /**
     * Unlike the unsubscribe methods, reset also nulls both pairs, so the next subscribe calls
     * have nothing to unsubscribe first.
     */
    public void reset() {
        if (this.personalChannelPair != null) {
            this.pusher.unsubscribe(this.personalChannelPair.first);
            this.personalChannelPair = null;
        }

        if (this.deviceChannelPair != null) {
            this.pusher.unsubscribe(this.deviceChannelPair.first);
            this.deviceChannelPair = null;
        }
    }
}
