/*
 * Boots the app as a launcher would, with its presence group kept on 127.0.0.1. It then prints the
 * text of every visible view on the main screen and on each tab, saves a PNG of the main window,
 * and lists started activities and posted notifications. settle() follows each step that can start
 * services, because Robolectric records started services without creating them. It builds each
 * service once, passes it every start command, and advances the main looper and real time between
 * rounds. The controllers kept in services are destroyed at the end.
 */
package com.evmedor.android.wifitalkie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher intent, prints what the screen shows, saves target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Keyed by service class, so a later start of the same class reuses its controller.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the presence group is a setting: this run keeps it on this machine
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("groupAddress", "127.0.0.1").commit();
		// The main activity class is read from the launcher intent instead of being named in the
		// test.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.evmedor.android.wifitalkie_lite");
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().visible().get();
		settle(app);
		System.out.println("== " + main.getClass().getSimpleName());
		print(main.getWindow().getDecorView());
		View decor = main.getWindow().getDecorView();
		// A window that was never laid out has zero width, and Bitmap.createBitmap rejects a zero
		// size, so the decor is laid out at 480 by 800.
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		if (main instanceof TabActivity) {
			TabHost host = ((TabActivity) main).getTabHost();
			// The tab shown before the walk is restored afterwards.
			int current = host.getCurrentTab();
			for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
				host.setCurrentTab(i);
				settle(app);
				// Each tab's content is a child activity of the ActivityGroup, so that activity's
				// own window holds the views to print.
				Activity tab = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
				System.out.println("== tab " + host.getCurrentTabTag() + ": " + tab.getClass().getSimpleName());
				print(tab.getWindow().getDecorView());
			}
			host.setCurrentTab(current);
			settle(app);
		}
		// Drains the queue of started activity intents, printing each one.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("== started activity " + i.getComponent().getShortClassName());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
	}

	/** Creates the started services (Robolectric does not) and lets background start-up finish. */
	private void settle(Application app) throws Exception {
		// Five rounds of 200 ms of looper time plus a 200 ms sleep give about one second each of
		// simulated and real time for start-up threads.
		for (int round = 0; round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
				// a started service is created once; a second start only reaches onStartCommand
				if (!services.containsKey(cls))
					services.put(cls, Robolectric.buildService(cls, i).create());
				// Every start passes flags 0 and start id 1.
				services.get(cls).startCommand(0, 1);
			}
			Thread.sleep(200);
		}
		// A final idle runs whatever the last round posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(View v) {
		// An invisible view hides its whole subtree, so none of its children are printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
