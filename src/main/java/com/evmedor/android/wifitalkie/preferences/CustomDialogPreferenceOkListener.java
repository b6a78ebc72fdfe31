/*
 * When OK is clicked, reads the trimmed subnetwork template from the dialog's field. It either
 * passes the template to the preference's change listener or opens a second dialog explaining that
 * the template gives no addresses.
 */
package com.evmedor.android.wifitalkie.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evmedor.android.wifitalkie_lite.R;

/**
 * A template that gives addresses goes to the change listener; one that gives none is refused
 * with the reason.
 */
class CustomDialogPreferenceOkListener implements DialogInterface.OnClickListener {
	private final CustomDialogPreference preference;
	private final EditText input;

	CustomDialogPreferenceOkListener(CustomDialogPreference preference, EditText input) {
		this.preference = preference;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String template = input.getText().toString().trim();
		// hasMatches alone decides; a refused template is not passed on, and since the input
		// dialog has already closed, the user must open it again.
		if (CustomDialogPreference.hasMatches(template)) {
			preference.notifyChangeListener(template);
		} else {
			new AlertDialog.Builder(preference.context)
				.setTitle(preference.context.getText(R.string.addinationalPreferences_EnterNewSubnetwork))
				.setMessage(preference.context.getText(R.string.addinationalPreferences_NoMatches))
				.setPositiveButton(preference.context.getText(R.string.common_OK), null)
				.show();
		}
	}
}
