/*
 * Performs plain HTTP requests with HttpURLConnection and wraps each outcome in a
 * WebServiceResponse. Every public method follows the same order: encode parameters, open the
 * connection with the shared timeout and an Accept-Language header, add authentication if
 * requested, write a body where the method has one, read the status and text, then disconnect. GET
 * and DELETE put parameters in the query string, PUT and POST send them form-encoded in the body,
 * and postWithFormData sends fields and files as multipart. Socket timeouts become
 * TimeOutException and any other IOException becomes NetworkException.
 */
package global.ontrack.utilsmodule.managers;

import android.util.Base64;
import android.util.Pair;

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

import org.json.JSONObject;

public abstract class WebServicesRequestManager {
	private static final String GET = "GET";
	private static final String POST = "POST";
	private static final String PUT = "PUT";
	private static final String DELETE = "DELETE";

	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDARY = "*****";
	private static final String CRLF = "\r\n";

	/**
	 * URL-encodes each key/value pair as UTF-8 and joins the pairs with &; for example {"q","a
	 * b","n","1"} gives "q=a+b&n=1". A null or empty array yields an empty string, and the loop
	 * expects an even length.
	 */
	private static String setupParams(String... params) throws IOException {
		String paramsString = "";
		if (params != null) {
			for (int i = 0; i < params.length; i = i + 2) {
				paramsString = paramsString + URLEncoder.encode(params[i], "UTF-8") + "=" +
						URLEncoder.encode(params[i + 1], "UTF-8") + (i < params.length - 2 ? "&" : "");
			}
		}
		return paramsString;
	}

	/**
	 * openConnection does not connect yet, so headers set here and by later setup steps still take
	 * effect.
	 */
	private static HttpURLConnection setupConnection(String urlString, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(WebServicesManager.timeOut);
		connection.setReadTimeout(WebServicesManager.timeOut);
		// Sends the default locale's language tag, such as "en-US".
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
		return connection;
	}

	/**
	 * Must run before the body is opened, because request properties cannot be set once
	 * getOutputStream has connected.
	 */
	private static void setupFormDataConnection(HttpURLConnection connection) {
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);

		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty(
				"Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
	}

	/**
	 * Adds no header when sessionToken is null. With a userName, the header is Basic plus Base64
	 * of userName:sessionToken; NO_WRAP keeps line breaks out of the encoded value, which would
	 * otherwise break the header line.
	 */
	private static void setupAuthentication(HttpURLConnection connection) {
		if(WebServicesManager.sessionToken != null) {
			if (WebServicesManager.userName != null) {
				connection.setRequestProperty("Authorization", "Basic " +
						Base64.encodeToString((WebServicesManager.userName + ":" +
								WebServicesManager.sessionToken).getBytes(), Base64.NO_WRAP));
			} else {
				connection.setRequestProperty("Authorization", "Bearer " +
						WebServicesManager.sessionToken);
			}
		}
	}

	/**
	 * Writes the form-encoded parameter string; writeBytes keeps only each char's low byte, which
	 * loses nothing here because URL encoding leaves only ASCII characters.
	 */
	private static void setupBody(HttpURLConnection connection, String params) throws IOException {
		connection.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.writeBytes(params);
		wr.flush();
		wr.close();
	}

	/**
	 * Writes every text field, then every file part, each opened with the boundary line, and ends
	 * with the closing boundary line followed by two hyphens, which marks the end of the multipart
	 * body.
	 */
	private static void setupBodyForFormData(HttpURLConnection connection, ArrayList<Pair<String, File>> files,
										   String... params) throws IOException {
		DataOutputStream request = new DataOutputStream(connection.getOutputStream());

		for (int i = 0; i < params.length; i = i + 2) {
			addFormField(request, params[i], params[i + 1]);
		}

		for (Pair<String, File> pair : files) {
			// Each file is passed as a whole byte array, along with its name and the type from
			// Operations.getFileMimeType.
			addFilePart(request, pair.first, pair.second.getName(),
					Operations.getFileMimeType(pair.second), Operations.getFileBytes(pair.second));
		}

		request.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF);

