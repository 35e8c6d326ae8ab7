package com.quaritix.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A clickable text row, as used for the choices of a dialog. Without padding or background from
 * the layout it gets a default padding and a grey pressed state.
 */
public class MyTextViewCell extends TextView {

	public MyTextViewCell(Context context) {
		this(context, null);
	}

	public MyTextViewCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyTextViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
		}
		if (getBackground() == null) {
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x22000000));
			background.addState(new int[0], new ColorDrawable(0x00000000));
			setBackground(background);
		}
	}
}
