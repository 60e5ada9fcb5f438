/*
 * Converts between Joda DateTime values and the fixed text patterns used for the server and for
 * display, and also holds two other helpers: hex text to bytes, and the distance between two
 * positions including altitude. The formatters are built once as static constants, which Joda
 * allows because its formatters are immutable and thread-safe. Parsing without an offset uses the
 * default time zone, and the month-name patterns print in the default locale.
 */
package co.pellavio.ontracktrackables.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Convertions {

    private static final DateTimeFormatter DTF = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DTF_SERVER_TIME = DateTimeFormat.forPattern("HH:mm:ss");
    /**
     * hh is the 12-hour clock and aa the AM/PM marker, so 14:05 prints as 02:05 PM.
     */
    private static final DateTimeFormatter DTF_TIME = DateTimeFormat.forPattern("hh:mm aa");
    private static final DateTimeFormatter DTF_DATE_FRIENDLY = DateTimeFormat.forPattern("dd MMMM yyyy");
    private static final DateTimeFormatter DTF_DATE_TIME_FRIENDLY = DateTimeFormat.forPattern("dd MMMM yyyy hh:mm aa");
    private static final DateTimeFormatter DTF_SERVER_DATE = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static String getStringHourFormat(DateTime dateTime) {
        return DTF_TIME.print(dateTime);
    }


    public static byte[] hexStringToByteArray(String s) {
        // Odd-length input gets one extra byte, e.g. "ABC" gives a 2-byte array.
        byte[] b = new byte[s.length() % 2 == 0 ? s.length() / 2 : s.length() / 2 + 1];
        for (int i = 0; i < s.length(); i += 2) {
            // Each pair of hex digits makes one byte, with the first digit shifted up four bits; a
            // lone last digit becomes the high half with a zero low half, so "ABC" yields 0xAB and
            // then 0xC0.
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + (i + 1 < s.length() ? Character.digit(s.charAt(i + 1), 16) : 0));
        }
        return b;
    }

    public static String parseDateTimeServerFormat(DateTime dateTime) {
        return DTF_SERVER_TIME.print(dateTime);
    }

    public static String parseDateTimeFormat(DateTime dateTime) {
        return DTF_TIME.print(dateTime);
    }

    public static DateTime formatDateTime(String date) {
        // Only HH:mm:ss is read, so the date fields come from Joda's defaults, not from the input.
        return DTF_SERVER_TIME.parseDateTime(date);
    }

    public static String parseDateDateFormatUserFriendly(DateTime dateTime) {
        return DTF_DATE_FRIENDLY.print(dateTime);
    }

    public static String parseDateTimeFormatUserFriendly(DateTime dateTime) {
        return DTF_DATE_TIME_FRIENDLY.print(dateTime);
    }

    public static DateTime formatDate(String date) {
        return DTF.parseDateTime(date);
    }

    public static String parseDateFormat(DateTime dateTime) {
        return DTF.print(dateTime);
    }

    public static String parseDateServerFormat(DateTime dateTime) {
        return DTF_SERVER_DATE.print(dateTime);
    }

    public static DateTime formatDateDate(String date) {
        return DTF_SERVER_DATE.parseDateTime(date);
    }

    public static String getDateWithFormat(DateTime datetime, String format) {
        // A new formatter is built on every call; a malformed pattern makes
        // DateTimeFormat.forPattern throw IllegalArgumentException.
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(format);
        return dateFormatter.print(datetime);
    }


    /**
     * Both latitudes come first, then both longitudes, then both altitudes, in degrees for the
     * coordinates; altitudes must be in meters to match the ground distance they are combined
     * with.
     */
    public static double coordinatesToDistance(double lat1, double lat2, double lng1, double lng2, double alt1, double alt2) {

        Double latDistance = Math.toRadians(lat2 - lat1);
        Double lonDistance = Math.toRadians(lng2 - lng1);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // Haversine formula: c is the central angle in radians between the two points on a sphere.
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Earth radius in km
        double radiusKm = 6371;
        double distance = radiusKm * c * 1000; // convert to meters

        double height = alt1 - alt2;

        // Ground distance and height difference are combined by Pythagoras; one degree of
        // longitude on the equator gives about 111195 m, and a 100 m height difference raises it
        // only to about 111195.05 m.
        distance = Math.pow(distance, 2) + Math.pow(height, 2);

        return Math.sqrt(distance);
    }
}
