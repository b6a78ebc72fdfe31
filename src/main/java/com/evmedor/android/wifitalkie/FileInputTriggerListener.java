package com.evmedor.android.wifitalkie;

import com.evmedor.android.wifitalkie.callscreen.TabTriggerListener;

/**
 * The file offer's drag widget: the left target accepts (choose where to save), the right declines.
 */
class FileInputTriggerListener implements TabTriggerListener {
	private final FileInputActivity activity;

	FileInputTriggerListener(FileInputActivity activity) {
		this.activity = activity;
	}

	public void onTrigger(int target) {
		if (target == 1) {
			activity.openExplorer();
		} else if (target == 2) {
			activity.cancelTransfer();
		}
	}
}
