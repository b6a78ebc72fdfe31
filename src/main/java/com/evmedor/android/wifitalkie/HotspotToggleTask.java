package com.evmedor.android.wifitalkie;

import android.app.ProgressDialog;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evmedor.android.wifitalkie.hotspot.HotspotController;
import com.evmedor.android.wifitalkie_lite.R;

/**
 * Switches the Wi-Fi hotspot off the UI thread behind a progress dialog, then tells the end state.
 */
class HotspotToggleTask extends AsyncTask<Void, Void, Integer> {
	private final MainActivity activity;
	private final boolean enable;

	HotspotToggleTask(MainActivity activity, boolean enable) {
		this.activity = activity;
		this.enable = enable;
	}

	@Override
	protected void onPreExecute() {
		activity.progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.hotspot_Progress), true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return activity.setHotspotEnabled(enable);
	}

	@Override
	protected void onPostExecute(Integer state) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
		int text = state == WifiManager.WIFI_STATE_ENABLED ? R.string.hotspot_Enabled : state == WifiManager.WIFI_STATE_DISABLED ? R.string.hotspot_Disabled : R.string.hotspot_Unknown;
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		// the hotspot that the app switched on goes off with the main screen
		activity.hotspotController = enable ? new HotspotController(activity) : null;
	}
}
