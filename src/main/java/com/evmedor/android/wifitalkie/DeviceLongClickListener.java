package com.evmedor.android.wifitalkie;

import android.view.View;
import android.widget.AdapterView;

import com.evmedor.android.wifitalkie.core.Device;

/**
 * Selects the pressed device and its transfers for the context menu (the list's header and
 * footer select none).
 */
class DeviceLongClickListener implements AdapterView.OnItemLongClickListener {
	private final DevicesActivity activity;

	DeviceLongClickListener(DevicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		activity.selectedDevice = item instanceof Device ? (Device) item : null;
		if (activity.selectedDevice != null) {
			activity.sendTransfers = activity.selectedDevice.getSendTransfers();
			activity.receiveTransfers = activity.selectedDevice.getReceiveTransfers();
		}
		return false;
	}
}
