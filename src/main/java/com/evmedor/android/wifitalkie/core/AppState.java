/*
 * Holds the static state that the radio service and the screens share. init() clears the device
 * map and the chat list, drops the call, offer and send target, and creates localDevice; running
 * is set last. Devices are keyed by their IPv4 address packed into an int. The device map and the
 * chat list each lock on themselves, and readers get array snapshots. The single-value fields are
 * volatile; stopTasks copies each into a local before using it.
 */
package com.evmedor.android.wifitalkie.core;

import android.os.Handler;

import com.evmedor.android.wifitalkie.ChatActivity;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The state the radio service and the screens share: the known devices, the group chat, the
 * running call and the incoming offer.
 */
public class AppState {
	/** True from init() until the radio service ends. */
	public static volatile boolean running = false;
	public static volatile boolean scanning = false;
	public static Device localDevice = null;

	/**
	 * Insertion order is kept, so getDevices lists devices in the order they were first seen.
	 */
	private static final Map<Integer, Device> devices = new LinkedHashMap<Integer, Device>();
	private static final List<ChatEntry> chatEntries = new ArrayList<ChatEntry>();
	private static volatile CallManager callManager = null;
	private static volatile ReceiveTransfer incomingTransfer = null;
	private static volatile Device sendTarget = null;
	/**
	 * Starts at a random value; nextMessageId increments it, and an int past its maximum wraps to
	 * negative.
	 */
	private static int messageId = new Random().nextInt();

	public static void init() {
		synchronized (devices) {
			devices.clear();
		}
		synchronized (chatEntries) {
			chatEntries.clear();
		}
		callManager = null;
		incomingTransfer = null;
		sendTarget = null;
		scanning = false;
		localDevice = new Device(localAddress(), Preferences.getDeviceName());
		// As a volatile write, this makes the resets above visible to any thread that reads
		// running as true.
		running = true;
	}

	/** This device's IPv4 address on the network (0.0.0.0 when it has none). */
	private static InetAddress localAddress() {
		try {
			// Returns the first non-loopback IPv4 address in enumeration order. Any exception is
			// rethrown unchecked, so init() fails instead of going on without a local device.
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(face.getInetAddresses()))
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
						return address;
			return InetAddress.getByAddress(new byte[4]);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Device[] getDevices() {
		synchronized (devices) {
			// Copies under the lock so callers can iterate while other threads add devices.
			return devices.values().toArray(new Device[devices.size()]);
		}
	}

	public static Device findDevice(int id) {
		synchronized (devices) {
			return devices.get(id);
		}
	}

	/** The device of that address; a new one is added, named by its address until it says its name. */
	public static Device getDevice(InetAddress address) {
		Device device;
		synchronized (devices) {
			// The lookup and the insert share one lock, so two threads seeing the same new address
			// cannot create two Device objects.
			device = devices.get(Device.toId(address));
			if (device != null)
				return device;
			device = new Device(address, address.getHostAddress());
			devices.put(device.getId(), device);
		}
		// Only runs for a new device, and outside the lock, so redraw requests never wait on it.
		device.changed();
		return device;
	}

	public static ChatEntry[] getChatEntries() {
		synchronized (chatEntries) {
			return chatEntries.toArray(new ChatEntry[chatEntries.size()]);
		}
	}

	public static void addChatEntry(ChatEntry entry) {
		synchronized (chatEntries) {
			chatEntries.add(entry);
		}
		// Read once into a local so the null check and the send use the same handler.
		Handler handler = ChatActivity.handler;
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	public static synchronized int nextMessageId() {
		return ++messageId;
	}

	public static CallManager getCallManager() { return callManager; }
	public static void setCallManager(CallManager manager) { callManager = manager; }
	public static ReceiveTransfer getIncomingTransfer() { return incomingTransfer; }
	public static void setIncomingTransfer(ReceiveTransfer transfer) { incomingTransfer = transfer; }
	public static Device getSendTarget() { return sendTarget; }
	public static void setSendTarget(Device device) { sendTarget = device; }

	/** Ends the call, the offers, the transfers and the scan. */
	public static void stopTasks() {
		scanning = false;
		// The local copy keeps the null check and end() on the same object if another thread
		// clears the field meanwhile.
		CallManager manager = callManager;
		if (manager != null)
			manager.end(true);
		ReceiveTransfer incoming = incomingTransfer;
		if (incoming != null)
			incoming.abort();
		for (Device device : getDevices()) {
			device.abortFileSending(true);
			for (SendTransfer transfer : device.getSendTransfers())
				transfer.abort();
			for (ReceiveTransfer transfer : device.getReceiveTransfers())
				transfer.abort();
		}
	}
}
