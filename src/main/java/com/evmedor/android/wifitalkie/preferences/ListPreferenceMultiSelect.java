/*
 * Provides a multi-choice list preference that stores the chosen entry values as one ';'-joined
 * string. checkedItems runs in step with entryValues. syncCheckedItems fills it from the stored
 * string, the dialog builder shows it, and onDialogClosed joins the checked values back into the
 * stored string. addValue appends text and then refreshSelection rebuilds the string from the
 * flags, which also puts the string in a standard form. An extra listener set through
 * setChangeListener is told "OK" after each positive close.
 */
package com.evmedor.android.wifitalkie.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {


    public ListPreferenceMultiSelect(Context context) {
    	this(context, null);
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The flags are sized from entries declared in attributes; with no entries the array stays
        // null until setEntries is called, and syncCheckedItems would then fail on Arrays.fill.
        int count = 0;
        if (this.getEntries()!=null){
        	count = this.getEntries().length;
        }
        if (count>0){
        	this.checkedItems = new boolean[count];
        } else {
        	this.checkedItems = null;
        }
    }

    boolean[] checkedItems;
    private Preference.OnPreferenceChangeListener changeListener = null;
    /**
     * Flags follow the stored value: entries absent from it are cleared, so checks made in a
     * cancelled dialog don't stay. Parts are trimmed and unknown ones ignored, e.g. "a; c" over
     * {a,b,c} marks indices 0 and 2.
     */
    private void syncCheckedItems(){
    	 CharSequence[] entryValues = getEntryValues();
    	 String storedValue = getValue();
        // Mark the entries contained in the stored ';'-separated value
        Arrays.fill(checkedItems, false);
        String[] values = null;
        // Null and "" both mean nothing is selected; splitting "" would otherwise yield one empty
        // part.
        if (storedValue==null){
        	values = null;
        } else if ("".equals(storedValue)){
        	values = null;
        }else {
        	values = storedValue.split(";");
        }
        if (values!=null){
	        for (int i=0; i<values.length; i++){
	        	String value = values[i].trim();
	        	for (int i1=0; i1<entryValues.length; i1++){
	        		if (entryValues[i1].equals(value)){
	        			checkedItems[i1] = true;
	        			break;
	        		}
	        	}
	        }
    	
        }
    }
    public final void setChangeListener(Preference.OnPreferenceChangeListener listener){
		this.changeListener = listener;
	}
    /**
     * The separator is added only when needed: "a" plus "b" gives "a;b", and "a;" plus "b" also
     * gives "a;b".
     */
    public final void addValue(String val){
    	String oldVal = this.getValue();
    	if (oldVal==null){ oldVal = "";}
    	String newVal = null;
    	if (oldVal.length()==0 || oldVal.charAt(oldVal.length()-1) == ';') {
    		 newVal = oldVal + (val);
    	} else {
    		 newVal = oldVal + ";" + (val);
    	}
    	setValue(newVal);
    	// The value is rebuilt from the flags, so a val matching no entry value is dropped and the
    	// order follows entryValues, e.g. "c;a" becomes "a;c".
    	refreshSelection();
    }
    /**
     * Returns the array itself, not a copy, so changes made through it are what onDialogClosed
     * saves.
     */
    final public boolean[] getCheckedItems(){
    	return this.checkedItems;
    }
    final public void refreshSelection(){
    	syncCheckedItems();
	    // Passing true reuses the positive-close path to rewrite the stored value from the flags
	    // and notify changeListener.
	    this.onDialogClosed(true);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Override base class behavior
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues!=null ) {
        	// Each checked index adds "value;" in entryValues order; checkedItems must be at least
        	// as long as entryValues.
        	StringBuffer value = new StringBuffer();
        	for (int i=0; i<entryValues.length; ++i){
        		if (checkedItems[i]==true){
        			value.append(entryValues[i]).append(";");
        		}
        	}
        	
            // The listener sees the StringBuffer with its trailing ';'; only on approval is it
            // trimmed, e.g. {a,c} gives "a;c;" then "a;c", and nothing checked gives "".
            if (callChangeListener(value)) {
            	String sValue = value.toString();
            	if (sValue.length()>0){
            		sValue = sValue.substring(0, sValue.length()-1);
            	}
                setValue(sValue);
            }
            // This runs even when callChangeListener rejected the value, and it passes the literal
            // "OK" instead of the value.
            if (changeListener!=null){
            	this.changeListener.onPreferenceChange(this, "OK");
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Override base class behavior
        // Make sure required information was supplied
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();
        if (entries == null || entryValues == null
                || entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreference requires an " +
                "entries array and an entryValues array which are both " +
                "the same length");
        }
        // The flags are rebuilt right before the dialog is built, so it opens from the stored
        // value and not from earlier unsaved checks.
        syncCheckedItems();

        builder.setMultiChoiceItems(entries, this.checkedItems, new ListPreferenceMultiSelectCheckedChangeListener(this));
    }
    @Override
    public void setEntries (CharSequence[] entries){
    	super.setEntries(entries);
    	// Earlier flags are discarded and all start unchecked at the new length.
    	checkedItems = new boolean[entries.length];
    }
    
}
