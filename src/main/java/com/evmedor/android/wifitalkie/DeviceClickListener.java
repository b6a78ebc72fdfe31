/*
 * Turns a tap on a Device row into a message for the main screen's static handler. The message has
 * arg1 11 and the device id under "deviceId", and MainHandler opens MessagesActivity for that id.
 */
package com.evmedor.android.wifitalkie;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.evmedor.android.wifitalkie.core.Device;

/**
 * A tap on a device opens its private chat (message 11 to the main screen).
 */
class DeviceClickListener implements AdapterView.OnItemClickListener {
	private final DevicesActivity activity;

	DeviceClickListener(DevicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Taps on other rows are ignored. Taps are also dropped while uiHandler is null, meaning
		// no main screen handler exists.
		if (item instanceof Device && MainActivity.uiHandler != null) {
			Message message = new Message();
			message.arg1 = 11;
			Bundle data = new Bundle();
			data.putInt("deviceId", ((Device) item).getId());
			message.setData(data);
			MainActivity.uiHandler.sendMessage(message);
		}
	}
}
