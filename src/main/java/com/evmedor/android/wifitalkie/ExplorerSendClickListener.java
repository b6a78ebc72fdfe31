/*
 * Collects the absolute paths from fileAdapter.getItems and broadcasts service command 15 with the
 * connected device's id and those paths. It then clears the app's send target and closes the
 * explorer.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;

import com.evmedor.android.wifitalkie.core.AppState;
import com.evmedor.android.wifitalkie.files.FileItem;
import com.evmedor.android.wifitalkie.services.ServiceControl;

import java.util.ArrayList;

/*
 * Sends the checked items to the chosen device.
 */
class ExplorerSendClickListener implements View.OnClickListener {

	private final FileExplorerActivity activity;

	ExplorerSendClickListener(FileExplorerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		ArrayList<FileItem> items = FileExplorerActivity.fileAdapter.getItems();
		// When the list is empty, nothing is sent and the explorer stays open.
		if (items.isEmpty() == true) {
			return;
		}
		// The paths go out as a String array extra, in the order getItems returns them.
		String[] paths = new String[items.size()];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = items.get(i).getAbsolutePath();
		}
		activity.sendBroadcast(ServiceControl.command(15).putExtra("deviceId", activity.connectedDevice.getId()).putExtra("paths", paths));
		AppState.setSendTarget(null);
		activity.finish();
	}
}
