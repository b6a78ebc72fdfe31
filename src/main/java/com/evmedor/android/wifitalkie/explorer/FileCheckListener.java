/*
 * Routes a click on a row's check box to the adapter, which flips the mark of the FileItem stored
 * as that box's tag.
 */
package com.evmedor.android.wifitalkie.explorer;

import android.view.View;

import com.evmedor.android.wifitalkie.files.FileItem;

/*
 * A row's check box was clicked.
 */
class FileCheckListener implements View.OnClickListener {

	private final FileListAdapter adapter;

	FileCheckListener(FileListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		// The tag is set in FileListAdapter.getView, so the clicked view must be a check box drawn
		// by that adapter.
		adapter.toggle((FileItem) view.getTag());
	}
}
