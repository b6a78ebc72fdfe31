/*
 * Builds device rows from the DeviceListSource. The name and IP go into text views, and one
 * picture is chosen from the device's state by a fixed order of checks.
 */
package com.evmedor.android.wifitalkie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.DeviceListSource;
import com.evmedor.android.wifitalkie_lite.R;

/**
 * A device row: its name, address and a picture of its state.
 */
public class DeviceAdapter extends SourceAdapter {
	public DeviceAdapter(Context context, DeviceListSource source) {
		super(context, source);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A view is inflated only when none is recycled. All three fields are set below, so
		// nothing old remains.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
		Device device = (Device) getItem(position);
		((TextView) view.findViewById(R.id.deviceItemName)).setText(device.getName());
		((TextView) view.findViewById(R.id.deviceItemAddress)).setText(device.getIp());
		int picture;
		// The first matching test wins: offline, then ringing or calling, then not idle, then
		// unread, then online. For example, an online device that is not idle and also unread
		// shows the calling picture, not the unread one.
		if (!device.isOnline())
			picture = R.drawable.ic_contact_picture_offline;
		else if (device.isRinging() || device.isCalling())
			picture = R.drawable.ic_contact_picture_call_request;
		else if (!device.isIdle())
			picture = R.drawable.ic_contact_picture_calling;
		else if (device.isUnread())
			picture = R.drawable.ic_contact_picture_unread;
		else
			picture = R.drawable.ic_contact_picture_online;
		((ImageView) view.findViewById(R.id.deviceItemImage)).setImageResource(picture);
		return view;
	}
}
