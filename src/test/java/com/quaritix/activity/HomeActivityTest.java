package com.quaritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;
import com.quaritix.view.CountdownPopuWindow;
import com.quaritix.view.SafetyPopuWindow;
import com.quaritix.view.SosPopuWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** HomeActivity, the activity-based home screen, opened by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * Holds whichever activity the test built, so that tearDown can run its remaining lifecycle;
	 * it stays null if setup failed.
	 */
	private ActivityController<HomeActivity> controller;

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// BeidouHandler is a singleton, so a link left open would carry over into the next test.
		BeidouHandler.getInstance().disConnectBle();
		// the refresh loop is one per process (a static flag); end it so a later HomeActivity starts its own
		Field refreshing = HomeActivity.class.getDeclaredField("isRefreshing");
		refreshing.setAccessible(true);
		// The field is static, so the get and set target is null rather than an instance.
		refreshing.set(null, false);
	}

	/** Idles the main looper (timers, heartbeat) and lets the one-second refresh thread post, until done. */
	private static void runUntil(Callable<Boolean> done) throws Exception {
		// At most 40 rounds of 500 ms of looper time plus 100 ms of real sleep, which is about 20
		// s simulated and 4 s wall time, before giving up without failing.
		for (int i = 0; i < 40 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The real sleep gives the background refresh thread time to post its work to the main
			// looper.
			Thread.sleep(100);
		}
		// One last idle runs anything posted during the final sleep, so the assertion after the
		// call sees it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private static PopupWindow latestPopup() {
		// The popup is looked up through the application's shadow, so it is found whichever view
		// showed it.
		return shadowOf(MainApp.getInstance()).getLatestPopupWindow();
	}

	@Test
	public void connectsShowsBoxGpsCompassPopupsRowsAndDisconnects() throws Exception {
		SensorManager sensors = (SensorManager) MainApp.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The orientation sensor is registered before the activity is built so that its listener
		// is attached.
		shadowOf(sensors).addSensor(orientation);
		BoxStandIn box = new BoxStandIn();
		controller = Robolectric.buildActivity(HomeActivity.class,
				new Intent(MainApp.getInstance(), HomeActivity.class)).setup();
		HomeActivity home = controller.get();

		// first-run guide, step 1 (HomeActivity passes no HomeFragment)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow guide = latestPopup();
		assertTrue(guide.isShowing());
		guide.getContentView().findViewById(R.id.guidestep_imageview_iknow1).performClick();
		assertFalse(guide.isShowing());

		// connect: scan list -> pick the box -> heartbeat fills the panel
		home.findViewById(R.id.home_button_connect).performClick();
		assertEquals(1, box.advertise());
		shadowOf(Looper.getMainLooper()).idle();
		// The scan dialog's list is not reached by id, so findList searches its decor view for the
		// first ListView.
		ListView devices = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(devices).performItemClick(0);
		// Waits up to 2000 ms of real time for the box to see a connect request from the picked
		// row.
		assertTrue(box.awaitConnectRequest(2000));
		// The power reading is the last field to arrive, so waiting for "80 %" means the heartbeat
		// has been handled.
		runUntil(() -> text(R.id.home_textview_boxPower).equals("80 %"));
		assertEquals("盒子已连接", text(R.id.home_textview_boxconnectstate));
		assertEquals("20180001", text(R.id.home_textview_boxSerialNumber));
		assertEquals("60 s", text(R.id.home_textview_freq));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_layout_function).getVisibility());

		// safety, SOS and partner popups
		home.findViewById(R.id.home_button_saysafe).performClick();
		assertTrue(latestPopup() instanceof SafetyPopuWindow && latestPopup().isShowing());
		assertEquals("发送", ((SafetyPopuWindow) latestPopup()).sendSafetyMsgButton.getText().toString());
		latestPopup().dismiss();
		home.findViewById(R.id.home_button_saysos).performClick();
		assertTrue(latestPopup() instanceof SosPopuWindow && latestPopup().isShowing());
		latestPopup().dismiss();
		// The partner countdown opens on a long press, not a plain click.
		home.findViewById(R.id.home_button_getpartner).performLongClick();
		assertTrue(latestPopup() instanceof CountdownPopuWindow && latestPopup().isShowing());
		latestPopup().dismiss();

		// GPS fix (below sea level) and compass heading
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// 116.4 degrees is shown as 116°24'0", because 0.4 × 60 gives 24 minutes and no seconds.
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		// A negative altitude is kept as it is and shown as "-5.0 m".
		fix.setAltitude(-5);
		// 10 m/s × 3.6 gives the 36.0 km/h expected below.
		fix.setSpeed(10f); // metres a second
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
				.setValues(new float[] { 90f, 0f, 0f }).build());
		// Two seconds of looper time let the location and sensor updates reach the panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("116°24'0\"", text(R.id.home_textview_longitude));
		assertEquals("-5.0 m", text(R.id.home_textview_altitude));
		assertEquals("36.0 km/h", text(R.id.home_textview_speed));
		assertEquals("E", text(R.id.home_textview_direction));
		assertEquals("90", text(R.id.home_textview_degree));

		// the rows open the other screens of this version
		home.findViewById(R.id.home_layout_mymessage).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the row
		// clicked just before it.
		assertEquals(MessageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.home_layout_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// disconnect through the dialog: the connect button stays on screen while connected
		assertTrue(home.findViewById(R.id.home_button_connect).isShown());
		home.findViewById(R.id.home_button_connect).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定断开蓝牙?", shadowOf(ask).getMessage().toString());
		// Confirming starts the disconnect; runUntil then waits for the panel's state text to
		// change.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> text(R.id.home_textview_boxconnectstate).equals("盒子未连接"));
		assertEquals("盒子未连接", text(R.id.home_textview_boxconnectstate));
		assertFalse(box.isLinked());
	}

	/**
	 * A HomeActivity built again after one was destroyed (a rotation) refreshes its own panel, asks
	 * for the position only while in front, and starts with every location provider off.
	 */
	@Test
	public void rebuiltScreenRefreshesAndListensForLocationOnlyInFront() throws Exception {
		LocationManager lm = (LocationManager) MainApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Intent intent = new Intent(MainApp.getInstance(), HomeActivity.class);
		controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		// One location listener is registered while the screen is resumed, none while it is
		// paused, and one again after resume.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		controller.resume();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();

		// Setting the connect flag directly lets the rebuilt screen's refresh loop show
		// "connected" without a box.
		MainApp.getInstance().isBeidouConnectNormal = true;
		// With every provider disabled the screen must still build and refresh.
		shadowOf(lm).setLocationEnabled(false);
		controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		runUntil(() -> text(R.id.home_textview_boxconnectstate).equals("盒子已连接"));
		assertEquals("盒子已连接", text(R.id.home_textview_boxconnectstate));
		// The flag is cleared so that later code does not see a link that is not there.
		MainApp.getInstance().isBeidouConnectNormal = false;
	}

	/**
	 * Depth-first search that returns the first ListView found, or null if the tree has none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView l = findList(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}
}
