/*
 * Turns one new value of the add preference into a stored subnetwork. It then rebuilds both
 * subnetwork lists from every stored value and adds the value to the scan choice in
 * subnetworkPref.
 */
package com.evmedor.android.wifitalkie;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import java.util.Collection;

/**
 * Stores a new subnetwork in the "subnetwork_list_file" preferences, offers it in both lists and
 * chooses it for scanning.
 */
class AddSubnetworkListener implements Preference.OnPreferenceChangeListener {
	private final RadioPreferencesActivity activity;

	AddSubnetworkListener(RadioPreferencesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		String subnetwork = value.toString();
		SharedPreferences subnetworksList = activity.getSharedPreferences("subnetwork_list_file", Context.MODE_PRIVATE);
		// The subnetwork is both key and value, so adding one that already exists overwrites it
		// and leaves a single entry.
		subnetworksList.edit().putString(subnetwork, subnetwork).commit();
		// The lists are rebuilt from the whole store, so they also hold subnetworks added earlier.
		// Their order is the map's, not the order of adding.
		Collection<?> subnetworks = subnetworksList.getAll().values();
		RadioPreferencesActivity.updateSubnetworkEntries(activity, subnetworks.toArray(new CharSequence[subnetworks.size()]));
		activity.subnetworkPref.addValue(subnetwork);
		// Returning true lets the preference keep the new value as well.
		return true;
	}
}
