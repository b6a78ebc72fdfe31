/*
 * Hands the adapter's current folder to FileExplorerActivity.acceptTransfer. No file name is
 * added, unlike the single-item apply button.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;

/*
 * Accepts all offered items into the current folder.
 */
class ExplorerSaveItemsListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerSaveItemsListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		FileExplorerActivity.acceptTransfer(activity, FileExplorerActivity.fileAdapter.getCurrentPath());
	}
}
