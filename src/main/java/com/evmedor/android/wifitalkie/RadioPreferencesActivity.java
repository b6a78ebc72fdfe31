/*
 * Runs the settings screen. It keeps list and text summaries showing their current values, fills
 * the two subnetwork lists from a separate preferences file, and points the hotspot entry at the
 * first tethering settings screen the device offers. Once registered in onCreate,
 * onSharedPreferenceChanged refreshes the changed summary, applies the language and subnetwork
 * choices through Preferences, and keeps screenLock disabled while keepScreenOn is checked. The
 * static instance field records the most recently created screen, and onResume finishes any other
 * screen.
 */
package com.evmedor.android.wifitalkie;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.preferences.CustomDialogPreference;
import com.evmedor.android.wifitalkie.preferences.ListPreferenceMultiSelect;
import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie_lite.R;

import java.util.Collection;
import java.util.List;

public class RadioPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener 
{
	/**
	 * Most recently created screen; an older screen that resumes later finishes itself.
	 */
	private static RadioPreferencesActivity instance = null;
	ListPreferenceMultiSelect subnetworkPref;
	ListPreferenceMultiSelect deleteSubnetworkPref;
	
	/**
	 * Multi-select lists are excluded before the ListPreference check, so their summaries stay
	 * untouched. A null pref, as when a changed key has no preference on this screen, matches no
	 * instanceof test and is ignored.
	 */
	private static void updateSummary(Preference pref) {
		if (!(pref instanceof ListPreferenceMultiSelect)) {
			if (pref instanceof ListPreference) { 		pref.setSummary(((ListPreference)pref).getEntry());	}
			if (pref instanceof EditTextPreference) { 	pref.setSummary(((EditTextPreference)pref).getText()); }
		}
	}
	
