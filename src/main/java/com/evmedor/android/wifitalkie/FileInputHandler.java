package com.evmedor.android.wifitalkie;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Messages to the file offer screen; arg1 1: the offer ended elsewhere, so the screen closes.
 */
class FileInputHandler extends Handler {
	private final FileInputActivity activity;

	FileInputHandler(FileInputActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			activity.finish();
		}
	}
}
