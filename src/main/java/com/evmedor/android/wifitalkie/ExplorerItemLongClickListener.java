/*
 * Stores the long-pressed FileItem in selectedFile. ExplorerDeleteConfirmListener later deletes
 * that file.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;
import android.widget.AdapterView;

import com.evmedor.android.wifitalkie.files.FileItem;

/*
 * Selects the item for the context menu.
 */
class ExplorerItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private final FileExplorerActivity activity;

	ExplorerItemLongClickListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = (FileItem) parent.getItemAtPosition(position);
		if (item == null) { // header or footer: no menu
			// Returning true consumes the press, so no context menu opens for a row without an
			// item.
			return true;
		}
		activity.selectedFile = item;
		// Returning false lets the context menu open for the selected item.
		return false;
	}
}
