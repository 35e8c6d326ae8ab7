package com.quaritix.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.activity.SetLocationActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The location upload period, read from the box, set on it and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	/**
	 * Driven by hand so the tests choose when it is paused and destroyed, in the order the real
	 * stack would use.
	 */
	private ActivityController<MainTabActivity> main;
	/**
	 * Stays null until a test opens the screen, which is why tearDown checks it before destroying
	 * it.
	 */
	private ActivityController<SetLocationActivity> setLocation;
	private BoxStandIn box;

	@Before
	public void setUp() throws Exception {
		// Both flags are written before the activity is built, so they are already in place when
		// the tabs start.
		MainApp.getInstance().getSharedPreferences("first_step", 0).edit().putBoolean("isFirstStep", false).commit();
		MainApp.getInstance().getSharedPreferences("guide_step", 0).edit().putBoolean("isFirstInStep", false).commit();
		// The listener list and the handler are static, so listeners and a link left over from an
		// earlier test would otherwise survive into this one.
		BeidouHandler.agentListeners.clear();
		BeidouHandler.getInstance().disConnectBle();
		box = new BoxStandIn();
		box.setLocationReport("306329", 300);
		// the user opens the app, connects through Home's button and the scan list, opens the settings tab
		main = Robolectric.buildActivity(MainTabActivity.class).setup();
		// Advances the paused main looper by 500 ms of virtual time; idle(0) only runs tasks
		// already due.
		idle(500);
		main.get().findViewById(R.id.home_button_connect).performClick();
		idle(0);
		// Advertised only after the connect tap, so it shows up in the scan list that tap opened.
		box.advertise();
		idle(0);
		((ListView) shadowOf(MainApp.getInstance()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupwindow_ble_link_listview)).performItemClick(null, 0, 0);
		assertTrue(box.awaitConnectRequest(2000));
		idle(500);
		assertTrue(MainApp.getInstance().isBeidouConnectNormal);
		main.get().findViewById(R.id.maintab_radiobutton_title_setting).performClick();
		idle(0);
	}

	@After
	public void tearDown() throws Exception {
		BeidouHandler.getInstance().disConnectBle();
		MainApp.getInstance().isRepeatConnecting = false;
		// The settings screen sits above the tabs, so it is torn down first.
		if (setLocation != null) {
			setLocation.pause().stop().destroy();
		}
		main.pause().stop().destroy();
		Field refreshing = HomeFragment.class.getDeclaredField("isRefreshing");
		refreshing.setAccessible(true);
		refreshing.set(null, false); // ends Home's status loop
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a view that makes the app write a $WZSB frame, then lets the box's answer in. */
	private void tapForBox(View view) throws InterruptedException {
		// Counting first means only a frame written by this tap can satisfy the wait; earlier
		// $WZSB frames are already in the count.
		int written = box.countFrames("$WZSB");
		view.performClick();
		// A frame from the tap arrives as count + 1, for example 1 to 2 on the second tap.
		assertTrue(box.awaitFrames("$WZSB", written + 1, 2000));
		// Lets the box's answer, posted to the main looper, be handled.
		idle(500);
	}

	/** Taps the settings row; the box's answer opens SetLocationActivity, over the paused tabs. */
	private SetLocationActivity openFromSettingsRow() throws InterruptedException {
		tapForBox(main.get().findViewById(R.id.setting_layout_item_setting_upload));
		// Robolectric only records the start request, so the intent is taken from the shadow and
		// the activity is built from it below.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SetLocationActivity.class.getName(), next.getComponent().getClassName());
		// Pausing the tabs first mimics them being covered by the new screen.
		main.pause();
		setLocation = Robolectric.buildActivity(SetLocationActivity.class, next).setup();
		return setLocation.get();
	}

	@Test
	public void periodReadFromBoxThenSetAndConfirmed() throws Exception {
		SetLocationActivity screen = openFromSettingsRow();
		assertTrue(((RadioButton) screen.findViewById(R.id.setlocation_button_300)).isChecked());
		screen.findViewById(R.id.setlocation_button_600).performClick();
		tapForBox(screen.findViewById(R.id.setlocation_button_save));
		assertEquals(600, box.getLocationFreq());
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// The save opens an alert dialog, and the box's answer closes it.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noAnswerInTimeShowsTheFailure() throws Exception {
		box.setAnswering(false);
		// A plain click, not tapForBox: with answering off, nothing would come back to wait for.
		main.get().findViewById(R.id.setting_layout_item_setting_upload).performClick();
		// 3 s of virtual time is enough for the read to give up and show its failure toast.
		idle(3000);
		assertEquals("读取打点周期参数失败，请确认是否已连接北斗盒子", ShadowToast.getTextOfLatestToast());
		// No activity is started when the read fails.
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		// a confirmed save does not hide a later save the box leaves unanswered
		box.setAnswering(true);
		SetLocationActivity screen = openFromSettingsRow();
		screen.findViewById(R.id.setlocation_button_120).performClick();
		tapForBox(screen.findViewById(R.id.setlocation_button_save));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		box.setAnswering(false);
		screen.findViewById(R.id.setlocation_button_900).performClick();
		tapForBox(screen.findViewById(R.id.setlocation_button_save));
		// 5 s of virtual time lets the unanswered save run out and show its failure toast.
		idle(5000);
		assertEquals("设置打点参数失败，请确认是否已连接北斗盒子", ShadowToast.getTextOfLatestToast());
	}
}
