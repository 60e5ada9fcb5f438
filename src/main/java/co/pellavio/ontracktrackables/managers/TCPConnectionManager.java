package co.pellavio.ontracktrackables.managers;

import android.location.Location;
import android.os.AsyncTask;

import co.pellavio.ontracktrackables.util.CRC16;
import co.pellavio.ontracktrackables.util.Convertions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Singleton that holds one socket to the tracking server and builds the binary packets sent over
 * it. Socket, streams, imeiSet and location are shared by pool threads and the main thread without
 * any locking.
 */
public class TCPConnectionManager {

    private static TCPConnectionManager instance = new TCPConnectionManager();

    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private Timer statusTimer;
    /**
     * Set to true only after the server answers the login packet with a 10-byte frame whose first
     * and last bytes match the head and tail markers. isConnected clears it whenever no socket is
     * held.
     */
    private boolean imeiSet;
    private Location location;

    private TCPConnectionManager() {

    }

    /**
     * Retorna la instancia del administrador de la conexion TCP hacia el servidor de rastreo GPS.
     *
     * @return La instancia del administrador de la conexion TCP hacia el servidor de rastreo GPS.
     */
    public static TCPConnectionManager getInstance() {
        return instance;
    }

    /**
     * Indica si el cliente esta conectado al servidor.
     *
     * @return Verdadero si el cliente se encuentra conectado al servidor.
     * De lo contrario, falso.
     */
    private boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, even after close(). This
        // returns false only after closeSocket or a failure handler has set socket to null.
        if (socket != null && socket.isConnected()) {
            return true;
        } else {
            // Clearing the flag here forces a new login packet once the connection is rebuilt.
            imeiSet = false;
            return false;
        }
    }

    /**
     * Cierra la conexion TCP hacia el servidor.
     */
    public void closeSocket() {
        if (statusTimer != null) {
            statusTimer.cancel();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {

        }
        socket = null;
        out = null;
        in = null;
    }

    /**
     * Conectarse al servidor para el reporte de la informacion del dispositivo GPS.
     */
    public void connectToServer() {
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Envia a traves de la conexion activa, el paquete de identificacion (Login Packet) para el
     * dispositivo representado por el imei.
     *
     * @param imei El numero de identificacion del dispositivo.
     */
    public void sendLoginPacketBytes(String imei) {
        new SendLoginPacketTask(imei).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Envia a traves de la conexion activa, el paquete con el informacion de la ubicacion del
     * dispositivo (Location Data Packet).
     */
    public void sendLocationDataPacketBytes() {
        new SendLocationDataPacketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Envia a traves de la conexion activa, el paquete con el estado del dispositivo (Status Packet).
     */
    public void sendStatusPacketBytes() {
        // Status is sent only after a successful login. The status timer calls this every three
        // minutes and skips silently otherwise.
        if (isConnected() && imeiSet) {
            new SendStatusPacketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Arma el paquete de login (Login Packet) a partir del imei, para que sea enviado al servidor
     * a traves de la conexion de socket activa.
     *
     * @param imei El numero identificador del dispositivo GPS.
     * @return Un arreglo de bytes que representa el paquete de identificacion (Login Packet).
     */
    private byte[] getLoginPacketBytes(String imei) {
        String protocolNumber = "01";
        // El imei se completa con un cero a la izquierda.
        String tmpPacket = "0D" + protocolNumber + "0" + imei + "0001";
        byte[] head = Convertions.hexStringToByteArray("7878");
        byte[] tail = Convertions.hexStringToByteArray("0D0A");
        byte[] packet = Convertions.hexStringToByteArray(tmpPacket);
        // The CRC covers the body only, not the head bytes.
        byte[] crc = CRC16.calculateCRC16(packet);
        // For a 15-digit imei the body is 2+2+1+15+4 = 24 hex digits, which is 12 bytes filling
        // hex[2..13]. That leaves the CRC at 14–15 and the tail at 16–17. Any other imei length
        // breaks this fixed layout.
        int packetLength = 18;
        byte[] hex = new byte[packetLength];
        hex[0] = head[0];
        hex[1] = head[1];
        for (int i = 0; i < packet.length; i++) {
            hex[i + 2] = packet[i];
        }
        hex[14] = crc[0];
        hex[15] = crc[1];
        hex[16] = tail[0];
        hex[17] = tail[1];
        return hex;
    }

    /**
     * Arma el paquete con la información de la ubicación del dispositivo (Location/Data Packet) a
     * partir de la ubicacion obtenida, para que sea enviado al servidor a traves de la
     * conexion de socket activa.
     *
     * @return El arreglo de bytes que representa el paquete con la informacion de la ubicacion del
     * dispositivo (Location Data Packet).
     */
    private byte[] getLocationDataPacketBytes() {
        byte[] head = Convertions.hexStringToByteArray("7878");
        byte[] tail = Convertions.hexStringToByteArray("0D0A");
        byte[] protocol = Convertions.hexStringToByteArray("1F12");
        DateTime now = DateTime.now();
        // The timestamp is always sent in the Asia/Shanghai zone, whatever the device zone is.
        DateTimeZone cstZone = DateTimeZone.forID("Asia/Shanghai");
        DateTime cstTime = now.withZone(cstZone);
        String tmpYear = Integer.toHexString(cstTime.getYear() - 2000);
        String tmpMonth = Integer.toHexString(cstTime.getMonthOfYear());
        String tmpDay = Integer.toHexString(cstTime.getDayOfMonth());
        String tmpHour = Integer.toHexString(cstTime.getHourOfDay());
        String tmpMinute = Integer.toHexString(cstTime.getMinuteOfHour());
        String tmpSecond = Integer.toHexString(cstTime.getSecondOfMinute());
        // Each field is padded to two hex digits so that it converts to exactly one byte, e.g.
        // hour 13 gives "d", which becomes "0d". The year is sent as an offset from 2000.
        if (tmpYear.length() == 1) {
            tmpYear = "0" + tmpYear;
        }
        if (tmpMonth.length() == 1) {
            tmpMonth = "0" + tmpMonth;
        }
        if (tmpDay.length() == 1) {
            tmpDay = "0" + tmpDay;
        }
        if (tmpHour.length() == 1) {
            tmpHour = "0" + tmpHour;
        }
        if (tmpMinute.length() == 1) {
            tmpMinute = "0" + tmpMinute;
        }
        if (tmpSecond.length() == 1) {
            tmpSecond = "0" + tmpSecond;
        }
        String tmpDateTime = tmpYear+tmpMonth+tmpDay+tmpHour+tmpMinute+tmpSecond;
        byte[] dateTime = Convertions.hexStringToByteArray(tmpDateTime);
        int numberOfSatellites = DeviceManager.getInstance().getNumberOfSatellites();
        // The upper nibble is fixed at C. Only counts from 0 to 15 give the single byte used at
        // hex[8].
        String tmpSatellites = "C" + Integer.toHexString(numberOfSatellites);
        byte[] satellitesNumber = Convertions.hexStringToByteArray(tmpSatellites);
        double latitude = location.getLatitude();
        // The sign is dropped here, and the hemisphere is carried in the course bits instead.
        if (location.getLatitude() < 0.0d) {
            latitude = latitude * (-1.0d);
        }
        // The cast binds before *60, so whole degrees times 60 plus the fraction times 60 gives
        // total minutes. Multiplying by 30000 then scales it: 4.5° is 270 minutes, which gives
        // 8,100,000, or "7B98A0".
        double latitudeOptimized = Integer.valueOf((int) latitude * 60).doubleValue() + (latitude - (double) ((int) latitude)) * 60.0d;
        String tmpLatitude = Integer.toHexString((int) (latitudeOptimized * 30000.0d));
        double longitude = location.getLongitude();
        if (location.getLongitude() < 0.0d) {
            longitude = longitude * (-1.0d);
        }
        double longitudeOptimized = Integer.valueOf((int) longitude * 60).doubleValue() + (longitude - (double) ((int) longitude)) * 60.0d;
        String tmpLongitude = Integer.toHexString((int) (longitudeOptimized * 30000.0d));
        // Padding to 8 hex digits yields exactly 4 bytes, e.g. "7B98A0" becomes "007B98A0".
        while (tmpLatitude.length() < 8) {
            tmpLatitude = "0" + tmpLatitude;
        }
        while (tmpLongitude.length() < 8) {
            tmpLongitude = "0" + tmpLongitude;
        }
        byte[] latitudeNumber = Convertions.hexStringToByteArray(tmpLatitude);
        byte[] longitudeNumber = Convertions.hexStringToByteArray(tmpLongitude);
        // Speed is converted from m/s to km/h: 10 m/s gives 36, which is "24". The value must stay
        // below 256 to fit the single byte at hex[17].
        String tmpSpeed = Integer.toHexString((int) ((double) location.getSpeed() * 3.6d));
        if (tmpSpeed.length() == 1) {
            tmpSpeed = "0" + tmpSpeed;
        }
        byte[] gpsSpeed = Convertions.hexStringToByteArray(tmpSpeed);
        String tmpCourse = Integer.toHexString((int) location.getBearing());
        String bearing = Integer.toBinaryString((int) location.getBearing());
        boolean isWestLongitude = location.getLongitude() < 0.0d;
        boolean isSouthLatitude = location.getLatitude() < 0.0d;
        // The bearing is widened to 10 binary digits. Its top two go to the high course byte and
        // the other eight to the low byte.
        while (bearing.length() < 10) {
            bearing = "0" + bearing;
        }
        // The high byte is 0011, then the isWestLongitude bit, then the inverse of
        // isSouthLatitude, then bearing bits 9 and 8. For bearing 300 (0100101100) with both flags
        // false, this gives 00110101 = 0x35, with a low byte of 00101100 = 0x2C.
        String binaryCourseString = "0011" + (isWestLongitude ? "1" : "0") + (isSouthLatitude ? "0" : "1") + bearing.charAt(0) + bearing.charAt(1);
        String bearing_2 = "";
        for (int i = 2; i < bearing.length(); i++) {
            bearing_2 += bearing.charAt(i);
        }
        String tmpCourseHigh = Integer.toHexString(Integer.parseInt(binaryCourseString, 2));
        if (tmpCourseHigh.length() == 1) {
            tmpCourseHigh = "0" + tmpCourseHigh;
        }
        String tmpCourseLow = Integer.toHexString(Integer.parseInt(bearing_2, 2));
        if (tmpCourseLow.length() == 1) {
            tmpCourseLow = "0" + tmpCourseLow;
        }
        tmpCourse = tmpCourseHigh + tmpCourseLow;
        byte[] course = Convertions.hexStringToByteArray(tmpCourse);
        // These 10 bytes fill hex[20..29].
        byte[] reserved = Convertions.hexStringToByteArray("00000000000000000001");
        // The body is protocol 2 + date 6 + satellites 1 + latitude 4 + longitude 4 + speed 1 +
        // course 2 = 20 bytes, plus 10 reserved bytes.
        int packetLength = 30;
        byte[] hex = new byte[packetLength];

        hex[0] = protocol[0];
        hex[1] = protocol[1];
        hex[2] = dateTime[0];
        hex[3] = dateTime[1];
        hex[4] = dateTime[2];
        hex[5] = dateTime[3];
        hex[6] = dateTime[4];
        hex[7] = dateTime[5];
        hex[8] = satellitesNumber[0];
        hex[9] = latitudeNumber[0];
        hex[10] = latitudeNumber[1];
        hex[11] = latitudeNumber[2];
        hex[12] = latitudeNumber[3];
        hex[13] = longitudeNumber[0];
        hex[14] = longitudeNumber[1];
        hex[15] = longitudeNumber[2];
        hex[16] = longitudeNumber[3];
        hex[17] = gpsSpeed[0];
        hex[18] = course[0];
        hex[19] = course[1];
        int j = 20;
        for (int i = 0; i < reserved.length; i++) {
            hex[i + j] = reserved[i];
        }
        // The CRC is computed over the 30-byte body before the head is added.
        byte[] crc = CRC16.calculateCRC16(hex);
        byte[] data = hex;

        // The frame is 2 head + 30 body + 2 CRC + 2 tail bytes.
        packetLength = 36;
        hex = new byte[packetLength];

        hex[0] = head[0];
        hex[1] = head[1];
        for (int i = 0; i < 30; i++) {
            hex[i + 2] = data[i];
        }
        hex[32] = crc[0];
        hex[33] = crc[1];
        hex[34] = tail[0];
        hex[35] = tail[1];

        for (byte b : hex) {
            String.format("%02X ", b);
        }

        return hex;
    }

    /**
     * Arma el paquete con el estado del dispositivo (Status Packet), para que sea enviado al
     * servidor a traves de la conexion de socket activa.
     *
     * @return El arreglo que representa el paquete con el estado del dispositivo (Status Packet).
     */
    private byte[] getStatusPacketBytes() {
        byte[] head = Convertions.hexStringToByteArray("7878");
        byte[] tail = Convertions.hexStringToByteArray("0D0A");
        byte[] protocol = Convertions.hexStringToByteArray("0A13");
        // Terminal info is built as 8 binary digits: 0, the GPS bit, three alarm bits, the charge
        // bit, then 00. For example, GPS on, level 1 and charging give 01011100.
        String tmpTerminalInfo = "0";
        int gpsMode = DeviceManager.getInstance().getGPSMode();
        if (gpsMode == 0) {
            tmpTerminalInfo += "0";
        } else {
            tmpTerminalInfo += "1";
        }
        int batteryLevel = 0;
        float batteryVoltage = DeviceManager.getInstance().getBatteryVoltage();
        // Values outside 1–100, or falling between the ranges such as 10.5, leave the level at 0.
        if ((batteryVoltage >= 1.0f) && (batteryVoltage <= 10.0f)) {
            batteryLevel = 1;
        } else if ((batteryVoltage >= 11.0f) && (batteryVoltage <= 20.0f)) {
            batteryLevel = 2;
        } else if ((batteryVoltage >= 21.0f) && (batteryVoltage <= 40.0f)) {
            batteryLevel = 3;
        } else if ((batteryVoltage >= 41.0f) && (batteryVoltage <= 60.0f)) {
            batteryLevel = 4;
        } else if ((batteryVoltage >= 61.0f) && (batteryVoltage <= 90.0f)) {
            batteryLevel = 5;
        } else if ((batteryVoltage >= 91.0f) && (batteryVoltage <= 100.0f)) {
            batteryLevel = 6;
        }

        if (batteryLevel == 1) {
            tmpTerminalInfo += "011";
        } else {
            tmpTerminalInfo += "000";
        }
        int chargeState = 0;

        if (DeviceManager.getInstance().isBatteryCharging()) {
            chargeState = 1;
        }
        tmpTerminalInfo += "" + chargeState + "00";
        int voltageLevel = batteryLevel;
        int signalStrength = 0;
        int gsmSignalStrength = DeviceManager.getInstance().getGsmSignalStrength();
        // Values outside 0–31 leave the signal level at 0.
        if ((gsmSignalStrength >= 0) && (gsmSignalStrength <= 7)) {
            signalStrength = 1;
        } else if ((gsmSignalStrength >= 8) && (gsmSignalStrength <= 15)) {
            signalStrength = 2;
        } else if ((gsmSignalStrength >= 16) && (gsmSignalStrength <= 23)) {
            signalStrength = 3;
        } else if ((gsmSignalStrength >= 24) && (gsmSignalStrength <= 31)) {
            signalStrength = 4;
        }

        // The binary string is parsed to hex, e.g. "01011100" becomes "5c".
        tmpTerminalInfo = String.format("%02x", Integer.parseInt(tmpTerminalInfo, 2));

        // Informacion del terminal, nivel de voltaje, senal GSM, alarma e idioma.
        byte[] statusInfo = Convertions.hexStringToByteArray(tmpTerminalInfo + "0" + voltageLevel + "0" + signalStrength + "00020000");

        // The body is 2 protocol bytes plus 7 status bytes.
        int packetLength = 9;
        byte[] hex = new byte[packetLength];

        hex[0] = protocol[0];
        hex[1] = protocol[1];
        for (int i = 0; i < statusInfo.length; i++) {
            hex[i + 2] = statusInfo[i];
        }

        // The CRC covers the 9-byte body only.
        byte[] crc = CRC16.calculateCRC16(hex);
        byte[] data = hex;

        packetLength = 15;
        hex = new byte[packetLength];

        hex[0] = head[0];
        hex[1] = head[1];
        for (int i = 0; i < 9; i++) {
            hex[i + 2] = data[i];
        }
        hex[11] = crc[0];
        hex[12] = crc[1];
        hex[13] = tail[0];
        hex[14] = tail[1];

        for (byte b : hex) {
            String.format("%02X ", b);
        }

        return hex;
    }

    /**
     * The location is stored first because the location task reads this field when it runs.
     */
    public void onLocationChanged(Location newLocation, String imei) {
        location = newLocation;

        // The three tasks run in parallel on the pool with no ordering. Login and location can
        // find out still null while the connection is being opened, and then send nothing. The
        // next location update retries.
        if (!isConnected()) {
            connectToServer();
        }

        if (!imeiSet) {
            sendLoginPacketBytes(imei);
        }

        sendLocationDataPacketBytes();
    }

    /**
     * Tarea que envia el paquete con la informacion de la ubicacion del dispositivo (Location/Data
     * Packet) al servidor a traves de la conexion TCP activa.
     */
    public class SendLocationDataPacketTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                DataOutputStream stream = out;
                if (stream != null) {
                    // Enviar información de localización al servidor con el paquete Location/Data Packet.
                    stream.write(getLocationDataPacketBytes());
                    OnTrackManager.getInstance().setLastLocationChangedUpdate(System.currentTimeMillis());
                }
            } catch (IOException e) {
                // Setting socket to null makes isConnected false, so the next location update
                // reconnects and logs in again.
                closeSocket();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Tarea que envia el paquete con el estado del dispositivo (Status Packet) al servidor
     * a traves de la conexion TCP activa.
     */
    public class SendStatusPacketTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (out != null) {
                    // Enviar el estado del dispositivo al servidor con el paquete Status Packet.
                    out.write(getStatusPacketBytes());
                }
            } catch (Exception e) {
                // Any exception, not only I/O, drops the connection state here.
                closeSocket();
            }
            return null;
        }
    }

    /**
     * Tarea que envia el paquete de Login (Login de identificacion - Login Packet) al servidor
     * a traves de la conexion TCP activa.
     */
    public class SendLoginPacketTask extends AsyncTask<Void, Void, Void> {

        private String imei;

        public SendLoginPacketTask(String newImei) {
            imei = newImei;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (out != null) {
                    // Enviar información de identificación al servidor con el paquete Login Packet.
                    out.write(getLoginPacketBytes(imei));
                    // Recibe información de identificacion exitosa.
                    byte[] bytes = new byte[10];
                    // A single read may return fewer than 10 bytes. Anything other than exactly 10
                    // bytes with matching markers leaves imeiSet false.
                    int read = in.read(bytes);
                    if (read == 10) {
                        // The values 120, 120, 13 and 10 are the bytes of the head "7878" and tail
                        // "0D0A" used when sending.
                        if (Byte.valueOf(bytes[0]).intValue() == 120 && Byte.valueOf(bytes[1]).intValue() == 120 && Byte.valueOf(bytes[8]).intValue() == 13 && Byte.valueOf(bytes[9]).intValue() == 10) {
                            imeiSet = true;
                        }
                    }
                }
            } catch (IOException e) {
                closeSocket();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the main thread whether or not login succeeded. The old timer is
            // cancelled so only one status timer exists. The first status is sent at once, then
            // every 180,000 ms.
            if (statusTimer != null) {
                statusTimer.cancel();
            }
            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    sendStatusPacketBytes();
                }
            }, 0, 3 * 60 * 1000);
        }
    }

    /**
     * Tarea que conecta por socket al servidor TCP.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The constructor blocks until the connection is made or fails, which is why it
                // runs on the pool.
                synchronized (TCPConnectionManager.this) {
                    if (socket != null) {
                        return null;
                    }
                    socket = new Socket(System.getProperty("ontrack.tcp.host", "203.0.113.10"), Integer.getInteger("ontrack.tcp.port", 9999));
                    out = new DataOutputStream(socket.getOutputStream());
                    in = new DataInputStream(socket.getInputStream());
                }
            } catch (IOException e) {
                closeSocket();
            }
            return null;
        }
    }
}
