/*
 * Stand-in for the app's backend (HTTPS, started by StubServers): every call of
 * shared notes/server-protocol.md section 2 under ws/api/web/v1/, the status page that gives the
 * maintenance message, Google Directions (a polyline through the given points) and the files it
 * stored (images, certificates) under files/. Answers are computed from StubState.
 */
package co.pellavio.ontracktrackables.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static co.pellavio.ontracktrackables.stubs.StubState.date;
import static co.pellavio.ontracktrackables.stubs.StubState.list;
import static co.pellavio.ontracktrackables.stubs.StubState.now;
import static co.pellavio.ontracktrackables.stubs.StubState.strings;
import static co.pellavio.ontracktrackables.stubs.StubState.today;

class StubBackend implements HttpHandler {
    static final String API = "/ws/api/web/v1/";
    static final String STATUS = "/nws/api/page-message/last-log";
    static final String DIRECTIONS = "/maps/api/directions/json";
    private static final String GET = "GET", POST = "POST", PUT = "PUT";
    /** Trackable events -> trackable status (EV-EC cancels back to 0). */
    private static final Map<String, Integer> STATUS_OF = Map.of("EV-TP", 1, "EV-TD", 2, "EV-TNP", 3, "EV-TND", 4, "EV-TNV", 5, "EV-TLV", 6, "EV-TIV", 7, "EV-EC", 0);
    /** Trackable events relayed as "new-scan" -> fk_incident_type. */
    private static final Map<String, Integer> SCAN_OF = Map.of("EV-TP", 3, "EV-TD", 4, "EV-TLV", 34, "EV-TIV", 82);

    private final StubState s;
    private final String base;

