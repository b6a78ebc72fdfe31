/*
 * Passes count and items through to the screen's DeviceListSource and uses the position as the id,
 * so subclasses only write getView.
 */
package com.evmedor.android.wifitalkie.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.evmedor.android.wifitalkie.core.DeviceListSource;

/**
 * An adapter whose rows come from a screen's DeviceListSource.
 */
abstract class SourceAdapter extends BaseAdapter {
	/**
	 * Package-visible so that subclasses can inflate their rows with it.
	 */
	final Context context;
	private final DeviceListSource source;

	SourceAdapter(Context context, DeviceListSource source) {
		this.context = context;
		this.source = source;
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public Object getItem(int position) {
		return source.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not stay with an item when the list changes.
		return position;
	}
}
