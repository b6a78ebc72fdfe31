/*
 * Handles a tap on an explorer row. A folder is entered, with tasks cancelled and the path bar
 * updated. A file is toggled only in send mode, so in receive mode a tap on a file does nothing.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;
import android.widget.AdapterView;

import com.evmedor.android.wifitalkie.files.FileItem;

/*
 * A folder row opens the folder, a file row checks the file (send mode).
 */
class ExplorerItemClickListener implements AdapterView.OnItemClickListener {

	private final FileExplorerActivity activity;

	ExplorerItemClickListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes every row item is a FileItem or null.
		FileItem item = (FileItem) parent.getItemAtPosition(position);
		if (item == null) { // header or footer
			return;
		}
		if (item.isDirectory() == true) {
			activity.cancelTasks();
			// The path shown is read back from the adapter after the change, not taken from the
			// item.
			FileExplorerActivity.fileAdapter.setCurrentPath(item.getPath());
			activity.pathViewer.setText(FileExplorerActivity.fileAdapter.getCurrentPath());
		} else if (activity.receiving == false) {
			FileExplorerActivity.fileAdapter.toggle(item);
		}
	}
}
