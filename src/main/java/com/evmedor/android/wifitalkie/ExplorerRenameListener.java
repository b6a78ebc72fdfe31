/*
 * Runs after a rename. It cancels tasks and resets the adapter to its own current path, which
 * reloads the listing.
 */
package com.evmedor.android.wifitalkie;

/*
 * An item was renamed: reload the folder.
 */
class ExplorerRenameListener implements Runnable {

	private final FileExplorerActivity activity;

	ExplorerRenameListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cancelTasks();
		FileExplorerActivity.fileAdapter.setCurrentPath(FileExplorerActivity.fileAdapter.getCurrentPath());
	}
}