    StubBackend(StubState state, String base) throws Exception {
        this.s = state;
        this.base = base;
        // The icon the street reports' markers show (a 1x1 PNG).
        s.files.put("street-report.png", Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP438AAAAQBAYDFKhhdAAAAAElFTkSuQmCC"));
        // The organizations' logos the seed names (app_image), plain placeholders of stubs/test/resources/files.
        for (JSONObject org : list(s.seed.getJSONArray("organizations")))
            if (org.has("app_image"))
                try (InputStream logo = StubBackend.class.getResourceAsStream("/files/" + org.getString("app_image"))) {
                    s.files.put(org.getString("app_image"), logo.readAllBytes());
                }
        for (String kind : new String[]{"events", "reports"})
            for (JSONObject seeded : s.stored(kind)) placeAt(seeded, s.routeSchedule(seeded.getString("fk_route_schedule")));
    }

    /** An answer that is not the normal one: its status and a string resource name as error_code. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String errorCode) {
            super(errorCode);
            this.code = code;
        }
    }

    private static final class Request {
        String method, email;
        JSONObject user;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Request r = new Request();
            r.method = ex.getRequestMethod();
            parse(r, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            JSONObject answer;
            synchronized (s) {
                if (path.startsWith("/files/") && s.files.containsKey(path.substring(7))) {
                    body = s.files.get(path.substring(7));
                    type = path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".png") ? "image/png" : "image/jpeg";
                    answer = null;
                } else if (path.equals(STATUS)) {
                    answer = new JSONObject().put("data", new JSONObject().put("message", s.maintenance ? s.maintenanceMessage : ""));
                    body = null;
                } else if (path.equals(DIRECTIONS)) {
                    answer = directions(r.p);
                    body = null;
                } else if (path.startsWith(API) && s.maintenance) {
                    code = 203;
                    answer = new JSONObject().put("maintenance", true);
                    body = null;
                } else if (path.startsWith(API)) {
                    String name = path.substring(API.length());
                    if (!name.startsWith("w-s-authentication/")) {
                        r.email = s.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                        if (r.email == null) throw new Failure(401, "error_invalid_credentials");
                        r.user = s.user(r.email);
                    }
                    answer = api(name, r);
                    code = answer.has("#code") ? (Integer) answer.remove("#code") : 200;
                    body = null;
                } else {
                    throw new Failure(404, "error_not_found");
                }
            }
            if (answer != null) body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Failure f) {
            code = f.code;
            body = error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = error("ws_internal_error_message");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] error(String errorCode) {
        return ("{\"service_id\":\"WS\",\"error_code\":\"" + errorCode + "\",\"user_friendly\":\"true\"}").getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject created(JSONObject body) throws JSONException {
        return body.put("#code", 201);
    }

    // ---------------------------------------------------------------------------------------
    private JSONObject api(String name, Request r) throws Exception {
        Map<String, String> p = r.p;
        JSONObject user = r.user;
        switch (name) {
            case "w-s-authentication/login": {
                want(r, POST);
                JSONObject u = s.user(req(p, "email"));
                if (u == null || !u.getString("password").equals(req(p, "password"))) throw new Failure(422, "error_invalid_credentials");
                String token = UUID.randomUUID().toString().replace("-", "");
                s.tokens.put(token, u.getString("email"));
                s.record("logins", new JSONObject().put("email", u.getString("email")).put("device_information", p.getOrDefault("device_information", "")).put("date", now()));
                return new JSONObject().put("token", token).put("email", u.getString("email"));
            }
            case "w-s-authentication/forgot-password": {
                want(r, GET);
                if (s.user(req(p, "email")) == null) throw new Failure(422, "error_unknown_email");
                s.record("password_resets", new JSONObject().put("email", p.get("email")).put("date", now()));
                return new JSONObject().put("validation", "true");
            }
            case "w-s-authentication/logout":
                want(r, POST);
                s.tokens.remove(req(p, "token"));
                return new JSONObject();
            case "w-s-profile/driver-information-light-aut":
                want(r, GET);
                return userInformation(user);
            case "w-s-profile/change-user-password":
                want(r, PUT);
                if (!user.getString("password").equals(req(p, "old_password"))) throw new Failure(422, "error_wrong_password");
                user.put("password", req(p, "password"));
                return new JSONObject();
            case "w-s-profile/upload-image": {
                want(r, POST);
                req(p, "target");
                JSONObject person = user.getJSONObject("person");
                if (!person.getString("id").equals(req(p, "id_person"))) throw new Failure(422, "error_not_found");
                String file = "person-" + person.getString("id") + "-" + s.nextId() + ".jpg";
                s.files.put(file, Base64.getMimeDecoder().decode(req(p, "image")));
                person.put("image", base + "files/" + file);
                s.record("profile_images", new JSONObject().put("email", r.email).put("image_path", base + "files/" + file).put("date", now()));
                return created(new JSONObject().put("image_path", base + "files/" + file));
            }
            case "w-s-profile/get-my-earnings": {
                want(r, GET);
                JSONArray plates = new JSONArray();
                for (JSONObject e : list(user.getJSONArray("earnings"))) {
                    int finished = 0;
                    for (JSONObject ev : s.stored("events")) {
                        JSONObject rs = s.routeSchedule(ev.getString("fk_route_schedule"));
                        if (ev.getString("abbreviation").equals("EV-RF") && rs != null && rs.getString("vehicle").equals(e.getString("plate"))) finished++;
                    }
                    plates.put(new JSONObject().put("plate", e.getString("plate")).put("total", e.getDouble("base") + finished * e.getDouble("per_route")));
                }
                return new JSONObject().put("vehicle_plates", plates);
            }
            case "w-s-profile/driver-information-light-tra/v2":
                want(r, GET);
                return routeDetail(routeSchedule(r, p));
            case "route-schedule/get-organization-route-schedules": {
                want(r, GET);
                String org = membership(user, req(p, "id_organization")).getString("id");
                JSONArray out = new JSONArray();
                for (JSONObject rs : list(s.seed.getJSONArray("route_schedules")))
                    if (rs.getString("organization").equals(org)) out.put(routeScheduleJson(rs, false));
                return new JSONObject().put("route_schedules", out);
            }
            case "w-s-route/footprint-info":
                want(r, GET);
                return footprint(routeSchedule(r, p), p.containsKey("predefined") && !p.containsKey("date") ? today() : req(p, "date"));
            case "w-s-location/last-points": {
                want(r, GET);
                int quantity = Integer.parseInt(p.getOrDefault("quantity", "1"));
                JSONArray devices = new JSONArray();
                for (JSONObject d : list(reqArray(p, "devices"))) {
                    List<JSONObject> points = s.positions(d.getString("imei"));
                    if (points.isEmpty()) throw new Failure(422, "error_not_found");
                    JSONArray tracked = new JSONArray();
                    for (JSONObject pt : points.subList(0, Math.min(quantity, points.size()))) tracked.put(pt);
                    devices.put(new JSONObject().put("imei", d.getString("imei")).put("tracked_points", tracked)
                            .put("last_status", new JSONObject().put("date", points.get(0).getString("date"))));
                }
                return new JSONObject().put("devices", devices);
            }
            case "stop-request": {
                want(r, POST);
                String route = req(p, "id_route");
                routeScheduleOfRoute(route);
                JSONObject request = new JSONObject().put("id", s.nextId()).put("latitude", Double.parseDouble(req(p, "latitude")))
                        .put("longitude", Double.parseDouble(req(p, "longitude"))).put("id_route", route).put("codes", reqArray(p, "codes"))
                        .put("fk_next_bus_stop", p.getOrDefault("fk_next_bus_stop", "")).put("email", r.email).put("date", now());
                s.record("stop_requests", request);
                return created(new JSONObject().put("id", request.getInt("id")));
            }
            case "w-s-events/new-event":
                want(r, POST);
                storeEvent(checkEvent(new JSONObject(p)), r.email);
                return created(new JSONObject());
            case "w-s-events/new-events":
            case "w-s-events/venting-events": {
                want(r, POST);
                List<JSONObject> events = list(reqArray(p, "events"));
                for (JSONObject e : events) checkEvent(e);
                for (JSONObject e : events) storeEvent(e, r.email);
                return created(new JSONObject().put("stored", events.size()));
            }
            case "w-s-events/new-report": {
                want(r, POST);
                JSONObject rs = s.routeSchedule(req(p, "fk_route_schedule"));
                if (rs == null) throw new Failure(422, "error_not_found");
                JSONObject report = new JSONObject(p);
                for (String k : new String[]{"abbreviation", "id_device", "detail", "date_generated"}) req(p, k);
                placeAt(report, rs);
                s.record("reports", report.put("email", r.email));
                return created(new JSONObject());
            }
            case "w-s-events/new-fenced-area-route":
            case "w-s-events/fenced-route-area": {
                want(r, POST);
                JSONObject fenced = new JSONObject(p).put("kind", name).put("email", r.email);
                for (String k : name.endsWith("route") ? new String[]{"date_generated", "id_route", "id_area", "fence_in", "latitude", "longitude"}
                        : new String[]{"date", "fk_area", "latitude", "longitude", "fk_device"}) req(p, k);
                s.record("fenced_areas", fenced);
                return created(new JSONObject());
            }
            case "w-s-events/get-incidents":
                want(r, GET);
                return incidents(routeSchedule(r, p), req(p, "date"));
            case "device-novelty/create-device-novelty": {
                want(r, POST);
                JSONObject novelty = new JSONObject(p);
                for (String k : new String[]{"original_imei", "replacement_imei", "vehicle_plate"}) req(p, k);
                if (s.routeSchedule(req(p, "fk_route_schedule")) == null) throw new Failure(422, "error_not_found");
                s.record("device_novelties", novelty.put("open", true).put("date", now()).put("email", r.email));
                return created(new JSONObject());
            }
            case "device-novelty/update-device-novelty": {
                want(r, PUT);
                req(p, "original_imei");
                req(p, "replacement_imei");
                JSONObject open = emergency(req(p, "fk_route_schedule"));
                if (open == null) throw new Failure(422, "error_not_found");
                open.put("open", false).put("closed", now());
                return new JSONObject();
            }
            case "trackable/get-trackable-info":
                want(r, GET);
                return new JSONObject().put("trackable", trackableJson(trackableOf(user, p, req(p, "code"), false), true));
            case "trackable/get-trackable-from-qr": {
                want(r, GET);
                JSONObject t = trackableOf(user, p, req(p, "code_qr"), true);
                return new JSONObject().put("trackable", new JSONObject().put("code", t.getString("code")).put("name", t.getString("name")).put("image", t.getString("image")));
            }
            case "trackable/get-trackables-of-organization": {
                want(r, GET);
                String org = membership(user, req(p, "id_organization")).getString("id");
                JSONArray out = new JSONArray();
                for (JSONObject t : list(s.seed.getJSONArray("trackables")))
                    if (t.getString("fk_organization").equals(org)) out.put(trackableJson(t, true));
                return new JSONObject().put("trackables", out);
            }
            case "extra-passenger/get-extra-passengers": {
                want(r, GET);
                String route = req(p, "id_route"), day = req(p, "date");
                JSONArray out = new JSONArray();
                for (JSONObject e : s.stored("extra_passengers"))
                    if (e.getString("id_route").equals(route) && e.getString("date").startsWith(day)) out.put(e);
                return new JSONObject().put("extra_passengers", out);
            }
            case "extra-passenger/create-extra-passenger": {
                want(r, POST);
                routeScheduleOfRoute(req(p, "id_route"));
                JSONObject passenger = new JSONObject().put("id", s.nextId()).put("full_name", req(p, "full_name"))
                        .put("comments", p.getOrDefault("comments", "")).put("id_route", p.get("id_route")).put("date", now());
                if (p.containsKey("person_id")) passenger.put("person_id", req(p, "person_id"));
                else passenger.put("person_id", trackableOf(user, p, req(p, "code"), false).getString("code"));
                s.record("extra_passengers", passenger);
                return created(new JSONObject().put("id", passenger.getInt("id")));
            }
            case "completed-health-form":
                want(r, POST);
                return created(new JSONObject().put("risk", healthForm(r)));
            case "completed-health-form/omit":
                want(r, POST);
                membership(user, req(p, "id_organization"));
                form(req(p, "fk_form"));
                s.record("omitted_forms", new JSONObject(p).put("email", r.email).put("date", now()));
                return created(new JSONObject());
            case "terms-and-conditions-user/accept-terms-and-conditions":
                want(r, POST);
                if (!s.seed.getJSONObject("health_terms").getString("id").equals(req(p, "id_terms_and_conditions"))) throw new Failure(422, "error_not_found");
                s.record("accepted_terms", new JSONObject().put("email", r.email).put("id", p.get("id_terms_and_conditions")).put("date", now()));
                return created(new JSONObject());
            case "health-report": {
                want(r, POST);
                JSONObject org = s.byKey("organizations", "id", membership(user, req(p, "id_organization")).getString("id"));
                trackableOf(user, p, req(p, "code"), false);
                routeScheduleOfRoute(req(p, "id_route"));
                JSONObject type = null;
                for (JSONObject t : list(org.has("health_report_types") ? org.getJSONArray("health_report_types") : new JSONArray()))
                    if (t.getString("id").equals(req(p, "fk_report_type"))) type = t;
                if (type == null) throw new Failure(422, "error_not_found");
                s.record("health_reports", new JSONObject(p).put("comment", req(p, "comment")).put("type_name", type.getString("name")).put("email", r.email).put("date", now()));
                return created(new JSONObject());
            }
            case "assistance-device/upload-vaccination-certificate": {
                want(r, POST);
                String role = personRole(user, req(p, "fk_person_role")), kind = req(p, "type");
                if (!r.files.containsKey("file")) throw new Failure(422, "error_required_field");
                String original = r.fileNames.get("file");
                String file = "vaccination-" + role + "-" + kind + "-" + s.nextId() + (original.contains(".") ? original.substring(original.lastIndexOf('.')) : "");
                s.files.put(file, r.files.get("file"));
                JSONObject certificate = s.certificates.computeIfAbsent(role, k -> new JSONObject());
                if (!certificate.has("id")) certificate.put("id", s.nextId()).put("url", "");
                certificate.put(kind.equals("2") ? "url_2" : "url", base + "files/" + file);
                return created(new JSONObject().put("url", base + "files/" + file));
            }
            case "assistance-device/delete-url-for-vaccination-certificate":
                want(r, PUT);
                JSONObject certificate = s.certificates.get(personRole(user, req(p, "fk_person_role")));
                if (certificate == null || certificate.remove("url_2") == null) throw new Failure(422, "error_not_found");
                return new JSONObject();
            case "scanner/code": {
                want(r, POST);
                String code = "OT-" + user.getJSONObject("person").getString("id") + "-" + membership(user, req(p, "id_organization")).getString("id")
                        + "-" + UUID.randomUUID().toString().substring(0, 8);
                s.record("digital_ids", new JSONObject().put("email", r.email).put("code", code).put("date", now()));
                return created(new JSONObject().put("qr_code", new JSONObject().put("code", code)));
            }
            case "w-s-announcement/get-announcements-for-driver": {
                want(r, GET);
                String person = user.getJSONObject("person").getString("id");
                JSONArray out = new JSONArray();
                for (JSONObject a : announcementsOf(person))
                    out.put(new JSONObject().put("id", a.getInt("id")).put("date", a.getString("date")).put("title", a.getString("title"))
                            .put("message", a.getString("message")).put("is_read", s.reads.contains(person + "|" + a.getInt("id")) ? 1 : 0));
                return new JSONObject().put("announcements", out);
            }
            case "w-s-announcement/mark-announcement-as-read": {
                want(r, POST);
                String person = user.getJSONObject("person").getString("id"), id = req(p, "id_announcement");
                boolean found = false;
                for (JSONObject a : announcementsOf(person)) found |= String.valueOf(a.getInt("id")).equals(id);
                if (!found) throw new Failure(422, "error_not_found");
                s.reads.add(person + "|" + id);
                return new JSONObject();
            }
            case "street-report/like-street-report": {
                want(r, GET);
                String org = membership(user, req(p, "id_organization")).getString("id"), from = req(p, "start_date"), to = req(p, "end_date");
                String abbreviation = p.getOrDefault("abbreviation", "-1");
                JSONArray out = new JSONArray();
                for (JSONObject sr : s.stored("street_reports")) {
                    String day = sr.getString("date").substring(0, 10);
                    if (!sr.getString("id_organization").equals(org) || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                    if (!abbreviation.equals("-1") && !abbreviation.equals(sr.getString("abbreviation"))) continue;
                    JSONObject person = personById(sr.getString("id_person"));
                    out.put(new JSONObject().put("abbreviation", sr.getString("abbreviation")).put("date", sr.getString("date")).put("latitude", sr.getDouble("latitude"))
                            .put("longitude", sr.getDouble("longitude")).put("image", base + "files/street-report.png").put("first_name", person == null ? "" : person.getString("first_name"))
                            .put("last_name", person == null ? "" : person.getString("last_name")));
                }
                return new JSONObject().put("street_reports", out);
            }
            case "street-report/create-street-report-mobile": {
                want(r, POST);
                JSONObject report = new JSONObject(p);
                for (String k : new String[]{"id_route", "role", "abbreviation"}) req(p, k);
                ownPerson(user, req(p, "id_person"));
                JSONObject org = s.byKey("organizations", "id", membership(user, req(p, "id_organization")).getString("id"));
                List<JSONObject> at = s.positions(req(p, "id_device"));
                JSONObject where = at.isEmpty() ? org : at.get(0);
                s.record("street_reports", report.put("latitude", where.getDouble("latitude")).put("longitude", where.getDouble("longitude")).put("date", now()));
                return created(new JSONObject());
            }
            case "issue/get-issues-and-tickets-for-person-and-role": {
                want(r, GET);
                String person = ownPerson(user, req(p, "id_person"));
                JSONArray tickets = new JSONArray();
                for (JSONObject t : s.stored("issue_tickets")) if (t.getString("id_person").equals(person)) tickets.put(t);
                return new JSONObject().put("issues", s.seed.getJSONArray("issues")).put("issue_tickets", tickets);
            }
            case "issue-ticket/create-issue-ticket": {
                want(r, POST);
                String person = ownPerson(user, req(p, "id_person"));
                if (s.byKey("issues", "id", req(p, "id_issue")) == null) throw new Failure(422, "error_not_found");
                JSONObject ticket = new JSONObject().put("id", s.nextId()).put("id_person", person).put("fk_issue", Integer.parseInt(p.get("id_issue")))
                        .put("detail", req(p, "detail")).put("answer", "").put("status", 0).put("creation_date", now());
                s.record("issue_tickets", ticket);
                return created(new JSONObject().put("id", ticket.getInt("id")));
            }
            case "preoperation-checklist/completed": {
                want(r, POST);
                membership(user, req(p, "fk_organization"));
                if (s.byKey("vehicles", "plate", req(p, "fk_vehicle")) == null) throw new Failure(422, "error_not_found");
                boolean authorized = true;
                for (JSONObject category : list(reqArray(p, "categories")))
                    for (JSONObject criteria : list(category.getJSONArray("criterias")))
                        for (JSONObject item : list(criteria.getJSONArray("items")))
                            authorized &= item.getInt("required") != 1 || item.getInt("meets_criteria") == 1;
                s.record("checklists", new JSONObject(p).put("name", req(p, "name")).put("authorized", authorized).put("email", r.email).put("date", now()));
                return created(new JSONObject().put("authorized", authorized));
            }
            default:
                throw new Failure(404, "error_not_found");
        }
    }

    // ---- answers built from the state ----

    private JSONObject userInformation(JSONObject user) throws Exception {
        JSONArray organizations = new JSONArray();
        for (JSONObject m : list(user.getJSONArray("organizations"))) {
            JSONObject org = new JSONObject(s.byKey("organizations", "id", m.getString("id")).toString());
            JSONArray abbreviations = org.getJSONObject("permissions").optJSONArray(m.getString("role"));
            if (org.has("app_image")) org.put("app_image", base + "files/" + org.getString("app_image"));
            org.remove("permissions");
            JSONArray permissions = new JSONArray();
            for (int i = 0; abbreviations != null && i < abbreviations.length(); i++)
                permissions.put(new JSONObject().put("state", 1).put("role_permission", new JSONObject().put("fk_role", m.getString("role"))
                        .put("permission", new JSONObject().put("id", i + 1).put("abbreviation", abbreviations.getString(i)))));
            JSONObject person = new JSONObject(user.getJSONObject("person").toString());
            String personId = person.getString("id");
            int unread = 0;
            for (JSONObject a : announcementsOf(personId)) if (!s.reads.contains(personId + "|" + a.getInt("id"))) unread++;
            JSONArray vehicles = new JSONArray();
            for (String plate : strings(m.getJSONArray("vehicles"))) {
                JSONObject vehicle = new JSONObject(s.byKey("vehicles", "plate", plate).toString());
                JSONArray schedules = new JSONArray();
                for (JSONObject rs : list(s.seed.getJSONArray("route_schedules")))
                    if (rs.getString("organization").equals(m.getString("id")) && rs.getString("vehicle").equals(plate)) schedules.put(routeScheduleJson(rs, true));
                vehicles.put(vehicle.put("route_schedules", schedules));
            }
            person.put("new_announcements", unread).put("fk_person_role", m.getInt("fk_person_role")).put("health", health(user, m))
                    .put("vehicles", vehicles).put("available_notifications", s.seed.getJSONArray("notifications"));
            organizations.put(org.put("role", m.getString("role")).put("organization_role_permissions", permissions).put("person", person));
        }
        JSONObject out = new JSONObject().put("fixed_imei", user.getString("fixed_imei")).put("organizations", organizations);
        if (s.storeVersion != null)
            out.put("versions", new JSONArray().put(new JSONObject().put("fk_app_name", "otg_driver").put("fk_os", "Android").put("version", s.storeVersion).put("mandatory", 1)));
        JSONObject terms = s.seed.getJSONObject("health_terms");
        boolean accepted = false;
        for (JSONObject a : s.stored("accepted_terms")) accepted |= a.getString("email").equals(user.getString("email")) && a.getString("id").equals(terms.getString("id"));
        return accepted ? out : out.put("health_terms", terms);
    }

    private JSONObject health(JSONObject user, JSONObject membership) throws Exception {
        String email = user.getString("email");
        List<JSONObject> history = list(user.getJSONArray("health_history"));
        boolean filled = false, comorbidityDone = false;
        for (JSONObject f : s.stored("health_forms"))
            if (f.getString("target").equals("own") && f.getString("email").equals(email)) {
                // newest first: the app reads the first entry as the current risk
                history.add(0, new JSONObject().put("daily", f.getInt("daily")).put("risk", f.getInt("risk")).put("date", f.getString("date")));
                if (f.getInt("daily") == 2) comorbidityDone = true;
                else filled |= f.getString("date").startsWith(today());
            }
        for (JSONObject o : s.stored("omitted_forms")) comorbidityDone |= o.getString("email").equals(email);
        JSONObject forms = s.seed.getJSONObject("health");
        JSONObject health = new JSONObject().put("history", new JSONArray(history)).put("forms", forms.getJSONArray("forms"))
                .put("autodiagnostics", forms.getJSONArray("autodiagnostics")).put("filled", filled)
                .put("comorbidity_form", comorbidityDone ? null : forms.opt("comorbidity_form")).put("temperature_form", forms.opt("temperature_form"));
        JSONObject certificate = s.certificates.get(membership.getString("fk_person_role"));
        return certificate == null ? health : health.put("vaccination_certificate", certificate);
    }

    private JSONObject routeScheduleJson(JSONObject rs, boolean withVehicleDetails) throws Exception {
        JSONObject emergency = emergency(rs.getString("id"));
        JSONObject o = new JSONObject().put("id", rs.getString("id")).put("status", routeStatus(rs)).put("emergency_mode", emergency == null ? 0 : 1)
                .put("route", rs.getJSONObject("route")).put("schedule", rs.getJSONObject("schedule")).put("predefined", rs.optInt("predefined"));
        JSONArray stops = rs.getJSONArray("stops");
        if (stops.length() > 0)
            o.put("first_bus_stop", new JSONObject().put("latitude", stops.getJSONObject(0).getDouble("latitude")).put("longitude", stops.getJSONObject(0).getDouble("longitude")));
        if (withVehicleDetails && emergency != null) o.put("replacement_plate", emergency.getString("vehicle_plate"));
        if (withVehicleDetails && rs.has("demo_points")) o.put("demo_points", rs.getJSONArray("demo_points"));
        return o;
    }

    /** R1: the route schedule's status and its trackables with today's statuses. */
    private JSONObject routeDetail(JSONObject rs) throws Exception {
        JSONObject o = routeScheduleJson(rs, true);
        o.remove("demo_points");
        if (rs.has("route_areas")) o.put("route_areas", rs.getJSONArray("route_areas"));
        Map<String, JSONObject> statuses = trackableStatuses(rs.getString("id"));
        JSONArray trackables = new JSONArray();
        List<JSONObject> stops = list(rs.getJSONArray("stops"));
        for (int i = 0; i < stops.size(); i++) {
            JSONObject stop = stops.get(i);
            for (String code : strings(stop.getJSONArray("trackables"))) {
                JSONObject t = trackableJson(s.trackable(code), false);
                JSONObject status = statuses.get(code);
                t.put("status", status == null ? 0 : status.getInt("status")).put("stop_number", i + 1)
                        .put("stop_latitude", stop.getDouble("latitude")).put("stop_longitude", stop.getDouble("longitude"));
                if (status != null) t.put("date_last_status", status.getString("date"));
                for (JSONObject n : s.stored("novelties"))
                    if (n.getString("fk_route_schedule").equals(rs.getString("id")) && n.getString("code").equals(code)) t.put("novelty", n.getJSONObject("novelty"));
                trackables.put(t);
            }
        }
        return o.put("trackables", trackables);
    }

    /**
     * R3: the stops (a predefined schedule's begin with its origin, stop 0 of its passengers' stop numbers; today's stop
     * requests come last as special stops) and the points the vehicle reported that day.
     */
    private JSONObject footprint(JSONObject rs, String day) throws Exception {
        JSONArray stops = new JSONArray();
        List<JSONObject> routeStops = list(rs.getJSONArray("stops"));
        if (rs.optInt("predefined") == 1) routeStops.add(0, rs.getJSONObject("origin"));
        for (JSONObject stop : routeStops)
            stops.put(new JSONObject().put("id", stop.getInt("id")).put("address", stop.getString("address")).put("latitude", stop.getDouble("latitude"))
                    .put("longitude", stop.getDouble("longitude")).put("special", 0).put("trackables", stopTrackables(stop.getJSONArray("trackables"))));
        String route = rs.getJSONObject("route").getString("id");
        for (JSONObject request : s.stored("stop_requests"))
            if (request.getString("id_route").equals(route) && request.getString("date").startsWith(day))
                stops.put(new JSONObject().put("id", request.getInt("id")).put("address", "").put("latitude", request.getDouble("latitude"))
                        .put("longitude", request.getDouble("longitude")).put("special", 1).put("trackables", stopTrackables(request.getJSONArray("codes"))));
        List<String> devices = new ArrayList<>();
        devices.add(s.imeiOf(rs.getString("vehicle")));
        for (JSONObject n : s.stored("device_novelties")) if (n.getString("fk_route_schedule").equals(rs.getString("id"))) devices.add(n.getString("replacement_imei"));
        List<JSONObject> points = new ArrayList<>();
        for (JSONObject pt : s.stored("positions")) if (devices.contains(pt.getString("imei")) && pt.getString("date").startsWith(day)) points.add(pt);
        points.sort((a, b) -> date(a).compareTo(date(b)));
        JSONArray tracked = new JSONArray();
        for (JSONObject pt : points) tracked.put(new JSONObject().put("latitude", pt.getDouble("latitude")).put("longitude", pt.getDouble("longitude")));
        return new JSONObject().put("stops", stops).put("tracked_points", tracked);
    }

    private JSONArray stopTrackables(JSONArray codes) throws Exception {
        JSONArray out = new JSONArray();
        for (String code : strings(codes)) {
            JSONObject t = s.trackable(code);
            if (t == null) continue;
            JSONObject health = trackableHealth(t);
            out.put(new JSONObject().put("code", code).put("name", t.getString("name")).put("image", t.getString("image"))
                    .put("health", new JSONObject().put("filled", health != null && health.getBoolean("filled"))));
        }
        return out;
    }

    private JSONObject incidents(JSONObject rs, String day) throws Exception {
        String id = rs.getString("id"), route = rs.getJSONObject("route").getString("id");
        JSONArray events = new JSONArray(), reports = new JSONArray();
        for (JSONObject e : s.stored("events"))
            if (e.getString("fk_route_schedule").equals(id) && date(e).startsWith(day)) {
                JSONObject incident = new JSONObject().put("abbreviation", e.getString("abbreviation")).put("date", date(e)).put("latitude", e.getDouble("latitude"))
                        .put("longitude", e.getDouble("longitude")).put("image", "").put("fk_trackable_code", e.optString("code", ""));
                events.put(incident);
            }
        for (JSONObject e : s.stored("reports"))
            if (e.getString("fk_route_schedule").equals(id) && date(e).startsWith(day))
                reports.put(new JSONObject().put("abbreviation", e.getString("abbreviation")).put("date", date(e)).put("latitude", e.getDouble("latitude"))
                        .put("longitude", e.getDouble("longitude")).put("image", "").put("detail", e.getString("detail")).put("fk_trackable_code", e.optString("code", "")));
        for (JSONObject h : s.stored("health_reports"))
            if (h.getString("id_route").equals(route) && date(h).startsWith(day)) {
                JSONObject t = s.trackable(h.getString("code"));
                JSONObject stop = stopOf(rs, h.getString("code"));
                reports.put(new JSONObject().put("abbreviation", "RE-HEA").put("date", date(h)).put("latitude", stop.getDouble("latitude")).put("longitude", stop.getDouble("longitude"))
                        .put("image", t.getString("image")).put("detail", h.getString("type_name") + ": " + h.getString("comment")).put("fk_trackable_code", h.getString("code")));
            }
        return new JSONObject().put("event_incidents", events).put("report_incidents", reports);
    }

    /** code -> {"status", "date"} from today's events of a route schedule; a route start clears them. */
    private Map<String, JSONObject> trackableStatuses(String routeScheduleId) throws Exception {
        Map<String, JSONObject> out = new HashMap<>();
        for (JSONObject e : todaysEvents(routeScheduleId)) {
            String abbreviation = e.getString("abbreviation");
            if (abbreviation.equals("EV-RS")) out.clear();
            else if (STATUS_OF.containsKey(abbreviation))
                out.put(e.getString("code"), new JSONObject().put("status", STATUS_OF.get(abbreviation)).put("date", e.getString("date_generated")));
        }
        return out;
    }

    private int routeStatus(JSONObject rs) throws Exception {
        int status = rs.getInt("status");
        for (JSONObject e : todaysEvents(rs.getString("id"))) {
            if (e.getString("abbreviation").equals("EV-RS")) status = 1;
            if (e.getString("abbreviation").equals("EV-RF")) status = 2;
        }
        return status;
    }

    private List<JSONObject> todaysEvents(String routeScheduleId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : s.stored("events"))
            if (e.getString("fk_route_schedule").equals(routeScheduleId) && date(e).startsWith(today())) out.add(e);
        out.sort((a, b) -> date(a).compareTo(date(b)));
        return out;
    }

