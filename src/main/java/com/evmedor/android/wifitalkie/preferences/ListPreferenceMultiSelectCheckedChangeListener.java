package com.evmedor.android.wifitalkie.preferences;

import android.content.DialogInterface;

/**
 * Keeps the list's checked flags in step with the dialog's check boxes.
 */
class ListPreferenceMultiSelectCheckedChangeListener implements DialogInterface.OnMultiChoiceClickListener {
	private final ListPreferenceMultiSelect preference;

	ListPreferenceMultiSelectCheckedChangeListener(ListPreferenceMultiSelect preference) {
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		preference.checkedItems[which] = isChecked;
	}
}
