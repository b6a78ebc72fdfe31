package com.evmedor.android.wifitalkie.core;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmedor.android.wifitalkie.preferences.Preferences;
import com.evmedor.android.wifitalkie.transfers.ReceiveTransfer;
import com.evmedor.android.wifitalkie_lite.R;

/**
 * Theme backgrounds, keep-screen-on, and the texts of file names and sizes.
 */
public class ThemeHelper {
	/** Portrait and landscape background of each theme, by the theme's value. */
	private static final int[][] BACKGROUNDS = {
		{R.drawable.background_0_portrait, R.drawable.background_0_landscape},
		{R.drawable.background_1_portrait, R.drawable.background_1_landscape}};

	public static void applyTheme(Activity activity, String theme, boolean landscape) {
		int index = "1".equals(theme) ? 1 : 0;
		activity.getWindow().setBackgroundDrawableResource(BACKGROUNDS[index][landscape ? 1 : 0]);
		if (Preferences.isKeepScreenOn())
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** E.g. "512 B", "1.5 KB", "2.0 MB". */
	public static String formatSize(long size) {
		if (size < 1024)
			return size + " B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format("%.1f %s", value, units[unit]);
	}

	/** Adds a line with the name (and its size) to the layout. */
	public static void showFileName(String name, long size, boolean withSize, LinearLayout layout, Context context) {
		TextView view = new TextView(context);
		view.setText(withSize ? name + " (" + formatSize(size) + ")" : name);
		layout.addView(view);
	}

	/** Shows the names and sizes of the folders and files that the transfer offers. */
	public static void showItemNames(LinearLayout layout, ReceiveTransfer transfer, Context context) {
		layout.removeAllViews();
		for (int i = 0; i < transfer.getItemCount(); i++)
			showFileName(transfer.getItemName(i), transfer.getItemSize(i), true, layout, context);
	}
}
