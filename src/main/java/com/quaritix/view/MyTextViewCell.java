/*
 * Gives a TextView a background that turns translucent grey while pressed and stays transparent
 * otherwise, built in code so an inflated cell needs no drawable resource.
 */
package com.quaritix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text row, as used for the choices of a dialog: grey while pressed.
 */
public class MyTextViewCell extends TextView {

	public MyTextViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x22000000));
		// An empty state set matches every state, and StateListDrawable uses the first entry that
		// matches, so this entry must come after the pressed one.
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		setBackground(background);
	}
}
