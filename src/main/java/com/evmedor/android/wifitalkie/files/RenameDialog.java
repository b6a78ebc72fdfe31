/*
 * Shows a single-line field holding the item's current name and, when OK is pressed, renames the
 * item inside currentPath. The dialog object is itself the OK handler, so show must run before
 * onClick reads the field. The listener runs only after a rename that succeeds.
 */
package com.evmedor.android.wifitalkie.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.evmedor.android.wifitalkie_lite.R;

import java.io.File;

/*
 * Asks for a new name of a file or folder and renames it.
 */
public class RenameDialog implements DialogInterface.OnClickListener {

	private final Activity activity;
	private final String currentPath;
	private final FileItem item;
	private EditText input;
	private Runnable listener;

	public RenameDialog(Activity activity, String currentPath, FileItem item) {
		this.activity = activity;
		this.currentPath = currentPath;
		this.item = item;
	}

	/**
	 * Called after a successful rename
	 */
	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	public void show() {
		input = new EditText(activity);
		input.setSingleLine(true);
		input.setHint(R.string.fileExplorer_NewName);
		input.setText(item.getName());
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getText(R.string.fileExplorer_Rename));
		builder.setView(input);
		builder.setPositiveButton(activity.getText(R.string.common_OK), this);
		builder.setNegativeButton(activity.getText(R.string.common_Cancel), null);
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) { // OK
		// The name is trimmed; an empty name, or one with a slash that would point into another
		// folder, is ignored and the dialog just closes.
		String name = input.getText().toString().trim();
		if (name.length() == 0 || name.contains("/")) {
			return;
		}
		// The new name is joined to currentPath rather than to the item's own parent, so both must
		// name the same folder for this to be a plain rename.
		if (item.renameTo(new File(currentPath, name)) == true && listener != null) {
			listener.run();
		}
	}
}
