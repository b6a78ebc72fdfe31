package com.evmedor.android.wifitalkie.explorer;

/*
 * Gets told when the checked items of the explorer change.
 */
public interface FileExplorerListener {
	void startSendTasks();
}
