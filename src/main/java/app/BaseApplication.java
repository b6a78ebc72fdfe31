package app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.evmedor.android.wifitalkie.preferences.Preferences;

/**
 * Loads the settings at the start; the debug-info setting starts as the build's debuggable flag.
 */
public class BaseApplication extends Application {
	protected boolean isDebuggable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Preferences.init(this);
		SharedPreferences settings = Preferences.getSettings();
		if (!settings.contains("debugInfo"))
			settings.edit().putBoolean("debugInfo", isDebuggable()).commit();
	}
}
