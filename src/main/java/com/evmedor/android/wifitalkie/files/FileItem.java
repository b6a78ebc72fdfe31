package com.evmedor.android.wifitalkie.files;

import java.io.File;
import java.io.IOException;

/*
 * A file or folder of the explorer's list with its check mark and counted size.
 */
public class FileItem extends File {

	private boolean checked;
	private volatile long size = -1; // -1 unknown, -2 counting
	private int fileCount;
	private int folderCount;
	private long largestFileSize;

	public FileItem(File folder, String name) {
		super(folder, name);
	}

	/**
	 * A symbolic link is deleted or counted as itself, never followed
	 */
	public static boolean isLink(File file) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			return parent != null && !file.getCanonicalFile().equals(new File(parent.getCanonicalFile(), file.getName()));
		} catch (IOException e) {
			return true;
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getFolderCount() {
		return folderCount;
	}

	public void setFolderCount(int folderCount) {
		this.folderCount = folderCount;
	}

	public long getLargestFileSize() {
		return largestFileSize;
	}

	public void setLargestFileSize(long largestFileSize) {
		this.largestFileSize = largestFileSize;
	}
}
