/*
 * Opens a dialog holding a single-line EditText. The same EditText goes to
 * ExplorerNewDirOkListener, which reads the name once OK is pressed.
 */
package com.evmedor.android.wifitalkie;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.evmedor.android.wifitalkie_lite.R;

/*
 * Asks for the name of a new folder in the current folder.
 */
class ExplorerNewDirListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerNewDirListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		EditText input = new EditText(activity);
		// A single line keeps Enter from putting a newline into the folder name.
		input.setSingleLine(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getText(R.string.fileExplorer_NewFolder));
		builder.setView(input);
		builder.setPositiveButton(activity.getText(R.string.common_OK), new ExplorerNewDirOkListener(activity, input));
		// Cancel has no listener, so it only closes the dialog.
		builder.setNegativeButton(activity.getText(R.string.common_Cancel), null);
		builder.show();
	}
}
