package com.evmedor.android.wifitalkie.files;

import java.io.File;

/*
 * Counts the size, files, folders and largest file of an item off the UI thread.
 */
public class SizeTask extends Thread {

	private final FileItem item;
	private Runnable listener;
	private volatile boolean cancelled = false;
	private long size;
	private int files;
	private int folders;
	private long largest;

	public SizeTask(FileItem item) {
		this.item = item;
	}

	/**
	 * Called from this thread when the count is stored in the item
	 */
	public void setListener(Runnable listener) {
		this.listener = listener;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		count(item);
		if (cancelled == true) {
			item.setSize(-1);
			return;
		}
		item.setFileCount(files);
		item.setFolderCount(folders);
		item.setLargestFileSize(largest);
		item.setSize(size);
		if (listener != null) {
			listener.run();
		}
	}

	private void count(File file) {
		if (cancelled == true) {
			return;
		}
		if (file.isDirectory() == false) {
			long length = file.length();
			size += length;
			files++;
			if (length > largest) {
				largest = length;
			}
			return;
		}
		folders++;
		String[] names = file.list(); // null when not readable
		if (names == null || (file != item && FileItem.isLink(file))) {
			return;
		}
		for (String name : names) {
			count(new File(file, name));
		}
	}
}
