/*
 * Static helpers shared across the app. They convert date strings between server and display
 * formats across time zones, read loosely typed JSON values with fallbacks, trace a ring of map
 * points around a centre, check strings against regexes, clear RecyclerView decorations and read a
 * file's bytes and MIME type. The class is abstract and holds only static members, so it is used
 * without an instance. stringToDate and dateToString mirror each other: both take a formatter plus
 * an origin and a target zone, read the wall-clock fields as if they were in the origin zone, and
 * convert to the target zone.
 */
package global.ontrack.utilsmodule;

import android.net.Uri;
import android.util.Patterns;
import android.webkit.MimeTypeMap;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import global.ontrack.utilsmodule.exceptions.DateException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Operations {
    //-----------------------------------------------------------------------------------------
    //-----------------------------STRING CONSTANTS--------------------------------------------
    //-----------------------------------------------------------------------------------------
    public static final String NUMERIC_REGEX = "^-*[0-9,\\.]+$";
    /**
     * Allows either a lone 0 or an optional plus followed by a non-zero digit and any further
     * digits: "42" and "+7" match, while "007" and "-3" do not.
     */
    public static final String NUMERIC_INTEGER_REGEX = "^([+]?[1-9]\\d*|0)$";
    //-----------------------------------------------------------------------------------------
    //----------------------------DATE AND TIME CONSTANTS--------------------------------------
    //-----------------------------------------------------------------------------------------
    public static final DateTimeZone UTC_TIME_ZONE = DateTimeZone.UTC;
    /**
     * Read from the device default only once, when the class loads.
     */
    public static final DateTimeZone LOCAL_TIME_ZONE = DateTimeZone.forID(TimeZone.getDefault().getID());

    public static final DateTimeFormatter SERVER_DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter SERVER_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");
    public static final DateTimeFormatter SERVER_TIME_FORMAT = DateTimeFormat.forPattern("HH:mm:ss");

    /**
     * hh is the 12-hour clock with aa as the AM/PM marker, and MMMM prints the full month name in
     * the default locale.
     */
    public static final DateTimeFormatter FRIENDLY_DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd MMMM yyyy (hh:mm aa)");
    public static final DateTimeFormatter FRIENDLY_DATE_FORMAT = DateTimeFormat.forPattern("dd MMMM yyyy");
    public static final DateTimeFormatter FRIENDLY_DATE_WITHOUT_YEAR_FORMAT = DateTimeFormat.forPattern("dd MMMM");
    public static final DateTimeFormatter FRIENDLY_TIME_FORMAT = DateTimeFormat.forPattern("hh:mm aa");

    public static final DateTimeFormatter FRIENDLY_TIME_WITH_SECONDS_FORMAT = DateTimeFormat.forPattern("hh:mm:ss aa");
    public static final DateTimeFormatter FRIENDLY_DATE_TIME_WITH_SECONDS_FORMAT = DateTimeFormat.forPattern("hh:mm:ss aa (dd MMMM yyyy)");

    //---------------------------------------------------------
    //----------------------DATE AND TIME----------------------
    //---------------------------------------------------------
    public static String dateToString(DateTimeFormatter dateTimeFormatter, DateTimeZone originZone, DateTimeZone dateTimeZone, DateTime dateTime) {
        // withZoneRetainFields keeps the clock fields but reinterprets them in originZone, then
        // withZone converts the instant: 10:00 read as UTC prints as 12:00 for a target zone two
        // hours ahead.
        return dateTimeFormatter.print(dateTime.withZoneRetainFields(originZone).withZone(dateTimeZone));
    }

    public static DateTime stringToDate(DateTimeFormatter dateTimeFormatter, DateTimeZone originZone, DateTimeZone dateTimeZone, String dateTimeString) throws DateException {
        try {
            // A date-only server string is completed to the last second of that day and parsed
            // with SERVER_DATE_TIME_FORMAT, so the result marks the end of the day rather than its
            // start.
            if (dateTimeFormatter.equals(SERVER_DATE_FORMAT)) {
                return SERVER_DATE_TIME_FORMAT.parseDateTime(dateTimeString + " 23:59:59").withZoneRetainFields(originZone).withZone(dateTimeZone);
            }
            return dateTimeFormatter.parseDateTime(dateTimeString).withZoneRetainFields(originZone).withZone(dateTimeZone);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            throw new DateException(e);
        }
    }

    public static boolean isToday(DateTime dateTime) {
        // Compares the year, month and day fields; the argument's fields are read in its own zone,
        // and the current date in the default zone.
        DateTime currentDate = DateTime.now();
        return dateTime.getYear() == currentDate.getYear()
                && dateTime.getMonthOfYear() == currentDate.getMonthOfYear()
                && dateTime.getDayOfMonth() == currentDate.getDayOfMonth();
    }

    public static boolean isYesterday(DateTime dateTime) {
        // A date one day before today becomes today once a day is added.
        return isToday(dateTime.plusDays(1));
    }

    //---------------------------------------------------------
    //------------------------JSON WRAPPER---------------------
    //---------------------------------------------------------
    public static String getString(JSONObject jsonObject, String key) throws JSONException {
        String value = jsonObject.getString(key);
        // A value whose string form is the text "null" is returned as Java null; a missing key
        // still throws JSONException.
        return value.equals("null") ? null : value;
    }

    public static int getInt(JSONObject jsonObject, String key) throws JSONException {
        // An Integer is returned as is, and a String other than "null" is parsed, so "15" gives
        // 15; any other value type gives 0. A non-numeric string throws NumberFormatException.
        return jsonObject.get(key) instanceof Integer ? jsonObject.getInt(key) : jsonObject.get(key) instanceof String && !jsonObject.getString(key).equals("null") ? Integer.parseInt(jsonObject.getString(key)) : 0;
    }

    public static double getDouble(JSONObject jsonObject, String key) throws JSONException {
        // Follows the same rules as getInt, except that Integer values are also accepted and
        // widened to double.
        return jsonObject.get(key) instanceof Double || jsonObject.get(key) instanceof Integer ? jsonObject.getDouble(key) : jsonObject.get(key) instanceof String && !jsonObject.getString(key).equals("null") ? Double.parseDouble(jsonObject.getString(key)) : 0;
    }

    //------------------------------------------------------
    //------------------GEO CIRCLE--------------------------
    //------------------------------------------------------
    public static ArrayList<LatLng> coordinatesForCircle(LatLng initPosition, double radius, int numberOfPoints) {
        ArrayList<LatLng> resultArray = new ArrayList<>();
        // The loop runs numberOfPoints + 1 times, so the last point, at 360 degrees, repeats the
        // first and closes the ring: 4 points give bearings of 0, 90, 180, 270 and 360.
        // numberOfPoints must be positive.
        double increment = 360.0 / numberOfPoints;
        for (int j = 0; j < numberOfPoints + 1; j++) {
            resultArray.add(pointAtDegree(initPosition, radius, j * increment));
        }
        return resultArray;
    }

    // Destination point at the given distance (metres) and bearing (degrees) from the initial point
    private static LatLng pointAtDegree(LatLng initialPoint, double radius, double degree) {
        double lat1 = initialPoint.latitude * Math.PI / 180;
        double lon1 = initialPoint.longitude * Math.PI / 180;
        double d = radius / 6371008.771415059;
        double b = degree * Math.PI / 180;
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(lat2 * 180 / Math.PI, lon2 * 180 / Math.PI);
    }

    //-----------------------------------------------------
    //-------------------REGEX-----------------------------
    //-----------------------------------------------------
    public static boolean isRegexValid(String validatorPattern, String stringToValidate) {
        // The pattern is compiled on every call, and matches() requires the whole string to match,
        // not just part of it.
        return Pattern.compile(validatorPattern).matcher(stringToValidate).matches();
    }

    public static boolean isEmailValid(final String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    //-------------------------------------------------------
    //-----------------DECORATIONS--------------------_------
    //-------------------------------------------------------
    public static void removeDecorationsFromRecyclerView(RecyclerView recyclerView) {
        if (recyclerView.getItemDecorationCount() > 0) {
            do {
                // Removing index 0 each time works because the remaining decorations shift down;
                // the loop ends when none are left.
                recyclerView.removeItemDecorationAt(0);
            } while (recyclerView.getItemDecorationCount() > 0);
        }
    }

    //------------------------------------------------------
    //------------------FILES-------------------------------
    //------------------------------------------------------
    public static byte[] getFileBytes(File file) throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        bufferedInputStream.read(bytes, 0, bytes.length);
        bufferedInputStream.close();
        return bytes;
    }

    public static String getFileMimeType(File file) {
        // The extension is taken from the file's URI string, and getMimeTypeFromExtension returns
        // null when that extension has no known type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

}
