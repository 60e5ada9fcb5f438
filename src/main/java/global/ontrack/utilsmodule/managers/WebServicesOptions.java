/*
 * Mutable bundle of what one request needs: URL, auth flag, listener, optional Activity context
 * and loading-dialog message, plus ordered parameters and file attachments.
 */
package global.ontrack.utilsmodule.managers;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

public class WebServicesOptions {

	public String url;
	public boolean needsAuthentication;

	/**
	 * Flat list alternating key and value, so its size is always even.
	 */
	private ArrayList<String> params;
	private ArrayList<Pair<String, File>> files;

	public WebServicesManager.WebServiceResponseListener webServiceResponseListener;

	public Context context;

	public String message;

	public WebServicesOptions(String url, boolean needsAuthentication,
							  WebServicesManager.WebServiceResponseListener webServiceResponseListener) {
		this.url = url;
		this.needsAuthentication = needsAuthentication;
		this.webServiceResponseListener = webServiceResponseListener;
		this.params = new ArrayList<>();
		this.files = new ArrayList<>();
	}

	public void addKeyValue(String key, String value) {
		this.params.add(key);
		this.params.add(value);
	}

	public void addFile(String key, File value) { this.files.add(new Pair<>(key, value));
	}

	public String[] getParams() {
		return this.params.toArray(new String[this.params.size()]);
	}

	/**
	 * Returns the live list; an empty list keeps POST requests off the multipart path.
	 */
	public ArrayList getFiles() {
		return this.files;
	}

}
