/*
 * Runs as the cancel dialog's button handler and uses FileExplorerActivity.receiving to choose
 * between stopReceiving and stopSending.
 */
package com.evmedor.android.wifitalkie;

import android.content.DialogInterface;

/*
 * Stops sending or receiving after confirming.
 */
class ExplorerCancelConfirmListener implements DialogInterface.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerCancelConfirmListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A false flag means send mode, so that side stops sending.
		if (activity.receiving == true) {
			activity.stopReceiving();
		} else {
			activity.stopSending();
		}
	}
}
