package com.evmedor.android.wifitalkie.core;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * Subnetwork templates such as "192.168.1.*" or "10.0.0-3.1-254".
 */
public class AddressUtils {
	/**
	 * The addresses of a template: four parts separated by dots, each a number (0-255), a range a-b
	 * or *. An unusable template gives an empty list. The list is worked out as it is read, so a
	 * wide template takes no memory.
	 */
	public static List<String> parseAddresses(String template) {
		String[] parts = template.trim().split("\\.", -1);
		if (parts.length != 4)
			return Collections.emptyList();
		final int[] low = new int[4];
		final int[] count = new int[4];
		long size = 1;
		for (int i = 0; i < 4; i++) {
			String part = parts[i].trim();
			int high;
			try {
				if (part.equals("*")) {
					low[i] = 0;
					high = 255;
				} else if (part.indexOf('-') > 0) {
					low[i] = Integer.parseInt(part.substring(0, part.indexOf('-')).trim());
					high = Integer.parseInt(part.substring(part.indexOf('-') + 1).trim());
				} else {
					low[i] = high = Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				return Collections.emptyList();
			}
			if (low[i] < 0 || high > 255 || low[i] > high)
				return Collections.emptyList();
			count[i] = high - low[i] + 1;
			size *= count[i];
		}
		final int total = (int) Math.min(size, Integer.MAX_VALUE);
		return new AbstractList<String>() {
			@Override
			public String get(int index) {
				if (index < 0 || index >= total)
					throw new IndexOutOfBoundsException();
				StringBuilder address = new StringBuilder();
				long rest = index;
				int divisor = count[1] * count[2] * count[3];
				for (int i = 0; i < 4; i++) {
					address.append(i == 0 ? "" : ".").append(low[i] + rest / divisor);
					rest %= divisor;
					divisor = i < 3 ? divisor / count[i + 1] : 1;
				}
				return address.toString();
			}

			@Override
			public int size() {
				return total;
			}
		};
	}
}
