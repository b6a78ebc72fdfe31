/*
 * Shows the shared chat history as a list that sticks to the newest entries, plus a field and
 * button for sending a message. The activity is itself the DeviceListSource for its ChatAdapter,
 * serving entries from the last snapshot taken from AppState. A static handler lets other code ask
 * for a redraw. A context menu on an entry acts on the device that sent it: call, end the call,
 * open a private chat, send a file, or copy the text.
 */
package com.evmedor.android.wifitalkie;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evmedor.android.wifitalkie.adapters.ChatAdapter;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.core.DeviceListSource;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie_lite.R;

public class ChatActivity extends Activity implements DeviceListSource {
	
	/**
	 * Static so that code outside the activity can post a refresh through handler. instance
	 * records the latest created activity, so onDestroy can tell whether it owns the handler.
	 */
	private static ChatActivity instance = null;
	public static Handler handler = null;
	
	private class ChatHandler extends Handler {
		/**
		 * Every message reloads and redraws the list; its contents are ignored.
		 */
		public void handleMessage(Message m) {
			refreshMessages();
		}
	}
	
	/**
	 * Takes a new snapshot before notifying the adapter, because getCount and getItem read only
	 * the messages field.
	 */
	final void refreshMessages() {
		messages = AppState.getChatEntries();
		adapter.notifyDataSetChanged();
	}
	
	ChatAdapter adapter;
	ChatEntry selectedMessage = null;
	
	/**
	 * A null snapshot, before the first refresh, counts as an empty list.
	 */
	@Override
	public final int getCount() {
		if (messages == null)
			return 0;
		else
			return messages.length;
	}
	
	@Override
	public final Object getItem(int index) {
		if (messages == null)
			return null;
		else
			return messages[index];
	}
	
	EditText messageInput = null;
	private ListView messageList = null;
	private ChatEntry[] messages = null;
	
	private View.OnClickListener sendClickListener = new SendClickListener(this);
	private AdapterView.OnItemLongClickListener longClickListener = new MessageLongClickListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);
		instance = this;
		handler = new ChatHandler();
		adapter = new ChatAdapter(this, this);
		messageList = ((ListView)findViewById(R.id.chatMessagesList));
		LayoutInflater inflater = LayoutInflater.from(this);
		View headerView = inflater.inflate(R.layout.devices_list_header, null, false);
		View footerView = inflater.inflate(R.layout.devices_list_header, null, false);
		//      addFooterView & addHeaderView must be called before setAdapter
		messageList.addHeaderView(headerView);
		messageList.addFooterView(footerView);
		messageList.setAdapter(adapter);
		messageList.setOnItemLongClickListener(longClickListener);
		registerForContextMenu(messageList);
		((Button)findViewById(R.id.sendChatMessageButton)).setOnClickListener(sendClickListener);
		this.messageInput = (EditText)findViewById(R.id.chatMessageText);
		// This mode always scrolls to the bottom when data changes. Together with stacking from the
		// bottom, this keeps the newest messages in view.
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setStackFromBottom(true);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Nothing is added unless an entry was selected before the menu opened. Entries from the
		// local device get only the copy item, while others also get call or end-call, private
		// chat and, where allowed, send file.
		if (selectedMessage != null) {
			Device wifiDevice = this.selectedMessage.getDevice();
			menu.setHeaderTitle(wifiDevice.getName());
			if (wifiDevice != AppState.localDevice) {
				if (wifiDevice.isIdle() == true)
					menu.add(0, 0, 0, getText(R.string.deviceContextMenu_Call));
				else if (wifiDevice.isCalling() == true)
					menu.add(0, 1, 0, getText(R.string.deviceContextMenu_CancelCall));
				else if (wifiDevice.isRinging() == true)
					menu.add(0, 1, 0, getText(R.string.deviceContextMenu_DeclineCall));
				else
					menu.add(0, 1, 0, getText(R.string.deviceContextMenu_EndCall));
				menu.add(0, 2, 0, getText(R.string.deviceContextMenu_GoToPrivateChat));
				if (wifiDevice.canSendFile()) // send files is possible
					menu.add(0, 3, 0, getText(R.string.deviceContextMenu_SendFile));
			}
			menu.add(0, 100, 0, getText(R.string.messages_CopyMessageToClipboard));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (selectedMessage == null)
			return false;
		// The ids match the menu built above: 0 call, 1 any form of end call, 2 private chat, 3
		// send file, 100 copy. Each action checks the device state again, because the state may
		// change while the menu is open.
		switch (item.getItemId()) {
			case 0:
				if (this.selectedMessage.getDevice().isIdle() == true)
					ServiceControl.call(this, this.selectedMessage.getDevice());
				break;
			case 1:
				if (this.selectedMessage.getDevice().isIdle() == false)
					this.selectedMessage.getDevice().endCall(this);
				break;
			case 2: {
				// Message code 11 with a deviceId extra goes to MainActivity's UI handler, which
				// then opens the private chat with that device.
				Message msg = new Message();
				msg.arg1 = 11;
				Bundle messageData = new Bundle();
				messageData.putInt("deviceId", this.selectedMessage.getDevice().getId());
				msg.setData(messageData);
				MainActivity.uiHandler.sendMessage(msg);
				break;
			}
			case 3:
				if (this.selectedMessage.getDevice().canSendFile())
					ServiceControl.sendFile(this, this.selectedMessage.getDevice());
				break;
			case 100:
				((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setText(this.selectedMessage.getMessageText());
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	@Override
	protected void onResume() {
		// Reloads the history so that messages that arrived while the screen was hidden appear.
		refreshMessages();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the latest instance clears the shared handler. An older activity destroyed after a
		// newer one was created leaves the newer one's handler in place.
		if (instance == this)
			handler = null;
	}
}
