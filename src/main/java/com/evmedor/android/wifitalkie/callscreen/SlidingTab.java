/*
 * Two-handle slider for a call screen: the left handle starts with the answer icon and the right
 * with the decline icon. Each handle follows the finger along one axis and fires
 * CallScreenListener.onTrigger with 1 or 2 once the finger crosses a fraction of the widget's
 * length. onInterceptTouchEvent grabs a gesture only when ACTION_DOWN lands on a handle, and it
 * picks activeTab, otherTab and the threshold. onTouchEvent then drags the active handle with its
 * bar and triggers at most once per grab. It then either animates the handle off the widget, or
 * resets both handles when the finger lifts, cancels or strays off the track. orientation steers
 * layout, measuring, thresholds and the slide-out direction.
 */
package com.evmedor.android.wifitalkie.callscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.evmedor.android.wifitalkie_lite.R;

/**
 * A widget containing two SlidingTabHandles.
 * The user may drag either the left or right tab past a threshold
 * to trigger the action assigned to that tab.
 */
public class SlidingTab extends ViewGroup {
    /**
     * Created once in the constructor and restyled in place by the show methods.
     */
    SlidingTabHandle rightTab;
    SlidingTabHandle leftTab;

    /**
     * 0 means horizontal; any other value, such as the 1 from setVertical, means vertical.
     */
    private int orientation;
    
    /**
     * Read only when a trigger picks the slide-out distance; nothing in this class changes them
     * from true.
     */
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;

    /**
     * True from a grabbing ACTION_DOWN until a trigger, release, cancel or off-track move;
     * onTouchEvent hands every event to the base class while it is false.
     */
    private boolean grabbed;
    /**
     * Set together on a grab and cleared to null on release; a trigger leaves them set.
     */
    private SlidingTabHandle activeTab;
    private SlidingTabHandle otherTab;
    /**
     * Fraction of the width (horizontal) or height (vertical) that the finger must cross; chosen
     * per handle on ACTION_DOWN.
     */
    private float threshold;

    private CallScreenListener listener;

    private static final int STATE_IDLE = 0;
    private static final int LEFT_TAB_GRABBED = 1;
    private static final int RIGHT_TAB_GRABBED = 2;

    // State variable that indicates what part of the widget is being
    // manipulated
    private int state = STATE_IDLE;

    // True if the current tab activation has been triggered
    private boolean triggered = false;

    // True if the slider is animating to some final state
    boolean animating;

    private Vibrator vibrator;
    
