package app;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.evmedor.android.wifitalkie.preferences.Preferences;

/**
 * Loads the settings at the start and gives every screen the chosen language; the debug-info
 * setting starts as the build's debuggable flag.
 */
public class BaseApplication extends Application {
	protected boolean isDebuggable() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Preferences.init(this);
		// since Android 7 each screen has resources of its own, which the application's language misses
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			registerActivityLifecycleCallbacks(new LanguageListener());
		SharedPreferences settings = Preferences.getSettings();
		if (!settings.contains("debugInfo"))
			settings.edit().putBoolean("debugInfo", isDebuggable()).commit();
	}
}
