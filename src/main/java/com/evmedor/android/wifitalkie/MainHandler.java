package com.evmedor.android.wifitalkie;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * The main screen's handler. arg1 1: toast of "text" ("isLong"), 2: a newer main screen took
 * over, so this one finishes, 11: open the private chat of "deviceId".
 */
class MainHandler extends Handler {
	private final MainActivity activity;

	MainHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.arg1) {
			case 1:
				Toast.makeText(activity, message.getData().getString("text"),
						message.getData().getBoolean("isLong") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				break;
			case 2:
				activity.finish();
				break;
			case 11:
				Intent intent = new Intent(activity, MessagesActivity.class);
				intent.putExtra("deviceId", message.getData().getInt("deviceId"));
				activity.startActivity(intent);
				break;
		}
	}
}
