/*
 * Opens the preference's input dialog when its row in the settings screen is tapped.
 */
package com.evmedor.android.wifitalkie.preferences;

import android.preference.Preference;

/**
 * Opens the preference's input dialog.
 */
class CustomDialogPreferenceClickListener implements Preference.OnPreferenceClickListener {
	private final CustomDialogPreference preference;

	CustomDialogPreferenceClickListener(CustomDialogPreference preference) {
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preference.showInputDialog();
		// Returning true tells Android that the click was handled.
		return true;
	}
}
