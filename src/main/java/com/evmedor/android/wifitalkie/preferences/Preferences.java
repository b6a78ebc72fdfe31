package com.evmedor.android.wifitalkie.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.evmedor.android.wifitalkie.MainActivity;
import com.evmedor.android.wifitalkie.core.SettingsHolder;

import java.util.Locale;

/**
 * The app's settings over the default SharedPreferences. Strings come back as the same object
 * until the value changes, so screens compare them with != to see a change.
 */
public class Preferences {
	private static Context context = null;
	private static String[] subnetworks = new String[0];

	public static void init(Context appContext) {
		if (context != appContext.getApplicationContext()) {
			context = appContext.getApplicationContext();
			SettingsHolder.settings = PreferenceManager.getDefaultSharedPreferences(context);
			applyPreference(SettingsHolder.settings, "language", true);
			applyPreference(SettingsHolder.settings, "listPrefChooseSubnetwork", true);
		}
	}

	public static SharedPreferences getSettings() {
		return SettingsHolder.settings;
	}

	/** The name that other devices see. */
	public static String getDeviceName() {
		return SettingsHolder.settings.getString("deviceName", Build.MODEL);
	}

	/** "" = the system's language. */
	public static String getLanguage() {
		return SettingsHolder.settings.getString("language", "");
	}

	public static String getTheme() {
		return SettingsHolder.settings.getString("theme", "0");
	}

	/** The ringtone's file ("" = none); the ringtone list gives a content URI, which is resolved. */
	public static String getRingtonePath() {
		String ringtone = SettingsHolder.settings.getString("ringtone", "");
		if (ringtone.startsWith("content:")) {
			Cursor cursor = context.getContentResolver().query(Uri.parse(ringtone), new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				ringtone = cursor.moveToFirst() ? cursor.getString(0) : "";
				cursor.close();
			}
		}
		return ringtone == null ? "" : ringtone;
	}

	/** The group address of presence messages (a multicast group unless the setting gives another address). */
	public static String getGroupAddress() {
		return SettingsHolder.settings.getString("groupAddress", "239.255.73.73");
	}

	public static boolean isVibrationEnabled() { return SettingsHolder.settings.getBoolean("vibration", true); }
	public static boolean isWifiLockEnabled() { return SettingsHolder.settings.getBoolean("wifiLock", true); }
	public static boolean isKeepScreenOn() { return SettingsHolder.settings.getBoolean("keepScreenOn", false); }
	/** The proximity screen lock during a call; keep-screen-on turns it off. */
	public static boolean isScreenLockEnabled() { return SettingsHolder.settings.getBoolean("screenLock", true) && !isKeepScreenOn(); }
	public static boolean isLargestFileSizeShown() { return SettingsHolder.settings.getBoolean("largestFileSize", true); }
	public static boolean isDebugInfoEnabled() { return SettingsHolder.settings.getBoolean("debugInfo", false); }
	public static boolean isLiteVersion() { return true; }

	/** The chosen subnetwork templates to scan. */
	public static String[] getSubnetworks() {
		return subnetworks;
	}

	/**
	 * Puts a changed value into effect: the subnetworks to scan, the language of the app's
	 * resources. initial = at the start, not a change.
	 */
	public static void applyPreference(SharedPreferences settings, String key, boolean initial) {
		String value = settings.getString(key, "");
		if (key.equals("listPrefChooseSubnetwork")) {
			subnetworks = value.length() == 0 ? new String[0] : value.split(";");
		} else if (key.equals("language")) {
			applyLanguage(context.getResources());
		}
		if (!initial)
			MainActivity.showDebugInfo(key + ": " + value, false);
	}

	/** Gives the resources the chosen language. */
	public static void applyLanguage(Resources resources) {
		String language = getLanguage();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = language.length() == 0 ? Resources.getSystem().getConfiguration().locale : new Locale(language);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
