package com.evmedor.android.wifitalkie;

/*
 * A size task has finished (called from its thread).
 */
class ExplorerSizeTaskListener implements Runnable {

	private final FileExplorerActivity activity;

	ExplorerSizeTaskListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.notifyUi();
	}
}
