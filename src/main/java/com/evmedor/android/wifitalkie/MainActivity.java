/*
 * Main tabbed screen with Devices and Chat tabs. It starts RadioService and owns the static
 * uiHandler, through which other code shows toasts via showToast and showDebugInfo. Hotspot
 * control calls the hidden WifiManager methods getWifiApState and setWifiApEnabled by reflection.
 * Only the newest instance, recorded in the static instance field, keeps the handler. An older
 * instance's handler gets an arg1 = 2 message, and that instance finishes in onResume.
 */
package com.evmedor.android.wifitalkie;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.hotspot.HotspotController;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.services.RadioService;
import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie_lite.R;

import java.lang.reflect.Method;

/**
 * The main activity with tabs
 */
public class MainActivity extends TabActivity {	
	private static MainActivity instance = null;
	public static Handler uiHandler = null; //доступ к главному потоку программы
	private WifiManager wifiManager;
	ProgressDialog progressDialog;
	/**
	 * Static so that the hotspot-off path can turn Wi-Fi back on later, but only if the hotspot-on
	 * path turned it off.
	 */
	private static boolean wifiDisabledByApp = false;
	private String savedTheme; //значения настроек при создании
	private String savedDeviceName;
	Intent radioServiceIntent;
	private TabHost tabHost;
	boolean landscape = false;
	HotspotController hotspotController = null;
	
	private int getHotspotState() {
		// Stays -1 when the reflective call fails, for example when the method does not exist.
		int result = -1;

		try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            result = (Integer) method.invoke(wifiManager);
            // newer versions count the hotspot states from 10; less 10 they are the WIFI_STATE_ values
            if (result > 10) {           	
            	// Maps the newer numbering onto WIFI_STATE_ values. Example: 13 becomes 3, which
            	// equals WifiManager.WIFI_STATE_ENABLED.
            	result = result - 10;
            }
		} catch (Exception e) { }