    private JSONObject emergency(String routeScheduleId) throws Exception {
        JSONObject open = null;
        for (JSONObject n : s.stored("device_novelties"))
            if (n.getString("fk_route_schedule").equals(routeScheduleId) && n.getBoolean("open")) open = n;
        return open;
    }

    /** The answer shape of a trackable: R1's (person/package/animal) or trackableInfo's (type and person.id always). */
    private JSONObject trackableJson(JSONObject t, boolean info) throws Exception {
        JSONObject j = new JSONObject().put("code", t.getString("code")).put("name", t.getString("name")).put("image", t.getString("image"))
                .put("needs_permission", t.getInt("needs_permission"));
        for (String k : new String[]{"spot", "course", "track", "twin_route_name", "secondary_caretakers", "person", "package", "animal", "type"})
            if (t.has(k)) j.put(k, t.get(k));
        JSONArray caretakers = new JSONArray();
        for (String id : strings(t.getJSONArray("caretakers"))) caretakers.put(s.byKey("caretakers", "id", id));
        j.put("caretakers", caretakers);
        JSONObject health = trackableHealth(t);
        if (health != null) j.put("health", health);
        if (info) {
            j.put("fk_organization", t.getString("fk_organization")).put("type", t.optInt("type", 0));
            if (!t.has("person")) j.put("person", new JSONObject().put("id", 0));
        }
        return j;
    }

