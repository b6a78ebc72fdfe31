package com.evmedor.android.wifitalkie;

import android.view.View;

import java.io.File;

/*
 * Accepts the single offered item under the typed name in the current folder.
 */
class ExplorerFileNameApplyListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerFileNameApplyListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String name = activity.newFileName.getText().toString().trim();
		if (name.length() > 0) {
			String folder = FileExplorerActivity.fileAdapter.getCurrentPath();
			FileExplorerActivity.acceptTransfer(activity, new File(folder, name).getPath());
		}
	}
}
