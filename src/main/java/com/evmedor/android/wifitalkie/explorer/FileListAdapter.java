/*
 * Holds one folder's listing for a ListView and draws each row with an icon, a name, a size and a
 * check box. setCurrentPath rebuilds the list, and goUp and loadStartDirectory both load through
 * it. toggle is reached from the shared FileCheckListener and flips the mark on the FileItem
 * itself. Because the marks live in the items, loading a folder starts every item unchecked;
 * getCheckedItems and setCheckedItems save marks as positions and put them back onto a listing.
 * The listener's startSendTasks runs after each toggle, and after each load only in send mode.
 */
package com.evmedor.android.wifitalkie.explorer;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.core.ThemeHelper;
import com.evmedor.android.wifitalkie.files.FileItem;
import com.evmedor.android.wifitalkie_lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * The items of the explorer's current folder: folders first, then files, by name.
 */
public class FileListAdapter extends BaseAdapter {

	private final Context context;
	private final ListView listView;
	/**
	 * True hides the check boxes and skips the startSendTasks call after a load; toggle still
	 * calls it.
	 */
	private final boolean receiving;
	private final View.OnClickListener checkListener = new FileCheckListener(this);
	private FileExplorerListener listener;
	private ArrayList<FileItem> items = new ArrayList<FileItem>();
	private String currentPath = "/";

	public FileListAdapter(Context context, ListView listView, boolean receiving) {
		this.context = context;
		this.listView = listView;
		this.receiving = receiving;
	}

	public void setListener(FileExplorerListener listener) {
		this.listener = listener;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * Load the given folder; its items start unchecked
	 */
	public void setCurrentPath(String path) {
		File folder = new File(path);
		// File normalizes the path, so "/sdcard/" is stored as "/sdcard" and getParent in goUp
		// then gives "/".
		currentPath = folder.getPath();
		ArrayList<FileItem> folders = new ArrayList<FileItem>();
		ArrayList<FileItem> files = new ArrayList<FileItem>();
		String[] names = folder.list(); // null when not readable
		// An unreadable folder still loads, as an empty list.
		if (names != null) {
			// Sorting once before the split keeps both groups in name order; for example b, A, c
			// becomes A, b, c.
			Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
			for (String name : names) {
				FileItem item = new FileItem(folder, name);
				(item.isDirectory() ? folders : files).add(item);
			}
		}
		// Appending the files to the folder list gives the folders-first order without a second
		// sort.
		folders.addAll(files);
		items = folders;
		notifyDataSetChanged();
		// Scrolls back to the top, since the old scroll position belonged to the previous folder.
		listView.setSelection(0);
		if (receiving == false && listener != null) { // the summary of the new folder
			listener.startSendTasks();
		}
	}

	public void goUp() {
		// getParent is null at "/", so going up from the root does nothing.
		String parent = new File(currentPath).getParent();
		if (parent != null) {
			setCurrentPath(parent);
		}
	}

	public void loadStartDirectory() {
		setCurrentPath(Environment.getExternalStorageDirectory().getPath());
	}

	/**
	 * Check or uncheck an item (send mode)
	 */
	public void toggle(FileItem item) {
		// Flips the mark in place on the shared item; getView reads it back on the redraw that
		// notifyDataSetChanged triggers.
		item.setChecked(!item.isChecked());
		notifyDataSetChanged();
		if (listener != null) {
			listener.startSendTasks();
		}
	}

	/**
	 * The checked items
	 */
	public ArrayList<FileItem> getItems() {
		ArrayList<FileItem> checked = new ArrayList<FileItem>();
		for (FileItem item : items) {
			if (item.isChecked() == true) {
				checked.add(item);
			}
		}
		return checked;
	}

	/**
	 * These positions index the current listing, so they match items only while the same folder is
	 * listed in the same order.
	 */
	public ArrayList<Integer> getCheckedItems() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isChecked() == true) {
				positions.add(i);
			}
		}
		return positions;
	}

	public void setCheckedItems(ArrayList<Integer> positions) {
		if (positions != null) {
			for (int position : positions) {
				// Positions past the end of the current listing are skipped.
				if (position < items.size()) {
					items.get(position).setChecked(true);
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FileItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names a different item after another folder loads.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// ListView may hand back a recycled row that still shows another item, so every field
		// below is set again.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.file_list_item, parent, false);
		}
		FileItem item = items.get(position);
		boolean folder = item.isDirectory();
		((ImageView) view.findViewById(R.id.fileItemIcon)).setImageResource(folder ? R.drawable.ic_folder : R.drawable.ic_file);
		((TextView) view.findViewById(R.id.fileItemName)).setText(item.getName());
		((TextView) view.findViewById(R.id.fileItemSize)).setText(folder ? "" : ThemeHelper.formatSize(item.length()));
		CheckBox check = (CheckBox) view.findViewById(R.id.fileItemCheck);
		check.setVisibility(receiving ? View.GONE : View.VISIBLE);
		check.setChecked(item.isChecked());
		// Rows are reused, so the tag is the only link from the shared click listener back to this
		// row's item.
		check.setTag(item);
		check.setOnClickListener(checkListener);
		return view;
	}
}
