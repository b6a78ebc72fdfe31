/*
 * Exercises the settings screen through the UI the user sees. openSettings() starts the app and
 * picks Settings from the main menu. click() performs a preference and returns the newest dialog,
 * which choose(), addSubnetwork() and the tests drive before idle() lets the results settle. The
 * checks read back the subnetwork file, the entry values of both subnetwork lists, the Preferences
 * state and the screens that restart after a change of language, theme or device name.
 * templateRules calls AddressUtils.parseAddresses directly.
 */
package com.evmedor.android.wifitalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.evmedor.android.wifitalkie.core.AddressUtils;
import com.evmedor.android.wifitalkie.network.Transmitter;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppFixture {
	RadioPreferencesActivity prefs;

	/** Item of the main screen's menu (0 Settings, 1 hotspot, 2 About). */
	void menu(int item) {
		main.findViewById(R.id.customTabButton).performClick();
		// Position and id are both the item index.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		idle();
	}

	void openSettings() throws Exception {
		start();
		menu(0);
		prefs = next(RadioPreferencesActivity.class);
	}

	/** The screen comes back to the front. */
	static void back(Activity activity) {
		// Resuming an activity is the point where a changed setting makes a screen restart, which
		// the tests then pick up with next().
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		idle();
	}

	/** Clicks the preference and returns the dialog it opens. */
	AlertDialog click(String key) {
		prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
		idle();
		// The dialog is taken as the latest one shown, so it must be read before any other dialog
		// opens.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void choose(String key, int index) {
		click(key).getListView().performItemClick(null, index, index);
		idle();
	}

	void addSubnetwork(String template) {
		// The template goes into the second child of the dialog's view, the EditText, and the
		// positive button submits it.
		AlertDialog dialog = click("customDialogPreferenceAddSubnetwork");
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText(template);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	List<CharSequence> entries(String key) {
		// Entry values are compared, not labels, so the lists are expected to hold the templates
		// themselves.
		return Arrays.asList(((ListPreference) prefs.findPreference(key)).getEntryValues());
	}

	@Test
	public void addsSubnetworkAndRefusesBadTemplate() throws Exception {
		openSettings();
		// A letter in place of a number matches nothing: an alert shows NoMatches and the
		// subnetwork file stays empty.
		addSubnetwork("10.0.0.x");
		assertEquals(prefs.getText(R.string.addinationalPreferences_NoMatches),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(prefs.getSharedPreferences("subnetwork_list_file", 0).getAll().isEmpty());
		addSubnetwork("10.0.0-1.*");
		// An accepted template is stored under itself as key, then appears in both lists and in
		// getSubnetworks.
		assertTrue(prefs.getSharedPreferences("subnetwork_list_file", 0).contains("10.0.0-1.*"));
		assertEquals(Arrays.asList("10.0.0-1.*"), entries("listPrefChooseSubnetwork"));
		assertEquals(Arrays.asList("10.0.0-1.*"), entries("listPrefChooseSubnetworkToDelete"));
		assertArrayEquals(new String[] {"10.0.0-1.*"}, Preferences.getSubnetworks());
	}

	@Test
	public void deletesCheckedSubnetworks() throws Exception {
		// Each subnetwork is stored with the template as both key and value; the chosen set is one
		// string joined by ';'.
		app.getSharedPreferences("subnetwork_list_file", 0).edit().putString("1.1.1.1", "1.1.1.1").putString("2.2.2.2", "2.2.2.2").commit();
		settings().edit().putString("listPrefChooseSubnetwork", "1.1.1.1;2.2.2.2").commit();
		openSettings();
		// a check made in a cancelled dialog is gone when it opens again
		AlertDialog dialog = click("listPrefChooseSubnetworkToDelete");
		// Positions are looked up by value because the test does not fix the list order.
		int index = entries("listPrefChooseSubnetworkToDelete").indexOf("2.2.2.2");
		dialog.getListView().performItemClick(null, index, index);
		dialog.cancel();
		idle();
		dialog = click("listPrefChooseSubnetworkToDelete");
		index = entries("listPrefChooseSubnetworkToDelete").indexOf("1.1.1.1");
		dialog.getListView().performItemClick(null, index, index);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.getSharedPreferences("subnetwork_list_file", 0).contains("1.1.1.1"));
		assertEquals(Arrays.asList("2.2.2.2"), entries("listPrefChooseSubnetwork"));
		assertEquals(Arrays.asList("2.2.2.2"), entries("listPrefChooseSubnetworkToDelete"));
		assertArrayEquals(new String[] {"2.2.2.2"}, Preferences.getSubnetworks());
	}

	@Test
	public void languageRestartsScreensInRussian() throws Exception {
		openSettings();
		menu(2);
		Activity about = next(AboutActivity.class);
		choose("language", 2);
		// Language entry 2 restarts the settings screen with its title in Russian.
		assertEquals("Настройки Wi-Fi Radio Lite", next(RadioPreferencesActivity.class).getTitle());
		// The About screen opened before the change restarts only once it comes back to the front.
		back(about);
		Activity restarted = next(AboutActivity.class);
		assertEquals("Скачать полную версию", ((TextView) restarted.findViewById(R.id.download_full_version)).getText().toString());
	}

	@Test
	public void themeRestartsMainWithItsBackground() throws Exception {
		openSettings();
		// Theme entry 1 is named Green, and main shows background_1_portrait once it restarts.
		choose("theme", 1);
		assertEquals("Green", prefs.findPreference("theme").getSummary());
		back(main);
		Activity restarted = next(MainActivity.class);
		assertEquals(R.drawable.background_1_portrait,
				shadowOf(shadowOf(restarted.getWindow()).getBackgroundDrawable()).getCreatedFromResId());
	}

	@Test
	public void deviceNameRestartsMainAndReachesPresence() throws Exception {
		openSettings();
		EditTextPreference name = (EditTextPreference) prefs.findPreference("deviceName");
		AlertDialog dialog = click("deviceName");
		name.getEditText().setText("Neo");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Neo", name.getSummary());
		back(main);
		next(MainActivity.class);
		// Each read takes the next PRESENCE packet, so waitFor keeps reading until one carries the
		// new name.
		waitFor(() -> receive(Transmitter.PRESENCE).readUTF().equals("Neo"));
	}

	@Test
	public void keepScreenOnDisablesScreenLock() throws Exception {
		openSettings();
		// keepScreenOn is a check box, so one click turns it on, which disables screenLock both on
		// screen and in Preferences.
		click("keepScreenOn");
		assertFalse(prefs.findPreference("screenLock").isEnabled());
		assertFalse(Preferences.isScreenLockEnabled());
		menu(2);
		Activity about = next(AboutActivity.class);
		// The flag also reaches screens opened afterwards, such as About.
		assertTrue((about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void hotspotToggleRunsToItsEnd() throws Exception {
		start();
		menu(1);
		// Menu item 1 shows a progress dialog at once, and it is dismissed when the toggle ends
		// with the hotspot_Unknown toast.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		String unknown = main.getString(R.string.hotspot_Unknown);
		waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
	}

	@Test
	public void templateRules() {
		assertEquals(Arrays.asList("192.168.1.5"), AddressUtils.parseAddresses("192.168.1.5"));
		List<String> range = AddressUtils.parseAddresses("10.0.2-3.1-254");
		// Two values in the third octet times 254 in the fourth give 508 addresses.
		assertEquals(2 * 254, range.size());
		// The last octet varies fastest: entries 0 to 253 have third octet 2, so entry 254 is
		// 10.0.3.1.
		assertEquals("10.0.3.1", range.get(254));
		List<String> any = AddressUtils.parseAddresses("192.168.1.*");
		assertEquals(256, any.size());
		// A * covers 0 through 255, so entry 255 is the last one.
		assertEquals("192.168.1.255", any.get(255));
		// An octet out of range, a falling range 5-3, three or five octets and letters each give
		// an empty list, not an exception.
		for (String bad : new String[] {"1.2.3.256", "1.2.5-3.4", "1.2.3", "1.2.3.4.5", "a.b.c.d"})
			assertTrue(bad, AddressUtils.parseAddresses(bad).isEmpty());
	}
}
