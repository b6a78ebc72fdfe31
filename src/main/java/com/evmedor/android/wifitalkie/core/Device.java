package com.evmedor.android.wifitalkie.core;

import android.content.Context;
import android.os.Handler;

import com.evmedor.android.wifitalkie.DevicesActivity;
import com.evmedor.android.wifitalkie.MessagesActivity;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device on the network, one per address, with its call/request state, private chat and
 * transfers. Every change of state redraws the screens that show it.
 */
public class Device {
	public static final int IDLE = 0;
	/** Our call request waits at the other side. */
	public static final int CALL_REQUEST_OUT = 1;
	/** Our file offer waits at the other side. */
	public static final int FILE_OFFER_OUT = 2;
	/** Its call request waits here. */
	public static final int CALL_REQUEST_IN = 3;
	/** Its file offer waits here. */
	public static final int FILE_OFFER_IN = 4;
	public static final int IN_CALL = 5;

	private final InetAddress address;
	private final int id;
	private volatile String name;
	private volatile int connectionState = 1;
	private volatile long lastSeen = System.currentTimeMillis();
	private volatile int state = IDLE;
	private volatile boolean unread = false;
	private volatile SendTransfer offer = null;
	private final List<ChatEntry> messages = new ArrayList<ChatEntry>();
	private final Set<Integer> receivedIds = new HashSet<Integer>();
	private final List<ChatEntry> pendingRequests = new CopyOnWriteArrayList<ChatEntry>();
	private final List<SendTransfer> sendTransfers = new CopyOnWriteArrayList<SendTransfer>();
	private final List<ReceiveTransfer> receiveTransfers = new CopyOnWriteArrayList<ReceiveTransfer>();

	public Device(InetAddress address, String name) {
		this.address = address;
		this.id = toId(address);
		this.name = name;
	}

	/** The IPv4 address as an int, first byte highest. */
	public static int toId(InetAddress address) {
		return ByteBuffer.wrap(address.getAddress()).getInt();
	}

	public int getId() { return id; }
	public InetAddress getAddress() { return address; }
	public String getIp() { return address.getHostAddress(); }
	/** This device's own name follows the setting. */
	public String getName() { return this == AppState.localDevice ? Preferences.getDeviceName() : name; }
	public String getDescription() { return getIp(); }
	public int getConnectionState() { return connectionState; }
	public boolean isOnline() { return connectionState != 0; }
	public long getLastSeen() { return lastSeen; }

	public boolean isIdle() { return state == IDLE; }
	public boolean isCalling() { return state == CALL_REQUEST_OUT || state == FILE_OFFER_OUT; }
	public boolean isRinging() { return state == CALL_REQUEST_IN || state == FILE_OFFER_IN; }
	public boolean isIncomingCallRequest() { return state == CALL_REQUEST_IN; }
	public boolean isOutgoingCallRequest() { return state == CALL_REQUEST_OUT; }
	public boolean isUnread() { return unread; }

	public void setState(int state) {
		this.state = state;
		changed();
	}

	/** Something came from the device: it is online, under the name given (null keeps the old one). */
	public void seen(String name) {
		lastSeen = System.currentTimeMillis();
		if (connectionState == 0 || (name != null && !name.equals(this.name))) {
			if (name != null)
				this.name = name;
			connectionState = 1;
			changed();
		}
	}

	/** Asks the radio service to end the call with this device, or to cancel or decline its request. */
	public void endCall(Context context) {
		context.sendBroadcast(ServiceControl.command(13).putExtra("deviceId", id));
	}

	public boolean canSendFile() {
		return isOnline() && isIdle();
	}

	/** The name of the offer that waits at the other side ("" when none). */
	public String getSendingFileName() {
		SendTransfer offer = this.offer;
		return offer == null ? "" : offer.getFileName();
	}

	/** Ends the waiting offer; tell = the other side hears of it. */
	public void abortFileSending(boolean tell) {
		SendTransfer offer = this.offer;
		if (offer != null)
			offer.abort(tell);
	}

	public void setOffer(SendTransfer offer) {
		this.offer = offer;
		setState(offer == null ? IDLE : FILE_OFFER_OUT);
	}

	public SendTransfer getOffer() { return offer; }

	/** The device left or went silent: its call, offers and transfers end. */
	public void disconnect() {
		connectionState = 0;
		CallManager callManager = AppState.getCallManager();
		if (callManager != null && callManager.getDevice() == this)
			callManager.end(false);
		ReceiveTransfer incoming = AppState.getIncomingTransfer();
		if (incoming != null && incoming.getSender() == this)
			incoming.onAborted();
		abortFileSending(false);
		for (SendTransfer transfer : sendTransfers)
			transfer.abort(false);
		for (ReceiveTransfer transfer : receiveTransfers)
			transfer.onAborted();
		changed();
	}

	public ChatEntry[] getMessages() {
		synchronized (messages) {
			return messages.toArray(new ChatEntry[messages.size()]);
		}
	}

	public void addMessage(ChatEntry entry) {
		synchronized (messages) {
			messages.add(entry);
		}
		changed();
	}

	/** A private message from the device; a repeated one (its acknowledgement was lost) is dropped. */
	public void receiveMessage(int messageId, String text) {
		synchronized (messages) {
			if (!receivedIds.add(messageId))
				return;
		}
		if (MessagesActivity.currentDevice != this)
			unread = true;
		addMessage(new ChatEntry(this, text, messageId));
	}

	/** Sent private messages that the device has not acknowledged yet. */
	public List<ChatEntry> getPendingRequests() { return pendingRequests; }

	public void acknowledge(int messageId) {
		for (ChatEntry entry : pendingRequests)
			if (entry.getId() == messageId)
				pendingRequests.remove(entry);
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
		changed();
	}

	public SendTransfer[] getSendTransfers() { return sendTransfers.toArray(new SendTransfer[0]); }
	public ReceiveTransfer[] getReceiveTransfers() { return receiveTransfers.toArray(new ReceiveTransfer[0]); }
	public List<SendTransfer> sendTransferList() { return sendTransfers; }
	public List<ReceiveTransfer> receiveTransferList() { return receiveTransfers; }

	/** Redraws the device list and this device's private chat. */
	public void changed() {
		Handler handler = DevicesActivity.handler;
		if (handler != null)
			handler.sendEmptyMessage(0);
		MessagesActivity.notifyDeviceChanged(this);
	}
}
