package com.evmedor.android.wifitalkie.callscreen;

import android.view.animation.Animation;

/**
 * Puts both tabs back in their idle places once a slide-back animation ends.
 */
class TabResetListener implements Animation.AnimationListener {
    private final SlidingTab tab;

    TabResetListener(SlidingTab tab) {
        this.tab = tab;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        tab.resetTabs();
        tab.animating = false;
    }
}
