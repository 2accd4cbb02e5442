/*
 * Wraps one SharedPreferences file as a single shared instance; getInstance returns null until
 * createInstance has run. Reads give an empty string, 0 or false for keys that are absent.
 */
package hk.brareto.fwRTHK01;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	private static Preferences instance;

	public static Preferences getInstance() {
		return instance;
	}

	public static void createInstance(Context context) {
		instance = new Preferences(context);
	}

	public static final String PREFS_NAME = "MyPrefsFile";

	private SharedPreferences settings;
	/**
	 * Created on the first set call and then reused, so every setter queues into the same editor;
	 * nothing is stored until commit is called.
	 */
	private SharedPreferences.Editor editor;

	Preferences(Context context) {
		settings = context.getSharedPreferences(PREFS_NAME, 0);
	}

	String getString(String name) {
		return settings.getString(name, "");
	}

	void setString(String name, String value) {
		if (editor == null) editor = settings.edit();
		editor.putString(name, value);
	}

	int getInt(String name) {
		return settings.getInt(name, 0);
	}

	void setInteger(String name, int value) {
		if (editor == null) editor = settings.edit();
		editor.putInt(name, value);
	}

	boolean getBoolean(String name) {
		return settings.getBoolean(name, false);
	}

	void setBoolean(String name, boolean value) {
		if (editor == null) editor = settings.edit();
		editor.putBoolean(name, value);
	}

	void commit() {
		if (editor != null) editor.commit();
	}

}
