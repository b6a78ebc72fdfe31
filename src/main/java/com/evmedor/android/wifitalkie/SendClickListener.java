package com.evmedor.android.wifitalkie;

import android.view.View;
import android.widget.EditText;

import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie_lite.R;

/**
 * The send button of the group chat, or of a private chat: the input's text goes out (an empty
 * input sends nothing) and the input is cleared. A private message waits, resent, until the
 * device acknowledges it.
 */
class SendClickListener implements View.OnClickListener {
	private ChatActivity chat = null;
	private MessagesActivity messages = null;

	SendClickListener(ChatActivity chat) {
		this.chat = chat;
	}

	SendClickListener(MessagesActivity messages) {
		this.messages = messages;
	}

	@Override
	public void onClick(View view) {
		EditText input = chat != null ? chat.messageInput : (EditText) messages.findViewById(R.id.messageText);
		String text = input.getText().toString();
		if (text.trim().length() == 0)
			return;
		input.setText("");
		if (chat != null) {
			AppState.addChatEntry(new ChatEntry(AppState.localDevice, text, 0));
			chat.sendBroadcast(ServiceControl.command(12).putExtra("text", text));
		} else {
			ChatEntry entry = new ChatEntry(AppState.localDevice, text, AppState.nextMessageId());
			messages.device.getPendingRequests().add(entry);
			messages.device.addMessage(entry);
			messages.sendBroadcast(ServiceControl.command(11).putExtra("deviceId", messages.device.getId()));
		}
	}
}
