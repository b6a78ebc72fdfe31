/*
 * Opens one multicast socket on the app's port, publishes it in a static field for Transmitter to
 * send from, and joins the group address from the settings. It then loops, receiving datagrams
 * until the socket is closed. Each datagram must come from a foreign IPv4 address and start with
 * the magic number. Its sender becomes a known Device, and the kind byte decides which call, chat
 * or transfer object gets the fields. The read order in each case has to match the order in which
 * Transmitter.build wrote the fields.
 */
package com.evmedor.android.wifitalkie.network;

import android.content.Context;

import com.evmedor.android.wifitalkie.MainActivity;
import com.evmedor.android.wifitalkie.calls.CallManager;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie.transfers.SendTransfer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;

/**
 * Receives the app's datagrams on its port and group, and hands each to what it concerns.
 */
public class ListenerThread extends Thread {
	/**
	 * Transmitter sends from this socket; while it is null, sends are dropped.
	 */
	public static volatile MulticastSocket socket = null;
	private final ExecutorService executor;
	private final Context context;
	private final Transmitter transmitter = new Transmitter();

	public ListenerThread(ExecutorService executor, Context context) {
		this.executor = executor;
		this.context = context;
	}

	@Override
	public void run() {
		MulticastSocket own;
		try {
			own = new MulticastSocket(Transmitter.PORT);
			// A time-to-live of 1 keeps group datagrams on the local network segment.
			own.setTimeToLive(1);
			// no copies of our own group datagrams
			own.setLoopbackMode(true);
		} catch (IOException e) {
			MainActivity.showDebugInfo("No socket: " + e, true);
			return;
		}
		// Published before the running check, so Transmitter can use the socket as soon as it
		// exists.
		socket = own;
		if (!AppState.running) {
			// the service ended while the socket opened
			own.close();
			return;
		}
		try {
			InetAddress group = InetAddress.getByName(Preferences.getGroupAddress());
			// A non-multicast address from the settings is still used for sending, but there is no
			// group to join.
			if (group.isMulticastAddress())
				own.joinGroup(group);
		} catch (IOException e) {
			MainActivity.showDebugInfo("No group: " + e, true);
		}
		// Command 1 tells CommandReceiver the socket is ready, which starts presence and the
		// timers.
		context.sendBroadcast(ServiceControl.command(1));
		// 65536 bytes holds any UDP datagram, so none is cut short.
		byte[] buffer = new byte[65536];
		while (!own.isClosed()) {
			// A fresh packet resets the length to the whole buffer; the buffer itself is reused,
			// which works because dispatch finishes before the next receive.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				own.receive(packet);
				dispatch(packet);
			} catch (IOException e) {
				// a closed socket ends the loop; a malformed datagram is dropped
			}
		}
	}

	private void dispatch(DatagramPacket packet) throws IOException {
		InetAddress from = packet.getAddress();
		// Drops IPv6 senders and datagrams from an address that belongs to one of this device's
		// own interfaces.
		if (!(from instanceof Inet4Address) || NetworkInterface.getByInetAddress(from) != null)
			return;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
		// A datagram too short for a field throws EOFException, which the receive loop catches.
		if (in.readInt() != Transmitter.MAGIC)
			return;
		byte kind = in.readByte();
		// LEAVE only affects a device that is already known; it never creates one.
		if (kind == Transmitter.LEAVE) {
			Device device = AppState.findDevice(Device.toId(from));
			if (device != null)
				device.disconnect();
			return;
		}
		// Every other kind registers the sender if it is new and marks it seen. Only PRESENCE
		// carries the name, and the name is read before the kind's own fields.
		Device device = AppState.getDevice(from);
		device.seen(kind == Transmitter.PRESENCE ? in.readUTF() : null);
		CallManager call = AppState.getCallManager();
		// Call messages count only when they come from the device of the current call.
		boolean ourCall = call != null && call.getDevice() == device;
		switch (kind) {
			case Transmitter.PRESENCE:
				// The boolean asks for a reply; answering with false keeps the two devices from
				// replying to each other endlessly.
				if (in.readBoolean())
					transmitter.sendPresence(from, false);
				break;
			case Transmitter.GROUP_TEXT:
				AppState.addChatEntry(new ChatEntry(device, in.readUTF(), 0));
				break;
			case Transmitter.MESSAGE:
				int messageId = in.readInt();
				// Every MESSAGE is acknowledged before it is handled, resent copies included.
				transmitter.send(from, Transmitter.MESSAGE_ACK, messageId);
				device.receiveMessage(messageId, in.readUTF());
				break;
			case Transmitter.MESSAGE_ACK:
				device.acknowledge(in.readInt());
				break;
			case Transmitter.CALL_REQUEST:
				// A request rings only when no call runs and the device is idle. Otherwise it is
				// turned down with CALL_END, unless it comes from the current call's device.
				if (call == null && device.isIdle())
					new CallManager(device, true, transmitter, executor).ring(context);
				else if (!ourCall)
					transmitter.send(from, Transmitter.CALL_END);
				break;
			case Transmitter.CALL_ANSWER:
				if (ourCall)
					call.onAnswer(in.readInt());
				break;
			case Transmitter.CALL_END:
				if (ourCall)
					call.end(false);
				break;
			case Transmitter.FILE_OFFER:
				int transferId = in.readInt();
				// The count comes first and sizes both arrays; each item is then a name followed
				// by a size.
				String[] names = new String[in.readInt()];
				long[] sizes = new long[names.length];
				for (int i = 0; i < names.length; i++) {
					names[i] = in.readUTF();
					sizes[i] = in.readLong();
				}
				new ReceiveTransfer(device, transferId, names, sizes, transmitter, executor).offer(context);
				break;
			case Transmitter.FILE_ACCEPT:
				SendTransfer offer = device.getOffer();
				// The transfer id is read only when an offer exists, and the port after it only
				// when the id matches.
				if (offer != null && offer.getId() == in.readInt())
					offer.onAccepted(in.readInt());
				break;
			case Transmitter.FILE_DECLINE:
			case Transmitter.FILE_ABORT:
				// DECLINE and ABORT are handled alike: every offer, sending transfer and receiving
				// transfer of this device with that id is ended.
				int endedId = in.readInt();
				offer = device.getOffer();
				if (offer != null && offer.getId() == endedId)
					offer.abort(false);
				for (SendTransfer transfer : device.getSendTransfers())
					if (transfer.getId() == endedId)
						transfer.abort(false);
				ReceiveTransfer incoming = AppState.getIncomingTransfer();
				if (incoming != null && incoming.getSender() == device && incoming.getId() == endedId)
					incoming.onAborted();
				for (ReceiveTransfer transfer : device.getReceiveTransfers())
					if (transfer.getId() == endedId)
						transfer.onAborted();
				break;
		}
	}
}
