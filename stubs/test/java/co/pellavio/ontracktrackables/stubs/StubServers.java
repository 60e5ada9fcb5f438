/*
 * Start of the stand-in servers: runs the stand-in backend (StubBackend over HTTPS, data in
 * StubState) on a free port of this machine, points the app's address settings at it and makes
 * this JVM trust its certificate, which is made for this machine (keytool) at the first start.
 */
package co.pellavio.ontracktrackables.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServers {
    private static final String PASSWORD = "ontrack-stub";
    private static String base;
    private static StubState state;
    private static SSLContext sslContext;

    private StubServers() {
    }

    /**
     * Starts the backend once and returns its base URL ("https://127.0.0.1:port/"); later calls
     * return the same. Sets ontrack.url.base, ontrack.url.status and ontrack.url.directions, so it
     * must run before the app's WebServicesManager is first used (it reads them when loaded).
     */
    public static synchronized String start() {
        if (base != null) return base;
        try {
            sslContext = sslContextOfThisMachine();
            try (InputStream seed = StubServers.class.getResourceAsStream("/stub-seed.json")) {
                state = new StubState(seed);
            }
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            server.createContext("/", new StubBackend(state, url));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            StubRealtime.start(state, sslContext);
            System.setProperty("ontrack.url.base", url);
            System.setProperty("ontrack.url.status", url + "nws/api/page-message/last-log");
            System.setProperty("ontrack.url.directions", url + "maps/api/directions/json?");
            base = url;
            return base;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in backend did not start", e);
        }
    }

    /** The backend's data, for tests and the other stand-ins (starts the backend if needed). */
    public static StubState state() {
        start();
        return state;
    }

    /** The TLS context with this machine's certificate, for the other stand-in servers. */
    public static SSLContext sslContext() {
        start();
        return sslContext;
    }

    /**
     * Makes the key pair once per JVM (its file named by ontrack.stub.keystore, so every Robolectric
     * sandbox uses the same one) and installs the trust: the default HttpsURLConnection factory and
     * host names, the default SSLContext, and javax.net.ssl.trustStore for clients that build their
     * own context with the default trust (Pusher's WebSocket, OkHttp).
     */
    private static SSLContext sslContextOfThisMachine() throws Exception {
        String path = System.getProperty("ontrack.stub.keystore");
        if (path == null || !new File(path).exists()) {
            File dir = Files.createTempDirectory("ontrack-stub").toFile();
            File keystore = new File(dir, "stub.p12");
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stub", load(keystore).getCertificate("stub"));
            File truststore = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(truststore)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            path = keystore.getPath();
            System.setProperty("ontrack.stub.keystore", path);
            System.setProperty("javax.net.ssl.trustStore", truststore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        KeyStore keys = load(new File(path));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("127.0.0.1") || host.equals("localhost"));
        SSLContext.setDefault(context);
        return context;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
