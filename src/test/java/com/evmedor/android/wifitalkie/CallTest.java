/*
 * Robolectric tests of voice calls with the peer that AppFixture plays over loopback. The peer
 * first announces itself, then either calls the app or is called by it. The tests work the ringing
 * screen by dragging its handle or pressing the call key, and check that 640-byte frames travel
 * both ways over the TCP voice socket. They also check that a CALL_END from either side brings the
 * device back to idle. The microphone fake installed before each test fills every read with 7s,
 * and the peer answers with 9s, so each side's audio can be told apart.
 */
package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.StreamHolder;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie_lite.R;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppFixture {
	/** The app's microphone hears 7s, 20 ms a frame. */
	@Before
	public void microphone() {
		// The source stands in for every AudioRecord the app opens during the test, so the app's
		// recording thread reads this data instead of a real microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 7);
				try {
					// Sleeping paces the reads like live capture. Returning 0 when interrupted
					// lets a recording thread that is being stopped leave the read at once.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	/**
	 * The app knows a device only after hearing from it, so waitFor runs the main looper until the
	 * PRESENCE has been handled and the device is found.
	 */
	Device peerOnline() throws Exception {
		start();
		// The name sent here is the one that answerByDragVoiceFlowsBothWays expects on the call
		// screen.
		send(Transmitter.PRESENCE, "Peer", false);
		waitFor(() -> peerDevice() != null);
		return peerDevice();
	}

	/** The peer calls: the app rings with its call screen. */
	ActivityController<CallScreenActivity> ring() throws Exception {
		send(Transmitter.CALL_REQUEST);
		// The one-element array lets the lambda keep the intent it took. Each poll consumes one
		// started intent, so intents for other activities are dropped until the call screen's
		// appears.
		Intent[] started = {null};
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(CallScreenActivity.class.getName()));
		assertTrue(peerDevice().isRinging());
		// setup() creates, starts and resumes the screen. The controller is returned so tests can
		// pause, resume or destroy it later.
		return Robolectric.buildActivity(CallScreenActivity.class, started[0]).setup();
	}

	/** A finger put on a handle at (x, y) and moved to (x2, y2), in shares of the size; lifted when up. */
	static void drag(View tab, float x, float y, float x2, float y2, boolean up) {
		// Width and height are known because setup() laid the screen out; for example, x = 0.05 on
		// a 400-pixel handle puts the finger at 20 pixels.
		int w = tab.getWidth(), h = tab.getHeight();
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * x, h * y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, w * x2, h * y2, 0));
		if (up)
			tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * x2, h * y2, 0));
	}

	/** The app answered: the peer connects to the port that it was given. */
	Socket connect() throws Exception {
		// After its kind, the CALL_ANSWER datagram carries the port of the app's listening socket
		// as an int; the peer connects to it on 127.0.0.1.
		Socket voice = new Socket("127.0.0.1", receive(Transmitter.CALL_ANSWER).readInt());
		voice.setSoTimeout(10000);
		// A non-null StreamHolder.stream shows the app has taken up its end of the voice
		// connection, so frames sent after this are not lost.
		waitFor(() -> StreamHolder.stream != null);
		return voice;
	}

	/** The app called: the peer answers on a port of its own, the app connects there. */
	Socket answerRequest() throws Exception {
		receive(Transmitter.CALL_REQUEST);
		assertTrue(peerDevice().isCalling());
		// The server is bound to the peer's address with a backlog of 1. Try-with-resources closes
		// only the server socket; the accepted voice socket stays open for the caller.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(PEER))) {
			server.setSoTimeout(10000);
			send(Transmitter.CALL_ANSWER, server.getLocalPort());
			Socket voice = server.accept();
			voice.setSoTimeout(10000);
			waitFor(() -> StreamHolder.stream != null);
			return voice;
		}
	}

	static void readToEnd(InputStream in) throws Exception {
		byte[] buffer = new byte[4096];
		// Reading until -1 proves the app closed its end of the voice socket when the call ended.
		while (in.read(buffer) >= 0)
			;
	}

	/** A notification leads to the call screen. */
	boolean notified() {
		// Each notification's content intent is checked, so only one that opens the call screen
		// counts.
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications())
			if (shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName().equals(CallScreenActivity.class.getName()))
				return true;
		return false;
	}

	@Test
	public void answerByDragVoiceFlowsBothWays() throws Exception {
		AtomicReference<byte[]> played = new AtomicReference<>();
		// The listener keeps only the latest buffer the app wrote to an AudioTrack; the wait below
		// checks that buffer.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.set(data));
		peerOnline();
		ActivityController<CallScreenActivity> ringing = ring();
		CallScreenActivity screen = ringing.get();
		assertEquals("Peer", ((TextView) screen.findViewById(R.id.deviceName)).getText().toString());
		assertEquals(PEER, ((TextView) screen.findViewById(R.id.deviceIp)).getText().toString());
		// a short drag puts the handle back; one past 2/3 of the way answers
		View tab = screen.findViewById(R.id.slidingTab);
		// A drag to half the width that is then lifted stays short of 2/3, so the handle snaps
		// back and the screen stays open.
		drag(tab, 0.05f, 0.5f, 0.5f, 0.5f, true);
		assertFalse(screen.isFinishing());
		// Moving to 0.9 of the width answers during the move itself, without the finger being
		// lifted.
		drag(tab, 0.05f, 0.5f, 0.9f, 0.5f, false);
		assertTrue(screen.isFinishing());
		// The finishing screen is taken through the rest of its lifecycle here. The notification
		// check further down shows its pause after answering left no notification.
		ringing.pause().stop().destroy();
		Socket voice = connect();
		byte[] frame = new byte[640];
		// readFully blocks until a whole 640-byte frame arrives; both ends of it hold the
		// microphone's 7s.
		new DataInputStream(voice.getInputStream()).readFully(frame);
		assertEquals(7, frame[0]);
		assertEquals(7, frame[639]);
		Arrays.fill(frame, (byte) 9);
		voice.getOutputStream().write(frame);
		// The wait needs a full 640-byte buffer ending in 9, so the frame the peer sent was played
		// whole.
		waitFor(() -> played.get() != null && played.get().length == 640 && played.get()[639] == 9);
		assertFalse(notified());
		// The peer closing its voice socket is enough for the app to end the call and send
		// CALL_END.
		voice.close();
		receive(Transmitter.CALL_END);
		waitFor(() -> peerDevice().isIdle());
	}

	@Test
	public void declineInLandscapeByRightHandle() throws Exception {
		// The +land qualifier loads landscape resources, where the handles are vertical.
		RuntimeEnvironment.setQualifiers("+land");
		peerOnline();
		ActivityController<CallScreenActivity> ringing = ring();
		CallScreenActivity screen = ringing.get();
		// hidden, the ringing screen leaves a notification that leads back to it
		ringing.pause();
		// Pausing the ringing screen posts a notification back to it, and resuming it removes that
		// notification.
		waitFor(this::notified);
		ringing.resume();
		waitFor(() -> !notified());
		// vertical handles: the right one at the top, pulled down
		drag(screen.findViewById(R.id.slidingTab), 0.5f, 0.05f, 0.5f, 0.9f, false);
		assertTrue(screen.isFinishing());
		receive(Transmitter.CALL_END);
		waitFor(() -> peerDevice().isIdle());
	}

	@Test
	public void callerCancels() throws Exception {
		peerOnline();
		// Idling after the tab switch lets the Devices activity be created and fill its list.
		main.getTabHost().setCurrentTabByTag("Devices");
		idle();
		DevicesActivity devices = (DevicesActivity) main.getLocalActivityManager().getActivity("Devices");
		ListView list = devices.findViewById(R.id.ip_list);
		// The list holds three rows once the peer has been heard; position 1 is the row used for
		// the peer here.
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// In this test, context item 0 starts a call and item 1 withdraws the request.
		devices.onContextItemSelected(new RoboMenuItem(0));
		receive(Transmitter.CALL_REQUEST);
		assertTrue(peerDevice().isCalling());
		devices.onContextItemSelected(new RoboMenuItem(1));
		receive(Transmitter.CALL_END);
		waitFor(() -> peerDevice().isIdle());
		// the peer cancels its request: the ringing screen closes
		CallScreenActivity screen = ring().get();
		send(Transmitter.CALL_END);
		waitFor(() -> screen.isFinishing() && peerDevice().isIdle());
	}

	@Test
	public void eitherSideEndsTheCall() throws Exception {
		Device device = peerOnline();
		// The chat is opened for the peer's id; its header image starts a call on the first click
		// and ends it on the second.
		MessagesActivity chat = Robolectric.buildActivity(MessagesActivity.class,
				new Intent(app, MessagesActivity.class).putExtra("deviceId", device.getId())).setup().get();
		View header = chat.findViewById(R.id.messagesActivityHeaderImage);
		header.performClick();
		Socket voice = answerRequest();
		// the proximity screen lock (the service's, the latest made) is held while the call lasts
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The tag shows that the latest wake lock is the proximity screen lock, not some other
		// lock.
		assertEquals("Proximity screen wake lock", shadowOf(lock).getTag());
		waitFor(lock::isHeld);
		header.performClick();
		receive(Transmitter.CALL_END);
		readToEnd(voice.getInputStream());
		waitFor(() -> device.isIdle() && !lock.isHeld());
		// the next call, answered by the call key, the peer ends
		CallScreenActivity screen = ring().get();
		// The call key answers just as the drag does; connect() then waits for the CALL_ANSWER.
		screen.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		voice = connect();
		// When the peer ends the call, the app closes the voice socket, which readToEnd observes.
		send(Transmitter.CALL_END);
		readToEnd(voice.getInputStream());
		waitFor(device::isIdle);
	}
}
