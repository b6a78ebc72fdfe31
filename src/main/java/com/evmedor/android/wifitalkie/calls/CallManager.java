package com.evmedor.android.wifitalkie.calls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.evmedor.android.wifitalkie.CallScreenActivity;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.StreamHolder;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.services.RadioService;
import com.evmedor.android.wifitalkie.services.ServiceControl;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * The one call: its request, the answer, and the voice both ways over one TCP connection (16-bit
 * mono PCM from the microphone to the other side's speaker), until either side ends it.
 */
public class CallManager {
	private static final int RATE = 8000;
	/** 20 ms of voice */
	private static final int FRAME = 640;

	private final Device device;
	private final Transmitter transmitter;
	private final ExecutorService executor;
	private final int notificationId = RadioService.nextNotificationId();
	private volatile boolean finished = false;
	private volatile CallScreenActivity callScreen = null;
	private volatile ServerSocket server = null;
	private volatile Socket socket = null;

	/** Becomes the app's call. */
	public CallManager(Device device, boolean incoming, Transmitter transmitter, ExecutorService executor) {
		this.device = device;
		this.transmitter = transmitter;
		this.executor = executor;
		AppState.setCallManager(this);
		device.setState(incoming ? Device.CALL_REQUEST_IN : Device.CALL_REQUEST_OUT);
	}

	/** Asks the device for the call. */
	public void request() {
		transmitter.send(device, Transmitter.CALL_REQUEST);
	}

	/** The device calls: the call screen rings. */
	public void ring(Context context) {
		context.startActivity(new Intent(context, CallScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public Device getDevice() {
		return device;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setCallScreen(CallScreenActivity callScreen) {
		this.callScreen = callScreen;
	}

	/** The call screen's answer: the caller connects to the port that this side listens on. */
	public void answer(boolean accept) {
		if (!accept) {
			end(true);
			return;
		}
		if (finished)
			return;
		device.setState(Device.IN_CALL);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					server = new ServerSocket(0);
					server.setSoTimeout(15000);
					transmitter.send(device, Transmitter.CALL_ANSWER, server.getLocalPort());
					connected(server.accept());
				} catch (IOException e) {
					end(true);
				} finally {
					close(server);
				}
			}
		});
	}

	/** The device answered our request. */
	public void onAnswer(final int port) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					connected(new Socket(device.getAddress(), port));
				} catch (IOException e) {
					end(true);
				}
			}
		});
	}

	/** Sends the microphone on another thread and plays what comes on this one. */
	private void connected(final Socket socket) {
		this.socket = socket;
		if (finished) {
			close(socket);
			return;
		}
		StreamHolder.stream = socket;
		device.setState(Device.IN_CALL);
		ServiceControl.setScreenLock(true);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				record(socket);
			}
		});
		play(socket);
	}

	private void record(Socket socket) {
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4));
		byte[] frame = new byte[FRAME];
		try {
			OutputStream out = socket.getOutputStream();
			recorder.startRecording();
			int count;
			while (!finished && (count = recorder.read(frame, 0, FRAME)) >= 0)
				out.write(frame, 0, count);
		} catch (IOException e) {
			// the connection ended
		} finally {
			recorder.release();
			end(true);
		}
	}

	private void play(Socket socket) {
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4), AudioTrack.MODE_STREAM);
		byte[] frame = new byte[FRAME];
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			track.play();
			while (!finished) {
				in.readFully(frame);
				track.write(frame, 0, FRAME);
			}
		} catch (IOException e) {
			// the connection ended
		} finally {
			track.release();
			end(true);
		}
	}

	/** Ends the call (tell = the other side hears of it) and closes the call screen. */
	public void end(boolean tell) {
		synchronized (this) {
			if (finished)
				return;
			finished = true;
		}
		if (tell)
			transmitter.send(device, Transmitter.CALL_END);
		if (AppState.getCallManager() == this)
			AppState.setCallManager(null);
		close(server);
		close(socket);
		if (StreamHolder.stream == socket)
			StreamHolder.stream = null;
		ServiceControl.setScreenLock(false);
		ServiceControl.cancelNotification(notificationId);
		device.setState(Device.IDLE);
		CallScreenActivity screen = callScreen;
		if (screen != null)
			screen.notifyHandler();
	}

	/** While the ringing screen is hidden, a notification leads back to it (not once it is answered). */
	public void onScreenPaused() {
		Context context = RadioService.appContext;
		if (!finished && device.isIncomingCallRequest() && context != null)
			ServiceControl.showNotification(notificationId, context.getString(R.string.notification_IncomingCall).replace("DEVICE_NAME", device.getName()), CallScreenActivity.class);
	}

	public void onScreenResumed() {
		ServiceControl.cancelNotification(notificationId);
	}

	public static void close(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
