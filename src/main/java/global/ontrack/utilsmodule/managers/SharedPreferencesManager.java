/*
 * Static wrapper around one app-wide SharedPreferences file. createSharedPreferences must run
 * first, because every setter, getter and remover uses the shared static field and would throw a
 * NullPointerException before it is set. Each write opens its own editor and applies it.
 */
package global.ontrack.utilsmodule.managers;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPreferencesManager {

	private static SharedPreferences sharedPreferences;

	public static void createSharedPreferences(Context mContext, String sharedPreferencesName) {
		SharedPreferencesManager.sharedPreferences = mContext.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
	}

	public static void setSharedPreference(String key, String value) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString(key, value);
		edit.apply();
	}

	public static void setSharedPreference(String key, int value) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putInt(key, value);
		edit.apply();
	}

	public static void setSharedPreference(String key, boolean value) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean(key, value);
		edit.apply();
	}

	/**
	 * The double is narrowed to float for storage, so getSharedPreferenceDouble reads it back with
	 * only float precision.
	 */
	public static void setSharedPreference(String key, double value) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putFloat(key, (float) value);
		edit.apply();
	}

	public static boolean hasSharedPreference(String key) {
		return sharedPreferences.contains(key);
	}

	/**
	 * Missing keys yield null here, and 0, 0.0 or false in the typed getters, so use
	 * hasSharedPreference to tell an absent key from a stored default.
	 */
	public static String getSharedPreference(String key) {
		return sharedPreferences.getString(key, null);
	}

	public static int getSharedPreferenceInt(String key) {
		return sharedPreferences.getInt(key, 0);
	}

	public static double getSharedPreferenceDouble(String key) {
		return sharedPreferences.getFloat(key, 0f);
	}

	public static boolean getSharedPreferenceBoolean(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public static void removeSharedPrefrence(String key) {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.remove(key);
		edit.apply();
	}

}
