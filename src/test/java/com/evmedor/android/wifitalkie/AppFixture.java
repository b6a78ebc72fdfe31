package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.core.Device;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.services.RadioService;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.Callable;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as its launcher does, and plays another device over loopback: a socket at
 * 127.0.0.2 on the app's port, speaking the app's protocol. The presence group points there.
 */
public abstract class AppFixture {
	static final String PEER = "127.0.0.2";
	final Application app = RuntimeEnvironment.getApplication();
	MainActivity main;
	ServiceController<RadioService> service;
	DatagramSocket peer;

	SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The launcher's screen and the radio service it starts; returns once the peer hears its presence. */
	MainActivity start() throws Exception {
		settings().edit().putString("groupAddress", PEER).putString("deviceName", "Me").commit();
		peer = new DatagramSocket(null);
		peer.setReuseAddress(true);
		peer.bind(new InetSocketAddress(PEER, Transmitter.PORT));
		peer.setSoTimeout(50);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		service = Robolectric.buildService(RadioService.class, shadowOf(app).getNextStartedService()).create();
		assertEquals("Me", receive(Transmitter.PRESENCE).readUTF());
		return main;
	}

	@After
	public void stop() {
		if (service != null)
			service.destroy();
		if (peer != null)
			peer.close();
	}

	/** The app's view of the peer (it knows the peer once it has heard from it). */
	Device peerDevice() throws Exception {
		return AppState.findDevice(Device.toId(InetAddress.getByName(PEER)));
	}

	void send(byte kind, Object... fields) throws Exception {
		Transmitter.send(peer, InetAddress.getByName("127.0.0.1"), Transmitter.build(kind, fields));
	}

	/** The next datagram of that kind from the app (others are skipped), read past its kind. */
	DataInputStream receive(byte kind) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		byte[] buffer = new byte[65536];
		while (System.currentTimeMillis() < end) {
			idle();
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				peer.receive(packet);
			} catch (SocketTimeoutException e) {
				continue;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
			if (in.readInt() == Transmitter.MAGIC && in.readByte() == kind)
				return in;
		}
		fail("no datagram of kind " + kind);
		return null;
	}

	/** Runs the main looper (and its clock) until the condition holds. */
	void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The activity that the app started last, created and shown. */
	<T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()))
			intent = shadowOf(app).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("not started: " + cls.getSimpleName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