    /** The seed's health of a trackable, updated by today's second checks. */
    private JSONObject trackableHealth(JSONObject t) throws Exception {
        JSONObject health = t.has("health") ? new JSONObject(t.getJSONObject("health").toString()) : null;
        String personId = t.has("person") ? t.getJSONObject("person").getString("id") : null;
        for (JSONObject f : s.stored("health_forms")) {
            boolean mine = f.getString("target").equals("code") ? f.getString("code").equals(t.getString("code"))
                    : f.getString("target").equals("caretaker") && f.getString("id_person").equals(personId);
            if (!mine || !f.getString("date").startsWith(today())) continue;
            if (health == null) health = new JSONObject();
            health.put("filled", true).put("risk", f.getInt("risk")).put("second_check_filled", true);
            if (f.has("temperature")) health.put("temperature", f.getDouble("temperature"));
        }
        return health;
    }

    /** H1: scores the answers against the form (highest option risk; a temperature of 38 or more counts 2 as the app reads it, else a number outside an item's range 1) and stores it. */
    private int healthForm(Request r) throws Exception {
        Map<String, String> p = r.p;
        JSONObject form = form(req(p, "fk_form"));
        membership(r.user, req(p, "id_organization"));
        JSONObject answers = reqObject(p, "form");
        JSONObject stored = new JSONObject().put("email", r.email).put("fk_form", form.getInt("id")).put("daily", form.getInt("daily"))
                .put("id_organization", p.get("id_organization")).put("date", now());
        if (p.containsKey("code")) {
            JSONObject rs = routeSchedule(r, p);
            stopOf(rs, req(p, "code"));
            stored.put("target", "code").put("code", p.get("code")).put("fk_route_schedule", rs.getString("id"));
        } else if ("caretaker".equals(p.get("role"))) {
            stored.put("target", "caretaker").put("id_person", req(p, "id_person")).put("fk_route_schedule", req(p, "fk_route_schedule"));
        } else {
            ownPerson(r.user, req(p, "id_person"));
            stored.put("target", "own").put("role", req(p, "role"));
        }
        int risk = 0;
        List<JSONObject> sections = list(form.getJSONArray("sections"));
        List<JSONObject> answered = list(answers.getJSONArray("sections"));
        for (int i = 0; i < answered.size() && i < sections.size(); i++)
            for (JSONObject item : list(answered.get(i).getJSONArray("items")))
                for (JSONObject defined : list(sections.get(i).getJSONArray("items"))) {
                    if (item.has("fk_option") && defined.has("options"))
                        for (JSONObject option : list(defined.getJSONArray("options")))
                            if (option.getInt("id") == item.getInt("fk_option")) risk = Math.max(risk, option.optInt("risk", 0));
                    if (item.has("value") && defined.has("min_value")) {
                        double value = item.getDouble("value");
                        stored.put("temperature", value);
                        if (value >= 38) risk = 2;
                        else if (value < defined.getDouble("min_value") || value > defined.getDouble("max_value")) risk = Math.max(risk, 1);
                    }
                }
        s.record("health_forms", stored.put("risk", risk));
        return risk;
    }

