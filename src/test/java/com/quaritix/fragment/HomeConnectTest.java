/*
 * Runs the whole box connection cycle on the main tab under Robolectric. The connect button opens
 * a scan popup, BoxStandIn advertises and is picked, and then the heartbeat frames are awaited and
 * the status panel is checked. The box then stops answering and later drops its link, so the test
 * can see the panel fall back and the app connect again by itself, before a disconnect through the
 * dialog. Static BeidouHandler state, the isRefreshing flag and the first-step preference outlive
 * a single test, so setUp and tearDown reset them around each run.
 */
package com.quaritix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/** Home's connect button, the scan list, the live status panel, disconnect, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class HomeConnectTest {

	/**
	 * Kept in a field so tearDown can take the activity down even when an assertion fails midway.
	 */
	private ActivityController<MainTabActivity> controller;

	@Before
	public void setUp() throws Exception {
		// The listener list and the handler are static, so without this reset they would carry
		// over from earlier tests.
		BeidouHandler.agentListeners.clear();
		BeidouHandler.bdbleHandler = null;
		// isRefreshing is a private static in HomeFragment, so it is set through reflection, and
		// it is cleared before the activity is built.
		setRefreshing(false);
		// no first-run guide popups
		MainApp.getInstance().getSharedPreferences("first_step", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstStep", false).commit();
	}

	@After
	public void tearDown() throws Exception {
		setRefreshing(false);
		// The link is dropped and isRepeatConnecting is cleared before the activity is destroyed,
		// so no link or reconnect state from this test is left for the next one.
		BeidouHandler.getInstance().disConnectBle();
		MainApp.getInstance().isRepeatConnecting = false;
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		BeidouHandler.agentListeners.clear();
	}

	@Test
	public void connectShowsBoxValuesThenDisconnectAndReconnectAfterLinkLoss() throws Exception {
		BoxStandIn box = new BoxStandIn();
		box.setSerialNumber("20180007");
		box.setBattery(57);
		box.setSendFreq(30);
		box.setSignals(1, 4, 3, 2, 0, 3); // bars 4, 3, 3
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity activity = controller.get();

		// connect button -> scan list -> the box shows up -> tap its row
		activity.findViewById(R.id.home_button_connect).performClick();
		PopupWindow scan = shadowOf(MainApp.getInstance()).getLatestPopupWindow();
		assertTrue(scan.isShowing());
		// advertise is expected to return 1 while the scan popup is open; the box's row text is
		// the default name and address joined by a colon.
		assertEquals(1, box.advertise());
		ListView list = (ListView) scan.getContentView().findViewById(R.id.popupwindow_ble_link_listview);
		assertEquals(BoxStandIn.DEFAULT_NAME + ":" + BoxStandIn.DEFAULT_ADDRESS, list.getAdapter().getItem(0));
		// Tapping row 0 starts the connect; linked then waits for the box to see the request, and
		// after that the scan popup must be closed.
		list.performItemClick(null, 0, 0);
		linked(box);
		assertFalse(scan.isShowing());

		// the heartbeat asks user id, card info, terminal info; the panel shows the answers
		heartBeat(box, 1);
		assertTrue(MainApp.getInstance().isBeidouConnectNormal);
		awaitText(activity, R.id.home_textview_boxPower, "57 %"); // $ZDXX comes last
		assertEquals("盒子已连接", text(activity, R.id.home_textview_boxconnectstate));
		assertEquals("20180007", text(activity, R.id.home_textview_boxSerialNumber));
		assertEquals("30 s", text(activity, R.id.home_textview_freq));
		assertEquals(R.drawable.signal4, image(activity, R.id.home_imageview_signal1));
		assertEquals(R.drawable.signal3, image(activity, R.id.home_imageview_signal2));
		assertEquals(R.drawable.signal3, image(activity, R.id.home_imageview_signal3));

		// the box goes silent: the heartbeat sees it (Calendar does not follow idleFor, so the
		// last answer is moved back)
		box.setAnswering(false);
		MainApp.getInstance().lastBeidouDataUpdateTime.add(Calendar.SECOND, -20);
		// One simulated second lets the periodic check run once and find that the last answer is
		// 20 s old.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(MainApp.getInstance().isBeidouConnectNormal);
		awaitText(activity, R.id.home_textview_boxconnectstate, "盒子未连接");

		// link loss: the app connects again once the box is back
		box.setAnswering(true);
		// Answers are switched back on first, so after the link loss only the range and the link
		// stand in the way; the app must be in its repeat-connect state before the box comes back
		// in range.
		box.loseLink();
		idle();
		assertTrue(MainApp.getInstance().isRepeatConnecting);
		box.setInRange(true);
		linked(box);
		// Passing 2 makes each awaitFrames call wait on the second round of frames rather than the
		// first.
		heartBeat(box, 2);
		assertTrue(MainApp.getInstance().isBeidouConnectNormal);
		awaitText(activity, R.id.home_textview_boxconnectstate, "盒子已连接");
		assertEquals("20180007", text(activity, R.id.home_textview_boxSerialNumber));

		// disconnect through the dialog
		activity.findViewById(R.id.home_button_connect).performClick();
		// With a box linked, the connect button opens a confirm dialog, and its positive button
		// disconnects.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(box.isLinked());
		// A simulated second passes before the flag and the panel are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(MainApp.getInstance().isBeidouConnectNormal);
		awaitText(activity, R.id.home_textview_boxconnectstate, "盒子未连接");
	}

	/**
	 * Waits up to 2000 ms of real time for the box to get a connect request, then runs the posted
	 * main-looper work so the link is in place before it is asserted.
	 */
	private static void linked(BoxStandIn box) throws InterruptedException {
		assertTrue(box.awaitConnectRequest(2000));
		idle();
		assertTrue(box.isLinked());
	}

	/** one heartbeat round: $IDSZ now, $ICJC after a second, $ZDZJ after two */
	private static void heartBeat(BoxStandIn box, int round) throws InterruptedException {
		// Each step waits up to 5 s of real time for that round's frame of one kind, runs the
		// posted work, and then advances the looper clock by a second so the next query goes out.
		assertTrue(box.awaitFrames("$IDSZ", round, 5000));
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(box.awaitFrames("$ICJC", round, 5000));
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(box.awaitFrames("$ZDZJ", round, 5000));
		idle();
	}

	/** the panel refreshes once a second from a background loop */
	private static void awaitText(MainTabActivity activity, int id, String expected) throws InterruptedException {
		// Works against a real-time deadline: the sleep gives the background loop time to post
		// updates, and idle runs them on the main looper. The final assert reports the last text
		// seen.
		long end = System.currentTimeMillis() + 5000;
		while (!expected.equals(text(activity, id)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(expected, text(activity, id));
	}

	private static String text(MainTabActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(MainTabActivity activity, int id) {
		// getCreatedFromResId gives the resource id the drawable was made from, so the signal bars
		// are compared by drawable id.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setRefreshing(boolean refreshing) throws Exception {
		Field f = HomeFragment.class.getDeclaredField("isRefreshing");
		f.setAccessible(true);
		f.setBoolean(null, refreshing);
	}
}
