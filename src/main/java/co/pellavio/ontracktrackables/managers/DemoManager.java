/*
 * Builds fixed-layout binary packets for login, location and status, and writes them over one TCP
 * socket to a tracking server on behalf of the selected vehicle's tracking device.
 * onLocationChanged updates the screens and the stored point, then sendPoint queues connect, login
 * and location tasks on one worker thread, so they run in that order. The socket, streams, imeiSet
 * and lastTrackedPoint are shared by the main thread, the worker and the status timer. A
 * well-formed login reply sets imeiSet. When the login task finishes, it starts a timer that sends
 * status packets while the connection and login hold, and closeSocket resets all of this.
 */
package co.pellavio.ontracktrackables.managers;

import android.location.Location;
import android.os.AsyncTask;

import co.pellavio.ontracktrackables.activities.MainActivity;
import co.pellavio.ontracktrackables.activities.MapActivity;
import co.pellavio.ontracktrackables.entities.TrackedPoint;
import co.pellavio.ontracktrackables.util.CRC16;
import co.pellavio.ontracktrackables.util.Convertions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DemoManager {
    private static DemoManager instance = new DemoManager();
    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private Timer statusTimer;
    /**
     * True once the server answers a login packet with a well-formed reply. It is cleared by
     * closeSocket and by isConnected when no socket is connected, and it gates status packets.
     */
    private boolean imeiSet;
    /**
     * Read by getLocationDataPacketBytes when the location task runs, so onLocationChanged must
     * set it before any location packet is built.
     */
    private TrackedPoint lastTrackedPoint;
    /**
     * A single worker thread, so connect, login and location tasks submitted one after another run
     * in submission order.
     */
    private final Executor taskExecutor = Executors.newSingleThreadExecutor();

    private DemoManager() {

    }

    public static DemoManager getInstance() {
        return instance;
    }

    /**
     * Besides reporting, this clears imeiSet whenever there is no connected socket, so the next
     * sendPoint logs in again after reconnecting.
     */
    private boolean isConnected() {
        if (socket == null || !socket.isConnected()) {
            imeiSet = false;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancels the status timer, closes the socket while ignoring close errors, and nulls both
     * streams. Tasks that later find out null write nothing until a new connect succeeds.
     */
    public void closeSocket() {
        if (statusTimer != null)
            statusTimer.cancel();

        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {

        }
        socket = null;
        out = null;
        in = null;
        imeiSet = false;
    }

    public void connectToServer() {
        new ConnectTask().executeOnExecutor(taskExecutor);
    }

    public void sendLoginPacketBytes() {
        new SendLoginPacketTask().executeOnExecutor(taskExecutor);
    }

    public void sendLocationDataPacketBytes() {
        new SendLocationDataPacketTask().executeOnExecutor(taskExecutor);
    }

    /**
     * Sends only after a connected socket and a successful login. These tasks go to the shared
     * thread pool, not the ordered worker.
     */
    public void sendStatusPacketBytes() {
        if (isConnected() && imeiSet)
            new SendStatusPacketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The 18 bytes are laid out as the header at 0-1, the 12 content bytes at 2-13, the CRC at
     * 14-15 and the end marker at 16-17.
     */
    private byte[] getLoginPacketBytes() {
        byte[] loginPacketBytes;
        byte[] CRCResult;
        byte[] bytes;
        String packetLength = "0D";
        String protocolNumber = "01";
        String openingHeader = "7878";
        String endMarker = "0D0A";
        String languageServerCode = "0001";

        // The content must decode to 12 bytes, that is 2+2+16+4 hex digits, so the IMEI with its
        // leading 0 has to be 16 digits, which a 15-digit IMEI gives.
        String imei = "0"
                + OnTrackManager.getInstance().getSelectedVehicle().getTrackingDevice().getImei();
        String content = packetLength + protocolNumber + imei + languageServerCode;
        byte[] openingHeaderBytes = Convertions.hexStringToByteArray(openingHeader);
        byte[] endMarkerBytes = Convertions.hexStringToByteArray(endMarker);
        byte[] contentBytes = Convertions.hexStringToByteArray(content);
        // The CRC covers only the content bytes, not the header or end marker.
        CRCResult = CRC16.calculateCRC16(contentBytes);

        loginPacketBytes = new byte[18];
        loginPacketBytes[0] = openingHeaderBytes[0];
        loginPacketBytes[1] = openingHeaderBytes[1];
        for (int i = 0; i < contentBytes.length; i++)
            loginPacketBytes[i + 2] = contentBytes[i];
        loginPacketBytes[14] = CRCResult[0];
        loginPacketBytes[15] = CRCResult[1];
        loginPacketBytes[16] = endMarkerBytes[0];
        loginPacketBytes[17] = endMarkerBytes[1];

        bytes = loginPacketBytes;

        return bytes;
    }

    private byte[] getLocationDataPacketBytes() {
        byte[] locationPacketBytes;
        byte[] CRCResult;
        byte[] bytes;

        String packetLength = "1F";
        String protocolNumber = "12";
        String openingHeader = "7878";
        String endMarker = "0D0A";

        byte[] openingHeaderBytes = Convertions.hexStringToByteArray(openingHeader);
        byte[] endMarkerBytes = Convertions.hexStringToByteArray(endMarker);
        byte[] protocolNumberBytes = Convertions.hexStringToByteArray(packetLength + protocolNumber);

        // Time is taken in the Asia/Shanghai zone, and each field becomes one byte, with the year
        // counted from 2000. For example, minute 45 gives hex 2d, while minute 5 gives 5 and is
        // padded to 05 below.
        DateTime dateTime = DateTime.now().withZone(DateTimeZone.forID("Asia/Shanghai"));
        String year = Integer.toHexString(dateTime.getYear() - 2000);
        String month = Integer.toHexString(dateTime.getMonthOfYear());
        String day = Integer.toHexString(dateTime.getDayOfMonth());
        String hours = Integer.toHexString(dateTime.getHourOfDay());
        String minutes = Integer.toHexString(dateTime.getMinuteOfHour());
        String seconds = Integer.toHexString(dateTime.getSecondOfMinute());

        if (year.length() == 1)
            year = "0" + year;
        if (month.length() == 1)
            month = "0" + month;
        if (day.length() == 1)
            day = "0" + day;
        if (hours.length() == 1)
            hours = "0" + hours;
        if (minutes.length() == 1)
            minutes = "0" + minutes;
        if (seconds.length() == 1)
            seconds = "0" + seconds;

        String dateTimeString = year + month + day + hours + minutes + seconds;
        byte[] dateTimeBytes = Convertions.hexStringToByteArray(dateTimeString);

        int numberOfSatellitesInt = DeviceManager.getInstance().getNumberOfSatellites();
        // DeviceManager caps the count at 15, so it is one hex digit and C plus that digit forms
        // one byte. For example, 10 satellites gives Ca.
        String numberOfSatellites = "C" + Integer.toHexString(numberOfSatellitesInt);

        byte[] numberOfSatellitesBytes = Convertions.hexStringToByteArray(numberOfSatellites);

        // Coordinates are encoded as absolute minutes multiplied by 30000
        TrackedPoint lastTrackedPoint = this.lastTrackedPoint;
        double lat1 = lastTrackedPoint.getLocation().latitude;

        // The sign is dropped here and sent instead as a hemisphere flag in the course word.
        if (lastTrackedPoint.getLocation().latitude < 0) {
            lat1 *= -1;
        }

        // Example for latitude 12.5: the whole 12 degrees become 720 minutes and the 0.5 fraction
        // 30 minutes. Then 750 × 30000 = 22500000, which is hex 15752a0, padded to 015752a0 below.
        int lat2 = (int) lat1;
        lat1 -= lat2;

        lat2 *= 60;
        lat1 *= 60;
        lat1 += lat2;

        lat1 *= 30000;
        lat2 = (int) lat1;

        String lat = Integer.toHexString(lat2);

        double lon1 = lastTrackedPoint.getLocation().longitude;

        if (lastTrackedPoint.getLocation().longitude < 0) {
            lon1 *= -1;
        }

        int lon2 = (int) lon1;
        lon1 -= lon2;

        lon2 *= 60;
        lon1 *= 60;
        lon1 += lon2;

        lon1 *= 30000;
        lon2 = (int) lon1;

        String lon = Integer.toHexString(lon2);

        // Padding to eight hex digits makes each coordinate exactly four bytes.
        int missingBlanks = 8 - lat.length();
        for (int i = 0; i < missingBlanks; i++)
            lat = "0" + lat;

        missingBlanks = 8 - lon.length();
        for (int i = 0; i < missingBlanks; i++)
            lon = "0" + lon;

        byte[] latitudeBytes = Convertions.hexStringToByteArray(lat);
        byte[] longitudeBytes = Convertions.hexStringToByteArray(lon);

        // Speed fills one byte, padded to two hex digits.
        int speedInt = lastTrackedPoint.getSpeed();
        String speedHex = Integer.toHexString(speedInt);
        if (speedHex.length() == 1)
            speedHex = "0" + speedHex;
        byte[] speedBytes = Convertions.hexStringToByteArray(speedHex);

        int bearingInt = lastTrackedPoint.getBearing();
        String bearingHex = Integer.toHexString(bearingInt);
        // The bearing is padded to 10 binary digits. Its top two bits go into the first course
        // byte and the other eight into the second.
        String bearingBinary = Integer.toBinaryString(bearingInt);
        missingBlanks = 10 - bearingBinary.length();
        for (int i = 0; i < missingBlanks; i++)
            bearingBinary = "0" + bearingBinary;

        // Course word: status bits, hemisphere flags and the 10-bit bearing
        String leftBytesCourseBinary = "0011";
        // A 1 here marks western longitude, and the next bit is 1 for northern latitude.
        String eastOrWest = "0";
        if (lastTrackedPoint.getLocation().longitude < 0)
            eastOrWest = "1";
        leftBytesCourseBinary += eastOrWest;
        String northOrSouth = "1";
        if (lastTrackedPoint.getLocation().latitude < 0)
            northOrSouth = "0";
        leftBytesCourseBinary += northOrSouth;
        leftBytesCourseBinary += bearingBinary.charAt(0);
        leftBytesCourseBinary += bearingBinary.charAt(1);

        String rightBytesCourseBinary = "";
        for (int i = 2; i < bearingBinary.length(); i++)
            rightBytesCourseBinary += bearingBinary.charAt(i);

        // Example: bearing 300 pads to 0100101100. North and east give a first byte of 00110101
        // (35) and a second of 00101100 (2c), so the course is 352c.
        String leftBytesCourse = Integer.toHexString(Integer.parseInt(leftBytesCourseBinary, 2));
        String rightBytesCourse = Integer.toHexString(Integer.parseInt(rightBytesCourseBinary, 2));

        if (leftBytesCourse.length() == 1)
            leftBytesCourse = "0" + leftBytesCourse;

        if (rightBytesCourse.length() == 1)
            rightBytesCourse = "0" + rightBytesCourse;

        String course = leftBytesCourse + rightBytesCourse;
        byte[] courseBytes = Convertions.hexStringToByteArray(course);

        String mcc = "0000";
        String mnc = "00";
        String lac = "0000";
        String cellId = "000000";
        String serialNumber = "0001";
        // Every field is zero except a serial number of 1. That makes 10 bytes, which fill content
        // bytes 20-29.
        String fixed = mcc + mnc + lac + cellId + serialNumber;
        byte[] fixedBytes = Convertions.hexStringToByteArray(fixed);

        // The 30 content bytes are length and protocol 2, time 6, satellites 1, latitude 4,
        // longitude 4, speed 1, course 2 and fixed fields 10.
        byte[] contentBytes = new byte[30];
        contentBytes[0] = protocolNumberBytes[0];
        contentBytes[1] = protocolNumberBytes[1];
        contentBytes[2] = dateTimeBytes[0];
        contentBytes[3] = dateTimeBytes[1];
        contentBytes[4] = dateTimeBytes[2];
        contentBytes[5] = dateTimeBytes[3];
        contentBytes[6] = dateTimeBytes[4];
        contentBytes[7] = dateTimeBytes[5];
        contentBytes[8] = numberOfSatellitesBytes[0];
        contentBytes[9] = latitudeBytes[0];
        contentBytes[10] = latitudeBytes[1];
        contentBytes[11] = latitudeBytes[2];
        contentBytes[12] = latitudeBytes[3];
        contentBytes[13] = longitudeBytes[0];
        contentBytes[14] = longitudeBytes[1];
        contentBytes[15] = longitudeBytes[2];
        contentBytes[16] = longitudeBytes[3];
        contentBytes[17] = speedBytes[0];
        contentBytes[18] = courseBytes[0];
        contentBytes[19] = courseBytes[1];
        for (int i = 0; i < fixedBytes.length; i++)
            contentBytes[i + 20] = fixedBytes[i];

        CRCResult = CRC16.calculateCRC16(contentBytes);

        // The 36 bytes are the header, the 30 content bytes at 2-31, the CRC at 32-33 and the end
        // marker at 34-35.
        locationPacketBytes = new byte[36];
        locationPacketBytes[0] = openingHeaderBytes[0];
        locationPacketBytes[1] = openingHeaderBytes[1];
        for (int i = 0; i < contentBytes.length; i++)
            locationPacketBytes[i + 2] = contentBytes[i];
        locationPacketBytes[32] = CRCResult[0];
        locationPacketBytes[33] = CRCResult[1];
        locationPacketBytes[34] = endMarkerBytes[0];
        locationPacketBytes[35] = endMarkerBytes[1];

        bytes = locationPacketBytes;

        for (int i = 0; i < bytes.length; i++) {
            String test = String.format("%02X ", bytes[i]);
        }

        return bytes;
    }

    private byte[] getStatusPacketBytes() {
        byte[] statusPacketBytes;
        byte[] CRCResult;
        byte[] bytes;

        String packetLength = "0A";
        String protocolNumber = "13";
        String openingHeader = "7878";
        String endMarker = "0D0A";

        byte[] openingHeaderBytes = Convertions.hexStringToByteArray(openingHeader);
        byte[] endMarkerBytes = Convertions.hexStringToByteArray(endMarker);
        byte[] protocolNumberBytes = Convertions.hexStringToByteArray(packetLength + protocolNumber);

        // Terminal information bits: GPS on, alarm bits, charging, then two zero bits
        String statusInformation = "0";

        // Any location mode other than 0 (off) sets the GPS bit.
        if (DeviceManager.getInstance().getGPSMode() != 0)
            statusInformation += "1";
        else
            statusInformation += "0";

        // DeviceManager returns a charge percentage, which is mapped to levels 1-6. For example,
        // 50 gives level 4, and 0 leaves level 0.
        float batteryPercentage = DeviceManager.getInstance().getBatteryVoltage();

        int levelOfBatteryPower = 0;

        if (batteryPercentage >= 1 && batteryPercentage <= 10)
            levelOfBatteryPower = 1;
        else if (batteryPercentage >= 11 && batteryPercentage <= 20)
            levelOfBatteryPower = 2;
        else if (batteryPercentage >= 21 && batteryPercentage <= 40)
            levelOfBatteryPower = 3;
        else if (batteryPercentage >= 41 && batteryPercentage <= 60)
            levelOfBatteryPower = 4;
        else if (batteryPercentage >= 61 && batteryPercentage <= 90)
            levelOfBatteryPower = 5;
        else if (batteryPercentage >= 91 && batteryPercentage <= 100)
            levelOfBatteryPower = 6;

        // Only the lowest level sets the three alarm bits.
        if (levelOfBatteryPower == 1)
            statusInformation += "011";
        else
            statusInformation += "000";

        if (DeviceManager.getInstance().isBatteryCharging())
            statusInformation += "1";
        else
            statusInformation += "0";

        statusInformation += "00";

        // The eight bits become one byte, followed by the level byte. For example, GPS on, level 4
        // and not charging gives 01000000, so the result is 4004.
        String statusInformationHex = String.format("%02x", Integer.parseInt(statusInformation, 2)) + "0" + levelOfBatteryPower;

        int gsmSignalStrength = DeviceManager.getInstance().getGsmSignalStrength();

        int gsmSignalStrengthLevel = 0;

        // Values 0-31 map to levels 1-4, so 12 gives 2. Any other value, such as the 99 Android
        // reports when strength is unknown, leaves level 0.
        if (gsmSignalStrength >= 0 && gsmSignalStrength <= 7)
            gsmSignalStrengthLevel = 1;
        else if (gsmSignalStrength >= 8 && gsmSignalStrength <= 15)
            gsmSignalStrengthLevel = 2;
        else if (gsmSignalStrength >= 16 && gsmSignalStrength <= 23)
            gsmSignalStrengthLevel = 3;
        else if (gsmSignalStrength >= 24 && gsmSignalStrength <= 31)
            gsmSignalStrengthLevel = 4;

        String gsmSignalStrengthHex = "0" + gsmSignalStrengthLevel;

        String textualInformation = "00020000";
        // Seven bytes: status, battery level, GSM level and four fixed bytes. They go into content
        // bytes 2-8.
        byte[] informationBytes = Convertions.hexStringToByteArray(statusInformationHex + gsmSignalStrengthHex + textualInformation);

        byte[] contentBytes = new byte[9];
        contentBytes[0] = protocolNumberBytes[0];
        contentBytes[1] = protocolNumberBytes[1];

        for (int i = 0; i < informationBytes.length; i++)
            contentBytes[i + 2] = informationBytes[i];

        CRCResult = CRC16.calculateCRC16(contentBytes);

        // The 15 bytes are the header, the 9 content bytes at 2-10, the CRC at 11-12 and the end
        // marker at 13-14.
        statusPacketBytes = new byte[15];
        statusPacketBytes[0] = openingHeaderBytes[0];
        statusPacketBytes[1] = openingHeaderBytes[1];
        for (int i = 0; i < contentBytes.length; i++)
            statusPacketBytes[i + 2] = contentBytes[i];
        statusPacketBytes[11] = CRCResult[0];
        statusPacketBytes[12] = CRCResult[1];
        statusPacketBytes[13] = endMarkerBytes[0];
        statusPacketBytes[14] = endMarkerBytes[1];

        bytes = statusPacketBytes;

        for (int i = 0; i < bytes.length; i++) {
            String test = String.format("%02X ", bytes[i]);
        }

        return bytes;
    }

    /**
     * For each new point, this notifies the map screen, updates OnTrackManager's location, may
     * open the map and shows the speed. It then stores the point and, outside training mode, sends
     * it.
     */
    public void onLocationChanged(TrackedPoint trackedPoint) {
        if (ApplicationManager.getOnTrackListener() instanceof MapActivity)
            ApplicationManager.getOnTrackListener().locationChanged(trackedPoint.getLocation(), trackedPoint.getBearing());

        Location location = new Location("");
        location.setLatitude(trackedPoint.getLocation().latitude);
        location.setLongitude(trackedPoint.getLocation().longitude);

        OnTrackManager.getInstance().setLocation(location);

        // With the PE-MRS permission and a current stop, being 30 metres or more from that stop
        // while the main screen shows opens the map screen.
        if (OnTrackManager.getInstance().getSelectedOrganization().hasPermission("PE-MRS") && OnTrackManager.getInstance().getCurrentStop() != null && ApplicationManager.getOnTrackListener() instanceof MainActivity) {
            float[] distance = new float[1];
            Location.distanceBetween(OnTrackManager.getInstance().getCurrentStop().getLocation().latitude, OnTrackManager.getInstance().getCurrentStop().getLocation().longitude, trackedPoint.getLocation().latitude, trackedPoint.getLocation().longitude, distance);

            if (distance[0] >= 30f)
                ApplicationManager.getOnTrackListener().startMapActivity();
        }

        if (ApplicationManager.getOnTrackListener() != null)
            ApplicationManager.getOnTrackListener().updateSpeed(trackedPoint.getSpeed());

        // Stored before sendPoint, because the location task reads this field only when it runs on
        // the worker.
        lastTrackedPoint = trackedPoint;

        if (!OnTrackManager.getInstance().isTrainingModeEnabled())
            sendPoint();
    }

    /**
     * All three tasks run in order on one worker thread. A task that finds out
     * still null sends nothing.
     */
    private void sendPoint() {
        // These checks run on the calling thread before queued tasks finish, so a login can be
        // queued again while an earlier one is still pending. The worker still runs everything in
        // order.
        if (!isConnected()) {
            connectToServer();
        }

        if (!imeiSet)
            sendLoginPacketBytes();

        sendLocationDataPacketBytes();
    }

    public TrackedPoint getLastTrackedPoint() {
        return lastTrackedPoint;
    }

    /**
     * Opens the socket and both streams on the worker thread, doing nothing if a connected socket
     * already exists.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            if (isConnected())
                return null;

            try {
                // Host and port come from the system properties ontrack.tcp.host and
                // ontrack.tcp.port, with built-in defaults when they are unset.
                socket = new Socket(System.getProperty("ontrack.tcp.host", "203.0.113.10"), Integer.getInteger("ontrack.tcp.port", 9999));
                out = new DataOutputStream(socket.getOutputStream());
                in = new DataInputStream(socket.getInputStream());
            } catch (IOException e) {
                // On failure the state is reset, so out stays null and the login and location
                // tasks queued behind this one send nothing.
                closeSocket();
            }

            return null;
        }
    }

    /**
     * Writes the login packet on the worker, then blocks reading the server's reply.
     */
    public class SendLoginPacketTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {
                if (out != null) {
                    out.write(getLoginPacketBytes());

                    byte[] temp = new byte[10];

                    // A single read must return exactly 10 bytes that start with two 0x78 bytes
                    // and end with 0x0D 0x0A, the same header and end marker the packets use.
                    // Otherwise imeiSet stays false and the next point logs in again.
                    if (in.read(temp) == 10)
                        if (Byte.valueOf(temp[0]).intValue() == 120)
                            if (Byte.valueOf(temp[1]).intValue() == 120)
                                if (Byte.valueOf(temp[8]).intValue() == 13)
                                    if (Byte.valueOf(temp[9]).intValue() == 10)
                                        imeiSet = true;
                }
            } catch (IOException e) {
                closeSocket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after every login attempt, successful or not. Any earlier
            // timer is cancelled, so only one timer sends status.
            if (statusTimer != null)
                statusTimer.cancel();

            statusTimer = new Timer();
            // The first run is immediate, then one every 180000 ms (3 minutes). Each run sends
            // only while connected and logged in.
            statusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendStatusPacketBytes();
                }
            }, 0, 180000);
        }
    }

    /**
     * Writes the location packet built from lastTrackedPoint, or nothing when out is null.
     */
    public class SendLocationDataPacketTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {
                if (out != null) {
                    out.write(getLocationDataPacketBytes());
                }
            } catch (IOException e) {
                closeSocket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Writes the status packet. A write failure closes the socket, which also stops the status
     * timer.
     */
    public class SendStatusPacketTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {

            try {
                if (out != null) {
                    out.write(getStatusPacketBytes());
                }
            } catch (IOException e) {
                closeSocket();
            }

            return null;
        }
    }
}
