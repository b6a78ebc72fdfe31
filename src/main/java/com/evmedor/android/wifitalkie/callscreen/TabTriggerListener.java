package com.evmedor.android.wifitalkie.callscreen;

/**
 * Told by DragingTab which target the anchor was dropped on: 1 = left, 2 = right.
 */
public interface TabTriggerListener {
    void onTrigger(int target);
}
