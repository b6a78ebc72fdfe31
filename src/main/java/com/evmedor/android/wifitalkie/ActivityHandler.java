package com.evmedor.android.wifitalkie;

import android.os.Handler;
import android.os.Message;

/**
 * The private chat's handler: arg1 2 (the device changed) redraws the messages and the picture.
 */
class ActivityHandler extends Handler {
	private final MessagesActivity activity;

	ActivityHandler(MessagesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.arg1 == 2) {
			activity.refreshMessages();
			activity.updateHeaderImage();
		}
	}
}
