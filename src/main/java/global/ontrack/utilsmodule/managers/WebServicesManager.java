/*
 * Runs each HTTP request on its own thread and routes the outcome to a WebServiceResponseListener.
 * The static get, post, put and delete methods build an instance with the options and type and
 * start it; run shows an optional loading dialog, picks a secure or plain request manager,
 * dismisses the dialog and dispatches the result. With a context, which must be an Activity,
 * callbacks are posted to its UI thread; without one they run on the worker thread.
 */
package global.ontrack.utilsmodule.managers;

import android.app.Activity;

import global.ontrack.utilsmodule.Dialogs;
import global.ontrack.utilsmodule.exceptions.NetworkException;
import global.ontrack.utilsmodule.exceptions.TimeOutException;
import global.ontrack.utilsmodule.fragments.LoadingDialogFragment;

public class WebServicesManager extends Thread {

	/**
	 * A 401 goes to onUnauthorizedError, any 500 to 599 status to onInternalServerError, and every
	 * other status, including other 4xx codes, goes to onResponse.
	 */
	public interface WebServiceResponseListener {
		void onResponse(WebServiceResponse webServiceResponse);
		void onTimeOutException(Exception e);
		void onNetworkException(Exception e);
		void onUnauthorizedError(WebServiceResponse webServiceResponse);
		void onInternalServerError(WebServiceResponse webServiceResponse);
	}

	/**
	 * Milliseconds, applied as both the connect and the read timeout; it is static, so a change
	 * affects every later request.
	 */
	public static int timeOut = 10000;
	/**
	 * When sessionToken is set, a non-null userName selects Basic authentication with
	 * userName:sessionToken; otherwise the token is sent as a Bearer token.
	 */
	public static String userName;

	public static String sessionToken;

	public static final int HTTP_MISSING_PARAMETERS = 422;
	public static final int HTTP_TEA_POT = 418;

	private WebServicesOptions webServicesOptions;

	private LoadingDialogFragment progressDialog;

	private Type type;

	private enum Type {GET, POST, PUT, DELETE}

	/**
	 * Private so that requests are only created through the static methods, which set options and
	 * type before start.
	 */
	private WebServicesManager() {}

	// REQUESTS

	public static void get(WebServicesOptions webServicesOptions) {
		WebServicesManager webServicesManager = new WebServicesManager();
		webServicesManager.webServicesOptions = webServicesOptions;
		webServicesManager.type = Type.GET;
		webServicesManager.start();
	}

	public static void post(WebServicesOptions webServicesOptions) {
		WebServicesManager webServicesManager = new WebServicesManager();
		webServicesManager.webServicesOptions = webServicesOptions;
		webServicesManager.type = Type.POST;
		webServicesManager.start();
	}

	public static void put(WebServicesOptions webServicesOptions) {
		WebServicesManager webServicesManager = new WebServicesManager();
		webServicesManager.webServicesOptions = webServicesOptions;
		webServicesManager.type = Type.PUT;
		webServicesManager.start();
	}

	public static void delete(WebServicesOptions webServicesOptions) {
		WebServicesManager webServicesManager = new WebServicesManager();
		webServicesManager.webServicesOptions = webServicesOptions;
		webServicesManager.type = Type.DELETE;
		webServicesManager.start();
	}

	// ASYNC

	private void onPreExecute() {
		// The dialog is shown only when a message is set; otherwise progressDialog stays null,
		// which the finally block in doInBackground checks for.
		if(webServicesOptions.message != null) {
			progressDialog = Dialogs.showLoadingDialog(webServicesOptions.context, webServicesOptions.message);
		}
	}

	private WebServiceResponse doInBackground() {
		try {
			switch (type) {
				case GET:
					// The prefix test is case-sensitive: only URLs starting with lowercase "https"
					// use the secure manager.
					if (webServicesOptions.url.startsWith("https")) {
						return WebServicesSecureRequestManager.get(webServicesOptions);
					} else {
						return WebServicesRequestManager.get(webServicesOptions);
					}
				case POST:
					// Any attached file switches POST to the form-data variant; otherwise the
					// parameters are sent form-encoded.
					if (webServicesOptions.getFiles().isEmpty()) {
						if (webServicesOptions.url.startsWith("https")) {
							return WebServicesSecureRequestManager.post(webServicesOptions);
						} else {
							return WebServicesRequestManager.post(webServicesOptions);
						}
					} else {
						if (webServicesOptions.url.startsWith("https")) {
							return WebServicesSecureRequestManager.postWithFormData(webServicesOptions);
						} else {
							return WebServicesRequestManager.postWithFormData(webServicesOptions);
						}
					}
				case PUT:
					if (webServicesOptions.url.startsWith("https")) {
						return WebServicesSecureRequestManager.put(webServicesOptions);
					} else {
						return WebServicesRequestManager.put(webServicesOptions);
					}
				case DELETE:
					if (webServicesOptions.url.startsWith("https")) {
						return WebServicesSecureRequestManager.delete(webServicesOptions);
					} else {
						return WebServicesRequestManager.delete(webServicesOptions);
					}
			}
		} catch (final TimeOutException e) {
			// Failures are reported here and null is returned, so the post-execute step sends
			// nothing further.
			if(webServicesOptions.context == null) {
				webServicesOptions.webServiceResponseListener.onTimeOutException(e);
			} else {
				((Activity) webServicesOptions.context).runOnUiThread(
						() -> webServicesOptions.webServiceResponseListener.onTimeOutException(e));
			}
		} catch (final NetworkException e) {
			if(webServicesOptions.context == null) {
				webServicesOptions.webServiceResponseListener.onNetworkException(e);
			} else {
				((Activity) webServicesOptions.context).runOnUiThread(
						() -> webServicesOptions.webServiceResponseListener.onNetworkException(e));
			}
		} finally {
			// Runs on success and on failure, dismissing the dialog before onPostExecute
			// dispatches any result.
			if (progressDialog != null) {
				Dialogs.dismissDialog(webServicesOptions.context, progressDialog);
			}
		}

		return null;
	}

	private void onPostExecuteWithContext(WebServiceResponse result) {
		// The status is checked inside the posted runnable, so the listener methods run on the
		// Activity's UI thread.
		if(result != null) {
			((Activity) webServicesOptions.context).runOnUiThread(() -> {
				if (result.getResponseCode() == 401) {
					webServicesOptions.webServiceResponseListener.onUnauthorizedError(result);
				} else if (result.getResponseCode() >= 500 && result.getResponseCode() < 600) {
					webServicesOptions.webServiceResponseListener.onInternalServerError(result);
				} else {
					webServicesOptions.webServiceResponseListener.onResponse(result);
				}
			});
		}
	}

	private void onPostExecute(WebServiceResponse result) {
		if(result != null) {
			// Same routing as onPostExecuteWithContext, but called directly on this worker thread,
			// so the listener must not touch views here.
			if (result.getResponseCode() == 401) {
				webServicesOptions.webServiceResponseListener.onUnauthorizedError(result);
			} else if (result.getResponseCode() >= 500 && result.getResponseCode() < 600) {
				webServicesOptions.webServiceResponseListener.onInternalServerError(result);
			} else {
				webServicesOptions.webServiceResponseListener.onResponse(result);
			}

		}
	}

	// THREAD

	@Override
	public void run() {
		onPreExecute();
		if(webServicesOptions.context != null)  {
			WebServiceResponse result = doInBackground();
			onPostExecuteWithContext(result);
		} else {
			WebServiceResponse result = doInBackground();
			onPostExecute(result);
		}
	}
}
