/*
 * Implements a drag-to-choose control: a central anchor that the user drags toward one of two
 * target handles, with vibration, scaling and translate animations as feedback.
 * onInterceptTouchEvent claims every gesture and arms the drag only when ACTION_DOWN lands on the
 * anchor. onTouchEvent then moves the anchor along one axis and tracks which target it overlaps
 * through the leftAboveTarget and rightAboveTarget flags. It ends the drag by calling
 * onTargetReached or snapBack. The horizontal flag picks both the drag axis and the layout slots.
 * bordersRect is rebuilt in onLayout and read by every touch event, so a layout pass must come
 * before the first drag.
 */
package com.evmedor.android.wifitalkie.callscreen;

import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.evmedor.android.wifitalkie_lite.R;

public class DragingTab extends ViewGroup { 
	
    /**
     * Both listeners are built once and reused: snapBackListener is attached to every snap-back
     * translation, and resetTargetListener only to the left target's exit animation in
     * onTargetReached.
     */
    private final Animation.AnimationListener snapBackListener = new AnchorSnapListener(this);
    private final Animation.AnimationListener resetTargetListener = new TargetResetListener(this);
	
    private final float normalScaleX = 1.0f;
	private final float pressedScaleX = 1.2f;
	private final float normalScaleY = 1.0f;
	private final float pressedScaleY = 1.2f;
	
    /**
     * Looked up lazily by vibrate() on first use.
     */
    private Vibrator vibrator;
    
    TabHandle anchorHandle;
    TabHandle leftTarget;
    TabHandle rightTarget;
    /**
     * True: the anchor slides vertically and the targets use layout slots 4 and 5. False, after
     * setVertical: it slides horizontally and the targets use slots 1 and 3.
     */
    private boolean horizontal = true;
        
    /**
     * Until the first onLayout this is the empty Rect from the constructor, so contains() fails
     * and any ACTION_MOVE would read as outside the borders and end the drag at once.
     */
    private Rect bordersRect;
    /**
     * Scratch rectangle shared by every hit test, so each result must be read before the next
     * getHitRect call overwrites it.
     */
    private Rect hitRect;
    
    /**
     * Set when the anchor's centre enters a target's hit area during ACTION_MOVE, cleared when it
     * leaves; they choose the target when the finger leaves bordersRect.
     */
    private boolean rightAboveTarget;
    private boolean leftAboveTarget;
    /**
     * True from an ACTION_DOWN on the anchor until the drag ends by leaving the borders, ACTION_UP
     * or ACTION_CANCEL; onTouchEvent ignores every action while it is false.
     */
    private boolean touchActive;
        
    public DragingTab(Context context) {
        this(context, null);
    }

