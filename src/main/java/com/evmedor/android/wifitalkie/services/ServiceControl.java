package com.evmedor.android.wifitalkie.services;

import android.content.Context;
import android.content.Intent;

import com.evmedor.android.wifitalkie.FileExplorerActivity;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;

/**
 * The screens' way to the radio service: commands broadcast on its COMMANDS action.
 */
public class ServiceControl {
	public static Intent command(int command) {
		Intent intent = new Intent("com.evmedor.android.wifitalkie.services.COMMANDS");
		intent.putExtra("command", command);
		return intent;
	}

	public static void call(Context context, Device device) {
		context.sendBroadcast(command(10).putExtra("deviceId", device.getId()));
	}

	public static void startScanning(Context context) {
		context.sendBroadcast(command(18));
	}

	/** Opens the explorer to choose what to send to the device. */
	public static void sendFile(Context context, Device device) {
		AppState.setSendTarget(device);
		context.startActivity(new Intent(context, FileExplorerActivity.class));
	}

	/** A notification that leads back to the screen while it is hidden. */
	public static void showNotification(int id, String text, Class<?> screen) {
		toService(command(16).putExtra("id", id).putExtra("text", text).putExtra("activity", screen.getName()));
	}

	public static void cancelNotification(int id) {
		toService(command(17).putExtra("id", id));
	}

	/** The proximity screen lock on or off (on only when the setting asks for it). */
	public static void setScreenLock(boolean on) {
		toService(command(20).putExtra("on", on));
	}

	/** A command from the network side, which holds no screen (none while the service is gone). */
	private static void toService(Intent command) {
		Context context = RadioService.appContext;
		if (context != null)
			context.sendBroadcast(command);
	}
}
