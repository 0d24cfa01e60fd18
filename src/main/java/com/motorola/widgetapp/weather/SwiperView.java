package com.motorola.widgetapp.weather;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * This class implements a scrolling screen; it allows
 * horizontal scrolling or paging between a range of
 * panels.
 */
public class SwiperView extends ViewGroup {
    static final String TAG = SwiperView.class.getSimpleName();

    /**
     * Panel indices match child order; sInvalidPanel (-1) means none.
     */
    protected int mCurrentPanel = sInvalidPanel;
    protected int mDefaultPanel = sInvalidPanel;
    /**
     * Holds the snap target while an animation runs. computeScroll commits it to mCurrentPanel and
     * clears it.
     */
    protected int mNextPanel = sInvalidPanel;

    protected float mLastMotionX;
    protected float mLastMotionY;
    protected boolean mAllowLongPress;
    
    protected VelocityTracker mVelocityTracker;
    protected Scroller mScroller;
    
    protected boolean mScrolling = false;
    protected int mMarginWidth;
    protected int mMarginHeight;
    protected int mGapWidth;
    
    /**
     * Horizontal stride between panels, equal to child width plus gap. With width 480, margin 20
     * and gap 10, each child is 440 wide, the stride is 450, and panel 2 sits at scrollX 900.
     */
    protected int mScreenWidth;
    
    private static final int sInvalidPanel = -1;
    /**
     * Pixels per second, because the velocity is computed with units of 1000.
     */
    private static final int sSnapVelocity = 150;

    /**
     * Interface definition for a listener to be invoked when the
     * currently-visible panel changes, or when a swipe
     * operation is canceled or completed.
     */
    public interface OnSwipeListener {
        /**
         * Invoked whenever the SwiperView begins changing panels.
         */
        public void onSwipeStart();
        
        public void onSwipeScrollSettled();
        
        public void onSwipeCompleted();

        public void onSwipeCancelled();
    }
    
    protected OnSwipeListener mOnSwipeListener;

    /** {@inheritDoc} */
    public SwiperView(Context context) {
        super(context);
        init();
    }

