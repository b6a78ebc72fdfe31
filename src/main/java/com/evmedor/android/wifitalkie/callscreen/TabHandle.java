package com.evmedor.android.wifitalkie.callscreen;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

/**
 * One handle of DragingTab (the anchor or a target), an ImageView child of the DragingTab.
 */
class TabHandle {
    final ImageView view;

    TabHandle(DragingTab parent, int resource) {
        view = new ImageView(parent.getContext());
        view.setImageResource(resource);
        // Each new handle goes beneath the earlier ones, so the anchor (made first) is drawn over the targets
        parent.addView(view, 0);
    }

    void getHitRect(Rect rect) {
        view.getHitRect(rect);
    }

    void measureTab() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
    }

    /**
     * Alignment 2 = centre, 1 = left-middle, 3 = right-middle, 4 = top-centre, 5 = bottom-centre.
     * DragingTab moves the anchor along Y when horizontal (targets 4 and 5) and along X otherwise
     * (targets 1 and 3), so each target ends the anchor's way; the left target lies above or left of
     * the right one, as bordersRect and the targets' moving apart in onTargetReached expect.
     */
    void layoutTab(int l, int t, int r, int b, int alignment) {
        final int w = view.getMeasuredWidth();
        final int h = view.getMeasuredHeight();
        int x = (r - l - w) / 2;
        int y = (b - t - h) / 2;
        if (alignment == 1) {
            x = 0;
        } else if (alignment == 3) {
            x = r - l - w;
        } else if (alignment == 4) {
            y = 0;
        } else if (alignment == 5) {
            y = b - t - h;
        }
        view.layout(x, y, x + w, y + h);
    }

    int getLeftEdge() {
        return view.getLeft();
    }

    int getTopEdge() {
        return view.getTop();
    }

    int getRightEdge() {
        return view.getRight();
    }

    int getBottomEdge() {
        return view.getBottom();
    }
}
