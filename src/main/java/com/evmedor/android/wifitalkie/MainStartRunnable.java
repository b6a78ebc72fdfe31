package com.evmedor.android.wifitalkie;

import android.app.Application;
import android.content.Intent;

import com.evmedor.android.wifitalkie.preferences.Preferences;

/**
 * Makes sure the radio service runs; the lite version shows its demo screen once per run of the
 * app.
 */
class MainStartRunnable implements Runnable {
	/** The run of the app that has shown the demo screen. */
	private static Application demoShownFor = null;
	private final MainActivity activity;

	MainStartRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startService(activity.radioServiceIntent);
		if (Preferences.isLiteVersion() && demoShownFor != activity.getApplication()) {
			demoShownFor = activity.getApplication();
			activity.startActivity(new Intent(activity, DemoInfoActivity.class));
		}
	}
}
