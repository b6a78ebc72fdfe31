/*
 * Acts on the command broadcasts addressed to the radio service, working through the service's
 * transmitter, executor, notification manager, wake lock and timers. Command 1 must come first,
 * because it creates the transmitter that every other command sends with; the listener thread
 * broadcasts it once its socket is open. After that, two timers run every PERIOD. One sends
 * presence and drops silent devices; the other resends the pending private messages of each online
 * device.
 */
package com.evmedor.android.wifitalkie.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evmedor.android.wifitalkie.DevicesActivity;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.core.AddressUtils;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.File;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Carries out the commands that the screens and the network broadcast to the radio service.
 * 1: the listener's socket is open (start presence and the timers), 10: call the device,
 * 11: send its pending private messages, 12: group chat "text", 13: end the call or the request
 * with the device, 15: offer it the files "paths", 16/17: show/cancel notification "id",
 * 18/19: start/stop scanning, 20: proximity screen lock "on".
 */
public class CommandReceiver extends BroadcastReceiver {
	/** Presence and resend period; a device not heard for three periods goes offline. */
	static final long PERIOD = 3000;
	private final RadioService service;

	public CommandReceiver(RadioService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An id that findDevice does not know gives null, which each device command checks.
		Device device = AppState.findDevice(intent.getIntExtra("deviceId", 0));
		int id = intent.getIntExtra("id", 0);
		switch (intent.getIntExtra("command", 0)) {
			case 1:
				start();
				break;
			case 10:
				// Only one call at a time: the request is ignored if the device is busy or any
				// call is running.
				if (device != null && device.isIdle() && AppState.getCallManager() == null)
					new CallManager(device, false, service.transmitter, service.executor).request();
				break;
			case 11:
				if (device != null)
					sendPending(device);
				break;
			case 12:
				// Group text goes to each online device one by one, not to the multicast group.
				for (Device other : AppState.getDevices())
					if (other.isOnline())
						service.transmitter.send(other, Transmitter.GROUP_TEXT, intent.getStringExtra("text"));
				break;
			case 13:
				if (device != null)
					endCall(device);
				break;
			case 15:
				String[] paths = intent.getStringArrayExtra("paths");
				File[] files = new File[paths.length];
				for (int i = 0; i < paths.length; i++)
					files[i] = new File(paths[i]);
				// The file array is built first, but the offer goes out only to a device that can
				// take a file now.
				if (device != null && device.canSendFile())
					new SendTransfer(device, files, service.transmitter, service.executor).offer();
				break;
			case 16:
				String text = intent.getStringExtra("text");
				// back to the hidden screen itself, not to a second one
				Intent screen = new Intent().setClassName(service, intent.getStringExtra("activity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Notification notification = new Notification(R.drawable.stat_notify_wifitalky, text, System.currentTimeMillis());
				// The notification id is also the PendingIntent request code, so each notification
				// keeps its own intent.
				notification.setLatestEventInfo(service, text, service.getText(R.string.commonLite_MainNotifiactionDecription), PendingIntent.getActivity(service, id, screen, 0));
				service.notificationManager.notify(id, notification);
				// The intent is kept under the same id; command 17 removes both.
				service.notifications.put(id, screen);
				break;
			case 17:
				service.notificationManager.cancel(id);
				service.notifications.remove(id);
				break;
			case 18:
				scan();
				break;
			case 19:
				// Clearing the flag makes the scan loop stop before its next address.
				AppState.scanning = false;
				break;
			case 20:
				boolean on = intent.getBooleanExtra("on", false);
				// The lock is taken only when the setting allows it and released only when held,
				// so repeated on or off commands leave it balanced.
				if (on && Preferences.isScreenLockEnabled() && !service.wakeLock.isHeld())
					service.wakeLock.acquire();
				else if (!on && service.wakeLock.isHeld())
					service.wakeLock.release();
				break;
		}
	}

	private void start() {
		// A fresh transmitter for the new socket; this first presence asks every group member to
		// reply.
		service.transmitter = new Transmitter();
		service.transmitter.sendToGroup(Transmitter.PRESENCE, Preferences.getDeviceName(), true);
		service.pollTimer = new Timer();
		// Both timers first run after one PERIOD and then every PERIOD, each on its own timer
		// thread.
		service.pollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				poll();
			}
		}, PERIOD, PERIOD);
		service.retryTimer = new Timer();
		service.retryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				for (Device device : AppState.getDevices())
					if (device.isOnline())
						sendPending(device);
			}
		}, PERIOD, PERIOD);
	}

	/** Presence to the group and to each known device; the silent ones go offline. */
	private void poll() {
		long now = System.currentTimeMillis();
		service.transmitter.sendToGroup(Transmitter.PRESENCE, Preferences.getDeviceName(), false);
		for (Device device : AppState.getDevices()) {
			if (!device.isOnline())
				continue;
			// With PERIOD 3000, a device last seen more than 9000 ms ago goes offline; for
			// example, one heard at 0 is dropped by a poll at 9001.
			if (now - device.getLastSeen() > 3 * PERIOD)
				device.disconnect();
			else
				service.transmitter.sendPresence(device.getAddress(), false);
		}
	}

	private void sendPending(Device device) {
		// Every pending message goes out again on each call, with its id, so that the receiver's
		// acknowledgement can name it.
		for (ChatEntry entry : device.getPendingRequests())
			service.transmitter.send(device, Transmitter.MESSAGE, entry.getId(), entry.getMessageText());
	}

	private static void endCall(Device device) {
		CallManager callManager = AppState.getCallManager();
		ReceiveTransfer incoming = AppState.getIncomingTransfer();
		// A call with this device is ended first; failing that, an incoming transfer from it;
		// failing that, its outgoing file sending.
		if (callManager != null && callManager.getDevice() == device)
			callManager.end(true);
		else if (incoming != null && incoming.getSender() == device)
			incoming.complete(false, "");
		else
			device.abortFileSending(true);
	}

	/** Asks every address of the chosen subnetworks for presence, off the UI thread, then ends. */
	private void scan() {
		// Only one scan at a time; the flag is set before the work is queued, so a second command
		// 18 returns here.
		if (AppState.scanning)
			return;
		AppState.scanning = true;
		// Tells the devices screen, if it has a handler, to refresh, both when the scan starts and
		// when it ends.
		devicesChanged();
		service.executor.execute(new Runnable() {
			@Override
			public void run() {
				for (String template : Preferences.getSubnetworks())
					for (String address : AddressUtils.parseAddresses(template)) {
						// break leaves only the inner loop; each later template's loop then finds
						// the flag cleared and stops at its first address.
						if (!AppState.scanning)
							break;
						try {
							service.transmitter.sendPresence(InetAddress.getByName(address), true);
							// 5 ms between datagrams paces the scan; for example, a template with
							// 254 addresses takes at least about 1.3 s.
							Thread.sleep(5);
						} catch (Exception e) {
							// An unresolvable address or an interrupted sleep stops the whole
							// scan.
							AppState.scanning = false;
						}
					}
				AppState.scanning = false;
				devicesChanged();
			}
		});
	}

	private static void devicesChanged() {
		Handler handler = DevicesActivity.handler;
		// Without a handler, no refresh message is sent.
		if (handler != null)
			handler.sendEmptyMessage(0);
	}
}
