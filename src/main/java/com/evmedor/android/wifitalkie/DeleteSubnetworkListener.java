package com.evmedor.android.wifitalkie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import java.util.Collection;

/**
 * Removes the checked subnetworks from the "subnetwork_list_file" preferences, from both lists
 * and from the subnetworks chosen for scanning.
 */
class DeleteSubnetworkListener implements Preference.OnPreferenceChangeListener {
	private final RadioPreferencesActivity activity;

	DeleteSubnetworkListener(RadioPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		boolean[] checked = activity.deleteSubnetworkPref.getCheckedItems();
		CharSequence[] entries = activity.deleteSubnetworkPref.getEntryValues();
		SharedPreferences subnetworksList = activity.getSharedPreferences("subnetwork_list_file", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = subnetworksList.edit();
		for (int i = 0; i < entries.length; i++)
			if (checked[i])
				editor.remove(entries[i].toString());
		editor.commit();
		Collection<?> subnetworks = subnetworksList.getAll().values();
		RadioPreferencesActivity.updateSubnetworkEntries(activity, subnetworks.toArray(new CharSequence[subnetworks.size()]));
		// the choice keeps only the subnetworks that are left
		activity.subnetworkPref.refreshSelection();
		activity.deleteSubnetworkPref.setValue("");
		return true;
	}
}
