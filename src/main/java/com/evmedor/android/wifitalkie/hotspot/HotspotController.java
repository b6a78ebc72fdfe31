package com.evmedor.android.wifitalkie.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Switches off, off the UI thread, the Wi-Fi hotspot that the app switched on.
 */
public class HotspotController implements Runnable {
	private final WifiManager wifiManager;

	public HotspotController(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void stop() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifiManager, null, false);
		} catch (Exception e) {
			// this Android has no such switch
		}
	}
}
