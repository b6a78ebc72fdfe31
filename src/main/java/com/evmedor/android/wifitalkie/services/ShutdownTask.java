package com.evmedor.android.wifitalkie.services;

import android.app.NotificationManager;
import android.os.AsyncTask;

import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;

import java.net.DatagramSocket;

/**
 * Tells every known device that this one leaves, off the UI thread, then cancels the
 * notifications that remain.
 */
class ShutdownTask extends AsyncTask<Void, Void, Void> {
	private final Device[] devices;
	private final NotificationManager notificationManager;

	ShutdownTask(Device[] devices, NotificationManager notificationManager) {
		this.devices = devices;
		this.notificationManager = notificationManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// the service closes the listener's socket at once, so this sends from its own
		try {
			DatagramSocket socket = new DatagramSocket();
			byte[] leave = Transmitter.build(Transmitter.LEAVE);
			for (Device device : devices)
				Transmitter.send(socket, device.getAddress(), leave);
			socket.close();
		} catch (Exception e) {
			// no network: nobody to tell
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		notificationManager.cancelAll();
	}
}
