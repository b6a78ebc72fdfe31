package com.evmedor.android.wifitalkie;

import com.evmedor.android.wifitalkie.callscreen.CallScreenListener;

/**
 * The call screen's sliding tab: the left handle answers, the right one declines.
 */
class TabListener implements CallScreenListener {
	private final CallScreenActivity activity;

	TabListener(CallScreenActivity activity) {
		this.activity = activity;
	}

	public void onTrigger(int handle) {
		if (handle == 1) {
			activity.finishCall(true);
		} else if (handle == 2) {
			activity.finishCall(false);
		}
	}
}
