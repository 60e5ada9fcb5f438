/*
 * Stand-in for the GPS-tracker server (GT06 frames over TCP, on this machine): answers the login
 * packet with its ack, drops a frame whose CRC-16/X-25 is wrong together with its connection,
 * stores each position of a location packet (0x12) in StubState, so that w-s-location/last-points
 * answers with it, and raises a voltage_level alarm when a status packet (0x13) turns to low battery.
 */
package co.pellavio.ontracktrackables.stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;

public class StubGt06Server {

    private final StubState state;
    private final ServerSocket server;

    public StubGt06Server(StubState state, int port) throws IOException {
        this.state = state;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    public int port() { return server.getLocalPort(); }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body, "gt06-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
        }
    }

    /** One device: frames 78 78 | LEN | PROTO | payload | SERIAL(2) | CRC(2) | 0D 0A; LEN counts PROTO..CRC, the CRC covers LEN..SERIAL. */
    private void serve(Socket socket) {
        String imei = null;
        boolean lowBattery = false;
        int voltage = 0; // level of the last status packet
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                if (in.readUnsignedByte() != 0x78 || in.readUnsignedByte() != 0x78) return;
                int length = in.readUnsignedByte();
                if (length < 5) return;
                byte[] f = new byte[length + 1]; // LEN..CRC
                f[0] = (byte) length;
                in.readFully(f, 1, length);
                if (in.readUnsignedByte() != 0x0D || in.readUnsignedByte() != 0x0A || crc(f, 0, length - 1) != u16(f, length - 1)) return;
                int protocol = f[1] & 0xFF;
                if (protocol == 0x01 && length == 0x0D) { // login: IMEI as 8 BCD bytes, "0" + 15 digits
                    StringBuilder digits = new StringBuilder();
                    for (int i = 2; i < 10; i++) digits.append(String.format("%02x", f[i]));
                    imei = digits.substring(1);
                    out.write(ack(protocol, u16(f, length - 3)));
                } else if (protocol == 0x12 && length >= 0x1F && imei != null) {
                    storePosition(imei, f);
                } else if (protocol == 0x13 && length >= 0x0A && imei != null) { // terminal info bits 5-3: 011 = low battery
                    boolean low = ((f[2] & 0xFF) >> 3 & 7) == 3;
                    if (low && !lowBattery) raiseLowBattery(imei, voltage, f[3]);
                    lowBattery = low;
                    voltage = f[3];
                }
            }
        } catch (IOException gone) {
        }
    }

    /** Location: date(6, Asia/Shanghai) satellites(low nibble) lat(4) lon(4) speed(1) course(2); degrees = value / 1,800,000. */
    private void storePosition(String imei, byte[] f) {
        LocalDateTime time = LocalDateTime.of(2000 + f[2], f[3], f[4], f[5], f[6], f[7]);
        double latitude = (u16(f, 9) * 65536L + u16(f, 11)) / 1800000.0;
        double longitude = (u16(f, 13) * 65536L + u16(f, 15)) / 1800000.0;
        int course = u16(f, 18);
        if ((course & 0x0400) == 0) latitude = -latitude;  // bit 10 set: north
        if ((course & 0x0800) != 0) longitude = -longitude; // bit 11 set: west
        state.storePosition(imei, latitude, longitude, f[17] & 0xFF, course & 0x3FF, f[8] & 0x0F,
                time.atZone(ZoneId.of("Asia/Shanghai")).toInstant());
    }

    private void raiseLowBattery(String imei, int fromLevel, int toLevel) {
        List<JSONObject> at = state.positions(imei);
        double latitude = at.isEmpty() ? 0 : at.get(0).optDouble("latitude");
        double longitude = at.isEmpty() ? 0 : at.get(0).optDouble("longitude");
        state.raiseAlarm(imei, "voltage_level", 1, fromLevel, toLevel, latitude, longitude, StubState.now());
    }

    private static byte[] ack(int protocol, int serial) {
        byte[] a = {0x78, 0x78, 0x05, (byte) protocol, (byte) (serial >> 8), (byte) serial, 0, 0, 0x0D, 0x0A};
        int crc = crc(a, 2, 4);
        a[6] = (byte) (crc >> 8);
        a[7] = (byte) crc;
        return a;
    }

    private static int u16(byte[] b, int at) { return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF); }

    /** CRC-16/X-25 (CRC-ITU): reflected 0x8408, init 0xFFFF, result inverted. */
    static int crc(byte[] data, int from, int count) {
        int crc = 0xFFFF;
        for (int i = from; i < from + count; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
        }
        return ~crc & 0xFFFF;
    }
}
