/*
 * Stand-in for the Socket.IO server (the Engine.IO 4 / Socket.IO 4 protocol that socket.io-client
 * 2.x speaks, served by io.socket:socket.io-server in an embedded Jetty; long polling): accepts a
 * connection only with a valid "Basic base64(email:token)" header, puts it in the rooms of the
 * user's route schedules and emits the backend's "new-scan" notices to the route schedule's room.
 */
package co.pellavio.ontracktrackables.stubs;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoServerOptions;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.JSONObject;

/**
 * Authenticates each Engine.IO handshake from its Authorization header against StubState, then
 * reads that header again on connection to put the socket in its user's route schedule rooms. As a
 * StubState listener it forwards only "new-scan" notices, to the room named by the channel, and
 * drops other events. Jetty listens only on loopback, with daemon threads.
 */
public class StubSocketIo implements StubState.Listener {

    private final EngineIoServer engineIo;
    private final SocketIoNamespace namespace;
    private final Server jetty;

    public StubSocketIo(StubState state, int port) throws Exception {
        EngineIoServerOptions options = EngineIoServerOptions.newFromDefault();
        options.setScheduledExecutorService(Executors.newSingleThreadScheduledExecutor(StubSocketIo::daemon));
        options.setHandshakeInterceptor((query, headers) -> state.authenticate(authorization(headers)) != null);
        engineIo = new EngineIoServer(options);
        namespace = new SocketIoServer(engineIo).namespace("/");
        namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            for (String routeSchedule : state.routeSchedulesOf(state.authenticate(authorization(socket.getInitialHeaders()))))
                socket.joinRoom(routeSchedule);
        });
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setDaemon(true);
        jetty = new Server(threads);
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(request, response);
            }
        }), "/socket.io/*");
        jetty.setHandler(context);
        jetty.start();
        state.addListener(this);
    }

    public int port() { return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(); }

    /** "new-scan" on channel = route schedule id, data {fk_route_schedule, fk_trackable_code, fk_incident_type}. */
    @Override
    public void onEvent(String event, String channel, JSONObject data) {
        if (event.equals("new-scan")) namespace.broadcast(channel, "new-scan", data);
    }

    private static Thread daemon(Runnable body) {
        Thread thread = new Thread(body, "socketio-stand-in");
        thread.setDaemon(true);
        return thread;
    }

    private static String authorization(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> h : headers.entrySet())
            if ("authorization".equalsIgnoreCase(h.getKey()) && !h.getValue().isEmpty()) return h.getValue().get(0);
        return null;
    }
}
