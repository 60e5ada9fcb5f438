/*
 * Sends blocking HTTPS requests to the app's backend, a directions service and a status endpoint,
 * and returns a pair of HTTP status code and response text, or null when the request failed or was
 * handed off to a dialog or maintenance handling. The backend helpers share a calling convention:
 * the first vararg is the path (or full URL), and the rest alternate key and value. The pairs
 * become a form-encoded query or body, a JSON object, or multipart text fields sent with file
 * parts. When the flag is set, a Basic Authorization header is built from the stored login and
 * session token.
 */
package co.pellavio.ontracktrackables.managers;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import co.pellavio.ontracktrackables.R;
import co.pellavio.ontracktrackables.entities.FileObject;
import co.pellavio.ontracktrackables.util.Dialogs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"Duplicates", "unused"})
public class WebServicesManager {
    // Every backend helper except the JSON one appends its first vararg directly to this base, so
    // paths are given without a leading slash because the default already ends in one.
    private static final String URL_BASE = System.getProperty("ontrack.url.base", "https://web.school-app.example/");

    // Multipart delimiter used in the Content-Type header and in every part; each part starts with
    // "--*****", and the body ends with "--*****--". The sequence must not appear inside field
    // values or file bytes, or the server would split the body there.
    private static final String boundary = "*****";
    private static final String crlf = "\r\n";
    private static final String twoHyphens = "--";

    private static final String USER_AGENT = "Android";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    // Form-encoded request to the backend with 10 s connect and 20 s read timeouts. Returns null
    // on timeout, on I/O failure, and on 203 when a context is given; otherwise it returns the
    // status and the body text.
    public static Pair<Integer, String> executeTask(Context context, boolean flag, String httpMethod, String... serviceParts) {
        String response;
        HttpsURLConnection connection = null;

        try {
            // Prepare the URL endpoint for the request
            String params = "";
            // Pairs start at index 1, so serviceParts must have odd length. For
            // {"api/login","user","a b","pin","12"} (length 5), x=1 satisfies 1<3 and appends
            // "user=a+b&", then x=3 fails 3<3 and appends "pin=12". With an even length, the last
            // key has no value and serviceParts[x+1] is out of range.
            for (int x = 1; x < serviceParts.length; x += 2) {
                if (x < serviceParts.length - 2)
                    params += URLEncoder.encode(serviceParts[x], "UTF-8") + "=" + URLEncoder.encode(serviceParts[x + 1], "UTF-8") + "&";
                else
                    params += URLEncoder.encode(serviceParts[x], "UTF-8") + "=" + URLEncoder.encode(serviceParts[x + 1], "UTF-8");
            }

            String urlString = "";
            // GET and DELETE carry the pairs in the query string; with no pairs the URL simply
            // ends in "?". POST and PUT send them as the body further down.
            if (httpMethod.equals(GET) || httpMethod.equals(DELETE))
                urlString = URL_BASE + serviceParts[0] + "?" + params;
            else
                urlString = URL_BASE + serviceParts[0];

            // Make the connection to the URL and set the necessary parameters
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            // An unsupported method name throws ProtocolException, a subclass of IOException, so
            // it ends in the generic problem dialog below.
            connection.setRequestMethod(httpMethod); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Exceeding either limit raises SocketTimeoutException, which the first catch turns
            // into the time-out dialog and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (flag) {
                // Credentials are "login:token" read from shared preferences. NO_WRAP keeps the
                // Base64 text on one line, because a line break would corrupt the header.
                String credentials = OnTrackManager.getInstance().getSharedPreference("USER_LOGIN") + ":" + OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }
            if (httpMethod.equals(POST) || httpMethod.equals(PUT)) {
                // setDoOutput must be set before getOutputStream, or the connection refuses to
                // open a body. writeBytes keeps only the low byte of each char; that is enough
                // here because URLEncoder output is plain ASCII.
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params);
                wr.flush();
                wr.close();
            }

