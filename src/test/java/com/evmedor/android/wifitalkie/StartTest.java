/*
 * Checks the app's first start and its main menu through the fixture. The first test covers the
 * two tabs, the menu button, the service's notification and a demo screen shown only once. The
 * second covers the menu items that open Settings and About, and the one that exits.
 * chooseFromMenu() opens the four-item menu and clicks an item by position.
 */
package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.services.RadioService;
import com.evmedor.android.wifitalkie_lite.LiteApplication;
import com.evmedor.android.wifitalkie_lite.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppFixture {
	@Test
	public void startsWithTabsButtonServiceAndDemoOnce() throws Exception {
		start();
		assertTrue(app instanceof LiteApplication);
		TabWidget tabs = main.getTabWidget();
		assertEquals(2, tabs.getTabCount());
		assertEquals("Devices", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tab_title)).getText());
		assertEquals("Chat", ((TextView) tabs.getChildTabViewAt(1).findViewById(R.id.tab_title)).getText());
		assertNotNull(((ImageView) tabs.getChildTabViewAt(1).findViewById(R.id.tab_icon)).getBackground());
		assertTrue(main.findViewById(R.id.customTabButton).hasOnClickListeners());
		// The notification with id 1 carries the app name as its title.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Wi-Fi Radio Lite", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		idle();
		next(DemoInfoActivity.class);
		// a second main screen in the same run shows no demo screen
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void chooseFromMenu(int item) {
		main.findViewById(R.id.customTabButton).performClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(4, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(item);
		idle();
	}

	@Test
	public void menuOpensSettingsAndAboutAndExitStops() throws Exception {
		start();
		chooseFromMenu(0);
		next(RadioPreferencesActivity.class);
		chooseFromMenu(2);
		// About is built from the recorded intent so the test holds its controller and can resume
		// it after the exit.
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AboutActivity about = controller.get();
		// Each of these three views must hold exactly one link.
		for (int id : new int[] {R.id.email_address, R.id.background_photo_author, R.id.download_full_version}) {
			Spanned text = (Spanned) ((TextView) about.findViewById(id)).getText();
			assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		}
		chooseFromMenu(3);
		// Exit, item 3, stops RadioService and finishes main.
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		service.destroy();
		// The fixture's service is destroyed here and the field cleared; once it is destroyed,
		// AppState.running is false.
		service = null;
		assertFalse(AppState.running);
		controller.pause().resume();
		// A screen resumed after the exit finishes itself.
		assertTrue(about.isFinishing());
	}

	@Test
	public void showToastShowsText() throws Exception {
		start();
		MainActivity.showToast("hello", true);
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}
}
