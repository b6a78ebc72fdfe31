package com.evmedor.android.wifitalkie.callscreen;

import android.view.animation.Animation;

/**
 * After the targets have moved apart, reports the reached target to the trigger listener.
 */
class TargetResetListener implements Animation.AnimationListener {
    private final DragingTab tab;

    TargetResetListener(DragingTab tab) {
        this.tab = tab;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        if (tab.triggerListener != null) {
            tab.triggerListener.onTrigger(tab.activeTarget);
        }
    }
}
