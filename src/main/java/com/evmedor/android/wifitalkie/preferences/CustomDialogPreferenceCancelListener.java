/*
 * Cancels the input dialog when its cancel button is clicked, so nothing reaches the preference's
 * change listener.
 */
package com.evmedor.android.wifitalkie.preferences;

import android.content.DialogInterface;

/**
 * Closes the input dialog without a change.
 */
class CustomDialogPreferenceCancelListener implements DialogInterface.OnClickListener {
	private final CustomDialogPreference preference;

	CustomDialogPreferenceCancelListener(CustomDialogPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
