/*
 * Applies the stored language choice to the app's resources and answers a one-time prompt
 * question; both use the same preferences file as the news screens.
 */
package hk.brareto.fwRTHK01;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocalizationEnforcer {
	public static final String PREFS_NAME = "RTHKOTGPrefFile";

	public static void start(Context context, Resources resource) {
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, 0);
		
		// A stored "language" of 0, or no stored value, selects Traditional Chinese; any other
		// value selects English.
		int lang = settings.getInt("language", 0);
		// Changes go to a copy, which updateConfiguration then applies to the resources.
		Configuration conf = new Configuration(resource.getConfiguration());
		
		// Chinese as default
		if (lang == 0)
			conf.locale = Locale.TRADITIONAL_CHINESE; 
		else
			conf.locale = Locale.ENGLISH; 
		
		resource.updateConfiguration(conf, null);
	}
	
	/**
	 * Returns true the first time it is called for the given key while the
	 * language resource is English; the key is then marked as prompted.
	 *  
	 * @param context context used to read resources and preferences
	 * @param alreadyPromptedKey preference key recording that the prompt was shown
	 * @return true if the Chinese-only prompt should be shown
	 */
	public static boolean shouldPromptChineseOnly(Context context, String alreadyPromptedKey) {
		// Check if the lang resource is marked as English
		String language = context.getString(R.string.lang); 
		// "eng" comes from the lang string resource, so this check follows the locale set by
		// start.
		if (language.equals("eng")) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			int alreadyPrompted = settings.getInt(alreadyPromptedKey, 0);
			if (alreadyPrompted == 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(alreadyPromptedKey, 1);
				// The flag is committed before returning true, so later calls with the same key
				// return false, even after a restart.
				editor.commit();
				return true;
			}
		}
		return false;
	}
}
