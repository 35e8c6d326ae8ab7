/*
 * Extends ScrollView to report its vertical offset to a single listener, both during touch and
 * while the view keeps moving after the finger lifts. onTouchEvent reports and records the offset
 * on every touch event. ACTION_UP starts a handler loop that re-posts every 5 ms while the offset
 * keeps changing.
 */
package com.quaritix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollview extends ScrollView {

	private OnScrollListener onScrollListener;
	private int lastScolly;

	public MyScrollview(Context context) {
		this(context, null);
	}

	public MyScrollview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Polls the scroll position until it stops changing after the finger is lifted
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int scrollY = MyScrollview.this.getScrollY();
			// Example: with lastScolly at 100 and polls reading 150, 180, 180, the listener gets
			// 150, 180 and then 180 again, and polling stops.
			if (lastScolly != scrollY) {
				lastScolly = scrollY;
				handler.sendMessageDelayed(handler.obtainMessage(), 5);
			}
			if (onScrollListener != null) {
				onScrollListener.onScroll(scrollY);
			}

		};
	};

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		public void onScroll(int scrollY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(lastScolly = this.getScrollY());
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Only ACTION_UP starts polling.
			handler.sendMessageDelayed(handler.obtainMessage(), 5);
			break;
		}
		return super.onTouchEvent(ev);
	}

}
