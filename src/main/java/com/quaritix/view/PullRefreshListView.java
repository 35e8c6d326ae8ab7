/*
 * Adds pull-to-refresh to a ListView. The constructor installs a text header, and
 * dispatchTouchEvent follows every touch, starting a pull only while the first row sits at the
 * top. During a pull, the header switches between the pull and release prompts by distance.
 * Lifting past threshold calls the listener, and the release prompt stays until onRefreshComplete
 * resets it. startY is the state the touch events share.
 */
package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header row (so adapter data index = list position - 1). Pulling down at the
 * top of the list past a threshold and releasing calls OnRefreshListener.onRefresh().
 */
public class PullRefreshListView extends ListView {

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";

	private TextView headerView;
	private OnRefreshListener refreshListener;
	/** Pull distance in px that starts a refresh. */
	private float threshold;
	/** y where the pull began, or -1 while not pulling. */
	private float startY = -1;

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// 60 dp in pixels: at density 2.0 a pull must go beyond 120 px.
		threshold = 60 * density;
		headerView = new TextView(context);
		headerView.setText(TEXT_PULL);
		headerView.setGravity(Gravity.CENTER);
		int pad = (int) (8 * density);
		headerView.setPadding(0, pad, 0, pad);
		// Not selectable, so the header takes no clicks or long clicks.
		addHeaderView(headerView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Ends a refresh (the listener calls it from onRefresh): the header shows the pull prompt again.
	 */
	public void onRefreshComplete() {
		headerView.setText(TEXT_PULL);
	}

	private boolean isAtTop() {
		// At the top when adapter position 0 is visible and its view is not scrolled above the top
		// padding; an empty list also counts.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	// Tracked here rather than in onTouchEvent, so the pull is seen even when a row takes the
	// down event.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull can start mid-gesture: a touch that began lower and scrolled the list back to
			// the top measures from this move's y.
			if (startY < 0 && isAtTop()) {
				startY = ev.getY();
			}
			if (startY >= 0) {
				headerView.setText(ev.getY() - startY > threshold ? TEXT_RELEASE : TEXT_PULL);
			}
			break;
		case MotionEvent.ACTION_UP:
			// After a successful pull the header keeps TEXT_RELEASE; only onRefreshComplete puts
			// the pull prompt back.
			if (startY >= 0 && ev.getY() - startY > threshold) {
				refreshListener.onRefresh();
			} else {
				headerView.setText(TEXT_PULL);
			}
			startY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			headerView.setText(TEXT_PULL);
			startY = -1;
			break;
		}
		// The event is always passed on, so the list still scrolls and rows still get clicks
		// during a pull.
		return super.dispatchTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
