package com.evmedor.android.wifitalkie.callscreen;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ends the animation of a triggered tab. An enabled action leaves both tabs out of sight; otherwise
 * the tab slides back by (dx, dy) and then both tabs are reset.
 */
class TriggerAnimationListener implements Animation.AnimationListener {
    private final SlidingTab tab;
    private final boolean doingEnableAction;
    private final int dx;
    private final int dy;

    TriggerAnimationListener(SlidingTab tab, boolean doingEnableAction, int dx, int dy) {
        this.tab = tab;
        this.doingEnableAction = doingEnableAction;
        this.dx = dx;
        this.dy = dy;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        if (doingEnableAction) {
            tab.leftTab.showPressed();
            tab.rightTab.showPressed();
            tab.animating = false;
            return;
        }
        // The left tab runs right (or up in vertical mode), the right one left (or down).
        SlidingTabHandle active = dx > 0 || dy < 0 ? tab.leftTab : tab.rightTab;
        Animation back = slideBack();
        back.setAnimationListener(tab.animationListener);
        active.startAnimations(back, slideBack());
    }

    private Animation slideBack() {
        Animation back = new TranslateAnimation(dx, 0, dy, 0);
        back.setDuration(250);
        back.setInterpolator(new LinearInterpolator());
        return back;
    }
}
