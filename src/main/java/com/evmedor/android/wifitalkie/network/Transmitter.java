package com.evmedor.android.wifitalkie.network;

import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.preferences.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Builds and sends the app's datagrams from the listener's socket. A datagram is the magic number,
 * the kind, then the kind's fields (DataOutput: strings as UTF, ints, longs, booleans).
 */
public class Transmitter {
	public static final int PORT = 47473;
	public static final int MAGIC = 0x57544B31;

	/** name, asks for a reply */
	public static final byte PRESENCE = 1;
	public static final byte LEAVE = 2;
	/** text */
	public static final byte GROUP_TEXT = 3;
	/** message id, text */
	public static final byte MESSAGE = 4;
	/** message id */
	public static final byte MESSAGE_ACK = 5;
	public static final byte CALL_REQUEST = 6;
	/** TCP port of the voice connection */
	public static final byte CALL_ANSWER = 7;
	/** decline, cancel or end of the call */
	public static final byte CALL_END = 8;
	/** transfer id, item count, then each item's name and size */
	public static final byte FILE_OFFER = 9;
	/** transfer id, TCP port */
	public static final byte FILE_ACCEPT = 10;
	/** transfer id */
	public static final byte FILE_DECLINE = 11;
	/** transfer id */
	public static final byte FILE_ABORT = 12;

	public static byte[] build(byte kind, Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(MAGIC);
			out.writeByte(kind);
			for (Object field : fields) {
				if (field instanceof String)
					out.writeUTF((String) field);
				else if (field instanceof Integer)
					out.writeInt((Integer) field);
				else if (field instanceof Long)
					out.writeLong((Long) field);
				else
					out.writeBoolean((Boolean) field);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** Sends from the given socket; a failed send is lost like any datagram. */
	public static void send(DatagramSocket socket, InetAddress address, byte[] data) {
		try {
			socket.send(new DatagramPacket(data, data.length, address, PORT));
		} catch (Exception e) {
			// the network is gone or the socket closed: the datagram is lost
		}
	}

	public void send(InetAddress address, byte kind, Object... fields) {
		DatagramSocket socket = ListenerThread.socket;
		if (socket != null)
			send(socket, address, build(kind, fields));
	}

	public void send(Device device, byte kind, Object... fields) {
		send(device.getAddress(), kind, fields);
	}

	public void sendToGroup(byte kind, Object... fields) {
		try {
			send(InetAddress.getByName(Preferences.getGroupAddress()), kind, fields);
		} catch (IOException e) {
			// a group address that can't be read reaches nobody
		}
	}

	public void sendPresence(InetAddress address, boolean askReply) {
		send(address, PRESENCE, Preferences.getDeviceName(), askReply);
	}
}
