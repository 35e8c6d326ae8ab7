package com.quaritix.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example, not a test of the suite (`mvn -q test -Dtest=StartApp`): starts the app's
 * launcher activity under Robolectric (the host) as a user would, twice. The first run goes splash
 * -> guide pages (swiped) -> the enter button -> main tabs; the next run goes splash -> main tabs.
 * Prints what each screen shows and saves a screenshot of each under target/start/. The server
 * stand-in answers the app's update check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {
	private ServerStandIn server;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();
	private int shot;

	@Test
	public void start() throws Exception {
		server = new ServerStandIn(0);
		server.start();
		MainApp.getInstance().serverUrl = server.baseUrl();

		System.out.println("== first run");
		Activity guide = launch();
		View pages = guide.findViewById(R.id.ScorllLlayout);
		for (int page = 1; page < 3; page++) {
			swipeLeft(pages);
			show(guide, "guide page " + (page + 1));
		}
		guide.findViewById(R.id.enterAppbtn3).performClick();
		show(next(guide), "main tabs");

		System.out.println("== next run");
		launch();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the launcher activity and follows it to the screen it opens after its delay. */
	private Activity launch() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		started.add(splash);
		show(splash.get(), "splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity opened = next(splash.get());
		show(opened, opened.getClass().getSimpleName());
		return opened;
	}

	private Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			ActivityController<?> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			started.add(controller);
			return (Activity) controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void swipeLeft(View view) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float x = view.getWidth() * 0.8f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					x - i * view.getWidth() * 0.12f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP,
				x - view.getWidth() * 0.6f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Prints the texts the screen shows and saves its picture. */
	private void show(Activity activity, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("[" + name + "]" + texts);
		File file = new File("target/start", String.format("%02d-%s.png", ++shot, name.replace(' ', '-')));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.out.println("  screenshot: " + file);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