    public SlidingTab(Context context) {
        this(context, null);
    }

    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Orientation defaults to 0, which isHorizontal treats as horizontal.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTab);
        orientation = a.getInt(R.styleable.SlidingTab_orientation, 0);
        a.recycle();

        mDensity = getResources().getDisplayMetrics().density;
        leftTab = new SlidingTabHandle(this,
                R.drawable.jog_tab_left_generic,
                R.drawable.jog_tab_bar_left_generic);
        leftTab.setIcon(R.drawable.ic_jog_dial_answer);
        rightTab = new SlidingTabHandle(this,
                R.drawable.jog_tab_right_generic,
                R.drawable.jog_tab_bar_right_generic);
        rightTab.setIcon(R.drawable.ic_jog_dial_decline);
    }

    // Updates the readable copy of the state managed by this widget
    private void setState(int state) {
        if (state != this.state) {
            this.state = state;
        }
    }

    private float mDensity;

    /**
     * Lazy, synchronized lookup of the vibrator service; a grab vibrates 30 ms and a trigger
     * VIBRATE_LONG.
     */
    private synchronized void vibrate(long duration) {
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(duration);
    }

    private boolean isHorizontal() {
        return orientation == 0;
    }

    /**
     * Scratch rectangle reused for both handle hit tests, so each result is copied into a boolean
     * before the next call.
     */
    private Rect hitRect = new Rect();

    final void resetTabs() {
        leftTab.hide();
        rightTab.hide();
        // request a layout to force the animation bit to go away
        layout(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight());
    }

    final Animation.AnimationListener animationListener = new TabResetListener(this);
    
    /**
     * Changes only the field. Thresholds pick it up at the next grab, and handle placement at the
     * next layout whose bounds changed, since onLayout skips unchanged passes.
     */
    public final void setVertical() {
    	this.orientation = 1;
    }

    public final void setOnTriggerListener(CallScreenListener listener) {
        this.listener = listener;
    }

    /**
     * Restyles the left handle for answering with a green target, an answer bar and an answer tab,
     * then makes it visible through showTab.
     */
    public final void showAnswerState() {
        leftTab.setIcon(R.drawable.ic_jog_dial_answer);
        leftTab.setTargetResource(R.drawable.jog_tab_target_green);
        leftTab.setBarResource(R.drawable.jog_tab_bar_left_answer);
        leftTab.setTabResource(R.drawable.jog_tab_left_answer);
        leftTab.showTab();
    }

    /**
     * Sets hint text only in horizontal mode; in vertical mode the call does nothing.
     */
    public final void showAnswerHint() {
        final SlidingTabHandle tab = leftTab;
        if (isHorizontal()) {
            tab.setHintText(R.string.deviceCallScreen_Answer);
        }
    }

    /**
     * Mirror of showAnswerState for the right handle, with a red target and decline drawables.
     */
    public final void showDeclineState() {
        rightTab.setIcon(R.drawable.ic_jog_dial_decline);
        rightTab.setTargetResource(R.drawable.jog_tab_target_red);
        rightTab.setBarResource(R.drawable.jog_tab_bar_right_decline);
        rightTab.setTabResource(R.drawable.jog_tab_right_decline);
        rightTab.showTab();
    }

    public final void showDeclineHint() {
        final SlidingTabHandle tab = rightTab;
        if (isHorizontal()) {
            tab.setHintText(R.string.deviceCallScreen_Decline);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();
        
        boolean result = true;
        
        if (animating) {
            result = false;
        } else {
            leftTab.view.getHitRect(hitRect);
            final boolean isHitLeft = hitRect.contains((int) eventX, (int) eventY);
            rightTab.view.getHitRect(hitRect);
            final boolean isHitRight = hitRect.contains((int) eventX, (int) eventY);
            if (grabbed || isHitLeft || isHitRight) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        grabbed = true;
                        triggered = false;
                        vibrate(30);
                        if (isHitLeft) {
                            activeTab = leftTab;
                            otherTab = rightTab;
                            // Example: horizontal, width 480: the left tab triggers once x > 320
                            // and the right tab once x < 160. Vertical: the left handle triggers
                            // above a third of the height and the right handle below two thirds.
                            threshold = isHorizontal() ? 0.6666667f : 0.3333333f;
                            setState(LEFT_TAB_GRABBED);
                        } else {
                            activeTab = rightTab;
                            otherTab = leftTab;
                            threshold = isHorizontal() ? 0.3333333f : 0.6666667f;
                            setState(RIGHT_TAB_GRABBED);
                        }
                        activeTab.setTabState(1);
                        activeTab.showHighlight();
                        otherTab.showPressed();
                        break;
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Center the tabs horizontally or vertically depending on the orientation
        if (changed) {
            leftTab.layoutTab(l, t, r, b, isHorizontal() ? 0 : 3);
            rightTab.layoutTab(l, t, r, b, isHorizontal() ? 1 : 2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            Log.e("SlidingTab",
                "SlidingTab cannot have UNSPECIFIED MeasureSpec" +
                "(wspec=" + widthSpecMode + ", hspec=" + heightSpecMode + ")",
                new RuntimeException("SlidingTabstack:")
            );
        }
        leftTab.measureTab();
        rightTab.measureTab();

        int leftTabWidth = leftTab.getTabWidth();
        int rightTabWidth = rightTab.getTabWidth();
        int leftTabHeight = leftTab.getTabHeight();
        int rightTabHeight = rightTab.getTabHeight();
        int width;
        int height;
        if (isHorizontal()) {
            width = Math.max(widthSpecSize, leftTabWidth + rightTabWidth);
            height = Math.max(leftTabHeight, rightTabHeight);
        } else {
            width = Math.max(leftTabWidth, rightTabWidth);
            height = Math.max(heightSpecSize, leftTabHeight + rightTabHeight);
        }
        setMeasuredDimension(width, height);
    }

    private static final long VIBRATE_LONG = 40;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!grabbed) {
            return super.onTouchEvent(event);
        }

        final int action = event.getAction();

        float eventX = event.getX();
        float eventY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // If the move is in bounds, move the tab
                if (((isHorizontal() && eventY > -50 && eventY < getHeight() + 50)
                        || (!isHorizontal() && eventX > -50 && eventX < getWidth() + 50))) {
                    View tabBackground = this.activeTab.view;
                    View bar = this.activeTab.barView;
                    // Shift the touch target to be under the finger
                    if (isHorizontal()) {
                        // The tab and its bar shift by the same amount so that the tab's centre
                        // sits under the finger on the drag axis.
                        int xshift = (int) eventX - tabBackground.getLeft()
                            - tabBackground.getWidth() / 2;
                        tabBackground.offsetLeftAndRight(xshift);
                        bar.offsetLeftAndRight(xshift);
                    } else {
                        int yshift = (int) eventY - tabBackground.getTop()
                            - tabBackground.getHeight() / 2;
                        tabBackground.offsetTopAndBottom(yshift);
                        bar.offsetTopAndBottom(yshift);
                    }
                    invalidate();

                    // Check if we passed the threshold
                    float pos = !isHorizontal() ? eventY : eventX;
                    float target = !isHorizontal() ? getHeight() : getWidth();
                    target *= threshold;
                    boolean thresholdReached;
                    if (isHorizontal()) {
                        if (this.activeTab == leftTab) {
                            thresholdReached = pos > target;
                        } else {
                            thresholdReached = pos < target;
                        }
                    } else {
                        if (this.activeTab == leftTab) {
                            thresholdReached = pos < target;
                        } else {
                            thresholdReached = pos > target;
                        }
                    }
                    // Fires once per grab: triggered and grabbed are cleared so later moves stop
                    // here. The listener receives 1 for left and 2 for right and may be null.
                    if (!triggered && thresholdReached) {
                        triggered = true;
                        grabbed = false;
                        this.activeTab.setTabState(2);
                        boolean isLeft = this.activeTab == leftTab;
                        int whichHandle = isLeft ? 1 : 2;
                        vibrate(VIBRATE_LONG);
                        if (listener != null) {
                            listener.onTrigger(whichHandle);
                        }

                        // Animate the tab the rest of the way
                        boolean doingEnableAction = (isLeft && leftEnabled) ||
                                (!isLeft && rightEnabled);
                        animating = true;

                        final SlidingTabHandle activeTab = this.activeTab;
                        int dx;
                        int dy;
                        // Example: horizontal right tab, widget 480, tab right edge 200, action
                        // enabled: dx = -(200 + 480 - 0) = -680, which leaves the right edge at
                        // -480, a full widget width past the left side. The left tab mirrors this
                        // to the right. A disabled action shortens the move by one tab width.
                        if (isHorizontal()) {
                            final int right = activeTab.view.getRight();
                            final int width = activeTab.view.getWidth();
                            final int left = activeTab.view.getLeft();
                            final int parentWidth = getWidth();
                            final int xDelta = doingEnableAction ? 0 : width;
                            if (activeTab == rightTab) {
                                dx = -(right + parentWidth - xDelta);
                            } else {
                                dx = parentWidth - left + parentWidth - xDelta;
                            }
                            dy = 0;
                        } else {
                            // Vertical: the right handle slides down and the left handle up, with
                            // distances built from the parent height in the same way.
                            final int top = activeTab.view.getTop();
                            final int bottom = activeTab.view.getBottom();
                            final int height = activeTab.view.getHeight();
                            final int parentHeight = getHeight();
                            final int yDelta = doingEnableAction ? 0 : height;
                            if (activeTab == rightTab) {
                                dy = top + parentHeight - yDelta;
                                dx = 0;
                            } else {
                                dy = -(parentHeight - bottom + parentHeight - yDelta);
                                dx = 0;
                            }
                        }
                        // Two identical 250 ms linear translations with fill-after, so the handle
                        // stays at its end point; only trans1 carries TriggerAnimationListener
                        // with the direction and distances. clearAnimations first drops any
                        // running animation.
                        Animation trans1 = new TranslateAnimation(0, dx, 0, dy);
                        trans1.setDuration(250);
                        trans1.setInterpolator(new LinearInterpolator());
                        trans1.setFillAfter(true);
                        Animation trans2 = new TranslateAnimation(0, dx, 0, dy);
                        trans2.setDuration(250);
                        trans2.setInterpolator(new LinearInterpolator());
                        trans2.setFillAfter(true);

                        trans1.setAnimationListener(new TriggerAnimationListener(this, doingEnableAction, dx, dy));
                        activeTab.clearAnimations();
                        activeTab.startAnimations(trans1, trans2);
                        // The state returns to idle at once, while animating stays true and keeps
                        // blocking new grabs.
                        setState(STATE_IDLE);
                    }
                    break;
                } 
                // allow this to fall through if we're outside the threshold
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reached only while grabbed, so activeTab and otherTab are non-null here. Nulling
                // them makes the next grab choose both handles fresh.
                grabbed = false;
                triggered = false;
                otherTab.reset();
                activeTab.hide();
                activeTab.clearAnimations();
                activeTab = otherTab = null;
                setState(STATE_IDLE);
                break;
        }
        // Returns false once the grab has ended, unless the base handler claims the event.
        return grabbed || super.onTouchEvent(event);
    }
    
    @Override
    public void setVisibility(int visibility) {
        if (visibility != getVisibility() && visibility == View.INVISIBLE) {
        	leftTab.hide();
            rightTab.hide();
            animating = false;
        }
        super.setVisibility(visibility);
    }
}
