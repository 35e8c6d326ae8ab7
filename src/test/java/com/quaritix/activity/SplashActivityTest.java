/*
 * Drives SplashActivity's routing across repeated launches in one test, so the state the first
 * launch stores carries into the later ones. splashOpens builds a splash screen, lets its delay
 * run, and returns the class of the activity it started. After the guide is passed once, the
 * splash goes to the tabs; writing a different stored version code brings the guide back.
 */
package com.quaritix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quaritix.MainApp;
import com.quaritix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The splash routes a first run (or a new version code) to the guide, later runs to the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Class<?> splashOpens() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The splash starts the next screen after a delay, so two seconds of looper time are run
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		// The splash is destroyed before the next launch so each call measures a fresh one.
		splash.destroy();
		try {
			// The started class is loaded by name so the test can compare Class objects directly.
			return Class.forName(next.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstRunGoesThroughTheGuideLaterRunsStraightToTheTabs() {
		assertEquals(GuideViewActivity.class, splashOpens());

		ActivityController<GuideViewActivity> guide = Robolectric.buildActivity(GuideViewActivity.class).setup();
		// The enter button on the last guide page leads to the main tabs.
		guide.get().findViewById(R.id.enterAppbtn3).performClick();
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(guide.get()).getNextStartedActivity().getComponent().getClassName());
		guide.destroy();

		assertEquals(MainTabActivity.class, splashOpens());
		// Called twice to show that the choice stays the same after the guide.
		assertEquals(MainTabActivity.class, splashOpens());

		// an install of another version code starts over with the guide
		MainApp.getInstance().getSharedPreferences("version_code", Context.MODE_PRIVATE).edit()
				.putInt("versionCode", 99).commit();
		assertEquals(GuideViewActivity.class, splashOpens());
	}
}