		return result;
	}
	
	/**
	 * Включить Wi-Fi точку 
	 * @param enabled Включить или выключить
	 * @return Конечное состояния: включено/выключено/промежуточное/неизвестно
	 */
	final int setHotspotEnabled(boolean enabled) {
		// A fresh enable clears the flag, so Wi-Fi that was already off is not switched on later.
		if (enabled == true) {
			wifiDisabledByApp = false;
		}
		// если хотим запустить хспт и включен вифай
		if (enabled && wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
			wifiDisabledByApp = true; //запоминаем, что вайфай выключен приложением
			// Polls every 500 ms for up to 10 s (20 polls) until Wi-Fi is disabled or unknown.
			// This sleeps on the calling thread.
			int timeout = 10000;
			while(timeout > 0
					&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED
							&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_UNKNOWN) {
				timeout -= 500;
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
			}
			if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
				// Returns 1 without trying the hotspot when Wi-Fi is still not disabled after the
				// wait.
				return 1; // не удалось выключить вайфай
			}
		}
		try {
		    Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
		    // A null configuration is passed to setWifiApEnabled; any reflection failure is
		    // ignored, and the state polling below shows the outcome.
		    method.invoke(wifiManager, null, enabled);
		} catch (Exception e) { }
	    if (enabled == true) {
			int timeout = 10000;
			int state = getHotspotState();
			while(timeout > 0
					&& state != WifiManager.WIFI_STATE_ENABLED
					&& state != WifiManager.WIFI_STATE_UNKNOWN) {
				timeout -= 500;
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
				state = getHotspotState();
			}
			// Returns the last polled state: ENABLED, UNKNOWN, or whatever state the hotspot is in
			// when the 10 s run out.
			return state;
	    } else {
	    	int timeout = 10000;
			int state = getHotspotState();
			while(timeout > 0
					&& state != WifiManager.WIFI_STATE_DISABLED
					&& state != WifiManager.WIFI_STATE_UNKNOWN) {
				timeout -= 500;
				try {
					Thread.sleep(500);
				} catch (Exception e) { }
				state = getHotspotState();
			}
			if (wifiDisabledByApp == true) {
				// Restores Wi-Fi only when the enable path had turned it off.
				wifiManager.setWifiEnabled(true);
			}
			return state;
	    }
	}
	
	public static void showToast(CharSequence text, boolean longTime) {
		// With no live handler the toast is dropped silently.
		if (uiHandler != null) {
			Message message = new Message();
			message.arg1 = 1;
			Bundle bundle = new Bundle();
			// arg1 = 1 with the "text" and "isLong" bundle keys is the toast message format.
			bundle.putString("text", text.toString());
			bundle.putBoolean("isLong", longTime);
			message.setData(bundle);
			uiHandler.sendMessage(message);
		}
	}
	
    private void addTab(String labelText, Drawable drawable, Intent intent) {
    	LayoutInflater inflater = LayoutInflater.from(this);
    	View custom_tab_bg = inflater.inflate(R.layout.tabs_bg, null);
    	TextView title = ((TextView)custom_tab_bg.findViewById(R.id.tab_title) );
    	ImageView icon = (ImageView) custom_tab_bg.findViewById(R.id.tab_icon);
    	title.setText( labelText );
    	icon.setBackgroundDrawable(drawable);
    	
	    // The label text also serves as the tab tag.
	    TabHost.TabSpec tabSpec = tabHost.newTabSpec(labelText) .setIndicator(custom_tab_bg) .setContent(intent);
	    tabHost.addTab(tabSpec);
    }
	
	/**
	 * Показать отладочное сообщение, если это включено в настройках
	 */
	public static void showDebugInfo(String text, boolean longTime) {
		// Shown only when debug info is enabled in preferences and a handler exists; the text is
		// given a "Debug info: " prefix.
		if (Preferences.isDebugInfoEnabled() && uiHandler != null) {
			Message message = new Message();
			message.arg1 = 1;
			Bundle bundle = new Bundle();
			bundle.putString("text", "Debug info: " + text);
			bundle.putBoolean("isLong", longTime);
			message.setData(bundle);
			uiHandler.sendMessage(message);
		}
	}
	
	/**
	 * Переключить Wi-Fi точку в противоположное состояние
	 */
	static void toggleHotspot(MainActivity activity) {
		// Reads the current state and asks for the opposite; the switch itself runs in
		// HotspotToggleTask.
		boolean enable = !activity.isHotspotActive();
		new HotspotToggleTask(activity, enable).execute(new Void[0]);
	}
	
	private View.OnClickListener tabButtonListener = new MainTabButtonListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before anything below reads preferences.
		Preferences.init(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// определяем ориентацию
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// загружаем и применяем сохраненные в настройках значения
		savedTheme = Preferences.getTheme();
		ThemeHelper.applyTheme(this, savedTheme, landscape);
		savedDeviceName = Preferences.getDeviceName();
		// WiFi
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		instance = this;
		// An older instance's handler gets arg1 = 2 before the static field is replaced with this
		// instance's handler.
		if (uiHandler != null) {
			Message message =  new Message();
			message.arg1 = 2;
			uiHandler.sendMessage(message);
			uiHandler = null;
		}
		uiHandler = new MainHandler(this);
		
		radioServiceIntent = new Intent(this, RadioService.class);
		startService(radioServiceIntent);
	
		//{	табы
	    
	    tabHost = (TabHost) findViewById(android.R.id.tabhost);
	    Resources resources = getResources();
   
	    Intent intent = new Intent().setClass(this, DevicesActivity.class);
	    Drawable devicesTabIcon = resources.getDrawable(R.drawable.tab_icon_devices);
	    addTab("Devices", devicesTabIcon, intent);

	    
	    intent = new Intent().setClass(this, ChatActivity.class);
	    Drawable chatTabIcon = resources.getDrawable(R.drawable.tab_icon_chat);
	    addTab("Chat", chatTabIcon, intent);

	    ImageView tabButton = (ImageView) findViewById(R.id.customTabButton);
	    tabButton.setOnClickListener(tabButtonListener);
	    
		//}
	}

	@Override
	protected void onDestroy() {
		// Only the current instance clears the static handler, so destroying an older instance
		// leaves the newer one's handler in place.
		if (instance == this) {
			uiHandler = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (hotspotController != null) {
			hotspotController.stop();
		}
		progressDialog = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A superseded instance closes itself when it comes back to the front.
		if (instance != this) {
			finish();
		}
		if (savedDeviceName != Preferences.getDeviceName()
				|| savedTheme != Preferences.getTheme()) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MainStartRunnable startRadio = new MainStartRunnable(this);
		// uiHandler was set in onCreate, so the runnable is posted on the UI thread and runs 100
		// ms later.
		MainActivity.uiHandler.postDelayed(startRadio, 100);
	}
	
	final boolean isHotspotActive() {
		// Counts an enabling hotspot as active, so toggleHotspot then switches it off.
		return (getHotspotState() == WifiManager.WIFI_STATE_ENABLED || getHotspotState() == WifiManager.WIFI_STATE_ENABLING) ? true : false;
	}

}
