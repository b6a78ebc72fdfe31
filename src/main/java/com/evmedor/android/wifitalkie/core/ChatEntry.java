package com.evmedor.android.wifitalkie.core;

/**
 * One chat message: its sender and text; private messages also carry the id that their
 * acknowledgement names.
 */
public class ChatEntry {
	private final Device device;
	private final String text;
	private final int id;

	public ChatEntry(Device device, String text, int id) {
		this.device = device;
		this.text = text;
		this.id = id;
	}

	public Device getDevice() {
		return device;
	}

	public String getMessageText() {
		return text;
	}

	public int getId() {
		return id;
	}
}
