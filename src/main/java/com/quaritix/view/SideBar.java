/*
 * Draws the 27 index letters in equal vertical slots and maps touches to a slot. onTouchEvent
 * turns the finger's y into a slot index, reports each change of slot to the listener, shows the
 * letter in the dialog TextView and redraws with it highlighted. Lifting or cancelling clears the
 * highlight and hides the dialog. setTextView and setOnTouchingLetterChangedListener must both be
 * called before the first touch, because onTouchEvent uses them directly.
 */
package com.quaritix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z and # index bar beside the contact list. Touching it reports the letter under the finger
 * and shows it in the dialog TextView until the finger is lifted.
 */
public class SideBar extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** Index of the letter being touched, or -1. */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float maxTextSize;
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 sp is only the cap on letter size; onDraw shrinks letters when the slots are smaller.
		maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * @param mTextDialog shows the touched letter; it is made VISIBLE while touching and GONE after.
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.onTouchingLetterChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float singleHeight = (float) getHeight() / LETTERS.length;
		// Letters fill at most 80% of a slot: a 540 px bar has 20 px slots, so the text size is
		// min(cap, 16 px).
		paint.setTextSize(Math.min(maxTextSize, singleHeight * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
			paint.setFakeBoldText(i == choose);
			// Baseline that centres the letter in its slot.
			float y = singleHeight * i + singleHeight / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			mTextDialog.setVisibility(View.GONE);
			return true;
		}
		// Slot from y: on a 540 px bar, y = 450 gives 450 / 540 * 27 = 22.5, truncated to 22, the
		// letter W. A finger beyond either end gives an index outside 0..26 (a small negative y
		// still truncates to 0), and the check below skips it.
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		// Comparing with choose makes a drag report each letter once instead of on every move.
		if (c != choose && c >= 0 && c < LETTERS.length) {
			onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
			mTextDialog.setText(LETTERS[c]);
			mTextDialog.setVisibility(View.VISIBLE);
			choose = c;
			invalidate();
		}
		// Returning true for the down event keeps the moves and the up of the same gesture coming
		// to this view.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
