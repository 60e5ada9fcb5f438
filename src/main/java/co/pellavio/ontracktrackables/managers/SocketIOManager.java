/*
 * Keeps one Socket.IO connection that reports scan events to the app. connect sets up the
 * listeners: request-header auth built from stored login credentials, connect logging, and the
 * new-scan handler. The new-scan handler maps the server's incident type to a Trackable event and
 * passes it to the main and dialog listeners. disconnect detaches those same listener objects and
 * closes the socket.
 */
package co.pellavio.ontracktrackables.managers;

import android.util.Base64;
import android.util.Log;

import co.pellavio.ontracktrackables.entities.Trackable;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOManager {

    private static final String SOCKECT_IO = "SOCKET IO";
    private static final String ON_NEW_SCAN = "new-scan";
    /**
     * Built eagerly when the class loads. The socket stays null if the URL cannot be parsed, and
     * disconnect checks for that.
     */
    private static final SocketIOManager instance = new SocketIOManager();
    private Socket socket;
    private Emitter.Listener onConnectEventListener;
    private Emitter.Listener onConnectErrorEventListener;
    private Emitter.Listener onNewScan;
    private Emitter.Listener onTransportEventListener;

    private SocketIOManager() {
        try {
            String socketIOURL = System.getProperty("ontrack.url.socketio", "https://sio-test.example/");
            this.socket = IO.socket(socketIOURL);
        } catch (URISyntaxException ignored) {}
    }

    public static SocketIOManager getInstance() {
        return instance;
    }

    public void connect() {
        // Each connect call builds new listener objects and overwrites these fields. disconnect
        // detaches by these references, so only the most recent set is removed.
        this.onConnectEventListener = objects -> Log.i(SOCKECT_IO, "Connected");

        this.onConnectErrorEventListener = objects -> {
            Log.i(SOCKECT_IO, "Error");
            Log.i(SOCKECT_IO, objects[0].toString());
        };

        // Adds basic authentication to the transport's request headers
        Emitter.Listener onRequestHeaders = objects -> {
            // The credentials are read from shared preferences on every header event, so a changed
            // token is used on the next request. Login "u" and token "t" give "u:t", which encodes
            // to "dTp0". NO_WRAP leaves no trailing newline in the header.
            Map<String, List<String>> headers = (Map<String, List<String>>) objects[0];
            String auth = OnTrackManager.getInstance().getSharedPreference("USER_LOGIN") + ":" + OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN");
            String encoded = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", Collections.singletonList("Basic " + encoded));
        };

        this.onTransportEventListener = objects -> {
            // Runs for each transport the manager creates, so every transport sends the auth
            // header.
            Transport transport = (Transport) objects[0];

            transport.on(Transport.EVENT_REQUEST_HEADERS, onRequestHeaders);
        };

        this.onNewScan = objects -> {
            JSONObject jsonObject = (JSONObject) objects[0];

            try {
                // A missing field throws JSONException; the trace is printed and nothing is
                // dispatched.
                int routeScheduleId = jsonObject.getInt("fk_route_schedule");
                String trackableCode = jsonObject.getString("fk_trackable_code");
                int incidentTypeId = jsonObject.getInt("fk_incident_type");

                // Maps the server's incident type to the app's event type; -1 means ignored
                int type;

                // For example, incident type 4 becomes DELIVERED. Unlisted types become -1 and
                // reach neither listener.
                if (incidentTypeId == 3)
                    type = Trackable.PICKED_UP;
                else if (incidentTypeId == 4)
                    type = Trackable.DELIVERED;
                else if (incidentTypeId == 34)
                    type = Trackable.NOT_IN_VEHICLE_MORNING;
                else if (incidentTypeId == 82)
                    type = Trackable.IN_VEHICLE;
                else
                    type = -1;

                // The main listener and the dialog listener each receive the same event when
                // registered.
                if (ApplicationManager.getOnTrackListener() != null && type != -1) {
                    ApplicationManager.getOnTrackListener().onNewEvent(routeScheduleId, trackableCode, type);
                }

                if (ApplicationManager.getDialogOnTrackListener() != null && type != -1) {
                    ApplicationManager.getDialogOnTrackListener().onNewEvent(routeScheduleId, trackableCode, type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        // All handlers are registered before connect, so neither the connect event nor the first
        // transport is missed.
        this.socket.on(Socket.EVENT_CONNECT, this.onConnectEventListener);
        this.socket.on(Socket.EVENT_CONNECT_ERROR, this.onConnectErrorEventListener);
        this.socket.io().on("transport", this.onTransportEventListener);
        this.socket.on(ON_NEW_SCAN, this.onNewScan);
        this.socket.connect();
    }

    public void disconnect() {
        try {
            if (this.socket != null) {
                // Listeners are removed before disconnecting. Any exception is swallowed, and the
                // log line is written even when the socket is null.
                this.socket.off(Socket.EVENT_CONNECT, this.onConnectEventListener);
                this.socket.off(Socket.EVENT_CONNECT_ERROR, this.onConnectErrorEventListener);
                this.socket.off(ON_NEW_SCAN, this.onNewScan);
                this.socket.io().off("transport", this.onTransportEventListener);
                this.socket.disconnect();
            }

            Log.i(SOCKECT_IO, "Disconnected");
        } catch (Exception e) {
        }
    }
}