    // ---- events ----

    private JSONObject checkEvent(JSONObject e) throws Exception {
        for (String k : new String[]{"abbreviation", "fk_route_schedule", "id_device", "date_generated"})
            if (!e.has(k) || e.getString(k).isEmpty()) throw new Failure(422, "error_required_field");
        JSONObject rs = s.routeSchedule(e.getString("fk_route_schedule"));
        if (rs == null) throw new Failure(422, "error_not_found");
        String abbreviation = e.getString("abbreviation");
        if (!abbreviation.equals("EV-RS") && !abbreviation.equals("EV-RF")) {
            if (!e.has("code") || e.getString("code").isEmpty()) throw new Failure(422, "error_required_field");
            stopOrExtra(rs, e.getString("code"));
        }
        return e;
    }

    private void storeEvent(JSONObject e, String email) throws Exception {
        JSONObject rs = s.routeSchedule(e.getString("fk_route_schedule"));
        placeAt(e, rs);
        s.record("events", e.put("email", email));
        Integer scan = SCAN_OF.get(e.getString("abbreviation"));
        if (scan != null)
            s.raise("new-scan", rs.getString("id"), new JSONObject().put("fk_route_schedule", rs.getInt("id"))
                    .put("fk_trackable_code", e.getString("code")).put("fk_incident_type", scan.intValue()));
    }

