/*
 * Makes the typed folder with mkdir under the adapter's current folder. Only when mkdir succeeds
 * does it cancel tasks and reload that folder.
 */
package com.evmedor.android.wifitalkie;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/*
 * Creates the typed folder in the current folder and reloads it.
 */
class ExplorerNewDirOkListener implements DialogInterface.OnClickListener {

	private final FileExplorerActivity activity;
	private final EditText input;

	ExplorerNewDirOkListener(FileExplorerActivity activity, EditText input) {
		this.activity = activity;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String name = input.getText().toString().trim();
		String folder = FileExplorerActivity.fileAdapter.getCurrentPath();
		// Empty names and names with a slash are refused. mkdir returns false when the name
		// already exists, and then the listing is left as is.
		if (name.length() > 0 && name.contains("/") == false && new File(folder, name).mkdir() == true) {
			activity.cancelTasks();
			// Setting the path again to the same folder reloads it, so the new folder appears.
			FileExplorerActivity.fileAdapter.setCurrentPath(folder);
		}
	}
}
