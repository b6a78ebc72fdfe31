package com.evmedor.android.wifitalkie;

import android.content.DialogInterface;

import com.evmedor.android.wifitalkie.files.FileItem;

import java.io.File;

/*
 * Deletes the selected item (a folder with its content) and reloads the folder.
 */
class ExplorerDeleteConfirmListener implements DialogInterface.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerDeleteConfirmListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	private static void delete(File file) {
		if (file.isDirectory() == true && FileItem.isLink(file) == false) { // a link goes, not its target
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		file.delete();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		delete(activity.selectedFile);
		activity.cancelTasks();
		FileExplorerActivity.fileAdapter.setCurrentPath(FileExplorerActivity.fileAdapter.getCurrentPath());
	}
}
