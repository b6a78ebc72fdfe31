/*
 * Stores the long-pressed row in ChatActivity.selectedMessage for the group chat's context menu.
 */
package com.evmedor.android.wifitalkie;

import android.view.View;
import android.widget.AdapterView;

import com.evmedor.android.wifitalkie.core.ChatEntry;

/**
 * Selects the pressed group chat entry for the context menu.
 */
class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
	private final ChatActivity activity;

	MessageLongClickListener(ChatActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Rows that are not a ChatEntry set the selection to null, so no older selection survives.
		activity.selectedMessage = item instanceof ChatEntry ? (ChatEntry) item : null;
		// Returning false leaves the press unconsumed, so the context menu opens.
		return false;
	}
}
