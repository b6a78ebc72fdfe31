/*
 * One object serves as both the button's click listener and the menu's item listener. The button
 * builds the four item texts and passes this object as their handler, and the index that comes
 * back picks the action.
 */
package com.evmedor.android.wifitalkie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evmedor.android.wifitalkie_lite.R;

/**
 * The tab row's button: the app's menu of Settings, the Wi-Fi hotspot, About and Exit.
 */
class MainTabButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {
	private final MainActivity activity;

	MainTabButtonListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The hotspot text is decided when the menu opens. The array order must match the cases
		// below: 0 Settings, 1 hotspot, 2 About, 3 Exit.
		CharSequence[] items = {
			activity.getText(R.string.mainMenu_Settings),
			activity.getText(activity.isHotspotActive() ? R.string.mainMenu_HotspotOff : R.string.mainMenu_HotspotOn),
			activity.getText(R.string.mainMenu_About),
			activity.getText(R.string.mainMenu_Exit)};
		new AlertDialog.Builder(activity).setItems(items, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				activity.startActivity(new Intent(activity, RadioPreferencesActivity.class));
				break;
			case 1:
				MainActivity.toggleHotspot(activity);
				break;
			case 2:
				activity.startActivity(new Intent(activity, AboutActivity.class));
				break;
			case 3:
				// Exit stops the radio service as well as finishing the screen, because finishing
				// alone would leave the started service running.
				activity.stopService(activity.radioServiceIntent);
				activity.finish();
				break;
		}
	}
}
