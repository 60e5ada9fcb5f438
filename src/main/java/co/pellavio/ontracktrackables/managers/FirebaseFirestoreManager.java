/*
 * Keeps a single Firestore handle and maintains per-route arrival statistics in the
 * route_estimates collection, with one document per selected route schedule whose fields are keyed
 * by stop id. addStopHour records when the device is seen near a stop and keeps up to fifteen
 * recent UTC timestamps per stop. It then shifts the estimated times of later stops by the current
 * delay. generateEstimates turns those timestamps into an average time of day per stop, or "N/A"
 * when too few recent samples exist. Both methods do nothing unless the selected organization has
 * estimated times enabled, and both read the document asynchronously and write back from the
 * completion callback.
 */
package co.pellavio.ontracktrackables.managers;

import android.location.Location;

import co.pellavio.ontracktrackables.util.Convertions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FirebaseFirestoreManager {

    /**
     * Created eagerly when the class is initialized, so FirebaseFirestore.getInstance() runs at
     * that moment and Firebase must already be set up.
     */
    private final static FirebaseFirestoreManager instance = new FirebaseFirestoreManager();

    private FirebaseFirestore db;

    private FirebaseFirestoreManager() {
        db = FirebaseFirestore.getInstance();
    }

    public static FirebaseFirestoreManager getInstance() {
        return instance;
    }

    /**
     * Recomputes average and estimated_time for every stop field of the selected route schedule's
     * document. Each stop field must be a map holding a "dates" list of timestamp strings. Each
     * stop gets its own update call, and nothing is written when the read fails or the document
     * does not exist.
     */
    public void generateEstimates() {
        if (OnTrackManager.getInstance().getSelectedOrganization().isEstimatedTimesEnabled()) {
            try {
                // The document id is the selected route schedule's id, so a route schedule must be
                // selected before this is called.
                final DocumentReference refDocument = db.collection("route_estimates").document(OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                refDocument.get()
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot document = task.getResult();
                                    if (document != null) {
                                        if (document.exists()) {
                                            // Exists
                                            Map<String, Object> data = document.getData();
                                            for (Map.Entry<String, Object> entry : data.entrySet()) {
                                                String key = entry.getKey();
                                                Map<String, Object> values = (Map<String, Object>) entry.getValue();
                                                List<String> dates = (List<String>) values.get("dates");
                                                int countEstimates = 0;
                                                long sumTimes = 0;
                                                for (String d : dates) {
                                                    DateTime date = Convertions.formatDate(d);
                                                    // Stored strings are UTC wall times:
                                                    // withZoneRetainFields relabels the parsed fields as
                                                    // UTC without shifting them, then withZone converts
                                                    // that instant to the device's default zone.
                                                    date = date.withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
                                                    DateTime now = DateTime.now();
                                                    // The upper bound is today at 23:59:59 in the
                                                    // default zone, so every sample from today up to
                                                    // that second qualifies.
                                                    now = now.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withZoneRetainFields(DateTimeZone.forID(TimeZone.getDefault().getID()));
                                                    // Only dates from the last 15 days count towards the average
                                                    if (date.isAfter(now.minusDays(15).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0)) && date.isBefore(now)) {
                                                        // The window runs from midnight fifteen days before
                                                        // today to 23:59:59 today, with both ends exclusive;
                                                        // on the 20th, for example, samples from the 5th
                                                        // onward count and a sample from the 4th does not.
                                                        countEstimates++;
                                                        // Only the time of day matters: each sample is moved
                                                        // onto today's date before summing, so samples at
                                                        // 07:10 and 07:20 on different days add up as today
                                                        // 07:10 and today 07:20 and average to 07:15.
                                                        sumTimes = sumTimes + date.withYear(now.getYear()).withMonthOfYear(now.getMonthOfYear()).withDayOfMonth(now.getDayOfMonth()).getMillis();
                                                    }
                                                }
                                                // At least five samples inside the window are needed
                                                // before an average is published; with four or
                                                // fewer, both fields become "N/A", which addStopHour
                                                // treats as having no average.
                                                if (countEstimates >= 5) {
                                                    long average = sumTimes / countEstimates;
                                                    // The average instant is built in the default zone
                                                    // and converted back to UTC, so it is stored in the
                                                    // same UTC form as the samples.
                                                    DateTime estimatedTime = new DateTime(average).withZoneRetainFields(DateTimeZone.forID(TimeZone.getDefault().getID())).withZone(DateTimeZone.UTC);
                                                    // Dotted field paths change only the named subfields
                                                    // of the stop map and leave its dates list intact.
                                                    refDocument
                                                            .update(key + ".average", Convertions.parseDateFormat(estimatedTime), key + ".estimated_time", Convertions.parseDateFormat(estimatedTime));
                                                } else {
                                                    refDocument
                                                            .update(key + ".average", "N/A", key + ".estimated_time", "N/A");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                // This catch covers only building the request and attaching the listener;
                // exceptions thrown inside onComplete happen later and are not caught here.
                FirebaseCrashlytics.getInstance().log("Tiempos Estimados - Generacion de promedios");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Records hour as the arrival time at stopId when the last known location from OnTrackManager
     * lies within 200 meters of the stop coordinates, then realigns later stops. hour must be in
     * the format Convertions.formatDate parses. The stop entry is created if it is missing, and
     * the whole document is created with set if it does not exist yet.
     */
    public void addStopHour(final int stopId, double stopLat, double stopLong, String hour) {
        if (OnTrackManager.getInstance().getSelectedOrganization().isEstimatedTimesEnabled()) {
            if (OnTrackManager.getInstance().getLocation() != null) {
                LatLng stopLatLng = new LatLng(stopLat, stopLong);
                LatLng currentLatLng = new LatLng(OnTrackManager.getInstance().getLocation().getLatitude(), OnTrackManager.getInstance().getLocation().getLongitude());
                float[] distance = new float[1];
                // distanceBetween writes the distance in meters into distance[0], so the array
                // needs at least one element.
                Location.distanceBetween(stopLatLng.latitude, stopLatLng.longitude, currentLatLng.latitude, currentLatLng.longitude, distance);
                System.out.println("YAY distance " + distance[0]);
                // Only record the hour when the device is within 200 meters of the stop
                if (distance[0] <= 200) {
                    try {
                        final DateTime newDate = Convertions.formatDate(hour);
                        // This UTC string is what gets stored, and its part before the first space
                        // serves below as the day key.
                        final String dateUTC = Convertions.parseDateFormat(newDate.withZone(DateTimeZone.UTC));
                        final DocumentReference refDocument = db.collection("route_estimates").document(OnTrackManager.getInstance().getSelectedRouteSchedule().getId());
                        refDocument.get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            DocumentSnapshot document = task.getResult();
                                            if (document != null) {
                                                if (document.exists()) {
                                                    // Exists
                                                    Map<String, Object> data = document.getData();
                                                    // Stop fields are keyed by the stop id as a string,
                                                    // so stop 12 lives under the field "12".
                                                    Map<String, Object> values = (Map<String, Object>) data.get(String.valueOf(stopId));
                                                    if (values != null) {
                                                        List<String> dates = (List<String>) values.get("dates");
                                                        boolean exists = false;
                                                        // Every existing entry containing the same day is
                                                        // overwritten with the new time, so repeated visits
                                                        // on one day replace that day's entry instead of
                                                        // adding extra samples.
                                                        for (int x = 0; x < dates.size(); x++) {
                                                            String date = dates.get(x);
                                                            String theDate = dateUTC.split(" ")[0];
                                                            if (date.contains(theDate)) {
                                                                dates.set(x, dateUTC);
                                                                exists = true;
                                                            }
                                                        }
                                                        if (!exists) {
                                                            dates.add(dateUTC);
                                                        }
                                                        // Drops the oldest entries from the front until
                                                        // fifteen remain, matching the fifteen-day averaging
                                                        // window; with sixteen entries, only index 0 is
                                                        // removed.
                                                        while (dates.size() > 15) {
                                                            dates.remove(0);
                                                        }
                                                        // Writes only the dates subfield; average and
                                                        // estimated_time are recomputed separately by
                                                        // generateEstimates.
                                                        refDocument.update(stopId + ".dates", dates);
                                                        String averageDate = (String) values.get("average");
                                                        // average must be present as a string; "N/A" means
                                                        // there is no average yet, and later stops are then
                                                        // left unchanged.
                                                        if (!averageDate.equals("N/A")) {
                                                            DateTime average = Convertions.formatDate(averageDate);
                                                            average = average.withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.forID(TimeZone.getDefault().getID()));
                                                            // The average is moved onto the arrival's date so
                                                            // the difference measures only the time of day. Both
                                                            // times lie on one day, so the gap stays under
                                                            // 86,400,000 ms and the int cast below stays in
                                                            // range.
                                                            average = average.withYear(newDate.getYear()).withMonthOfYear(newDate.getMonthOfYear()).withDayOfMonth(newDate.getDayOfMonth());
                                                            // The difference is positive when the vehicle is
                                                            // late: an average of 07:00 and an arrival at 07:05
                                                            // give 300,000 ms.
                                                            long differenceInMillis = newDate.getMillis() - average.getMillis();
                                                            if (differenceInMillis != 0) {
                                                                // Shift the estimated times of the following stops by the current delay
                                                                for (Map.Entry<String, Object> entry : data.entrySet()) {
                                                                    String key = entry.getKey();
                                                                    Map<String, Object> keyValues = (Map<String, Object>) entry.getValue();
                                                                    // Every field name must parse as an integer, and
                                                                    // every stop map must carry a string average. Stops
                                                                    // with a numerically higher id are treated as the
                                                                    // following stops.
                                                                    if (Integer.parseInt(key) > stopId && !((String) keyValues.get("average")).equals("N/A")) {
                                                                        // Each later stop gets its own average plus the
                                                                        // delay, not its previous estimate plus the delay,
                                                                        // so repeated calls do not accumulate. With the
                                                                        // 300,000 ms example, an average of 07:20 becomes an
                                                                        // estimate of 07:25.
                                                                        DateTime estimatedTime = Convertions.formatDate((String) keyValues.get("average")).withZoneRetainFields(DateTimeZone.UTC).withZone(DateTimeZone.forID(TimeZone.getDefault().getID())).plusMillis((int) differenceInMillis).withZone(DateTimeZone.UTC);
                                                                        refDocument.update(key + ".estimated_time", Convertions.parseDateFormat(estimatedTime));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // The document exists but has no field for this
                                                        // stop, so a new stop map starts with this one date
                                                        // and "N/A" values.
                                                        Map<String, Object> newValues = new HashMap<>();
                                                        newValues.put("average", "N/A");
                                                        newValues.put("estimated_time", "N/A");
                                                        newValues.put("dates", Arrays.asList(dateUTC));
                                                        refDocument.update(String.valueOf(stopId), newValues);
                                                    }
                                                } else {
                                                    // Doesn't exist
                                                    Map<String, Object> newData = new HashMap<>();
                                                    Map<String, Object> newValues = new HashMap<>();
                                                    newValues.put("average", "N/A");
                                                    newValues.put("estimated_time", "N/A");
                                                    newValues.put("dates", Arrays.asList(dateUTC));
                                                    newData.put(String.valueOf(stopId), newValues);
                                                    refDocument.set(newData);
                                                }
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // Only failures before the read is issued, such as an hour string that
                        // cannot be parsed, reach this log.
                        FirebaseCrashlytics.getInstance().log("Tiempos Estimados - actualizacion paradero");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        }
    }


}
