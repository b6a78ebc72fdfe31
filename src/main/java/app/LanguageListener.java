/*
 * Sets the stored language on each activity's own Resources through Preferences.applyLanguage as
 * the activity is created. BaseApplication registers it only from Android 7 (API 24) on. Every
 * other lifecycle callback is left empty.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evmedor.android.wifitalkie.preferences.Preferences;

/**
 * Gives each new screen's own resources the chosen language, before its views are made.
 */
class LanguageListener implements Application.ActivityLifecycleCallbacks {
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The framework calls this from the activity's own onCreate, so the language is already
		// set when the activity builds its views.
		Preferences.applyLanguage(activity.getResources());
	}

	/**
	 * The interface requires these callbacks, but no language work is needed at these points.
	 */
	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityResumed(Activity activity) { }
	@Override public void onActivityPaused(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
