/*
 * Start of the realtime stand-ins next to the stand-in backend: the GT06 tracker server, Socket.IO
 * and Pusher, each on a free port of this machine, sharing the backend's StubState, with the app's
 * address settings pointed at them (Socket.IO over plain HTTP; Pusher over TLS with the backend's
 * certificate, as the app's PusherOptions ask for wss).
 */
package co.pellavio.ontracktrackables.stubs;

import javax.net.ssl.SSLContext;

final class StubRealtime {

    private StubRealtime() {
    }

    static void start(StubState state, SSLContext ssl) throws Exception {
        StubGt06Server gt06 = new StubGt06Server(state, 0);
        StubSocketIo socketIo = new StubSocketIo(state, 0);
        StubPusher pusher = new StubPusher(state, 0, ssl);
        System.setProperty("ontrack.tcp.host", "127.0.0.1");
        System.setProperty("ontrack.tcp.port", String.valueOf(gt06.port()));
        System.setProperty("ontrack.url.socketio", "http://127.0.0.1:" + socketIo.port() + "/");
        System.setProperty("ontrack.pusher.host", "127.0.0.1");
        System.setProperty("ontrack.pusher.port", String.valueOf(pusher.port()));
    }
}
