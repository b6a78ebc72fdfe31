package com.evmedor.android.wifitalkie.callscreen;

/**
 * Told by SlidingTab which handle was dragged past its threshold: 1 = left, 2 = right.
 */
public interface CallScreenListener {
    void onTrigger(int handle);
}
