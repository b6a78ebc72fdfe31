package com.evmedor.android.wifitalkie.callscreen;

import android.view.animation.Animation;

/**
 * After the snap-back animation, lays the anchor out in the middle again, so it is not drawn at the
 * dragged place.
 */
class AnchorSnapListener implements Animation.AnimationListener {
    private final DragingTab tab;

    AnchorSnapListener(DragingTab tab) {
        this.tab = tab;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        tab.anchorHandle.layoutTab(tab.getLeft(), tab.getTop(), tab.getRight(), tab.getBottom(), 2);
        tab.invalidate();
    }
}