    public DragingTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragingTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.attrs = attrs;
        this.defStyle = defStyle;
        hitRect = new Rect();
        bordersRect = new Rect();
        anchorHandle = new TabHandle(this, R.drawable.anchor);
        leftTarget = new TabHandle(this, R.drawable.target_left) ;
        rightTarget = new TabHandle(this, R.drawable.target_right) ;
    }
    
    /**
     * Offsets the anchor along the single drag axis so that its centre lands on the touch
     * coordinate; the other coordinate is ignored. Example: horizontal, anchor top 100, height 40,
     * y = 150 gives an offset of 150 - 100 - 20 = 30, so the new top is 130 and the centre sits at
     * 150. Because the offset changes getTop, later position reads in onTouchEvent see the dragged
     * position.
     */
    final void moveAnchor(float x, float y) {
        View anchor = this.anchorHandle.view;
        if (!this.horizontal) {
            anchor.offsetLeftAndRight((int) x - anchor.getLeft() - anchor.getWidth() / 2);
        } else {
            anchor.offsetTopAndBottom((int) y - anchor.getTop() - anchor.getHeight() / 2);
        }
        invalidate();
    }
    
    TabTriggerListener triggerListener;
    
    /**
     * Records the chosen target (1 left, 2 right), hides the anchor and slides the two targets
     * apart in opposite directions over 200 ms with an anticipate interpolator; fill-after keeps
     * them at their end positions. The distance is 1.1 times the left target's far edge on the
     * drag axis: horizontal, with a left target top of 10 and height 90, gives (10 + 90) * 1.1 =
     * 110, so the left target moves up 110 and the right one down 110.
     */
    private void onTargetReached(int target){
    	this.activeTarget = target;
    	anchorHandle.view.setVisibility(View.GONE);
    	final View rightTab = rightTarget.view;
    	final View leftTab = leftTarget.view;
    	
        float destLeft = 0;
        float destLeftX = (float) ((leftTarget.view.getLeft() + leftTarget.view.getMeasuredWidth()) * 1.1);
		float destTop = 0;
		float destTopY = (float) ((leftTarget.view.getTop() + leftTarget.view.getMeasuredHeight()) * 1.1);
		
        // Only the drag axis keeps its distance and the other is zeroed, so both targets move
        // along that one axis.
        destLeftX = horizontal == true ? destLeft : destLeftX;
        destTopY = horizontal == false ? destTop : destTopY;
        
		TranslateAnimation animLeft = new TranslateAnimation(
            0,
            -destLeftX,
            0,
            -destTopY
        );
                
		animLeft.setDuration(200);
		animLeft.setFillAfter(true);
		
		leftTab.startAnimation(animLeft);
		animLeft.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.anticipate_interpolator));
		animLeft.setAnimationListener(resetTargetListener);
		
		TranslateAnimation animRight = new TranslateAnimation(
	            0,
	            destLeftX,
	            0,
	            destTopY
	    );
		
		animRight.setDuration(200);
		animRight.setFillAfter(true);
		
		rightTab.startAnimation(animRight);
		animRight.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.anticipate_interpolator));        
    }
    
    /**
     * 0 until a target is reached, then 1 for left or 2 for right; nothing in this class sets it
     * back.
     */
    int activeTarget = 0;
    
    /**
     * Synchronized so the lazy service lookup runs once; both the drag start and ACTION_UP use 30
     * ms.
     */
    private synchronized void vibrate(long duration) {
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(duration);
    }
    
    /**
     * Animates from 1.2x back to 1x around the view's centre. It is used when the anchor leaves a
     * target, undoing enlargeTarget. Fill-after keeps the final scale.
     */
    private static void shrinkTarget(final TabHandle tab) {
        final View target = tab.view;
        ScaleAnimation shrink = new ScaleAnimation(1.2f, 1.f, 1.2f, 1.f, target.getMeasuredWidth() / 2, target.getMeasuredHeight() / 2);
        shrink.setDuration(150);
        shrink.setFillAfter(true);
        tab.view.startAnimation(shrink);
    }
    
    // Moves the anchor back to the middle of the widget
    private void snapBack() {
    	
    	// The translation brings the anchor's centre to the container's centre on the drag axis.
    	// Example: container height 300, anchor top 40 and height 60 give 150 - 40 - 30 = 80, a
    	// move of 80 down.
    	int containerWidth = this.getMeasuredWidth();
        int containerHeight = this.getMeasuredHeight();
    	
    	int destLeft = 0;
        int destTop = 0;

        if (horizontal == true)
        {                                                               
            destTop = anchorHandle.view.getTop() < containerHeight / 2 ? 
                (containerHeight / 2 ) - anchorHandle.view.getTop() - anchorHandle.view.getMeasuredHeight() / 2 : 
                -anchorHandle.view.getTop() + (containerHeight / 2) - anchorHandle.view.getMeasuredHeight() / 2;                        
        }
        else
        {                                                                   
            destLeft = anchorHandle.view.getLeft() < containerWidth / 2? 
                (containerWidth / 2) - anchorHandle.view.getLeft() - anchorHandle.view.getMeasuredWidth() / 2 : 
                -anchorHandle.view.getLeft() + (containerWidth / 2) - anchorHandle.view.getMeasuredWidth() / 2;                      
        }
                        
        TranslateAnimation trans = new TranslateAnimation(0, destLeft, 0, destTop);
        trans.setDuration(200);
        // Fill-after is off, so the translation is dropped once it ends; this method leaves the
        // anchor's real offset from moveAnchor unchanged.
        trans.setFillAfter(false);
        trans.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.bounce_interpolator));
        anchorHandle.view.startAnimation(trans);
        trans.setAnimationListener(snapBackListener);
        return;
    }
    
    /**
     * Scales the target from 1x to 1.2x about its centre in 150 ms; fill-after holds the enlarged
     * size until shrinkTarget reverses it.
     */
    private static void enlargeTarget(final TabHandle tab) {
        final View target = tab.view;
        ScaleAnimation enlarge = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, target.getMeasuredWidth() / 2, target.getMeasuredHeight() / 2);
        enlarge.setDuration(150);
        enlarge.setFillAfter(true);
        tab.view.startAnimation(enlarge);
    }
    
    /**
     * Set by the three-argument constructor and used to load the interpolators; attrs and defStyle
     * are only stored.
     */
    Context context = null;
    private AttributeSet attrs = null;
    private int defStyle = 0;
    
    /**
     * Only flips the flag: placement follows on the next onLayout, and the drag axis on the next
     * move.
     */
    public final void setVertical() {
    	horizontal = false;
    }
    
    public final void setTriggerListener(TabTriggerListener listener) {
        triggerListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();
        
        anchorHandle.getHitRect(hitRect);
        final boolean isHit = hitRect.contains((int) eventX, (int) eventY);
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Log.w("DragingTab", "DOWN");
                if(isHit) {
                	vibrate(30);
                	touchActive = true;
                }
                break;
            }
        }
        return true;
    }
        
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each handle is placed by slot number; the anchor always uses slot 2, and the targets use
        // different slots per orientation.
        anchorHandle.layoutTab(l, t, r, b, 2);
        if(horizontal) {
            leftTarget.layoutTab(l, t, r, b, 4);
            rightTarget.layoutTab(l, t, r, b, 5);
        }        
        else    {
        	leftTarget.layoutTab(l, t, r, b, 1);
        	rightTarget.layoutTab(l, t, r, b, 3);
        }            
            
        // The rectangle spans from the left target's left and top edges to the right target's
        // right and bottom edges; a finger outside it ends the drag in onTouchEvent.
        bordersRect = (horizontal) ? new Rect(leftTarget.getLeftEdge(), leftTarget.getTopEdge(), rightTarget.getRightEdge(), rightTarget.getBottomEdge()) :
        			   new Rect(leftTarget.getLeftEdge(), leftTarget.getTopEdge(), rightTarget.getRightEdge(), rightTarget.getBottomEdge());        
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
                new RuntimeException("DragingTabstack:")
            );
        }
        
        anchorHandle.measureTab();
        leftTarget.measureTab();
        rightTarget.measureTab();
        
        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
    	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        float eventX = event.getX();
        float eventY = event.getY();
        
        int anchorX = anchorHandle.view.getLeft() + (anchorHandle.view.getMeasuredWidth() / 2);
        int anchorY = anchorHandle.view.getTop() + (anchorHandle.view.getMeasuredHeight() / 2);
        
        leftTarget.getHitRect(this.hitRect);
        boolean underLeftTarget = hitRect.contains(anchorX, anchorY);
        
        rightTarget.getHitRect(this.hitRect);
        boolean underRightTarget = hitRect.contains(anchorX, anchorY);
                
        // Uses the finger position, not the anchor, so the drag can end while the anchor is still
        // inside.
        boolean insideBorders = bordersRect.contains((int) eventX, (int) eventY);
        
        if (touchActive) {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                	
                    moveAnchor(eventX, eventY);
                    
                    // Leaving the borders ends the drag: a target flagged by an earlier move is
                    // chosen, left first; otherwise the anchor snaps back. The enter and leave
                    // checks below still run for this event.
                    if(!insideBorders) {
                    	Log.w("DragingTab", "mBordersRect=" + Boolean.toString(insideBorders));
                    	Log.w("DragingTab", "mIsAboveLeft=" + Boolean.toString(leftAboveTarget));
                    	Log.w("DragingTab", "mIsAboveRight=" + Boolean.toString(rightAboveTarget));
                        touchActive = false;
                        if(leftAboveTarget)
                        {                    	
                        	Log.w("DragingTab", "LEFT");
                        	onTargetReached(1);
                        }
                        else                   
                        {                   	
                        	if(rightAboveTarget)
                        	{
                        		Log.w("DragingTab", "RIGHT");
                        		onTargetReached(2);
                        	}                    	
                        	else
                        	{
                        		if(leftAboveTarget!=true && rightAboveTarget!=true)
                        		{
                        			snapBack();
                        		}                    		                    		
                        	}                    		
                        }                    	
                    }                                
                    
                    // Entering a target enlarges it once, and the flag stops a repeat on later
                    // moves; the else-if lets at most one target start enlarging per event.
                    if(underLeftTarget && !leftAboveTarget){                	
                    	Log.w("DragingTab", "under left (bottom)");
                    	leftAboveTarget = true;                	
                    	enlargeTarget(leftTarget);
                    }                 
                    else if (underRightTarget && !rightAboveTarget){
                    	Log.w("DragingTab", "under right (top)");
                        rightAboveTarget = true;
                        enlargeTarget(rightTarget);
                    }
                    
                    // Leaving a flagged target clears its flag and shrinks it back to 1x.
                    if(!underLeftTarget && leftAboveTarget) {
                    	Log.w("DragingTab", "out of left (bottom)");
                        leftAboveTarget = false;
                        shrinkTarget(leftTarget);
                    }
                    else if(!underRightTarget && rightAboveTarget){
                    	Log.w("DragingTab", "out of right (top)");
                    	rightAboveTarget = false;
                        shrinkTarget(rightTarget);
                    }
                    
                    break;

                case MotionEvent.ACTION_UP:
                    
                    Log.w("DragingTab", "UP");
                    vibrate(30);
                    touchActive = false;
                    
                    // On release the current overlap decides, not the flags; with no overlap the
                    // anchor snaps back only when neither flag is set.
                    if(underLeftTarget) {
                    	Log.w("DragingTab", "LEFT");
                    	onTargetReached(1);
                    }
                    else if(underRightTarget) {
                    	Log.w("DragingTab", "RIGHT");
                    	onTargetReached(2);
                    }                	
                    else {
                    	if(leftAboveTarget!=true && rightAboveTarget!=true)
                    	{
                    		snapBack();
                    	}	
                    }                                                        
                    
                    break;

                // The system took the gesture away: the drag ends and the anchor goes back.
                case MotionEvent.ACTION_CANCEL:
                    touchActive = false;
                    snapBack();
                    break;
            }  
        }
        // While the drag is active this returns true and keeps receiving the gesture. Otherwise
        // the base View handler decides, and for a view that is not clickable it returns false,
        // which stops delivery of the rest of the gesture.
        return touchActive || super.onTouchEvent(event);
    }    
}
