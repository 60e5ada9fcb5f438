/*
 * Stand-in for the backend's data: the seed (stubs/test/resources/stub-seed.json) plus everything
 * the calls store (sessions, events, reports, forms, files, positions...). Answers are computed
 * from it; the realtime stand-ins read it and subscribe to the notices it raises.
 */
package co.pellavio.ontracktrackables.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubState {

    /**
     * A notice raised by the backend. Channels: "new-scan" -> route schedule id;
     * "new_announcement" -> person id; "alarm_event" and "new_novelty" -> device IMEI.
     */
    public interface Listener {
        void onEvent(String event, String channel, JSONObject data);
    }

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    final JSONObject seed;
    final Map<String, String> tokens = new HashMap<>();          // token -> email
    final Map<String, List<JSONObject>> records = new HashMap<>(); // kind -> stored objects
    final Map<String, byte[]> files = new HashMap<>();            // path under files/ -> content
    final Set<String> reads = new HashSet<>();                     // "personId|announcementId"
    final Map<String, JSONObject> certificates = new HashMap<>();  // fk_person_role -> vaccination certificate
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    boolean maintenance;
    String maintenanceMessage;
    String storeVersion;                                           // newest Android version in the store, null: none listed
    private int nextId = 1000;

    StubState(InputStream seedStream) throws Exception {
        seed = (JSONObject) resolveDates(new JSONObject(new String(seedStream.readAllBytes(), StandardCharsets.UTF_8)));
        maintenance = seed.getJSONObject("maintenance").getBoolean("on");
        maintenanceMessage = seed.getJSONObject("maintenance").getString("message");
        JSONObject positions = seed.getJSONObject("positions");
        for (Iterator<?> it = positions.keys(); it.hasNext(); ) {
            String imei = (String) it.next();
            for (JSONObject p : list(positions.getJSONArray(imei))) record("positions", p.put("imei", imei));
        }
        for (JSONObject e : list(seed.getJSONArray("events"))) record("events", e);
        for (JSONObject r : list(seed.getJSONArray("reports"))) record("reports", r);
        for (JSONObject r : list(seed.getJSONArray("street_reports"))) record("street_reports", r);
        for (JSONObject t : list(seed.getJSONArray("issue_tickets"))) record("issue_tickets", t);
        for (JSONObject a : list(seed.getJSONArray("announcements"))) {
            record("announcements", a);
            JSONArray readBy = a.getJSONArray("read_by");
            for (int i = 0; i < readBy.length(); i++) reads.add(readBy.getString(i) + "|" + a.get("id"));
        }
    }

    // ---- for tests and the other stand-ins ----

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** Switches maintenance: API calls answer 203 and the status page gives the message. */
    public synchronized void setMaintenance(boolean on, String message) {
        maintenance = on;
        if (message != null) maintenanceMessage = message;
    }

    /** Lists a mandatory Android store version in the profile answer (null lists none). */
    public synchronized void setStoreVersion(String version) {
        storeVersion = version;
    }

    /** Stored objects of one kind, oldest first: events, reports, street_reports, stop_requests, extra_passengers,
     *  device_novelties, issue_tickets, health_forms, health_reports, omitted_forms, accepted_terms, checklists,
     *  fenced_areas, positions, alarms, logins, password_resets, profile_images, digital_ids, novelties, announcements. */
    public synchronized List<JSONObject> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, new ArrayList<>()));
    }

    public synchronized List<JSONObject> events() { return records("events"); }

    /** Positions of one device, newest first: {imei, latitude, longitude, speed, bearing, number_of_satellites, date}. */
    public synchronized List<JSONObject> positions(String imei) {
        return json(() -> {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject p : records("positions")) if (p.getString("imei").equals(imei)) out.add(0, p);
            out.sort((a, b) -> date(b).compareTo(date(a)));
            return out;
        });
    }

    /** A position reported by a device (the GT06 stand-in calls this). Over the device's max speed raises an alarm. */
    public synchronized void storePosition(String imei, double latitude, double longitude, int speed, int bearing, int satellites, Instant date) {
        json(() -> {
        String when = DATE_TIME.format(date);
        record("positions", new JSONObject().put("imei", imei).put("latitude", latitude).put("longitude", longitude).put("speed", speed)
                .put("bearing", bearing).put("number_of_satellites", satellites).put("date", when));
        for (JSONObject v : list(seed.getJSONArray("vehicles"))) {
            JSONObject device = v.optJSONObject("device");
            if (device != null && device.getString("imei").equals(imei) && speed > device.getInt("max_speed"))
                raiseAlarm(imei, "exceeded_speed", 1, device.getInt("max_speed"), speed, latitude, longitude, when);
        }
        return null;
        });
    }

    /** Raises alarm_event on the device channel (status_type: general_status, gps, voltage_level, alarm, exceeded_speed...). */
    public synchronized void raiseAlarm(String imei, String statusType, int priority, int fromValue, int toValue, double latitude, double longitude, String date) {
        json(() -> {
        JSONObject alarm = new JSONObject().put("status_type", statusType).put("priority", priority).put("from_value", fromValue).put("to_value", toValue);
        JSONObject data = new JSONObject().put("date", date).put("latitude", latitude).put("longitude", longitude).put("alarms", new JSONArray().put(alarm));
        record("alarms", new JSONObject(data.toString()).put("imei", imei));
        raise("alarm_event", imei, data);
        return null;
        });
    }

    /** Stores an announcement for a person (listed by get-announcements-for-driver) and raises new_announcement. */
    public synchronized JSONObject addAnnouncement(String personId, String abbreviation, String title, String message) {
        return json(() -> {
        JSONObject a = new JSONObject().put("id", nextId()).put("to", new JSONArray().put(personId)).put("abbreviation", abbreviation)
                .put("title", title).put("message", message).put("date", now());
        record("announcements", a);
        raise("new_announcement", personId, new JSONObject().put("abbreviation", abbreviation).put("title", title).put("message", message));
        return a;
        });
    }

    /** Gives a trackable of a route schedule a novelty (shown in its trackables) and raises new_novelty on the vehicle's device. */
    public synchronized void addNovelty(String routeScheduleId, String code, JSONObject novelty) {
        json(() -> {
        JSONObject rs = routeSchedule(routeScheduleId);
        record("novelties", new JSONObject().put("fk_route_schedule", routeScheduleId).put("code", code).put("novelty", novelty));
        String imei = imeiOf(rs.getString("vehicle"));
        if (imei != null) raise("new_novelty", imei, new JSONObject().put("route_ids", new JSONArray().put(rs.getJSONObject("route").getInt("id"))));
        return null;
        });
    }

    /** The e-mail of a valid "Basic base64(email:token)" header, else null. */
    public synchronized String authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        String email = pair.substring(0, colon);
        return email.equals(tokens.get(pair.substring(colon + 1))) ? email : null;
    }

    /** Ids of the route schedules on the vehicles of a user. */
    public synchronized Set<String> routeSchedulesOf(String email) {
        return json(() -> {
            Set<String> out = new HashSet<>();
            JSONObject user = user(email);
            if (user == null) return out;
            for (JSONObject m : list(user.getJSONArray("organizations")))
                for (JSONObject rs : list(seed.getJSONArray("route_schedules")))
                    if (rs.getString("organization").equals(m.getString("id")) && strings(m.getJSONArray("vehicles")).contains(rs.getString("vehicle")))
                        out.add(rs.getString("id"));
            return out;
        });
    }

    /** Person id of a user (the Pusher personal channel). */
    public synchronized String personIdOf(String email) {
        return json(() -> {
            JSONObject user = user(email);
            return user == null ? null : user.getJSONObject("person").getString("id");
        });
    }

    // ---- helpers for the backend ----

    interface Json<T> {
        T get() throws JSONException;
    }

    /** org.json's JSONException is checked; the public members throw it unchecked. */
    static <T> T json(Json<T> body) {
        try {
            return body.get();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String date(JSONObject o) {
        return json(() -> o.has("date") ? o.getString("date") : o.getString("date_generated"));
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    void raise(String event, String channel, JSONObject data) {
        for (Listener l : listeners) l.onEvent(event, channel, data);
    }

    void record(String kind, JSONObject o) { records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o); }

    List<JSONObject> stored(String kind) { return records.computeIfAbsent(kind, k -> new ArrayList<>()); }

    int nextId() { return ++nextId; }

    static String now() { return DATE_TIME.format(Instant.now()); }

    static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    JSONObject user(String email) throws JSONException {
        for (JSONObject u : list(seed.getJSONArray("users"))) if (u.getString("email").equalsIgnoreCase(email)) return u;
        return null;
    }

    JSONObject byKey(String array, String key, String value) throws JSONException {
        for (JSONObject o : list(seed.getJSONArray(array))) if (String.valueOf(o.get(key)).equals(value)) return o;
        return null;
    }

    JSONObject routeSchedule(String id) throws JSONException { return byKey("route_schedules", "id", id); }

    JSONObject trackable(String code) throws JSONException { return byKey("trackables", "code", code); }

    String imeiOf(String plate) throws JSONException {
        JSONObject v = byKey("vehicles", "plate", plate);
        return v == null || !v.has("device") ? null : v.getJSONObject("device").getString("imei");
    }

    /** "today 06:00:00" / "yesterday ..." / "tomorrow ..." in the seed become dates of the run (UTC). */
    private static Object resolveDates(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (String k : strings(o.names() == null ? new JSONArray() : o.names()))
                o.put(k, resolveDates(o.get(k)));
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) a.put(i, resolveDates(a.get(i)));
        } else if (value instanceof String) {
            String s = (String) value;
            LocalDate day = LocalDate.now(ZoneOffset.UTC);
            if (s.startsWith("today ")) return day + s.substring(5);
            if (s.startsWith("yesterday ")) return day.minusDays(1) + s.substring(9);
            if (s.startsWith("tomorrow ")) return day.plusDays(1) + s.substring(8);
        }
        return value;
    }
}
