package com.quaritix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass dial. Its image is drawn turned by the last angle given to updateDirection; without
 * an image it draws a plain dial (a circle with an N mark).
 */
public class CompassView extends ImageView {

	private float mDirection;
	private Paint paint;

	public CompassView(Context context) {
		this(context, null);
	}

	public CompassView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
		canvas.save();
		canvas.rotate(mDirection, getWidth() / 2f, getHeight() / 2f);
		if (getDrawable() != null) {
			super.onDraw(canvas);
		} else {
			drawDial(canvas);
		}
		canvas.restore();
	}

	private void drawDial(Canvas canvas) {
		float density = getResources().getDisplayMetrics().density;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - 2 * density;
		if (radius <= 0) {
			return;
		}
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
	}
}
