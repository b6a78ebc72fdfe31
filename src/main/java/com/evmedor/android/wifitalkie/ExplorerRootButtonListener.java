/*
 * Cancels the running tasks, points the shared fileAdapter at "/", and shows the adapter's
 * resulting path in pathViewer.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;

/*
 * Goes to the root folder.
 */
class ExplorerRootButtonListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerRootButtonListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.cancelTasks();
		FileExplorerActivity.fileAdapter.setCurrentPath("/");
		activity.pathViewer.setText(FileExplorerActivity.fileAdapter.getCurrentPath());
	}
}