            Log.d("HTTP REQUEST: ", urlString);
            // The request is sent, or completed, here, and the call blocks until the status line
            // arrives or a timeout fires.
            int status_code = connection.getResponseCode();
            BufferedReader br;

            // The status chooses where the body is read from. 200, 201 and 203 read the normal
            // stream, 204 returns at once, the listed server errors show a dialog and then read
            // the error stream, and any other code reads the error stream if there is one.
            switch (status_code) {
                case 200:
                case 201:
                case 203:
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                case 204:
                    // A 204 has no body, so callers get "{}" and can still parse the result as a
                    // JSON object.
                    response = new JSONObject().toString();
                    return new Pair<>(status_code, response);
                case 405:
                case 404:
                case 500:
                case 502:
                case 504:
                    // The dialog is only informational; execution continues so the error body is
                    // still returned to the caller.
                    if (context != null)
                        Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.ws_internal_error_message), context.getString(R.string.accept), false);
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                default: {
                    // getErrorStream is null when the server sent no error body, so the caller
                    // gets the status with an empty string.
                    if (connection.getErrorStream() == null)
                        return new Pair<>(status_code, "");
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                }
            }

            String line;
            StringBuffer buffer = new StringBuffer();
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines.
            while ((line = br.readLine()) != null)
                buffer.append(line);
            br.close();

            if(status_code == 500) {
                if(OnTrackManager.getInstance().hasSharedPreference("USER_LOGIN"))
                    FirebaseCrashlytics.getInstance().log(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[0] + " " + OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[1].split("\\.")[0]);
                FirebaseCrashlytics.getInstance().log(status_code + "," + serviceParts[0]);
                FirebaseCrashlytics.getInstance().log(buffer.toString());
                FirebaseCrashlytics.getInstance().recordException(new Exception("HTTP 500"));
            }
            else if (status_code == 203) {
                Pair<Integer, String> responsePair = new Pair<>(status_code, buffer.toString());
                if (context != null) {
                    ApplicationManager.onMaintenance(context);
                    return null;
                }
            }
            return new Pair<>(status_code, buffer.toString());
        } catch (SocketTimeoutException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_time_out_title), context.getString(R.string.ws_time_out_message), context.getString(R.string.accept), false);
            return null;
        } catch (IOException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_problem_title), context.getString(R.string.ws_problem_message), context.getString(R.string.accept), false);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // GET to the directions service. The caller passes the already-built query text, and this
    // method appends the key parameter after it. It never shows dialogs or uses context, and any
    // status other than 200, a timeout or an I/O failure all produce null.
    public static Pair<Integer, String> executeDirectionsTask(Context context, String serviceParts) {
        HttpsURLConnection connection = null;

        try {
            // Prepare the URL endpoint for the request
            String urlString = System.getProperty("ontrack.url.directions", "https://maps.googleapis.com/maps/api/directions/json?") + serviceParts + "&key=YOUR_GOOGLE_MAPS_API_KEY";

            // Make the connection to the URL and set the necessary parameters
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(GET); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            Log.d("HTTP REQUEST: ", urlString);
            int status_code = connection.getResponseCode();
            BufferedReader br;

            // Only 200 is read; every other status returns null, and the finally block still
            // disconnects.
            switch (status_code) {
                case 200:
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                default:
                    return null;
            }

            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = br.readLine()) != null)
                buffer.append(line);
            br.close();

            return new Pair<>(status_code, buffer.toString());
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Calls the status endpoint without credentials. Returns null for any status other than
    // 200 or on failure; context is never used.
    public static Pair<Integer, String> executeMaintenanceMessageTask(Context context) {
        HttpsURLConnection connection = null;

        try {
            // Prepare the URL endpoint for the request
            String urlString = System.getProperty("ontrack.url.status", "https://status.school-app.example/nws/api/page-message/last-log");

            // Make the connection to the URL and set the necessary parameters
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            // Sends no Authorization header, so this request works before the user has logged in.
            connection.setRequestMethod(GET); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);

            Log.d("HTTP REQUEST: ", urlString);
            int status_code = connection.getResponseCode();
            BufferedReader br;

            switch (status_code) {
                case 200:
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                default:
                    return null;
            }

            // Lines are concatenated without separators, as in the other helpers.
            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = br.readLine()) != null)
                buffer.append(line);
            br.close();

            return new Pair<>(status_code, buffer.toString());
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // JSON variant: serviceParts[0] is used as a full URL and is not joined to the base. Key/value
    // pairs go into one JSONObject, which is the body for POST and PUT. A 203 gets no maintenance
    // handling here and falls to the default branch.
    public static Pair<Integer, String> executeTaskApplicationJSON(Context context, boolean flag, String httpMethod, String... serviceParts) {
        String response;
        HttpsURLConnection connection = null;

        try {
            // Prepare the URL endpoint for the request
            JSONObject jsonObject = new JSONObject();
            String urlString = "";
            // Values are stored as strings. A repeated key replaces the earlier value, and a null
            // key throws JSONException, which the last catch turns into the problem dialog.
            for (int x = 1; x < serviceParts.length; x += 2) {
                jsonObject.put(serviceParts[x], serviceParts[x + 1]);
            }
            // For GET and DELETE the object's JSON text is placed after "?" exactly as toString
            // produces it, with no URL encoding.
            if (httpMethod.equals(GET) || httpMethod.equals(DELETE))
                urlString = serviceParts[0] + "?" + jsonObject;
            else
                urlString = serviceParts[0];

            // Make the connection to the URL and set the necessary parameters
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(httpMethod); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Set before the body is written, because request headers cannot change once the
            // output stream is open.
            connection.setRequestProperty("Content-Type", "application/json; utf-8");

            if (flag) {
                String credentials = OnTrackManager.getInstance().getSharedPreference("USER_LOGIN") + ":" + OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }
            if (httpMethod.equals(POST) || httpMethod.equals(PUT)) {
                System.out.println("YAY JSON: " + jsonObject.toString());
                connection.setDoOutput(true);
                // try-with-resources closes the stream, and with it the request body, before
                // getResponseCode is called.
                try (OutputStream os = connection.getOutputStream()) {
                    // The body is encoded as UTF-8 bytes to match the charset named in the
                    // Content-Type header.
                    byte[] input = jsonObject.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                }
            }

            Log.d("HTTP REQUEST: ", urlString);
            int status_code = connection.getResponseCode();
            BufferedReader br;

            // Unlike the form helpers, 203 is not treated as success here and is read through the
            // default branch.
            switch (status_code) {
                case 200:
                case 201:
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                case 204:
                    response = new JSONObject().toString();
                    return new Pair<>(status_code, response);
                case 405:
                case 404:
                case 500:
                case 502:
                case 504:
                    if (context != null)
                        Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.ws_internal_error_message), context.getString(R.string.accept), false);
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                default: {
                    if (connection.getErrorStream() == null)
                        return new Pair<>(status_code, "");
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                }
            }

            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = br.readLine()) != null)
                buffer.append(line);
            System.out.println("YAY " + buffer);
            br.close();

            // Same Crashlytics report as executeTask, but the logged line also includes the JSON
            // that was sent.
            if(status_code == 500) {
                if(OnTrackManager.getInstance().hasSharedPreference("USER_LOGIN"))
                    FirebaseCrashlytics.getInstance().log(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[0] + " " + OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[1].split("\\.")[0]);
                FirebaseCrashlytics.getInstance().log(status_code + "," + serviceParts[0] + "," + jsonObject);
                FirebaseCrashlytics.getInstance().log(buffer.toString());
                FirebaseCrashlytics.getInstance().recordException(new Exception("HTTP 500"));
            }

            return new Pair<>(status_code, buffer.toString());
        } catch (SocketTimeoutException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_time_out_title), context.getString(R.string.ws_time_out_message), context.getString(R.string.accept), false);
            return null;
        } catch (IOException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_problem_title), context.getString(R.string.ws_problem_message), context.getString(R.string.accept), false);
            return null;
        } catch (JSONException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_problem_title), context.getString(R.string.ws_problem_message), context.getString(R.string.accept), false);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Same as executeTask, including the 203 maintenance handoff, but with two-minute timeouts for
    // slow server operations.
    public static Pair<Integer, String> executeTaskWithLongTime(Context context, boolean flag, String httpMethod, String... serviceParts) {
        String response;
        HttpsURLConnection connection = null;

        try {
            // Prepare the URL endpoint for the request
            String params = "";
            for (int x = 1; x < serviceParts.length; x += 2) {
                if (x < serviceParts.length - 2)
                    params += URLEncoder.encode(serviceParts[x], "UTF-8") + "=" + URLEncoder.encode(serviceParts[x + 1], "UTF-8") + "&";
                else
                    params += URLEncoder.encode(serviceParts[x], "UTF-8") + "=" + URLEncoder.encode(serviceParts[x + 1], "UTF-8");
            }

            String urlString = "";
            if (httpMethod.equals(GET) || httpMethod.equals(DELETE))
                urlString = URL_BASE + serviceParts[0] + "?" + params;
            else
                urlString = URL_BASE + serviceParts[0];

            // Make the connection to the URL and set the necessary parameters
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(httpMethod); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // 120000 ms applies to both connecting and each read, so a stalled server can block
            // the calling thread for up to four minutes in total.
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            if (flag) {
                String credentials = OnTrackManager.getInstance().getSharedPreference("USER_LOGIN") + ":" + OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }
            if (httpMethod.equals(POST)  || httpMethod.equals(PUT)) {
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params);
                wr.flush();
                wr.close();
            }

            Log.d("HTTP REQUEST: ", urlString);
            int status_code = connection.getResponseCode();
            BufferedReader br;

            switch (status_code) {
                case 200:
                case 201:
                case 203:
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                case 204:
                    response = new JSONObject().toString();
                    return new Pair<>(status_code, response);
                case 405:
                case 404:
                case 500:
                case 502:
                case 504:
                    if (context != null)
                        Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.ws_internal_error_message), context.getString(R.string.accept), false);
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                default: {
                    if (connection.getErrorStream() == null)
                        return new Pair<>(status_code, "");
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                }
            }

            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = br.readLine()) != null)
                buffer.append(line);
            br.close();

            if(status_code == 500) {
                if(OnTrackManager.getInstance().hasSharedPreference("USER_LOGIN"))
                    FirebaseCrashlytics.getInstance().log(OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[0] + " " + OnTrackManager.getInstance().getSharedPreference("USER_LOGIN").split("@")[1].split("\\.")[0]);
                // Unlike executeTask, the encoded parameters are logged with the path.
                FirebaseCrashlytics.getInstance().log(status_code + "," + serviceParts[0] + "," + params);
                FirebaseCrashlytics.getInstance().log(buffer.toString());
                FirebaseCrashlytics.getInstance().recordException(new Exception("HTTP 500"));
            }
            else if (status_code == 203) {
                Pair<Integer, String> responsePair = new Pair<>(status_code, buffer.toString());
                if (context != null) {
                    ApplicationManager.onMaintenance(context);
                    return null;
                }
            }
            return new Pair<>(status_code, buffer.toString());
        } catch (SocketTimeoutException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_time_out_title), context.getString(R.string.ws_time_out_message), context.getString(R.string.accept), false);
            return null;
        } catch (IOException e) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_problem_title), context.getString(R.string.ws_problem_message), context.getString(R.string.accept), false);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Always POSTs a multipart body to the base URL plus params[0]. Text fields come from the
    // remaining key/value pairs, then one file part per FileObject. The return convention matches
    // the other helpers, except that 404, 405 and 500 return null.
    public static Pair<Integer,String> executeTaskFormData(Context context, boolean flag, ArrayList<FileObject> fileObjects, String... params)   {
        String response;
        HttpsURLConnection connection = null;
        // Built outside the try, so an empty params array throws before any dialog or cleanup
        // logic applies.
        String urlString = URL_BASE + params[0];

        // Make the connection to the URL and set the necessary parameters
        try {
            connection = (HttpsURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(POST); // GET, POST, PUT, DELETE
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Disabling caches and enabling input and output is needed to send a streamed body and
            // read the reply.
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The server splits the body using the boundary named here, so it must match the
            // delimiters written by the two helper methods.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Like the other helpers, Basic credentials are added only when the flag is set.
            if (flag) {
                String credentials = OnTrackManager.getInstance().getSharedPreference("USER_LOGIN") + ":" + OnTrackManager.getInstance().getSharedPreference("SESSION_TOKEN");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }

            // Opening the output stream commits the headers; nothing set on the connection after
            // this point would be sent.
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());

            // Text fields must have complete key/value pairs, as in executeTask, because
            // params[x+1] is read for each key.
            for (int x = 1; x < params.length; x += 2)
                addFormField(request, params[x], params[x + 1]);
            // Files are written after all text fields, in list order; an empty list sends a form
            // with text fields only.
            for (FileObject fileObject : fileObjects)
                addFilePart(request, fileObject.getField(), fileObject.getName(), fileObject.getMimeType(), fileObject.getBytes());

            // The closing delimiter carries trailing hyphens; without it the server cannot tell
            // where the last part ends.
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
            request.flush();
            request.close();

            Log.d("HTTP REQUEST: ", urlString);
            int status_code = connection.getResponseCode();
            BufferedReader reader;

            // 404, 405 and 500 show the dialog and return null without reading a body. 203, 502
            // and 504 fall to the default branch.
            switch (status_code) {
                case 200:
                case 201:
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    break;
                case 204:
                    response = new JSONObject().toString();
                    return new Pair<>(status_code, response);
                case 405:
                case 404:
                case 500:
                    if (context != null)
                        Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ontrack_says), context.getString(R.string.ws_internal_error_message), context.getString(R.string.accept), false);
                    return null;
                default: {
                    if (connection.getErrorStream() == null)
                        return new Pair<>(status_code, "");
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    break;
                }
            }

            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = reader.readLine()) != null)
                buffer.append(line);
            reader.close();

            return new Pair<>(status_code, buffer.toString());
        } catch(SocketTimeoutException ex1) {
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_time_out_title), context.getString(R.string.ws_time_out_message), context.getString(R.string.accept), false);
            return null;
        } catch(IOException ex2) {
            // The stack trace is printed before the dialog so the failure still appears in the log
            // when no context is given.
            ex2.printStackTrace();
            if (context != null)
                Dialogs.getInstance().showAcceptDialog(context, context.getString(R.string.ws_problem_title), context.getString(R.string.ws_problem_message), context.getString(R.string.accept), false);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Writes one text part. For name "grade" and value "5" the output is the delimiter line, a
    // Content-Disposition with name="grade", a text/plain header, a blank line, then "5" and CRLF.
    // The name goes through writeBytes, which keeps one byte per char, so names should be ASCII;
    // the value is written as UTF-8.
    private static void addFormField(DataOutputStream request, String name, String value) throws IOException   {
        request.writeBytes(twoHyphens + boundary + crlf);
        request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + crlf);
        request.writeBytes("Content-Type: text/plain; charset=UTF-8" + crlf);
        request.writeBytes(crlf);
        request.write(value.getBytes("UTF-8"));
        request.writeBytes(crlf);
        request.flush();
    }

    // Writes one file part: a delimiter, a Content-Disposition carrying both the field and file
    // names, the given MIME type, a blank line, the raw bytes and a CRLF. It does not flush; the
    // caller's flush after the closing delimiter pushes everything out.
    private static void addFilePart(DataOutputStream request, String fieldName, String fileName, String mimeType, byte[] bytes) throws IOException   {
        request.writeBytes(twoHyphens + boundary + crlf);
        request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + fileName + "\"" + crlf);
        request.writeBytes("Content-Type: " + mimeType + crlf);
        request.writeBytes(crlf);
        // Bytes are written as-is with no encoding, so binary content such as images arrives
        // unchanged.
        request.write(bytes);
        request.writeBytes(crlf);
    }
}