    /** {@inheritDoc} */
    public SwiperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        mScroller = new Scroller(getContext());
        mMarginWidth = 0;
        mMarginHeight = 0;
        mGapWidth = 0;
    }

    public int getDisplayPanel() {
        // During a snap this returns the target panel, not the one being left.
        return (mNextPanel != sInvalidPanel) ? mNextPanel : mCurrentPanel;
    }
    
    /**
     * Gets the index of the currently-showing panel
     * @return Index of currently-showing panel
     */
    public int getCurrentPanel() {
        return mCurrentPanel;
    }

    /**
     * Sets the current displayed panel
     * @param which Index of panel to show
     */
    public void setCurrentPanel(int which) {
        int numPanels = getChildCount();
        // With no children both clamps apply and the index ends up -1.
        if (which < 0) which = 0;
        if (which >= numPanels) which = numPanels - 1;
        mCurrentPanel = which;
        // Jumps without animation and fires no listener callback.
        scrollTo(mScreenWidth * which, 0);
        invalidate();
    }
    
    /**
     * Sets index of panel to show by default
     * @param which Index of default panel
     */
    public void setDefaultPanel(int which) {
        mDefaultPanel = which;
    }

    /**
     * Gets index of panel to show by default
     * @return Index of default panel
     */
    public int getDefaultPanel() {
        return mDefaultPanel;
    }
    
    /**
     * Queries whether the default panel is showing
     * @return true if default panel in showing, false otherwise
     */
    public boolean isDefaultPanelShowing() {
        return mCurrentPanel == mDefaultPanel;
    }
    
    public void moveToDefaultPanel() {
        snapToPanel(mDefaultPanel);
    }
    
    /**
     * Gets the width of the left and right panel margins, in px
     * @return width of left and right margins, in px
     */
    public int getMarginWidth() {
        return mMarginWidth;
    }
    
    /**
     * Sets the width of the left and right panel margins, in px
     * @param width  width of left and right margins, in px
     */
    public void setMarginWidth(int width) {
        mMarginWidth = width;
    }

    /**
     * Gets the height of the top panel margin, in px
     * @return height of top panel margin, in px
     */
    public int getMarginHeight() {
        return mMarginHeight;
    }
    
    /**
     * Sets the height of the top panel margin, in px
     * @param height  height of top margin, in px
     */
    public void setMarginHeight(int height) {
        mMarginHeight = height;
    }
    
    /**
     * Gets distance to separate each panel horizontally
     * @return Distance to separate each panel horizontally, in px
     */
    public int getGapWidth() {
        return mGapWidth;
    }
    
    /**
     * Sets distance to separate each panel horizontally
     * @param width Distance to separate each panel horizontally, in px
     */
    public void setGapWidth(int width) {
        mGapWidth = width;
    }

    /**
     * Adds a panel at the end of the panel list.
     * @param v The view to add
     */
    public void addPanel(View v) {
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(v, lp);
    }

    /**
     * Inserts a panel into the panel list.
     * @param v The view to add
     * @param location Index to add panel at
     */
    public void insertPanel(View v, int location) {
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        addView(v, location, lp);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        // Margins are taken off both sides horizontally but only at the top vertically. With a
        // width of 480 and a margin of 20, each child is 440 wide.
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec) - (mMarginWidth * 2);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec) - (mMarginHeight);

        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth,
                MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(screenHeight,
                MeasureSpec.EXACTLY);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        
        // Re-scrolls after every measure so the current panel stays aligned when the size or gap
        // changes.
        mScreenWidth = mGapWidth + screenWidth;
        scrollTo(mCurrentPanel * mScreenWidth, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = mMarginWidth;
        int childTop = mMarginHeight;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children take no horizontal slot.
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                int childRight = childLeft + childWidth;

                child.layout(childLeft, childTop, childRight, childTop + childHeight);
                child.setClickable(true);
                
                childLeft += childWidth + mGapWidth;
            }
        }       
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If no default is set, the middle child is used: 5 children give 2, and 4 children also
        // give 2. The choice is made at attach time, so children added later do not change it.
        if (mDefaultPanel == sInvalidPanel) {
            mDefaultPanel = getChildCount() / 2;
        }
        mCurrentPanel = mDefaultPanel;
    }

    /** {@inheritDoc} */
    @Override
    public void computeScroll() {
        // While the scroller runs, the view follows it. Once it stops, a pending target becomes
        // the current panel.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextPanel != sInvalidPanel) {
            // The scroller isn't scrolling, we've just finished animating to a new panel
            mCurrentPanel = mNextPanel;
            mNextPanel = sInvalidPanel;
            setChildrenDrawnWithCacheEnabled(false);
            // The settled callback is skipped if a new drag began. It is posted, so it runs after
            // this draw pass.
            if (!mScrolling && mOnSwipeListener != null) {
                 Runnable r = new Runnable() {
                    public void run() {
                        mOnSwipeListener.onSwipeScrollSettled();
                    }
                };    
                 post(r);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        int index = indexOfChild(child);
        // Snaps to the child's panel when the child is off-panel or a snap is still running.
        // Returns true only when a snap is started.
        if (index != mCurrentPanel || !mScroller.isFinished()) {
            snapToPanel(index);
            return true;
        }
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // During a snap, focus goes to the target panel.
        int focusablePanel = (mNextPanel != sInvalidPanel) ? mNextPanel : mCurrentPanel;
        // While the panels are rebuilt the index may point past them, and nothing takes focus.
        View panel = getChildAt(focusablePanel);
        if (panel != null) {
            panel.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // D-pad moves past the edge of focus switch panels. At the first or last panel the move
        // falls through to the default handling.
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentPanel > 0) {
                snapToPanel(mCurrentPanel - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentPanel < getChildCount() - 1) {
                snapToPanel(mCurrentPanel + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    /** {@inheritDoc} */
    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        // add views for the current panel
        getChildAt(mCurrentPanel).addFocusables(views, direction);

        // add left views for left direction
        if (direction == View.FOCUS_LEFT) {
            // Only the current panel and the neighbour in the direction of travel offer
            // focusables, so a focus search can cross at most one panel.
            if (mCurrentPanel > 0) {
                getChildAt(mCurrentPanel - 1).addFocusables(views, direction);
            }
        // add right views for right direction
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentPanel < getChildCount() - 1) {
                getChildAt(mCurrentPanel + 1).addFocusables(views, direction);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*
         * Shortcut the most recurring case: the user is in the dragging
         * state and he is moving his finger.  We want to intercept this
         * motion.
         */
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && mScrolling) {
            return true;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = x;
                mLastMotionY = y;
                mAllowLongPress = true;
                // A touch during a running snap counts as a drag at once, so the finger catches
                // the moving panel.
                mScrolling = !mScroller.isFinished();
                if (mScrolling && mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeStart();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling) {
                    final int xDiff = (int) Math.abs(x - mLastMotionX);
                    final int yDiff = (int) Math.abs(y - mLastMotionY);

                    // Only horizontal motion past the touch slop starts a drag. Vertical motion
                    // past the slop only cancels the long press.
                    boolean xMoved = xDiff > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    boolean yMoved = yDiff > ViewConfiguration.get(getContext()).getScaledTouchSlop();

                    if (xMoved || yMoved) {
                        if (xMoved) {
                            // Scroll if the user moved far enough along the X axis
                            mScrolling = true;
                            enableChildrenCache();
                            if (mOnSwipeListener != null) {
                                mOnSwipeListener.onSwipeStart();
                            }
                        }
                        // Either way, cancel any pending longpress
                        if (mAllowLongPress) {
                            mAllowLongPress = false;
                            getChildAt(mCurrentPanel).cancelLongPress();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag
                clearChildrenCache();
                mScrolling = false;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCancelled();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }

        // Returning true routes the rest of the gesture to onTouchEvent.
        return mScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stops any snap in progress so the drag starts from the current scroll position.
                if (!mScroller.isFinished()){
                    mScroller.abortAnimation();
                }
                
                float x = ev.getX();
                mLastMotionX = x;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mScrolling) {
                    final float x = ev.getX();
                    // A positive delta means the finger moved left, so the content scrolls toward
                    // later panels.
                    int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;

                    if (deltaX < 0) {
                        if (getScrollX() > 0) {
                            // Clamped so scrollX never goes below 0.
                            scrollBy(Math.max(-getScrollX(), deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        // Limits scrolling to the last panel. With 3 panels, stride 480, no margin
                        // and no gap, the last right edge is 1440, and at scrollX 960 there is
                        // 1440 − 960 − 480 = 0 left to scroll.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight()
                            - getScrollX() - mScreenWidth;
                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mScrolling) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    velocityTracker.computeCurrentVelocity(1000);

                    int velocityX = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();

                    // Example: vy 800 with vx 300 gives 800 > 600, so the horizontal fling is
                    // ignored.
                    if (Math.abs(velocityY) > Math.abs(velocityX) * 2) {
                        // Ignore velocity when the swipe is more vertical than horizontal
                        velocityX = 0;
                    }

                    // A fling faster than sSnapVelocity moves exactly one panel however far the
                    // drag went. Slower releases snap to the nearest panel.
                    if (velocityX > sSnapVelocity &&
                            mCurrentPanel > 0) {
                        snapToPanel(mCurrentPanel - 1);
                    } else if (velocityX < -sSnapVelocity &&
                            mCurrentPanel < getChildCount() - 1) {
                        snapToPanel(mCurrentPanel + 1);
                    } else {
                        snapToDestination();
                    }

                    if (mOnSwipeListener != null) {
                        // Fires right after the snap starts, not when it ends.
                        // onSwipeScrollSettled marks the end.
                        mOnSwipeListener.onSwipeCompleted();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }

                    // Cleared here so computeScroll reports the settle when the snap animation
                    // finishes.
                    mScrolling = false;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeCancelled();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mScrolling = false;
                break;
        }

        return true;
    }

    /**
     * Called at drag start and at snap; both hooks do nothing here.
     */
    public void enableChildrenCache() {
    }

    public void clearChildrenCache() {
    }
    
    protected void snapToDestination() {
        final int screenWidth = mScreenWidth;
        // Rounds to the nearest panel: with a stride of 450, scrollX 700 gives (700 + 225) / 450 =
        // 2, and scrollX 600 gives 1.
        final int whichPanel = (getScrollX() + (screenWidth / 2)) / screenWidth;
        snapToPanel(whichPanel);
    }

    protected void snapToPanel(int whichPanel) {
        enableChildrenCache();

        boolean changingPanels = whichPanel != mCurrentPanel;

        mNextPanel = whichPanel;

        View focusedChild = getFocusedChild();
        // Focus is dropped from the outgoing panel so it doesn't stay on an off-screen view.
        if (focusedChild != null && changingPanels && focusedChild == getChildAt(mCurrentPanel)) {
            focusedChild.clearFocus();
        }

        final int newX = whichPanel * mScreenWidth;
        final int delta = newX - getScrollX();
        // The snap takes 2 ms per pixel, so 450 px lasts 900 ms. A zero delta finishes at once,
        // and computeScroll then commits the target.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        invalidate();
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart();
        }
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }
    
    public void scrollUp() {
    } 
    
    public void scrollDown() {
    }
    
    public void scrollLeft() {
        // Ignored while a snap is pending or animating, so repeated calls move at most one panel
        // per animation.
        if (mNextPanel == sInvalidPanel && mCurrentPanel > 0 && mScroller.isFinished()) {
            snapToPanel(mCurrentPanel - 1);
        }
    }
    
    public void scrollRight() {
        if (mNextPanel == sInvalidPanel && mCurrentPanel < getChildCount() - 1 && mScroller.isFinished()) {
            snapToPanel(mCurrentPanel + 1);
        }
    }
}
