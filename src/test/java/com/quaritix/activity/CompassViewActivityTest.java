/*
 * Drives CompassViewActivity with fake orientation-sensor events and checks the letter and degree
 * shown for each heading. The shadow SensorManager gets an orientation sensor before the activity
 * is built. Each heading is then sent to the registered listeners, the main looper is advanced,
 * and the two text views are read back.
 */
package com.quaritix.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.quaritix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The compass letter bands: E and W win where they overlap S and N; exact edges fall to N and S. */
@RunWith(RobolectricTestRunner.class)
public class CompassViewActivityTest {

	@Test
	public void letterAndDegreesForEachHeading() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before setup so that the activity finds one to register with when it
		// starts.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		ActivityController<CompassViewActivity> controller = Robolectric.buildActivity(CompassViewActivity.class).setup();
		TextView letter = (TextView) controller.get().findViewById(R.id.compassview_textview_direction);
		TextView degrees = (TextView) controller.get().findViewById(R.id.compassview_textview_degree);
		// The pairs sit on both sides of each band edge: 22.5 still reads N but 23 reads E, and
		// 202.5 still reads S but 203 reads W.
		float[] headings = { 0f, 22.5f, 23f, 112.5f, 157.5f, 180f, 202.5f, 203f, 247.5f, 337.5f, 359.9f };
		// The degree text drops the fraction rather than rounding it, so 22.5 shows 22 and 359.9
		// shows 359.
		String[] expected = { "N 0", "N 22", "E 23", "E 112", "S 157", "S 180", "S 202", "W 203", "W 247", "N 337", "N 359" };
		for (int i = 0; i < headings.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { headings[i], 0f, 0f }).build());
			// Forty milliseconds of looper time lets anything the sensor callback posted or
			// scheduled run before the views are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			assertEquals("heading " + headings[i], expected[i], letter.getText() + " " + degrees.getText());
		}
		controller.pause().stop().destroy();
	}
}
