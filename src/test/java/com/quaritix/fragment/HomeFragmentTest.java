/*
 * Checks Home's location and compass display and its first-run flows on the main tab under
 * Robolectric. A GPS fix is pushed through the shadow LocationManager, and then both the panel and
 * the MainApp fields are read back. Orientation events go through a shadow sensor registered in
 * setUp, first to Home and then to the compass screen opened from it. The other tests check that
 * location updates are asked for only while the screen is resumed, that a rebuilt screen's panel
 * refreshes, and that the step guide, the GPS prompt and the first box connection come in order
 * and only once.
 */
package com.quaritix.fragment;

import static org.junit.Assert.*;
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
import com.quaritix.activity.CompassViewActivity;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;
import com.quaritix.util.SunRiseSet;
import com.quaritix.view.BleLinkPopupwindow;
import com.quaritix.view.GuideStpePopuWinodow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/** Home's GPS panel and compass, its first-run step guide and GPS-off prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private ActivityController<MainTabActivity> main;
	private ActivityController<CompassViewActivity> compass;
	/**
	 * An orientation sensor added in setUp so the screens can find one; turn sends its events.
	 */
	private Sensor orientation;

	@Before
	public void setUp() {
		// Added before any activity is built, so the screens can register listeners on it.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager) MainApp.getInstance().getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
		BeidouHandler.agentListeners.clear();
		// Starts with no link, so no connection state from an earlier test shows on Home.
		BeidouHandler.getInstance().disConnectBle();
	}

	@After
	public void tearDown() throws Exception {
		BeidouHandler.getInstance().disConnectBle();
		MainApp.getInstance().isRepeatConnecting = false;
		// The compass is closed first, since it was opened on top of the main tab.
		for (ActivityController<?> c : new ActivityController<?>[] { compass, main }) {
			if (c != null) {
				c.pause().stop().destroy();
			}
		}
		Field refreshing = HomeFragment.class.getDeclaredField("isRefreshing");
		refreshing.setAccessible(true);
		refreshing.set(null, false); // ends Home's status loop
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
	 * already due.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private PopupWindow latestPopup() {
		return shadowOf(MainApp.getInstance()).getLatestPopupWindow();
	}

	/**
	 * The azimuth goes in values[0], with pitch and roll at zero; the 40 ms idle lets the screen
	 * apply the event.
	 */
	private void turn(float azimuth) {
		shadowOf((SensorManager) MainApp.getInstance().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { azimuth, 0f, 0f }).build());
		idle(40);
	}

	@Test
	public void gpsPanelAndCompassFollowFixAndSensor() {
		// With the first-step flag off, the guide popup stays out of this test.
		MainApp.getInstance().getSharedPreferences("first_step", 0).edit().putBoolean("isFirstStep", false).commit();
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle(500);
		MainTabActivity home = main.get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.3914);
		fix.setLatitude(-39.9065);
		fix.setAltitude(43.56);
		fix.setSpeed(1.234f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(0);

		// 116.3914 shows as 116°23'29": 0.3914 × 60 = 23.484', and 0.484 × 60 ≈ 29". Latitude
		// -39.9065 gives 54.39' and 23", with the sign kept on the degrees.
		assertEquals("116°23'29\"", text(home, R.id.home_textview_longitude));
		assertEquals("-39°54'23\"", text(home, R.id.home_textview_latitude));
		assertEquals("43.6 m", text(home, R.id.home_textview_altitude));
		// Sunrise and sunset are compared with SunRiseSet's own result for today's calendar, so
		// the check holds on any day.
		assertEquals(SunRiseSet.getSunrise(fix, Calendar.getInstance()), text(home, R.id.home_textview_sunrise));
		assertEquals(SunRiseSet.getSunset(fix, Calendar.getInstance()), text(home, R.id.home_textview_sunset));
		// MainApp keeps the raw coordinates but rounds altitude to one decimal (43.56 to 43.6) and
		// speed to two (1.234 to 1.23).
		assertEquals(116.3914, MainApp.getInstance().gpsLongitude, 0);
		assertEquals(-39.9065, MainApp.getInstance().gpsLatitude, 0);
		assertEquals(43.6, MainApp.getInstance().gpsAltitude, 0);
		assertEquals(1.23f, MainApp.getInstance().gpsSpeed, 0);

		// An azimuth of 90 shows as E and 200 as S, and the degree is shown as a whole number.
		turn(90f);
		assertEquals("E", text(home, R.id.home_textview_direction));
		assertEquals("90", text(home, R.id.home_textview_degree));

		home.findViewById(R.id.hopme_imageview_compass).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(CompassViewActivity.class.getName(), next.getComponent().getClassName());
		// Home is paused before the compass is built, as when it leaves the front.
		main.pause();
		compass = Robolectric.buildActivity(CompassViewActivity.class, next).setup();
		turn(200f);
		assertEquals("S", text(compass.get(), R.id.compassview_textview_direction));
		assertEquals("200", text(compass.get(), R.id.compassview_textview_degree));
	}

	/**
	 * Home's panel after the main screen is built again, the position asked for only while in
	 * front, and a start with every location provider off.
	 */
	@Test
	public void rebuiltScreenRefreshesAndListensForLocationOnlyInFront() throws Exception {
		// The shadow counts the registered location listeners: one after setup, none once paused,
		// and one again on resume.
		LocationManager lm = (LocationManager) MainApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		main.pause();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		main.resume();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		main.pause().stop().destroy();

		// The connection flag is set directly, with no box and every location provider off, so the
		// freshly built screen's status panel must still come to show the connected text.
		MainApp.getInstance().isBeidouConnectNormal = true;
		shadowOf(lm).setLocationEnabled(false);
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		// Up to 40 rounds of 500 ms looper time plus 100 ms of real sleep, which gives the
		// background refresh time to post the text.
		for (int i = 0; i < 40 && !text(main.get(), R.id.home_textview_boxconnectstate).equals("盒子已连接"); i++) {
			idle(500);
			Thread.sleep(100);
		}
		assertEquals("盒子已连接", text(main.get(), R.id.home_textview_boxconnectstate));
		// Reset so the flag does not leak into later tests.
		MainApp.getInstance().isBeidouConnectNormal = false;
	}

	@Test
	public void stepGuideOnFirstResumeAndFirstConnectionThenGpsPrompt() throws Exception {
		// No first-step preference is written here, so the guide opens on the first resume with
		// step 1 showing.
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle(500);
		MainTabActivity home = main.get();
		PopupWindow guide = latestPopup();
		assertTrue(guide instanceof GuideStpePopuWinodow);
		assertTrue(guide.isShowing());
		View panel = guide.getContentView();
		assertEquals(View.VISIBLE, panel.findViewById(R.id.guidestep_imageview_step1).getVisibility());
		// Tapping the first step's button closes the guide.
		panel.findViewById(R.id.guidestep_imageview_iknow1).performClick();
		idle(0);
		assertFalse(guide.isShowing());

		// the first box connection, through the connect button and the scan list
		BoxStandIn box = new BoxStandIn();
		home.findViewById(R.id.home_button_connect).performClick();
		idle(0);
		PopupWindow scan = latestPopup();
		assertTrue(scan instanceof BleLinkPopupwindow);
		box.advertise();
		idle(0);
		ListView rows = (ListView) scan.getContentView().findViewById(R.id.popupwindow_ble_link_listview);
		rows.performItemClick(null, 0, 0);
		assertTrue(box.awaitConnectRequest(2000));
		// A simulated second after the connect request lets the guide's later part open for the
		// first connection, with step 1 hidden.
		idle(1000);
		guide = latestPopup();
		assertTrue(guide instanceof GuideStpePopuWinodow);
		assertTrue(guide.isShowing());
		panel = guide.getContentView();
		assertEquals(View.GONE, panel.findViewById(R.id.guidestep_imageview_step1).getVisibility());
		// GPS is turned off before the last step, so closing the guide leads to the GPS prompt.
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		int[] steps = { R.id.guidestep_imageview_iknow2, R.id.guidestep_imageview_iknow3, R.id.guidestep_imageview_iknow4,
				R.id.guidestep_imageview_iknow5, R.id.guidestep_imageview_iknow6 };
		// Steps 2 to 6 must each be visible when reached, and each is tapped in turn.
		for (int step : steps) {
			assertEquals(View.VISIBLE, panel.findViewById(step).getVisibility());
			panel.findViewById(step).performClick();
		}
		idle(0);
		assertFalse(guide.isShowing());
		ShadowAlertDialog prompt = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("检测到GPS未开启，建议打开，以获取位置信息", prompt.getMessage().toString());
		// The positive button opens the location source settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());

		// never again: not on the next resume, not when the box connects again
		main.pause().resume();
		idle(1000);
		// loseLink drops the link, and the app asks to connect again by itself; bringing the box
		// back in range completes the link.
		box.loseLink();
		idle(0);
		assertTrue(box.awaitConnectRequest(2000));
		box.setInRange(true);
		idle(1000);
		assertTrue(box.isLinked());
		// The same popup as before means no new guide was shown on the resume or on the reconnect.
		assertSame(guide, latestPopup());
	}
}
