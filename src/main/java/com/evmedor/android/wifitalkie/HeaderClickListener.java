package com.evmedor.android.wifitalkie;

import android.view.View;

import com.evmedor.android.wifitalkie.services.ServiceControl;

/**
 * The private chat's picture: calls the device when idle, else ends or cancels the call.
 */
class HeaderClickListener implements View.OnClickListener {
	private final MessagesActivity activity;

	HeaderClickListener(MessagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.device.isIdle())
			ServiceControl.call(activity, activity.device);
		else
			activity.device.endCall(activity);
	}
}
