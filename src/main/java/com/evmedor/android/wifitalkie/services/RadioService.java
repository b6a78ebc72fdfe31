/*
 * Runs the app's background service. onCreate resets shared state, loads settings, creates a
 * cached thread pool, takes the Wi-Fi and multicast locks, posts an ongoing notification,
 * registers a receiver for a command broadcast, and starts a ListenerThread on the pool. onDestroy
 * undoes this: it cancels the notifications, unregisters the receiver, releases any held locks and
 * cancels the timers. It then marks AppState as not running, disconnects the local device, hands
 * the device list to ShutdownTask, stops tasks, and closes the shared stream and listener socket.
 * appContext exposes this service statically.
 */
package com.evmedor.android.wifitalkie.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.evmedor.android.wifitalkie.MainActivity;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.SettingsHolder;
import com.evmedor.android.wifitalkie.network.ListenerThread;
import com.evmedor.android.wifitalkie.network.StreamHolder;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioService extends Service
{
	private int notificationId;
	Transmitter transmitter = null;
	
	/**
	 * The receiver is built with this service so it can act on it when a command broadcast
	 * arrives.
	 */
	private BroadcastReceiver commandReceiver = new CommandReceiver(this);
	NotificationManager notificationManager;
	/**
	 * Keys must be Integer notification ids, since onDestroy unboxes each key to cancel it.
	 */
	Hashtable notifications;
	ExecutorService executor; 
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;
	private WifiManager.MulticastLock multicastLock;
	Timer pollTimer = null;	
	Timer retryTimer = null;
	public static Context appContext = null;
	private static int notificationIdCounter = 0;
	/**
	 * Synchronized, so concurrent callers get distinct ids; the first call after a reset returns
	 * 1.
	 */
	public static synchronized int nextNotificationId(){
		return ++notificationIdCounter;
	}
	 
	@Override
	public IBinder onBind(Intent arg0)
	{
		// Returning null means the service cannot be bound, only started.
		return null;
	}

	@Override
	public void onCreate()
	{
		// The counter resets for each new service instance, so ids start over from 1.
		notificationIdCounter = 0;
		AppState.init();
		MainActivity.showDebugInfo("SERVICE IS STARTED", false);
		
		SettingsHolder.settings = Preferences.getSettings();
		
		notifications = new Hashtable();
		// The cached pool grows on demand; the ListenerThread gets this same executor.
		executor = Executors.newCachedThreadPool();
		appContext = this;
		 
		PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
		// This wake lock is only created here; onDestroy releases it only if something acquired
		// it.
		wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Proximity screen wake lock");
		
		WifiManager wm = ((WifiManager)this.getSystemService(Context.WIFI_SERVICE));
	    wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "Wifi lock");
	    // The Wi-Fi lock is taken only when the preference allows it, which is why onDestroy
	    // checks isHeld first.
	    if (Preferences.isWifiLockEnabled()){ wifiLock.acquire(); }
		multicastLock = wm.createMulticastLock("multicastLock");
		// Without a multicast lock, Android's Wi-Fi stack filters out multicast packets sent to
		// this device.
		multicastLock.acquire();
		
		String ticker = getText(R.string.common_MainNotifiactionTitle).toString(); 
		String contentTitle = getText(R.string.common_MainNotifiactionTitle).toString(); 
		String contentText = getText(R.string.common_MainNotifiactionDecription).toString(); 
		// The lite build replaces all three texts together.
		if (Preferences.isLiteVersion()){
			ticker = getText(R.string.commonLite_MainNotifiactionTitle).toString() ;
			contentTitle = getText(R.string.commonLite_MainNotifiactionTitle).toString(); 
			contentText = getText(R.string.commonLite_MainNotifiactionDecription).toString(); 
		}
		Notification notification = new Notification(R.drawable.stat_notify_wifitalky, ticker , System.currentTimeMillis()); 
		Context context = getApplicationContext();
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Ongoing together with no-clear keeps the user from dismissing the notification while the
		// service runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, 
				contentTitle, 
				contentText,
				contentIntent);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationId = RadioService.nextNotificationId();
		notificationManager.notify(notificationId, notification);
		
		IntentFilter filter = new IntentFilter();
		// Senders must broadcast exactly this action string to reach commandReceiver.
		filter.addAction("com.evmedor.android.wifitalkie.services.COMMANDS");
		registerReceiver(commandReceiver, filter);
		
		ListenerThread listener = new ListenerThread(executor, this);
		listener.setDaemon(true);
		executor.execute(listener);
	}

	@Override
	public void onDestroy(){
		notificationManager.cancel(this.notificationId);
		unregisterReceiver(commandReceiver);
		if (wifiLock.isHeld()) { wifiLock.release(); }
		if (multicastLock.isHeld()) { multicastLock.release(); }
		if (wakeLock.isHeld()) { wakeLock.release(); }
		if (pollTimer!=null){ pollTimer.cancel();}
		if (retryTimer!=null){ retryTimer.cancel();}
		Set<Integer> ids = notifications.keySet();
		for (int i : ids) {
			notificationManager.cancel(i);
		}
		
		// The running flag is cleared before the device list is taken and passed to ShutdownTask
		// together with the notification manager.
		AppState.running = false;
		Device[] devicesList = AppState.getDevices();
		Device me = AppState.localDevice;
		
			if (me!=null){
				me.disconnect();
		}	
		ShutdownTask shutdownMessage = new ShutdownTask(devicesList, notificationManager);

	    shutdownMessage.execute();
		
		AppState.stopTasks();
		try
		{
			if (StreamHolder.stream!=null){
				StreamHolder.stream.close();
			}
			
		}
		catch (IOException e){} 
		try { if (ListenerThread.socket!=null && !ListenerThread.socket.isClosed()){ListenerThread.socket.close();} } catch (Exception e){}		
		
		// The toast appears only when debug info is enabled in preferences.
		if (Preferences.isDebugInfoEnabled()){ Toast.makeText(this, "Debug info: SERVICE IS ENDED", Toast.LENGTH_SHORT).show(); }
	}	
}
