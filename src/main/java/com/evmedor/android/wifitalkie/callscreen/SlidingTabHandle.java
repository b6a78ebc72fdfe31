package com.evmedor.android.wifitalkie.callscreen;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One handle of SlidingTab: the tab with its icon, the bar that trails behind the dragged tab,
 * the target that marks the trigger threshold while dragging and a hint beside the tab. The four
 * views are children of the SlidingTab; positions are relative to it.
 */
class SlidingTabHandle {
    final ImageView view;
    final ImageView barView;
    private final ImageView target;
    private final TextView hint;

    // Idle places of the tab and the bar, kept for hide()
    private final Rect tabRect = new Rect();
    private final Rect barRect = new Rect();

    SlidingTabHandle(SlidingTab parent, int tabResource, int barResource) {
        Context context = parent.getContext();
        barView = new ImageView(context);
        barView.setBackgroundResource(barResource);
        target = new ImageView(context);
        target.setVisibility(View.INVISIBLE);
        view = new ImageView(context);
        view.setBackgroundResource(tabResource);
        view.setScaleType(ImageView.ScaleType.CENTER);
        hint = new TextView(context);
        hint.setVisibility(View.INVISIBLE);
        // Drawn in this order: bar, target, tab, hint
        parent.addView(barView);
        parent.addView(target);
        parent.addView(view);
        parent.addView(hint);
    }

    void setIcon(int resource) {
        view.setImageResource(resource);
    }

    void setTargetResource(int resource) {
        target.setImageResource(resource);
    }

    void setBarResource(int resource) {
        barView.setBackgroundResource(resource);
    }

    void setTabResource(int resource) {
        view.setBackgroundResource(resource);
    }

    void showTab() {
        view.setVisibility(View.VISIBLE);
        barView.setVisibility(View.VISIBLE);
    }

    void setHintText(int stringRes) {
        hint.setText(stringRes);
        hint.setVisibility(View.VISIBLE);
    }

    /**
     * 0 normal, 1 pressed (grabbed), 2 active (triggered).
     */
    void setTabState(int state) {
        view.setPressed(state == 1);
        view.setSelected(state == 2);
        // The grabbed tab's icon dims a little
        if (view.getDrawable() != null) {
            view.getDrawable().mutate().setAlpha(state == 1 ? 160 : 255);
        }
    }

    // The grabbed tab shows where it fires; its hint would be in the way.
    void showHighlight() {
        target.setVisibility(View.VISIBLE);
        hint.setVisibility(View.INVISIBLE);
    }

    // Steps aside: the whole handle is hidden (the other one while a tab is dragged, both after a trigger).
    void showPressed() {
        view.setVisibility(View.INVISIBLE);
        barView.setVisibility(View.INVISIBLE);
        target.setVisibility(View.INVISIBLE);
        hint.setVisibility(View.INVISIBLE);
    }

    // Shows the handle again, in normal state, where it is now.
    void reset() {
        setTabState(0);
        showTab();
        target.setVisibility(View.INVISIBLE);
        hint.setVisibility(hint.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    // Puts the handle back in its idle place, without animations, and shows it.
    void hide() {
        clearAnimations();
        view.layout(tabRect.left, tabRect.top, tabRect.right, tabRect.bottom);
        barView.layout(barRect.left, barRect.top, barRect.right, barRect.bottom);
        reset();
    }

    void measureTab() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        target.measure(spec, spec);
        hint.measure(spec, spec);
    }

    int getTabWidth() {
        return view.getMeasuredWidth();
    }

    int getTabHeight() {
        return view.getMeasuredHeight();
    }

    /**
     * Alignment 0 = left edge, 1 = right edge, 2 = top edge, 3 = bottom edge. SlidingTab gives 2 to
     * the right tab and 3 to the left tab in vertical mode, as its thresholds and trigger animation
     * move the right tab down and the left tab up.
     */
    void layoutTab(int l, int t, int r, int b, int alignment) {
        final int w = r - l;
        final int h = b - t;
        final int tw = view.getMeasuredWidth();
        final int th = view.getMeasuredHeight();
        // SlidingTab fires at 2/3 of the way for alignments 0 and 2, at 1/3 for 1 and 3
        final int third = alignment % 2 == 0 ? 2 : 1;
        int x;
        int y;
        if (alignment < 2) {
            x = alignment == 0 ? 0 : w - tw;
            y = (h - th) / 2;
            // The bar reaches one width outward from the tab, so it fills the way behind it
            barRect.set(alignment == 0 ? tw - w : x, y, alignment == 0 ? tw : x + w, y + th);
            place(target, w * third / 3, h / 2);
            place(hint, alignment == 0 ? tw + hint.getMeasuredWidth() / 2 : x - hint.getMeasuredWidth() / 2, h / 2);
        } else {
            x = (w - tw) / 2;
            y = alignment == 2 ? 0 : h - th;
            barRect.set(x, alignment == 2 ? th - h : y, x + tw, alignment == 2 ? th : y + h);
            place(target, w / 2, h * third / 3);
            place(hint, w / 2, alignment == 2 ? th + hint.getMeasuredHeight() / 2 : y - hint.getMeasuredHeight() / 2);
        }
        tabRect.set(x, y, x + tw, y + th);
        hide();
    }

    // Lays out a measured view centred on (cx, cy)
    private static void place(View v, int cx, int cy) {
        int left = cx - v.getMeasuredWidth() / 2;
        int top = cy - v.getMeasuredHeight() / 2;
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    void clearAnimations() {
        view.clearAnimation();
        barView.clearAnimation();
    }

    void startAnimations(Animation tabAnim, Animation barAnim) {
        view.startAnimation(tabAnim);
        barView.startAnimation(barAnim);
    }
}
