/*
 * Sends the explorer to the start folder through the static fileAdapter shared by all explorer
 * listeners. It then shows the adapter's new path in pathViewer.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;

/*
 * Goes to the home folder (external storage).
 */
class ExplorerHomeButtonListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerHomeButtonListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// The activity's tasks are cancelled before the folder changes.
		activity.cancelTasks();
		FileExplorerActivity.fileAdapter.loadStartDirectory();
		activity.pathViewer.setText(FileExplorerActivity.fileAdapter.getCurrentPath());
	}
}
