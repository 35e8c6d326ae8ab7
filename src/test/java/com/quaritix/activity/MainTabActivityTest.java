/*
 * Checks MainTabActivity's three-page ViewPager, its title radio buttons, the unread-message badge
 * and the exit prompt on Back. Each test builds a fresh activity after clearing the application's
 * new-message flag. The tests check that clicks on the radio buttons move the pager, and that
 * pager moves check the radio button back.
 */
package com.quaritix.activity;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.quaritix.MainApp;
import com.quaritix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three pages follow the radio buttons and back, the unread badge, Back asks before exiting. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	private ActivityController<MainTabActivity> controller;
	private MainTabActivity activity;

	@Before
	public void setUp() {
		// The flag is cleared before setup, because the activity reads it when it is built and
		// would otherwise start with the badge showing.
		MainApp.getInstance().setHasNewMessage(false);
		controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private RadioButton radio(int id) {
		return (RadioButton) activity.findViewById(id);
	}

	@Test
	public void pagesFollowTheRadioButtonsAndBack() {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.maintab_viewpager);
		// The home page, index 1, is selected when the activity opens; message is 0 and setting is
		// 2.
		assertEquals(1, pager.getCurrentItem());

		radio(R.id.maintab_radiobutton_title_message).performClick();
		assertEquals(0, pager.getCurrentItem());
		radio(R.id.maintab_radiobutton_title_setting).performClick();
		assertEquals(2, pager.getCurrentItem());

		pager.setCurrentItem(1);
		// The radio sync runs from the pager's page-change callback, so the looper is idled before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(radio(R.id.maintab_radiobutton_title_home).isChecked());
		// The selected tab's text turns white, so both the checked state and the colour are
		// asserted.
		assertEquals(activity.getResources().getColor(R.color.white),
				radio(R.id.maintab_radiobutton_title_home).getCurrentTextColor());

		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("确定退出?", shadowOf(exit).getMessage().toString());
	}

	@Test
	public void unreadBadgeShowsANewMessageUntilHomeIsSelected() {
		View badge = activity.findViewById(R.id.maintab_imageview_unread);
		assertEquals(View.GONE, badge.getVisibility());

		MainApp.getInstance().setHasNewMessage(true);
		// The event argument is null, so the badge can only follow the application flag set just
		// before.
		activity.onReceiveUserMessage(null);
		assertEquals(View.VISIBLE, badge.getVisibility());

		ViewPager pager = (ViewPager) activity.findViewById(R.id.maintab_viewpager);
		pager.setCurrentItem(0);
		// The pager leaves home and comes back, so a real change to page 1 is reported and clears
		// the badge.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}
}
