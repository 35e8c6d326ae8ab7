/*
 * A drag follows the finger in onTouchEvent, limited to the pages. On release the velocity picks
 * the previous or next page, or else the nearest one. snapToScreen starts a Scroller that
 * computeScroll advances frame by frame. onInterceptTouchEvent takes the touch from children once
 * it becomes a sideways drag. mCurScreen is the only page state, and it changes before the
 * animation ends.
 */
package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each one as wide and high as this view, and pages between them
 * with a horizontal swipe. The listener gets the index of the page snapped to.
 */
public class GuideScollLayout extends ViewGroup {

	/** Swipe speed in px/s above which the swipe turns the page whatever its distance. */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page last snapped to; it starts at 0.
	 */
	private int mCurScreen;
	private float mLastMotionX;
	private int mTouchSlop;
	private OnViewChangeListerner mOnViewChangeListener;

	public GuideScollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Every child gets exactly this view's size, whatever its own layout params say.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i covers x from i*width to (i+1)*width; at width 720, page 2 spans 1440 to 2160
			// and shows when scrollX is 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
	}

	public void SetOnViewChangeListener(OnViewChangeListerner listener) {
		mOnViewChangeListener = listener;
	}

	/**
	 * Scrolls to page whichScreen and reports it to the listener.
	 */
	private void snapToScreen(int whichScreen) {
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the distance in px, capped at 600 ms, so 200 px left to go takes
		// 400 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		invalidate();
		mCurScreen = whichScreen;
		mOnViewChangeListener.OnViewChange(mCurScreen);
	}

	/** Snaps to the page that shows more than half. */
	private void snapToDestination() {
		// Adding half a width rounds to the nearest page: at width 720, scrollX 400 gives 760 /
		// 720 = 1 and scrollX 300 gives 660 / 720 = 0.
		snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture over once it moves sideways past the touch slop, or at once while a
		// snap is still scrolling.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// That DOWN then reaches onTouchEvent, which aborts the scroll.
			return !mScroller.isFinished();
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				// Resets the anchor so the first move handled by onTouchEvent does not jump by the
				// slop.
				mLastMotionX = ev.getX();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			// A tracker lives from the first event this view handles until UP or CANCEL recycles
			// it.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// No dragging past the first or last page.
			int maxX = (getChildCount() - 1) * getWidth();
			// Three pages at width 720 give maxX 1440.
			int newX = Math.max(0, Math.min(getScrollX() + deltaX, maxX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give px per second, the unit of SNAP_VELOCITY; a positive velocity is
			// a rightward swipe, which goes back a page.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Slow swipes, and fast ones at the first or last page, settle on the nearest
				// page.
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Consumes every event so the gesture stays with this view through UP.
		return true;
	}
}
