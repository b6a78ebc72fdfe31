package com.evmedor.android.wifitalkie;

import android.os.Handler;
import android.os.Message;

/*
 * Redraws the explorer in the UI thread, or closes it when the transfer has ended.
 */
class ExplorerHandler extends Handler {

	private final FileExplorerActivity activity;

	ExplorerHandler(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.arg1 != 1) {
			return;
		}
		if (activity.receiving == true && activity.transfer.isFinished() == true) {
			activity.finish();
		} else {
			if (activity.receiving == false) {
				activity.updateSendSummary();
			}
			FileExplorerActivity.fileAdapter.notifyDataSetChanged();
		}
	}
}
