package com.quaritix.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Test support: the main tabs started as a user starts them, linked to the box stand-in through Home's scan list. */
public class TabSession {
	public final BoxStandIn box = new BoxStandIn();
	public final ActivityController<MainTabActivity> controller;
	public final MainTabActivity activity;

	/**
	 * Static state is reset before buildActivity so that the new tabs do not inherit a previous
	 * session's handler, listeners or refresh flag.
	 */
	public TabSession() {
		BeidouHandler.agentListeners.clear();
		BeidouHandler.bdbleHandler = null;
		// The field is static and not public, so it is written through reflection.
		ReflectionHelpers.setStaticField(HomeFragment.class, "isRefreshing", false);
		prefs("guide_step").putBoolean("isFirstInStep", false).commit();
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/**
	 * Returns an editor; callers must commit, as every use here does.
	 */
	public static android.content.SharedPreferences.Editor prefs(String name) {
		return MainApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
	}

	/** a family contact, stored where EditfamilyContactActivity stores it */
	public static void addFamily(String name, String phone) {
		// Only slot 0 is written, so a second call replaces the first contact.
		prefs("myfamily_name").putString("myFamily_name0", name).commit();
		prefs("myfamily_phone").putString("myFamily_phone0", phone).commit();
	}

	/** connect button, scan list, tap the box; then the heartbeat reads the box */
	public void connect() throws InterruptedException {
		click(R.id.home_button_connect);
		box.advertise();
		idle();
		PopupWindow scan = shadowOf(MainApp.getInstance()).getLatestPopupWindow();
		shadowOf((ListView) scan.getContentView().findViewById(R.id.popupwindow_ble_link_listview)).performItemClick(0);
		assertTrue(box.awaitConnectRequest(2000));
		idle();
		// Polls for the heartbeat answer: each round advances 1 s of virtual time, then sleeps 200
		// ms of real time. After 10 rounds, about 2 s of real time, it gives up and the assertion
		// below reports the failure.
		for (int i = 0; i < 10 && MainApp.getInstance().beidouSignal1 == 0; i++) {
			idleFor(1);
			Thread.sleep(200);
			idle();
		}
		assertTrue(MainApp.getInstance().isBeidouConnectNormal);
		refresh();
	}

	/** lets Home's one-second status refresh run */
	public static void refresh() throws InterruptedException {
		// Real time is needed because virtual looper time cannot stand in for work on other
		// threads; idle then runs whatever they posted.
		Thread.sleep(1500);
		idle();
	}

	public void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	public static PopupWindow popup() {
		return shadowOf(MainApp.getInstance()).getLatestPopupWindow();
	}

	public void close() {
		// Cleared before destroy, so Home's status loop stops instead of running into the next
		// test.
		ReflectionHelpers.setStaticField(HomeFragment.class, "isRefreshing", false);
		controller.pause().stop().destroy();
		BeidouHandler.getInstance().disConnectBle();
		BeidouHandler.agentListeners.clear();
	}

	public static void idle() {
		// Runs every task due now without moving the virtual clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
