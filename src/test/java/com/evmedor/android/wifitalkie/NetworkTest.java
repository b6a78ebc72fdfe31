/*
 * Drives the app's network side with the test acting as a second device called "Peer". Each test
 * calls the fixture's start(), injects packets of a Transmitter type with send(), reads what the
 * app transmits with receive(), and polls with waitFor() until the list, the chat or the peer's
 * Device state catches up. tab() picks the tab the user would see, so views are read from the
 * screen itself.
 */
package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;
import java.io.DataInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppFixture {
	/**
	 * idle() runs the queued main-looper work, so the tab's activity exists before the local
	 * activity manager is asked for it by tag.
	 */
	Activity tab(String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		idle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	@Test
	public void findsDeviceAndSeesItLeave() throws Exception {
		start();
		ListView list = tab("Devices").findViewById(R.id.ip_list);
		send(Transmitter.PRESENCE, "Peer", true);
		// A PRESENCE sent with true gets an answer: the app replies with its own name, "Me".
		assertEquals("Me", receive(Transmitter.PRESENCE).readUTF());
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Once the adapter reaches its count of 3, position 1 of the device list holds the peer.
		assertEquals("Peer", ((Device) list.getAdapter().getItem(1)).getName());
		send(Transmitter.LEAVE);
		// LEAVE takes the peer offline without any wait for silence.
		waitFor(() -> !peerDevice().isOnline());
	}

	@Test
	public void silentDeviceGoesOffline() throws Exception {
		start();
		send(Transmitter.PRESENCE, "Peer", false);
		waitFor(() -> peerDevice() != null && peerDevice().isOnline());
		// No LEAVE is sent here, so only silence after the single presence can turn the peer
		// offline.
		waitFor(() -> !peerDevice().isOnline());
	}

	@Test
	public void scanAsksEveryAddressOfTheChosenSubnetworks() throws Exception {
		start();
		settings().edit().putString("listPrefChooseSubnetwork", "127.0.0.*").commit();
		// Writing the value alone does not reach Preferences; applyPreference reads it back so the
		// scan covers 127.0.0.*.
		Preferences.applyPreference(settings(), "listPrefChooseSubnetwork", false);
		Activity devices = tab("Devices");
		shadowOf(devices).clickMenuItem(R.id.device_activity_menu_scan_network_item);
		idle();
		assertTrue(AppState.scanning);
		RoboMenu menu = new RoboMenu(devices);
		// The menu is rebuilt into a fresh RoboMenu because the title of its first item follows
		// AppState.scanning.
		devices.onCreateOptionsMenu(menu);
		assertEquals(devices.getText(R.string.devicesList_Stop_Scanning), menu.getItem(0).getTitle());
		DataInputStream presence = receive(Transmitter.PRESENCE);
		// The scan sends several presence packets; this skips them until one from "Me" carries
		// true, the same ask that got a reply in the first test.
		while (!(presence.readUTF().equals("Me") && presence.readBoolean()))
			presence = receive(Transmitter.PRESENCE);
		send(Transmitter.PRESENCE, "Peer", false);
		// The scan ends by itself after the peer answers, and the menu title switches back.
		waitFor(() -> peerDevice() != null && !AppState.scanning);
		devices.onCreateOptionsMenu(menu = new RoboMenu(devices));
		assertEquals(devices.getText(R.string.devicesList_Scan_Network), menu.getItem(0).getTitle());
	}

	@Test
	public void groupChat() throws Exception {
		start();
		send(Transmitter.PRESENCE, "Peer", false);
		waitFor(() -> peerDevice() != null);
		Activity chat = tab("Chat");
		Button sendButton = chat.findViewById(R.id.sendChatMessageButton);
		EditText input = chat.findViewById(R.id.chatMessageText);
		// A click with an empty field sends no packet, so the first GROUP_TEXT read below carries
		// "hello all".
		sendButton.performClick();
		input.setText("hello all");
		sendButton.performClick();
		assertEquals("hello all", receive(Transmitter.GROUP_TEXT).readUTF());
		assertEquals("", input.getText().toString());
		send(Transmitter.GROUP_TEXT, "hi back");
		ListView list = chat.findViewById(R.id.chatMessagesList);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(2, AppState.getChatEntries().length);
		assertEquals("hi back", AppState.getChatEntries()[1].getMessageText());
		assertEquals("Peer", AppState.getChatEntries()[1].getDevice().getName());
	}

	@Test
	public void privateChatResendsUntilAcknowledged() throws Exception {
		start();
		send(Transmitter.PRESENCE, "Peer", false);
		waitFor(() -> peerDevice() != null);
		// A private MESSAGE carries an id, here 7, before its text, and the app acknowledges with
		// the same id.
		send(Transmitter.MESSAGE, 7, "psst");
		waitFor(() -> peerDevice().getMessages().length == 1);
		assertEquals(7, receive(Transmitter.MESSAGE_ACK).readInt());
		assertTrue(peerDevice().isUnread());
		// The repeated id 7 must not store the message twice: the count of 2 checked at the end is
		// this "psst" plus "secret".
		send(Transmitter.MESSAGE, 7, "psst");
		// the private chat opens from the device list
		ListView list = tab("Devices").findViewById(R.id.ip_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Clicking position 1, the peer, opens its MessagesActivity and marks its messages read.
		list.performItemClick(null, 1, 0);
		idle();
		MessagesActivity messages = next(MessagesActivity.class);
		assertFalse(peerDevice().isUnread());
		assertEquals("Peer", ((TextView) messages.findViewById(R.id.messagesActivityHeaderTitle)).getText());
		((EditText) messages.findViewById(R.id.messageText)).setText("secret");
		messages.findViewById(R.id.sendMessageButton).performClick();
		DataInputStream first = receive(Transmitter.MESSAGE);
		int id = first.readInt();
		assertEquals("secret", first.readUTF());
		// With no acknowledgement yet, the app sends the same id again while it stays one pending
		// request.
		assertEquals(id, receive(Transmitter.MESSAGE).readInt());
		assertEquals(1, peerDevice().getPendingRequests().size());
		send(Transmitter.MESSAGE_ACK, id);
		// The MESSAGE_ACK carrying that id clears the pending request.
		waitFor(() -> peerDevice().getPendingRequests().isEmpty());
		assertEquals(2, peerDevice().getMessages().length);
	}
}
