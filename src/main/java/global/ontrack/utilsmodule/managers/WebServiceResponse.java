/*
 * Immutable snapshot of one finished HTTP call, built by the request managers from the options,
 * the method name, the status code and the body text; toString renders it as a multi-line log
 * summary.
 */
package global.ontrack.utilsmodule.managers;

public class WebServiceResponse {
	private String url;
	private String method;
	private String[] params;
	private int responseCode;
	private String data;

	public WebServiceResponse(WebServicesOptions webServicesOptions, String method, int responseCode, String data) {
		this.url = webServicesOptions.url;
		this.method = method;
		// Params are the flat key, value, key, value array from WebServicesOptions.
		this.params = webServicesOptions.getParams();
		this.responseCode = responseCode;
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public String[] getParams() {
		return params;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		String summary;
		summary = "------------------ WS Summary ------------------";
		summary = summary + "\nURL: " + url;
		summary = summary + "\nMethod: " + method;
		if (params != null && params.length > 0) {
			summary = summary + "\nParameters:";
			// Steps by two and reads i + 1, so it expects an even-length array, as addKeyValue
			// produces.
			for (int i = 0; i < params.length; i = i + 2) {
				summary = summary + "\nKey: " + params[i];
				summary = summary + "\nValue: " + params[i + 1];
			}
		}
		summary = summary + "\nResponse Code: " + responseCode;
		summary = summary + "\nData: " + data;
		summary = summary + "\n------------------------------------------------";
		return summary;
	}
}