	/**
	 * Walks the tree depth first and descends into nested groups such as sub-screens; dialog,
	 * multi-select and checkbox preferences keep the summaries they already have.
	 */
	private void updateSummaries(PreferenceGroup group) {		
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				updateSummaries((PreferenceGroup)pref);
			} else if (pref instanceof CustomDialogPreference) { 
				// summary left unchanged
			} else if (pref instanceof ListPreferenceMultiSelect) { 
				// summary left unchanged
			} else if (pref instanceof CheckBoxPreference) { 
				// summary left unchanged
			} else {
				updateSummary(pref);
			}
		}
	}

	// sets the given subnetworks as the choices of both subnetwork lists
	static void updateSubnetworkEntries(RadioPreferencesActivity activity, CharSequence[] subnetworksArray) {
		// Entries and values share one array, so each choice's label is the same as the value that
		// gets stored.
		activity.subnetworkPref.setEntries(subnetworksArray);
		activity.subnetworkPref.setEntryValues(subnetworksArray);
		activity.deleteSubnetworkPref.setEntries(subnetworksArray);
		activity.deleteSubnetworkPref.setEntryValues(subnetworksArray);
	}

	private boolean isActivityAvailable(String packageName, String className)
	{		
	    final Intent intent = new Intent();
	    intent.setClassName(packageName, className);
	    // The explicit component matches at most that one activity, so an empty result means it
	    // cannot be launched this way.
	    final List<?> avail = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (avail.size() > 0) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			        
		addPreferencesFromResource(R.xml.preferences);
		
		// The title differs between the full and lite builds.
		if (Preferences.isLiteVersion() == false) {
			this.setTitle(R.string.preferencesScreen_ActivityTitle);
		} else {
			this.setTitle(R.string.preferencesScreen_ActivityTitleLite);
		}			
		
		// Marks this as the current screen; an older instance that resumes afterward sees a
		// different instance and finishes.
		instance = this;
		updateSummaries(getPreferenceScreen());
		// The listener registered here is removed in onDestroy, so it lasts exactly as long as the
		// activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		PreferenceScreen hotspotScreen = (PreferenceScreen)findPreference("hotspotSettingsScreen");
		Intent tetherSettings = new Intent();
		// Candidates are tried in order and the first available one wins: the HTC router screen,
		// only when the product or brand name starts with "htc", then three system settings
		// screens. If none is found, the entry is disabled.
		if ((android.os.Build.PRODUCT.toLowerCase().startsWith("htc") || android.os.Build.BRAND.toLowerCase().startsWith("htc")) &&
			(isActivityAvailable("com.htc.WifiRouter", "com.htc.WifiRouter.WifiRouter"))) {
			tetherSettings.setClassName("com.htc.WifiRouter", "com.htc.WifiRouter.WifiRouter");
			hotspotScreen.setIntent(tetherSettings);
		}
		else if (isActivityAvailable("com.android.settings", "com.android.settings.wifi.WifiApSettings")) {
			tetherSettings.setClassName("com.android.settings", "com.android.settings.wifi.WifiApSettings");
			hotspotScreen.setIntent(tetherSettings);
		} 
		else if (isActivityAvailable("com.android.settings", "com.android.settings.tether.Tether")) {
			tetherSettings.setClassName("com.android.settings", "com.android.settings.tether.Tether");
			hotspotScreen.setIntent(tetherSettings);
		}  
		else if (isActivityAvailable("com.android.settings", "com.android.settings.TetherSettings")) {
			tetherSettings.setClassName("com.android.settings", "com.android.settings.TetherSettings");
			hotspotScreen.setIntent(tetherSettings);
		} else {
			hotspotScreen.setEnabled(false);
		}

		// Only the values become list choices, and the keys are ignored.
		// Every value must be a CharSequence, otherwise toArray throws ArrayStoreException.
		final SharedPreferences subnetworksList = getSharedPreferences("subnetwork_list_file", MODE_PRIVATE);
		
		Collection<?> subnetworks = subnetworksList.getAll().values();
		final int subnetworksNumber = subnetworks.size();
				
		CharSequence subnetworksArray[];
		// The exactly sized array is filled in place. An empty file gives an empty array, which
		// leaves both lists with no choices.
		if (subnetworksNumber > 0) {
			subnetworksArray = subnetworks.toArray(new CharSequence[subnetworksNumber]);
		} else {
			subnetworksArray = new CharSequence[0];
		}
		
		subnetworkPref = (ListPreferenceMultiSelect) findPreference("listPrefChooseSubnetwork");
		subnetworkPref.setEntries(subnetworksArray);
		subnetworkPref.setEntryValues(subnetworksArray);
				
		deleteSubnetworkPref = (ListPreferenceMultiSelect) findPreference("listPrefChooseSubnetworkToDelete");
		deleteSubnetworkPref.setEntries(subnetworksArray);
		deleteSubnetworkPref.setEntryValues(subnetworksArray);
		// Only the delete list and the add dialog get change listeners, and each listener receives
		// this activity.
		deleteSubnetworkPref.setChangeListener(new DeleteSubnetworkListener(this));	
		
		final CustomDialogPreference addSubnetPref = (CustomDialogPreference) findPreference("customDialogPreferenceAddSubnetwork");	
		addSubnetPref.setChangeListener(new AddSubnetworkListener(this));
				
		final Preference screenLockPref = findPreference("screenLock");
		// Screen lock can be chosen only while keep-screen-on is off; onSharedPreferenceChanged
		// keeps the two in step.
		screenLockPref.setEnabled(!Preferences.isKeepScreenOn());
	}
	
    @Override
	protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
	protected void onResume() {
    	// A stopped app closes the screen, and super.onResume is still called first, as the
    	// framework requires.
    	if (AppState.running == false) {
    		super.onResume();
    		finish();
    	}
    	else {
    		super.onResume();
    		
    		if (instance != this) {
    			finish();
    		}
    	}
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	Preference pref = findPreference(key);
    	updateSummary(pref);
        
    	if (key.equals("language")) {
    		// The language is applied before the restart, so the recreated screen is built after
    		// the change.
    		Preferences.applyPreference(sharedPreferences, key, false);
        	Intent restartIntent = new Intent();
        	restartIntent.setClass(this, RadioPreferencesActivity.class);
        	// With no animation, the restart looks like an in-place refresh. The new instance
        	// takes over the instance field in its onCreate.
        	restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);        	        	  	
        	finish();
        	startActivity(restartIntent);
        }
    	else if (key.equals("listPrefChooseSubnetwork")) {
    		Preferences.applyPreference(sharedPreferences, key, false);
    	}
    	else if (key.equals("keepScreenOn")) {
    		// The cast relies on keepScreenOn being a checkbox preference on this screen.
    		CheckBoxPreference keepScreenOnPref = (CheckBoxPreference)pref;
    		Preference screenLockPref = findPreference("screenLock");
    		screenLockPref.setEnabled(!keepScreenOnPref.isChecked());
    	}
    }

	
}
