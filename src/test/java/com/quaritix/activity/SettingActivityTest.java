package com.quaritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;
import com.quaritix.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** SettingActivity and its SetfamilyeActivity / SetTeammateActivity, against the box and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Seeding the server under this id only works because the screens ask for the same user the
	 * box reports.
	 */
	private static final String USER = "20180001"; // the box stand-in's user id
	private ServerStandIn server;
	private BoxStandIn box;
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		server = new ServerStandIn(0);
		server.start();
		MainApp.getInstance().serverUrl = server.baseUrl();
		box = new BoxStandIn();
		MainApp.getInstance().bleaddress = box.getDevice().getAddress();
		MainApp.getInstance().startConnectBle();
		box.awaitConnectRequest(2000);
		// Polls up to five seconds of looper time until the heartbeat has set the card number.
		for (int i = 0; i < 5 && MainApp.getInstance().userCardNumber == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(MainApp.getInstance().isBeidouConnectNormal);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		BeidouHandler.getInstance().disConnectBle();
		server.stop();
	}

	/**
	 * The previous activity is destroyed before the next is built, so the field always holds the
	 * one activity that tearDown must end.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		controller = c;
		return c.get();
	}

	/** The next activity a screen started, waiting for its server or box round trip. */
	private static Intent started(Activity a) throws Exception {
		// Up to 100 rounds of idle plus 50 ms, about 5 s, for a reply that comes from another
		// thread; the returned intent is used up.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	private static void awaitFinish(Activity a) throws Exception {
		// Same polling budget as started(), and it fails if the activity has not called finish by
		// then.
		for (int i = 0; i < 100 && !a.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(a.isFinishing());
	}

	private SettingActivity openSetting() {
		return open(SettingActivity.class, new Intent(MainApp.getInstance(), SettingActivity.class));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsOpenBoxNameLocationPeriodAdviceAndAbout() throws Exception {
		server.setBoxName(USER, "一号盒子");
		box.setLocationReport("306329", 300);
		SettingActivity setting = openSetting();

		setting.findViewById(R.id.item_setbox).performClick();
		Intent boxName = started(setting);
		assertEquals(SettingBoxActivity.class.getName(), boxName.getComponent().getClassName());
		assertEquals("一号盒子", boxName.getStringExtra("name"));

		setting.findViewById(R.id.laout_rl_setting_upload).performClick();
		Intent period = started(setting);
		assertEquals(SetLocationActivity.class.getName(), period.getComponent().getClassName());
		// The period reported by the box, 300, is passed on as the string "300".
		assertEquals("300", period.getStringExtra("freq"));

		setting.findViewById(R.id.setting_layout_send_advice).performClick();
		assertEquals(SendAdviceActivity.class.getName(), started(setting).getComponent().getClassName());
		setting.findViewById(R.id.layout_rl_aboustus).performClick();
		assertEquals(AboustusActivity.class.getName(), started(setting).getComponent().getClassName());
	}

	@Test
	public void familyRowsAreCheckedAndUploaded() throws Exception {
		server.addFamily(USER, "妈妈", "13800138000", "mum@example.cn");
		SettingActivity setting = openSetting();
		setting.findViewById(R.id.item_setphone).performClick();
		SetfamilyeActivity family = open(SetfamilyeActivity.class, started(setting));
		assertEquals("妈妈", field(family, R.id.settingfamily_edittext_name1));
		// Each field is filled in from the server's family list.
		assertEquals("mum@example.cn", field(family, R.id.settingfamily_edittext_email1));

		type(family, R.id.settingfamily_edittext_name3, "爸爸");
		// "12345" is not accepted as a phone number, so saving stops with a toast and the screen
		// stays open.
		type(family, R.id.settingfamily_edittext_phone3, "12345");
		family.findViewById(R.id.setfamily_button_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The message names 家人2 for the third set of fields.
		assertEquals("家人2的手机号码不正确", ShadowToast.getTextOfLatestToast());

		type(family, R.id.settingfamily_edittext_phone3, "13900139000");
		family.findViewById(R.id.setfamily_button_save).performClick();
		awaitFinish(family);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The upload leaves out the empty second row and sends "" for a missing email.
		assertEquals("[{\"name\":\"妈妈\",\"phone\":\"13800138000\",\"mail\":\"mum@example.cn\"},"
				+ "{\"name\":\"爸爸\",\"phone\":\"13900139000\",\"mail\":\"\"}]", server.getFamilyJson(USER));
	}

	@Test
	public void teammateMenuRowsAreCheckedAndUploaded() throws Exception {
		server.addPartner(USER, "张三", "102030");
		SettingActivity setting = openSetting();
		setting.findViewById(R.id.item_setteammateid).performClick();
		SetTeammateActivity teammates = open(SetTeammateActivity.class, started(setting));
		assertEquals("张三", field(teammates, R.id.settingteammate_edittext_name1));
		assertEquals("102030", field(teammates, R.id.settingteammate_edittext_box1));

		type(teammates, R.id.settingteammate_edittext_name2, "李四");
		// A seven-digit box id is refused, while the six-digit 405060 below is accepted.
		type(teammates, R.id.settingteammate_edittext_box2, "1234567");
		teammates.findViewById(R.id.setpartner_button_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("队友2的盒子ID输入有误", ShadowToast.getTextOfLatestToast());

		type(teammates, R.id.settingteammate_edittext_box2, "405060");
		teammates.findViewById(R.id.setpartner_button_save).performClick();
		awaitFinish(teammates);
		assertEquals("[{\"name\":\"张三\",\"boxSerialNumber\":\"102030\"},{\"name\":\"李四\",\"boxSerialNumber\":\"405060\"}]",
				server.getPartnersJson(USER));
	}
}
