/*
 * Draws a turning dial. updateDirection stores an angle and invalidates the view. onDraw rotates
 * the canvas about the centre by that angle, draws the circle and the N, then restores the canvas.
 */
package com.quaritix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass dial, a circle with an N mark, drawn turned by the last angle given to
 * updateDirection.
 */
public class CompassView extends ImageView {

	private float mDirection;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param direction the dial's clockwise rotation in degrees. Callers pass the heading negated,
	 *            so the dial turns against the heading and its N keeps pointing north.
	 */
	public void updateDirection(float direction) {
		mDirection = direction;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Leaves 2 dp so the stroke, half of which lies outside the path, stays inside the view; a
		// 100 px square at density 2 gives 50 - 4 = 46 px.
		float radius = Math.min(cx, cy) - 2 * density;
		canvas.save();
		canvas.rotate(mDirection, cx, cy);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(radius / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		// The N sits inside the top of the circle.
		canvas.drawText("N", cx, cy - radius + 4 * density - paint.ascent(), paint);
		canvas.restore();
	}
}
