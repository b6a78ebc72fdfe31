package com.evmedor.android.wifitalkie.core;

import android.content.SharedPreferences;

/**
 * Holds the app's settings (the default SharedPreferences) once Preferences.init has run.
 */
public class SettingsHolder {
	public static SharedPreferences settings = null;
}
