/*
 * Stand-in for the Pusher service (its WebSocket protocol, versions 5 to 7: pusher-java-client
 * 1.8.2 asks for 5; served with the Java-WebSocket copy that pusher-java-client brings, behind a
 * TLS front of the JDK's when given an SSLContext): connection_established, subscribe/unsubscribe of public channels,
 * ping/pong, and the backend's notices relayed to the subscribers of their channel:
 * new_announcement (person id), alarm_event and new_novelty (device IMEI).
 */
package co.pellavio.ontracktrackables.stubs;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StubPusher extends WebSocketServer implements StubState.Listener {

    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final AtomicInteger socketIds = new AtomicInteger();
    private final int port;

    /** Listens on port (0: any free one; see port()) of this machine, with TLS when given an SSLContext. */
    public StubPusher(StubState state, int port, SSLContext ssl) throws InterruptedException, IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), ssl == null ? port : 0));
        Thread thread = new Thread(this, "pusher-stand-in");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 100 && getPort() <= 0; i++) Thread.sleep(20); // until bound
        this.port = ssl == null ? getPort() : tlsFront(ssl, port);
        state.addListener(this);
    }

    /** The port the app connects to. */
    public int port() {
        return port;
    }

    /**
     * TLS on port, handing each connection's bytes on to the WebSocket server's plain port and back (the TLS channel of
     * the library's server stops serving once a connection closes). Returns the port it listens on.
     */
    private int tlsFront(SSLContext ssl, int port) throws IOException {
        ServerSocket front = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket outside = front.accept(), inside = new Socket(InetAddress.getLoopbackAddress(), getPort());
                daemon(() -> pipe(outside, inside));
                daemon(() -> pipe(inside, outside));
            }
        });
        return front.getLocalPort();
    }

    private static void pipe(Socket from, Socket to) throws IOException {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
    }

    private interface Io {
        void run() throws IOException;
    }

    private static void daemon(Io io) {
        Thread thread = new Thread(() -> {
            try {
                io.run();
            } catch (IOException e) {
                // the connection ended
            }
        }, "pusher-stand-in-tls");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        // /app/<key>?client=java-client&protocol=5&version=1.8.2
        if (!handshake.getResourceDescriptor().matches("/app/[^?]+\\?(.*&)?protocol=[5-7](&.*)?")) {
            send(socket, "pusher:error", null, new JSONObject(Map.of("message", "Unsupported protocol version", "code", 4007)));
            socket.close(4007);
            return;
        }
        channels.put(socket, ConcurrentHashMap.newKeySet());
        send(socket, "pusher:connection_established", null, new JSONObject(Map.of("socket_id", socketIds.incrementAndGet() + ".1", "activity_timeout", 120)));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject m = new JSONObject(message);
            String event = m.getString("event");
            if (event.equals("pusher:ping")) {
                send(socket, "pusher:pong", null, new JSONObject());
            } else if (event.equals("pusher:subscribe")) {
                String channel = m.getJSONObject("data").getString("channel");
                channels.get(socket).add(channel);
                send(socket, "pusher_internal:subscription_succeeded", channel, new JSONObject());
            } else if (event.equals("pusher:unsubscribe")) {
                channels.get(socket).remove(m.getJSONObject("data").getString("channel"));
            }
        } catch (Exception e) {
            send(socket, "pusher:error", null, new JSONObject(Map.of("message", "Malformed message", "code", 4200)));
        }
    }

    @Override
    public void onEvent(String event, String channel, JSONObject data) {
        if (!event.equals("new_announcement") && !event.equals("alarm_event") && !event.equals("new_novelty")) return;
        for (Map.Entry<WebSocket, Set<String>> subscriber : channels.entrySet())
            if (subscriber.getValue().contains(channel)) send(subscriber.getKey(), event, channel, data);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        channels.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    /** A Pusher message: its data is JSON text in a string. */
    private static void send(WebSocket socket, String event, String channel, JSONObject data) {
        StubState.json(() -> {
            JSONObject m = new JSONObject().put("event", event).put("data", data.toString());
            if (channel != null) m.put("channel", channel);
            if (socket.isOpen()) socket.send(m.toString());
            return null;
        });
    }
}
