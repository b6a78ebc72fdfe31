/*
 * Adds a clickable preference that opens a dialog with a label and a single-line text field for
 * entering a new subnetwork. The click listener and the OK and Cancel handlers are separate
 * classes, and each receives this preference; the OK handler also receives the text field.
 * saveValue persists a string and tells dependent preferences only when their blocking state
 * changes. A second change listener is kept apart from the framework's own and is reached through
 * notifyChangeListener.
 */
package com.evmedor.android.wifitalkie.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.core.AddressUtils;
import com.evmedor.android.wifitalkie_lite.R;

public class CustomDialogPreference extends Preference {
	Context context = null;
	Editable text = null;
	public CustomDialogPreference(Context context) {
		super(context);
		init(context);
	}

	public CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(Context context){
		this.context = context;
		// Every constructor goes through here, so each instance keeps its context and gets the
		// click listener.
		this.setOnPreferenceClickListener(new CustomDialogPreferenceClickListener(this));
	}

	// Shows a dialog with a single-line field for entering a new subnetwork
	void showInputDialog(){
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(5, 1, 5, 1);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView label = new TextView(context);
		label.setText(context.getText(R.string.addinationalPreferences_Following_Template));
		label.setLayoutParams(params);
		layout.addView(label);
		EditText input = new EditText(context);
		input.setSingleLine();
		label.setLayoutParams(params);
		layout.addView(input);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setTitle(context.getText(R.string.addinationalPreferences_EnterNewSubnetwork));
		builder.setCancelable(true);
		// The OK handler gets the EditText itself so it can read what was typed when the button is
		// pressed.
		builder.setPositiveButton(context.getText(R.string.common_OK), new CustomDialogPreferenceOkListener(this, input));
		builder.setNegativeButton(context.getText(R.string.common_Cancel), new CustomDialogPreferenceCancelListener(this));
		builder.create().show();
	}

	void notifyChangeListener(String value){
		// setChangeListener must be called first, because changeListener starts null and this call
		// would then throw NullPointerException.
		changeListener.onPreferenceChange(this, value);
	}
	
	Preference.OnPreferenceChangeListener changeListener;
	static boolean hasMatches(String template){
	    // Returns true only when parsing the template gives at least one address.
	    if (AddressUtils.parseAddresses(template).size() > 0 ){ 
	    	return true;
	    } else{
	    	return false;
	    }
	}	
	public final void setChangeListener(OnPreferenceChangeListener listener){
		this.changeListener = listener;
	}
	protected final void saveValue(String value){
		// The blocking state is read before and after persisting, so dependents are told only on a
		// flip, for example from not blocking to blocking.
		boolean wasBlocking = shouldDisableDependents();
        persistString(value);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
	}
}
