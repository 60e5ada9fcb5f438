/*
 * Sends HTTPS requests described by a WebServicesOptions object and wraps each status code and
 * body in a WebServiceResponse. Every public verb method takes the same path: build the
 * parameters, open a connection with timeouts and a language header, add an Authorization header
 * from the shared session fields on WebServicesManager when needed, write a body for POST and PUT,
 * then read the status and body through getAnswer. A socket timeout becomes a TimeOutException and
 * any other IOException becomes a NetworkException. The connection is disconnected in finally.
 * Headers must be set before any body is written, because opening the output stream commits the
 * request headers.
 */
package global.ontrack.utilsmodule.managers;

import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import global.ontrack.utilsmodule.Operations;
import global.ontrack.utilsmodule.exceptions.NetworkException;
import global.ontrack.utilsmodule.exceptions.TimeOutException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class WebServicesSecureRequestManager {
    private final static String CRLF   = "\r\n";
    private final static String TWO_HYPHENS = "--";
    /**
     * Each multipart part starts with "--" plus this value, and the body ends with "--" plus this
     * value plus "--". The same value is declared in the Content-Type header, so the two must stay
     * identical.
     */
    private final static String BOUNDARY = "*****";

    private final static String GET    = "GET";
    private final static String POST   = "POST";
    private final static String PUT    = "PUT";
    private final static String DELETE = "DELETE";

    /**
     * Reads params as alternating name and value, so it expects an even count. For example
     * ("a","1","b","x y") gives "a=1&b=x+y": URLEncoder turns a space into "+", and "&" goes only
     * between pairs, never after the last. Null or empty input gives "".
     */
    private static String setupParams(@Nullable String... params)throws IOException {
        String urlParams = "";
        if (params != null) {
            for (int i = 0; i < params.length; i = i + 2) {
                urlParams += URLEncoder.encode(params[i], "UTF-8") + "="
                        + URLEncoder.encode(params[i + 1], "UTF-8") + (i < params.length - 2 ? "&" : "");
            }
        }
        return urlParams;
    }

    /**
     * The cast requires an https URL. For a plain http URL the cast throws ClassCastException,
     * which is not an IOException and so escapes the callers' catch blocks. Both timeouts come
     * from the shared static WebServicesManager.timeOut, in milliseconds.
     */
    private static HttpsURLConnection setupConnection(String urlPage, String method) throws IOException {
        URL url = new URL(urlPage);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);

        conn.setConnectTimeout(WebServicesManager.timeOut);
        conn.setReadTimeout(WebServicesManager.timeOut);
        // The default locale's language tag, e.g. "en-US".
        conn.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());

        return conn;
    }

    /**
     * Marks the request as having a body and declares the multipart boundary that
     * setupBodyForFormData then writes.
     */
    private static void setupFormDataConnection(HttpsURLConnection conn) {

        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
    }

    /**
     * With no session token, no header is added. With a user name, the header is Basic with the
     * base64 of "user:token". NO_WRAP keeps that value on one line, so no line break lands inside
     * the header. Without a user name, the token is sent as a Bearer token.
     */
    private static void setupAuthentication(HttpsURLConnection conn) {
        if (WebServicesManager.sessionToken != null) {
            if (WebServicesManager.userName != null)
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((WebServicesManager.userName + ":" + WebServicesManager.sessionToken).getBytes(), Base64.NO_WRAP));
            else
                conn.setRequestProperty("Authorization", "Bearer " + WebServicesManager.sessionToken);
        }
    }

    /**
     * Sends the already URL-encoded parameter string as the request body. writeBytes keeps only
     * the low byte of each char, which is enough because URL-encoded text is ASCII. Closing the
     * stream finishes the body before the caller reads the response code.
     */
    private static void setupBody(HttpsURLConnection conn, String urlParams) throws IOException {
        conn.setDoOutput(true);
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        dos.writeBytes(urlParams);
        dos.flush();
        dos.close();
    }

    /**
     * Writes every parameter pair as a text part first, then one part per file, then the closing
     * delimiter. Unlike setupParams, this method reads params without a null check.
     */
    private static void setupBodyForFormData(HttpsURLConnection conn, ArrayList<Pair<String, File>> files, @Nullable String... params) throws IOException {
        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        for (int i = 0; i < params.length; i = i + 2) {
            addFormField(dos, params[i], params[i + 1]);
        }

        for(Pair<String, File> f : files)
            addFilePart(dos, f.first, f.second.getName(), Operations.getFileMimeType(f.second), Operations.getFileBytes(f.second));

        dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);
        dos.flush();
        dos.close();
    }

    /**
     * The value is written as UTF-8 bytes rather than through writeBytes, so non-ASCII text
     * survives. The field name still goes through writeBytes, one byte per char.
     */
    private static void addFormField(DataOutputStream dos, String fieldName, String fieldValue) throws IOException {
        dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + CRLF);
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
        dos.writeBytes(CRLF);
        dos.write(fieldValue.getBytes("UTF-8"));
        dos.writeBytes(CRLF);
        dos.flush();
    }


    /**
     * Writes the part headers, a blank line, the raw file bytes, then CRLF. It does not flush, and
     * the closing delimiter and flush are left to setupBodyForFormData.
     */
    private static void addFilePart(DataOutputStream dos, String fieldName, String uploadName, String type, byte[] bytes) throws IOException {
        dos.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" + uploadName + "\"" + CRLF);
        dos.writeBytes("Content-Type: " + type + CRLF);
        dos.writeBytes(CRLF);

        dos.write(bytes);
        dos.writeBytes(CRLF);
    }

    /**
     * Only 200 and 201 read the input stream. 204 returns "{}" without reading, and every other
     * code reads the error stream, or returns "" when there is none. Lines are joined with no
     * separator, so the body's line breaks are dropped.
     */
    private static String getAnswer(HttpsURLConnection conn, int code) throws IOException {
        BufferedReader br;
        // getInputStream throws for error statuses, so only these success codes read from it.
        if(code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_OK)
            br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
        else {
            if (code == HttpURLConnection.HTTP_NO_CONTENT)
                return (new JSONObject().toString());
            InputStream err = conn.getErrorStream();
            if (err == null)
                return "";
            br = new BufferedReader(new InputStreamReader(err));
        }

        StringBuffer output = new StringBuffer();
        String line;
        while ((line = br.readLine()) != null) {
            output.append(line);
        }
        br.close();

        return (output.toString());


    }

    /**
     * Parameters go into the query string, and "?" is added only when there are some. There is no
     * request body.
     */
    public static WebServiceResponse get(@NonNull WebServicesOptions options) throws TimeOutException, NetworkException {
        HttpsURLConnection conn = null;

        try {

            String urlParams = setupParams(options.getParams());

            conn = setupConnection(urlParams.isEmpty() ? options.url : options.url + "?" + urlParams, GET);
            if(options.needsAuthentication)
                setupAuthentication(conn);

            // getResponseCode sends the request and waits for the status line. A stall past the
            // read timeout throws SocketTimeoutException here.
            int code = conn.getResponseCode();
            String res = getAnswer(conn, code);

            return (new WebServiceResponse(options, GET, code, res));

            }
        catch (IOException e){
            // SocketTimeoutException is itself an IOException, so it has to be picked out before
            // the general NetworkException wrapping.
            if (e instanceof SocketTimeoutException)
                throw (new TimeOutException(e));

            throw (new NetworkException(e));
        }

        finally {
            // conn is still null when parameter encoding or URL parsing failed before a connection
            // existed.
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Parameters travel URL-encoded in the body and the URL is left as given. Authentication has
     * to come before setupBody, because writing the body commits the headers.
     */
    public static WebServiceResponse post(@NonNull WebServicesOptions options) throws TimeOutException, NetworkException {
        HttpsURLConnection conn = null;

        try {
            String urlParams = setupParams(options.getParams());

            conn = setupConnection(options.url, POST);
            if(options.needsAuthentication)
                setupAuthentication(conn);
            setupBody(conn, urlParams);

            int code = conn.getResponseCode();
            String res = getAnswer(conn, code);

            return (new WebServiceResponse(options, POST, code, res));


        }
        catch (IOException e){
            if (e instanceof SocketTimeoutException)
                throw (new TimeOutException(e));

            throw (new NetworkException(e));
        }

        finally {
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Same flow as post, with the method set to PUT.
     */
    public static WebServiceResponse put(@NonNull WebServicesOptions options) throws TimeOutException, NetworkException {
        HttpsURLConnection conn = null;

        try {

            String urlParams = setupParams(options.getParams());

            conn = setupConnection(options.url, PUT);
            if(options.needsAuthentication)
                setupAuthentication(conn);
            setupBody(conn, urlParams);


            int code = conn.getResponseCode();
            String res = getAnswer(conn, code);

            return (new WebServiceResponse(options, PUT, code, res));
        }
        catch (IOException e){
            if (e instanceof SocketTimeoutException)
                throw (new TimeOutException(e));

            throw (new NetworkException(e));
        }

        finally {
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Like get, the parameters go into the query string and no body is sent.
     */
    public static WebServiceResponse delete(@NonNull WebServicesOptions options) throws TimeOutException, NetworkException {
        HttpsURLConnection conn = null;

        try {

            String urlParams = setupParams(options.getParams());

            conn = setupConnection(urlParams.isEmpty() ? options.url : options.url + "?" + urlParams, DELETE);
            if(options.needsAuthentication)
                setupAuthentication(conn);


            int code = conn.getResponseCode();
            String res = getAnswer(conn, code);

            return (new WebServiceResponse(options, DELETE, code, res));

        }
        catch (IOException e){
            if (e instanceof SocketTimeoutException)
                throw (new TimeOutException(e));

            throw (new NetworkException(e));
        }

        finally {
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Parameters are not URL-encoded here. They become multipart text fields next to the files
     * from options.getFiles(), and the response is labelled POST.
     */
    public static WebServiceResponse postWithFormData(@NonNull WebServicesOptions options) throws TimeOutException, NetworkException {
        HttpsURLConnection conn = null;

        try {

            conn = setupConnection(options.url, POST);
            setupFormDataConnection(conn);

            if(options.needsAuthentication)
                setupAuthentication(conn);

            setupBodyForFormData(conn, options.getFiles(), options.getParams());

            int code = conn.getResponseCode();
            String res = getAnswer(conn, code);

            return (new WebServiceResponse(options, POST, code, res));


        }
        catch (IOException e){
            if (e instanceof SocketTimeoutException)
                throw (new TimeOutException(e));

            throw (new NetworkException(e));
        }

        finally {
            if (conn != null)
                conn.disconnect();
        }

    }
}
