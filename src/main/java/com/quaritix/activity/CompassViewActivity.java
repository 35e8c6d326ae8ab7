package com.quaritix.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.quaritix.R;
import com.quaritix.view.CompassView;

//指南针
public class CompassViewActivity extends BaseActivity implements
		View.OnClickListener {

	private CompassView compassImageView;
	private TextView directionTextView;
	private TextView degreeTextView;
	private AccelerateInterpolator mInterpolator;
	private boolean mStopDrawing;
	private Sensor mOrientationSensor;
	private float mDirection;
	private float mTargetDirection;
	private SensorManager mSensorManager;
	/**
	 * Threshold in degrees per frame that picks the slower or faster easing factor below.
	 */
	private final float MAX_ROATE_DEGREE = 1.0f;
	protected final Handler mHandler = new Handler();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_compass_view;
	}

	@Override
	protected void initViews() {
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		compassImageView = (CompassView) findViewById(R.id.compassview_imageview_compass);
		directionTextView = (TextView) findViewById(R.id.compassview_textview_direction);
		degreeTextView = (TextView) findViewById(R.id.compassview_textview_degree);
		compassImageView.setOnClickListener(this);
		mDirection = 0.0f;
		mTargetDirection = 0.0f;
		mInterpolator = new AccelerateInterpolator();
		// Drawing stays off until onResume starts the update loop.
		mStopDrawing = true;
		initServer();
	}

	@Override
	protected void initDatas() {

	}

	@Override
	protected void showContent() {

	}

	private void initServer() {
		// The device may lack this sensor. The result is then null, no listener is registered, and
		// the target stays at 0.
		mOrientationSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	/**
	 * Update direction that the compass pointe to.
	 */
	private void updateDirection() {
		// The target holds the negated azimuth, so negating it again recovers the heading in 0 to
		// 360. For example, a heading of 90 gives a target of 270 and is shown as "E". E and W are
		// tested before S, so 150 shows "E". An exact boundary such as 22.5 falls through to "N".
		float heading = normalizeDegree(mTargetDirection * -1.0f);
		if (heading > 22.5f && heading < 157.5f) {
			directionTextView.setText("E");
		} else if (heading > 202.5f && heading < 337.5f) {
			directionTextView.setText("W");
		} else if (heading > 112.5f && heading < 247.5f) {
			directionTextView.setText("S");
		} else if (heading < 67.5f || heading > 292.5f) {
			directionTextView.setText("N");
		}
		int degree = (int) heading;
		degreeTextView.setText(String.valueOf(degree));
	}

	private float normalizeDegree(float degree) {
		// Java's % keeps the sign of the dividend. Adding 720 first keeps results in 0 to 360 for
		// inputs down to -720; for example, -90 becomes 630 % 360 = 270.
		return (degree + 720) % 360;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != mOrientationSensor) {
			mSensorManager.registerListener(mOrientationSensorEventListener,
					mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		mStopDrawing = false;
		// Redraw every 20 ms, about 50 frames per second.
		mHandler.postDelayed(mCompassViewUpdater, 20);
	}

	/**
	 * Stop drawing compass. Should only be called when the compass is no longer
	 * visible on the screen, eg. in Activity.onPause().
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mStopDrawing = true;
		if (null != mOrientationSensor) {
			mSensorManager.unregisterListener(mOrientationSensorEventListener);
		}
	}

	protected Runnable mCompassViewUpdater = new Runnable() {
		@Override
		public void run() {
			if (compassImageView != null && !mStopDrawing) {
				if (mDirection != mTargetDirection) {

					// calculate the short routine
					float to = mTargetDirection;
					// This takes the short way round. Going from 350 to 10, the gap is -340, so
					// the target becomes 370 and the dial turns +20.
					if (to - mDirection > 180) {
						to -= 360;
					} else if (to - mDirection < -180) {
						to += 360;
					}

					// limit the max speed to MAX_ROTATE_DEGREE
					float distance = to - mDirection;
					// The clamped distance only selects the factor. The step is the full gap times
					// 0.4² = 0.16 when more than one degree away, else 0.3² = 0.09; a 20-degree
					// gap moves 3.2.
					if (Math.abs(distance) > MAX_ROATE_DEGREE) {
						distance = distance > 0 ? MAX_ROATE_DEGREE
								: (-1.0f * MAX_ROATE_DEGREE);
					}

					// need to slow down if the distance is short
					mDirection = normalizeDegree(mDirection
							+ ((to - mDirection) * mInterpolator
									.getInterpolation(Math.abs(distance) > MAX_ROATE_DEGREE ? 0.4f
											: 0.3f)));
					compassImageView.updateDirection(mDirection);
				}

				updateDirection();
				// The loop reschedules itself only while drawing. onPause stops the chain and
				// onResume starts a new one.
				mHandler.postDelayed(mCompassViewUpdater, 20);
			}
		}
	};

	/**
	 * #mTargetDirection is calculated in this listener, and #mDirection
	 * approaches #mTargetDirection in #mCompassViewUpdater.
	 */
	private SensorEventListener mOrientationSensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0] is the azimuth. It is negated so the dial turns opposite to the heading.
			float direction = event.values[0] * -1.0f;
			mTargetDirection = normalizeDegree(direction);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	public void onClick(View view) {

	}
}
