package com.evmedor.android.wifitalkie.core;

/**
 * The rows of a list screen, read by its adapter.
 */
public interface DeviceListSource {
	int getCount();

	Object getItem(int index);
}
