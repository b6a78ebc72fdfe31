package com.evmedor.android.wifitalkie.network;

import java.net.Socket;

/**
 * The running call's voice connection; closing it ends the voice both ways.
 */
public class StreamHolder {
	public static volatile Socket stream = null;
}
