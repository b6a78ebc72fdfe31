/*
 * Fills group chat rows from the screen's DeviceListSource through SourceAdapter.getItem. Each row
 * is inflated from chat_list_item only when there is no view to recycle, and both texts are
 * rewritten on every call.
 */
package com.evmedor.android.wifitalkie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.core.ChatEntry;
import com.evmedor.android.wifitalkie.core.DeviceListSource;
import com.evmedor.android.wifitalkie_lite.R;

/**
 * A chat row: the sender's name and the text.
 */
public class ChatAdapter extends SourceAdapter {
	public ChatAdapter(Context context, DeviceListSource source) {
		super(context, source);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view keeps its old texts until the two setText calls below overwrite them.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.chat_list_item, parent, false);
		// The cast assumes the source yields only ChatEntry items.
		ChatEntry entry = (ChatEntry) getItem(position);
		((TextView) view.findViewById(R.id.chatItemName)).setText(entry.getDevice().getName());
		((TextView) view.findViewById(R.id.chatItemText)).setText(entry.getMessageText());
		return view;
	}
}
