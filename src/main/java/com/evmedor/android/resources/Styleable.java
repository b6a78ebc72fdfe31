package com.evmedor.android.resources;

/**
 * Attribute tables of the app's own widgets.
 */
public final class Styleable {
    // Index 0 is the orientation (0 horizontal, 1 vertical)
    public static final int[] SlidingTab = com.evmedor.android.wifitalkie_lite.R.styleable.SlidingTab;

    private Styleable() {
    }
}