    /** Where something happened: the sending device's last position by then, else the trackable's stop, else the first stop. */
    private void placeAt(JSONObject o, JSONObject rs) throws Exception {
        JSONObject where = o.has("code") && !o.getString("code").isEmpty() ? stopOrExtra(rs, o.getString("code")) : null;
        if (where == null) where = rs.getJSONArray("stops").getJSONObject(0);
        for (JSONObject position : o.has("id_device") ? s.positions(o.getString("id_device")) : new ArrayList<JSONObject>())
            if (date(position).compareTo(date(o)) <= 0) {
                where = position;
                break;
            }
        o.put("latitude", where.getDouble("latitude")).put("longitude", where.getDouble("longitude"));
    }

    // ---- look-ups that answer 422 when missing ----

    private static void want(Request r, String method) throws Failure {
        if (!r.method.equals(method)) throw new Failure(405, "error_not_found");
    }

    private static String req(Map<String, String> p, String key) throws Failure {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) throw new Failure(422, "error_required_field");
        return value;
    }

    private static JSONArray reqArray(Map<String, String> p, String key) throws Failure {
        try {
            return new JSONArray(req(p, key));
        } catch (JSONException e) {
            throw new Failure(422, "error_required_field");
        }
    }

    private static JSONObject reqObject(Map<String, String> p, String key) throws Failure {
        try {
            return new JSONObject(req(p, key));
        } catch (JSONException e) {
            throw new Failure(422, "error_required_field");
        }
    }

    private JSONObject membership(JSONObject user, String organization) throws Exception {
        for (JSONObject m : list(user.getJSONArray("organizations"))) if (m.getString("id").equals(organization)) return m;
        throw new Failure(422, "error_not_found");
    }

    private String personRole(JSONObject user, String role) throws Exception {
        for (JSONObject m : list(user.getJSONArray("organizations"))) if (m.getString("fk_person_role").equals(role)) return role;
        throw new Failure(422, "error_not_found");
    }

    private String ownPerson(JSONObject user, String personId) throws Exception {
        if (!user.getJSONObject("person").getString("id").equals(personId)) throw new Failure(422, "error_not_found");
        return personId;
    }

    private JSONObject personById(String personId) throws Exception {
        for (JSONObject u : list(s.seed.getJSONArray("users"))) if (u.getJSONObject("person").getString("id").equals(personId)) return u.getJSONObject("person");
        return null;
    }

    /** The route schedule named by fk_route_schedule, in one of the user's organizations (id_organization when given). */
    private JSONObject routeSchedule(Request r, Map<String, String> p) throws Exception {
        JSONObject rs = s.routeSchedule(req(p, "fk_route_schedule"));
        if (rs == null || (p.containsKey("id_organization") && !rs.getString("organization").equals(p.get("id_organization")))) throw new Failure(422, "error_not_found");
        membership(r.user, rs.getString("organization"));
        return rs;
    }

    private JSONObject routeScheduleOfRoute(String routeId) throws Exception {
        for (JSONObject rs : list(s.seed.getJSONArray("route_schedules"))) if (rs.getJSONObject("route").getString("id").equals(routeId)) return rs;
        throw new Failure(422, "error_not_found");
    }

    private JSONObject stopOf(JSONObject rs, String code) throws Exception {
        for (JSONObject stop : list(rs.getJSONArray("stops"))) if (strings(stop.getJSONArray("trackables")).contains(code)) return stop;
        throw new Failure(422, "error_not_found");
    }

    /** The trackable's stop on the route, or null for one of the route's extra passengers of today (422 for anyone else). */
    private JSONObject stopOrExtra(JSONObject rs, String code) throws Exception {
        try {
            return stopOf(rs, code);
        } catch (Failure notOnAStop) {
            for (JSONObject e : s.stored("extra_passengers"))
                if (e.getString("id_route").equals(rs.getJSONObject("route").getString("id")) && e.getString("date").startsWith(today()) && e.getString("person_id").equals(code)) return null;
            throw notOnAStop;
        }
    }

    /** A trackable of the organization id_organization (one of the user's) by code, or by QR code (418 when unknown). */
    private JSONObject trackableOf(JSONObject user, Map<String, String> p, String code, boolean qr) throws Exception {
        String org = membership(user, req(p, "id_organization")).getString("id");
        for (JSONObject t : list(s.seed.getJSONArray("trackables")))
            if (t.getString("fk_organization").equals(org) && (qr ? t.optString("qr", t.getString("code")) : t.getString("code")).equals(code)) return t;
        throw new Failure(qr ? 418 : 422, "error_not_found");
    }

    private JSONObject form(String id) throws Exception {
        JSONObject health = s.seed.getJSONObject("health");
        for (String kind : new String[]{"forms", "autodiagnostics"})
            for (JSONObject f : list(health.getJSONArray(kind))) if (String.valueOf(f.getInt("id")).equals(id)) return f;
        for (String kind : new String[]{"comorbidity_form", "temperature_form"})
            if (health.has(kind) && String.valueOf(health.getJSONObject(kind).getInt("id")).equals(id)) return health.getJSONObject(kind);
        throw new Failure(422, "error_not_found");
    }

    private List<JSONObject> announcementsOf(String personId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject a : s.stored("announcements")) if (strings(a.getJSONArray("to")).contains(personId)) out.add(0, a);
        out.sort((a, b) -> date(b).compareTo(date(a)));
        return out;
    }

    // ---- Directions ----

    private static JSONObject directions(Map<String, String> p) throws Exception {
        // As with the Directions service, a request without origin or destination gets
        // INVALID_REQUEST. Unlike that service, which requires an API key and routes by the mode
        // parameter, this code reads neither key nor mode.
        if (!p.containsKey("origin") || !p.containsKey("destination")) return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        List<String> points = new ArrayList<>();
        points.add(p.get("origin"));
        // Only waypoints written as lat,lng are kept, with any via: prefix dropped. The Directions
        // service would geocode an address or place waypoint, but here it is skipped. An
        // optimize:true entry has no comma, so it is skipped too, and the waypoints keep their
        // given order instead of being reordered.
        if (p.containsKey("waypoints"))
            for (String w : p.get("waypoints").split("\\|")) if (w.contains(",")) points.add(w.replace("via:", ""));
        points.add(p.get("destination"));
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (String point : points) {
            String[] ll = point.split(",");
            // Origin and destination must be lat,lng here. An address, which the Directions
            // service would geocode, fails this parsing, so handle answers 500 instead of a route.
            long lat = Math.round(Double.parseDouble(ll[0].trim()) * 1e5), lng = Math.round(Double.parseDouble(ll[1].trim()) * 1e5);
            encodeSigned(lat - lastLat, encoded);
            encodeSigned(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        // The single route's polyline joins the given points in straight lines, in the order
        // given, with an empty summary and no legs, bounds or distances. The Directions service
        // follows roads and returns those fields.
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("summary", "")
                .put("overview_polyline", new JSONObject().put("points", encoded.toString()))));
    }

    /** Google's encoded polyline algorithm for one coordinate delta (in 1e-5 degrees). */
    private static void encodeSigned(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }

    // ---- request parsing: query and url-encoded or JSON body for any method, multipart/form-data with files ----

    private static void parse(Request r, String query, String contentType, byte[] body) {
        form(r.p, query);
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
            String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so file bytes survive
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split), content = part.substring(split + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
                if (name == null) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (fileName != null) {
                    r.files.put(name, bytes);
                    r.fileNames.put(name, fileName);
                } else {
                    r.p.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else if (contentType != null && contentType.startsWith("application/json")) {
            try {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    r.p.put(key, json.getString(key));
                }
            } catch (org.json.JSONException e) {
                // a body that is not a JSON object carries no parameters
            }
        } else if (body.length > 0) {
            form(r.p, new String(body, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) at = headers.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void form(Map<String, String> p, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
