package com.evmedor.android.wifitalkie.core;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue of chat entries.
 */
public class MessageQueue extends ConcurrentLinkedQueue<ChatEntry> {
	private static final long serialVersionUID = 1L;
}