		request.flush();
		request.close();

	}

	private static void addFormField(DataOutputStream request, String name, String value)
			throws IOException {
		request.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
		request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);
		request.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF);
		request.writeBytes(CRLF);
		// The value goes through write with UTF-8 bytes rather than writeBytes, so non-ASCII text
		// survives; a value like "é" becomes two bytes.
		request.write(value.getBytes("UTF-8"));
		request.writeBytes(CRLF);
		request.flush();
	}

	private static void addFilePart(DataOutputStream request,
							 String fieldName, String fileName, String mimeType, byte[] bytes) throws IOException {
		request.writeBytes(TWO_HYPHENS + BOUNDARY + CRLF);
		request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName +
				"\";filename=\"" + fileName + "\"" + CRLF);
		request.writeBytes("Content-Type: " + mimeType + CRLF);
		// The empty line ends the part headers, as multipart requires, and the content starts
		// right after it.
		request.writeBytes(CRLF);

		request.write(bytes);
		request.writeBytes(CRLF);
	}

	/**
	 * 200 and 201 read the normal stream, and 204 returns the empty JSON object text "{}". Any
	 * other status reads the error stream, giving an empty string when the server sent none.
	 */
	private static String getAnswer(HttpURLConnection connection, int responseCode) throws IOException {
		BufferedReader in;

		if(responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		} else if(responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
			return new JSONObject().toString();
		} else {
			InputStream errorStream = connection.getErrorStream();
			if (errorStream == null) {
				return "";
			}
			in = new BufferedReader(new InputStreamReader(errorStream));
		}

		String inputLine;
		StringBuffer response = new StringBuffer();

		// readLine drops line terminators, so a multi-line body comes back joined without
		// newlines.
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		return response.toString();
	}

	public static WebServiceResponse get(WebServicesOptions webServicesOptions)
			throws TimeOutException, NetworkException {
		HttpURLConnection connection = null;
		try {
			// getParams returns an array even when no pair was added, so setupParams gets an empty
			// array and yields "".
			String params = setupParams(webServicesOptions.getParams());
			// Empty parameters leave the URL untouched; otherwise they follow a "?", so "items"
			// becomes "items?q=a+b".
			connection = setupConnection(params.isEmpty() ?
					webServicesOptions.url : webServicesOptions.url + "?" + params, GET);
			if(webServicesOptions.needsAuthentication) {
				setupAuthentication(connection);
			}
			// getResponseCode sends the request and waits for the status, so this is where connect
			// and read timeouts surface.
			int responseCode = connection.getResponseCode();
			String data = getAnswer(connection, responseCode);
			return new WebServiceResponse(webServicesOptions, GET, responseCode, data);
		} catch (IOException e) {
			// SocketTimeoutException covers both the connect and the read timeout set from
			// WebServicesManager.timeOut.
			if (e instanceof SocketTimeoutException) {
				throw new TimeOutException(e);
			} else {
				throw new NetworkException(e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static WebServiceResponse post(WebServicesOptions webServicesOptions)
			throws TimeOutException, NetworkException {
		HttpURLConnection connection = null;
		try {
			String params = setupParams(webServicesOptions.getParams());
			connection = setupConnection(webServicesOptions.url, POST);
			if(webServicesOptions.needsAuthentication) {
				setupAuthentication(connection);
			}
			// The body is written after authentication so that the Authorization header is set
			// before getOutputStream connects.
			setupBody(connection, params);
			int responseCode = connection.getResponseCode();
			String data = getAnswer(connection, responseCode);
			return new WebServiceResponse(webServicesOptions, POST, responseCode, data);
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				throw new TimeOutException(e);
			} else {
				throw new NetworkException(e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static WebServiceResponse put(WebServicesOptions webServicesOptions)
			throws TimeOutException, NetworkException {
		HttpURLConnection connection = null;
		try {
			String params = setupParams(webServicesOptions.getParams());
			connection = setupConnection(webServicesOptions.url, PUT);
			if(webServicesOptions.needsAuthentication) {
				setupAuthentication(connection);
			}
			// Same as POST: the parameters travel form-encoded in the body.
			setupBody(connection, params);
			int responseCode = connection.getResponseCode();
			String data = getAnswer(connection, responseCode);
			return new WebServiceResponse(webServicesOptions, PUT, responseCode, data);
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				throw new TimeOutException(e);
			} else {
				throw new NetworkException(e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static WebServiceResponse delete(WebServicesOptions webServicesOptions)
			throws TimeOutException, NetworkException {
		HttpURLConnection connection = null;
		try {
			String params = setupParams(webServicesOptions.getParams());
			// Like GET, DELETE carries its parameters in the query string and sends no body.
			connection = setupConnection(params.isEmpty() ?
					webServicesOptions.url : webServicesOptions.url + "?" + params, DELETE);
			if(webServicesOptions.needsAuthentication) {
				setupAuthentication(connection);
			}
			int responseCode = connection.getResponseCode();
			String data = getAnswer(connection, responseCode);
			return new WebServiceResponse(webServicesOptions, DELETE, responseCode, data);
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				throw new TimeOutException(e);
			} else {
				throw new NetworkException(e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// POST WITH FORM DATA

	public static WebServiceResponse postWithFormData(WebServicesOptions webServicesOptions)
			throws TimeOutException, NetworkException {
		HttpURLConnection connection = null;
		try {
			connection = setupConnection(webServicesOptions.url, POST);
			// The multipart headers and authentication are applied before setupBodyForFormData
			// opens the output stream.
			setupFormDataConnection(connection);
			if(webServicesOptions.needsAuthentication) {
				setupAuthentication(connection);
			}
			// Unlike in the other methods, the parameters are not URL-encoded here; each becomes
			// its own form-data part.
			setupBodyForFormData(connection, webServicesOptions.getFiles(),
					webServicesOptions.getParams());
			int responseCode = connection.getResponseCode();
			String data = getAnswer(connection, responseCode);
			return new WebServiceResponse(webServicesOptions, POST, responseCode, data);
		} catch (IOException e) {
			if (e instanceof SocketTimeoutException) {
				throw new TimeOutException(e);
			} else {
				throw new NetworkException(e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
