/*
 * Drives the settings tab's server-backed screens end to end. A ServerStandIn is started for each
 * test and MainApp.serverUrl is pointed at it; where a screen needs a user id, connectBox links a
 * BoxStandIn through Home, so the box serial becomes the user. Screens are built by hand from the
 * intents that the tab or a list starts, and each controller is recorded in opened so tearDown can
 * close them. Server calls finish off the main thread, so waitFor alternates real sleeps with
 * main-looper idling until a dialog closes, a screen finishes or a toast appears.
 */
package com.quaritix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.activity.AboustusActivity;
import com.quaritix.activity.EditfamilyContactActivity;
import com.quaritix.activity.EditteamateContactActivity;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.activity.SendAdviceActivity;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.quaritix.activity.SettingBoxActivity;
import com.quaritix.activity.UpDataNoteActivity;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.PartnerDto;
import com.quaritix.service.AgentListener;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;
import com.quaritix.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The box name, family, teammates, advice and about screens as a user runs them from the settings
 * tab, against the server stand-in and (where the screens need it) the box stand-in connected
 * through Home's scan list.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

	private ServerStandIn server;
	private ActivityController<MainTabActivity> tabs;
	/**
	 * Every controller built through open, oldest first; tearDown walks the list backwards, so
	 * editors close before their lists and the lists before the tab.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Set by connectBox to MainApp's username, which must equal the box serial; the server's data
	 * is looked up by it.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		// Listeners left in the static list by earlier tests are dropped, and the app's server URL
		// points at this test's server before the tab is built.
		BeidouHandler.agentListeners.clear();
		server = new ServerStandIn(0);
		server.start();
		MainApp.getInstance().serverUrl = server.baseUrl();
		tabs = open(Robolectric.buildActivity(MainTabActivity.class));
	}

	@After
	public void tearDown() {
		for (int i = opened.size() - 1; i >= 0; i--) {
			close(opened.get(i).get());
		}
		// The link and the static listeners are cleared before the server stops.
		BeidouHandler.getInstance().disConnectBle();
		BeidouHandler.agentListeners.clear();
		server.stop();
	}

	@Test
	public void boxNameFetchedRenamedAndSaved() throws Exception {
		connectBox();
		final SettingBoxActivity edit = row(R.id.setting_layout_item_setbox, SettingBoxActivity.class);
		TextView name = (TextView) edit.findViewById(R.id.settingbox_edittext_boxname1);
		// The name field starts empty before any name has been saved.
		assertEquals("", name.getText().toString());
		name.setText("");
		// An empty name is refused with a toast.
		edit.findViewById(R.id.setttingbox_button_save).performClick();
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("雪山一号");
		edit.findViewById(R.id.setttingbox_button_save).performClick();
		// A valid name is uploaded; the editor finishes only after the server answers, and then
		// the stored name is checked under the user.
		waitFor("saved", () -> edit.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("雪山一号", server.getBoxName(user));
		close(edit);
		// Reopening the row fetches again and shows the saved name.
		assertEquals("雪山一号", text(row(R.id.setting_layout_item_setbox, SettingBoxActivity.class),
				R.id.settingbox_edittext_boxname1));
	}

	@Test
	public void familyFetchedAddedEditedDeletedAndUploaded() throws Exception {
		connectBox();
		// One family contact is put on the server before the list opens, so the list's content has
		// to come from the fetch.
		server.addFamily(user, "张三", "13800000001", "");
		ActivityController<SetfamilyContactActivity> list = listRow(R.id.setting_layout_item_setfamilyphone,
				SetfamilyContactActivity.class);
		ListView rows = (ListView) list.get().findViewById(R.id.setfamilycontact_listview_contact);
		assertEquals("张三", ((FamilyDto) rows.getAdapter().getItem(0)).getName());
		assertEquals(1, rows.getAdapter().getCount());

		list.get().findViewById(R.id.setfamilycontact_imageview_addbtn).performClick();
		EditfamilyContactActivity edit = next(list, EditfamilyContactActivity.class);
		// Each refused input leaves the editor open with its own toast, and the valid save follows
		// in the same editor.
		assertFamilyRefused(edit, "张三丰李四王五", "13800000002", "", "家人的名称不得大于10个字符");
		assertFamilyRefused(edit, "李四", "1380000", "", "家人的手机号码不正确");
		assertFamilyRefused(edit, "李四", "13800000002", "lisi@", "邮箱的格式不正确，并不能为空");
		saveFamily(edit, "李四", "13800000002", "lisi@example.com", R.id.editfamilycontact_button_save);
		assertTrue(server.getFamilyJson(user).contains("lisi@example.com"));
		back(edit, list);
		// The list reloads on restart and now holds both contacts.
		assertEquals(2, rows.getAdapter().getCount());

		// Row 0 opens the editor filled in with that contact, and only its phone is changed.
		rows.performItemClick(null, 0, 0);
		edit = next(list, EditfamilyContactActivity.class);
		assertEquals("13800000001", text(edit, R.id.editfamilycontact_edittext_phone));
		saveFamily(edit, "张三", "13900000001", "", R.id.editfamilycontact_button_save);
		assertTrue(server.getFamilyJson(user).contains("13900000001"));
		back(edit, list);

		// Row 1 is the contact added above; its first delete fails, and the second one goes
		// through.
		rows.performItemClick(null, 1, 1);
		edit = next(list, EditfamilyContactActivity.class);
		assertUploadFailureKeepsList(edit, R.id.editfamilycontact_button_delete, list, rows);
		rows.performItemClick(null, 1, 1);
		edit = next(list, EditfamilyContactActivity.class);
		saveFamily(edit, null, null, null, R.id.editfamilycontact_button_delete);
		assertFalse(server.getFamilyJson(user).contains("李四"));
		back(edit, list);
		assertEquals(1, rows.getAdapter().getCount());
		// The remaining row shows the edited phone.
		assertEquals("13900000001", ((FamilyDto) rows.getAdapter().getItem(0)).getPhone());
	}

	@Test
	public void teammatesFetchedAddedEditedDeletedAndUploaded() throws Exception {
		connectBox();
		server.addPartner(user, "王五", "180002");
		ActivityController<SetteammateContactActivity> list = listRow(R.id.setting_layout_item_setteammateid,
				SetteammateContactActivity.class);
		ListView rows = (ListView) list.get().findViewById(R.id.setteammatecontact_listview_contact);
		assertEquals("180002", ((PartnerDto) rows.getAdapter().getItem(0)).getBoxSerialNumber());
		assertEquals(1, rows.getAdapter().getCount());

		list.get().findViewById(R.id.setteammatecontact_imageview_addbtn).performClick();
		EditteamateContactActivity edit = next(list, EditteamateContactActivity.class);
		// In these cases an empty box ID and IDs of five or seven digits are refused, and six
		// digits are accepted.
		assertTeammateRefused(edit, "赵六赵六赵六", "180003", "队友的名称不得大于10个字符");
		assertTeammateRefused(edit, "赵六", "", "队友的盒子ID不得为空");
		assertTeammateRefused(edit, "赵六", "99999", "队友的盒子ID输入有误");
		assertTeammateRefused(edit, "赵六", "1800030", "队友的盒子ID输入有误");
		saveTeammate(edit, "赵六", "180003", R.id.editteammatecontact_button_save);
		assertTrue(server.getPartnersJson(user).contains("180003"));
		back(edit, list);
		assertEquals(2, rows.getAdapter().getCount());

		rows.performItemClick(null, 0, 0);
		edit = next(list, EditteamateContactActivity.class);
		assertEquals("王五", text(edit, R.id.editteammatecontact_edittext_name));
		// The edit keeps the name and changes the box ID.
		saveTeammate(edit, "王五", "180009", R.id.editteammatecontact_button_save);
		assertTrue(server.getPartnersJson(user).contains("180009"));
		back(edit, list);

		rows.performItemClick(null, 1, 1);
		edit = next(list, EditteamateContactActivity.class);
		assertUploadFailureKeepsList(edit, R.id.editteammatecontact_button_delete, list, rows);
		rows.performItemClick(null, 1, 1);
		edit = next(list, EditteamateContactActivity.class);
		saveTeammate(edit, null, null, R.id.editteammatecontact_button_delete);
		assertFalse(server.getPartnersJson(user).contains("赵六"));
		back(edit, list);
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void adviceSentAndDraftKeptUntilSent() throws Exception {
		connectBox();
		SendAdviceActivity advice = row(R.id.setting_layout_item_send_advice, SendAdviceActivity.class);
		// Sending with no text is refused.
		advice.findViewById(R.id.sendadvice_button_send_advice).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) advice.findViewById(R.id.sendadvice_edittext_advice)).setText("希望增加轨迹回放");
		// Closing the screen with unsent text keeps that text as a draft.
		close(advice);

		advice = row(R.id.setting_layout_item_send_advice, SendAdviceActivity.class);
		assertEquals("希望增加轨迹回放", text(advice, R.id.sendadvice_edittext_advice));
		advice.findViewById(R.id.sendadvice_button_send_advice).performClick();
		SendAdviceActivity sending = advice;
		// The screen finishes once the server has the advice.
		waitFor("sent", () -> sending.isFinishing());
		assertEquals("感谢您提出的意见反馈", ShadowToast.getTextOfLatestToast());
		assertEquals("[希望增加轨迹回放]", server.getAdvices(user).toString());
		close(advice);

		advice = row(R.id.setting_layout_item_send_advice, SendAdviceActivity.class);
		// A draft that has been sent is cleared.
		assertEquals("", text(advice, R.id.sendadvice_edittext_advice));
	}

	@Test
	public void aboutVersionUpdateNotesCallAndCardNumber() throws Exception {
		connectBox();
		AboustusActivity about = row(R.id.setting_layout_item_aboustus, AboustusActivity.class);
		assertEquals("版本号:1.0", text(about, R.id.tv_current_version));

		about.findViewById(R.id.aboutus_layout_check_update).performClick();
		// With no newer version on the server, the check ends in a toast.
		waitFor("no update", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		final AtomicInteger updates = new AtomicInteger();
		// A dynamic AgentListener counts onAppUpdate calls and returns null from every method.
		BeidouHandler.agentListeners.add((AgentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AgentListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onAppUpdate")) {
						updates.incrementAndGet();
					}
					return null;
				}));
		// Publishing a newer version makes the next check call onAppUpdate once and show the
		// version and its note.
		server.setNewestVersion(2, "1.1", "修复问题");
		about.findViewById(R.id.aboutus_layout_check_update).performClick();
		waitFor("update told", () -> updates.get() == 1);
		assertEquals("发现新版本1.1：修复问题", ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.aboutus_layout_check_updatenote).performClick();
		// The update-notes screen is built from the started intent and must stay open.
		assertFalse(open(Robolectric.buildActivity(UpDataNoteActivity.class, shadowOf(about).getNextStartedActivity()))
				.get().isFinishing());

		about.findViewById(R.id.aboutus_layout_call_number).performClick();
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(call).getMessage().toString().contains("客服电话：400-0000-000"));
		// Confirming the call dialog starts ACTION_CALL with the number shown in its message.
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:400-0000-000", dial.getDataString());

		// A long press starts a countdown: the card-number toast is absent at 0 to 4 simulated
		// seconds and shows after the fifth.
		about.findViewById(R.id.aboutus_layout_check_version).performLongClick();
		for (int s = 1; s <= 5; s++) { // the countdown ticks once a second
			assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("当前北斗卡号"));
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		}
		assertEquals("当前北斗卡号：215806", ShadowToast.getTextOfLatestToast());
	}

	/** The refusals a user meets: no box, a server that refuses or does not answer, no network. */
	@Test
	public void rowsRefuseWithoutBoxServerOrNetwork() throws Exception {
		// Without a box, the family row refuses with a toast and opens nothing.
		tabs.get().findViewById(R.id.maintab_radiobutton_title_setting).performClick();
		tabs.get().findViewById(R.id.setting_layout_item_setfamilyphone).performClick();
		idle();
		assertEquals("请先连接北斗盒子", ShadowToast.getTextOfLatestToast());

		// no box: the server refuses the advice for want of a user id; the draft stays
		SendAdviceActivity advice = row(R.id.setting_layout_item_send_advice, SendAdviceActivity.class);
		((TextView) advice.findViewById(R.id.sendadvice_edittext_advice)).setText("建议");
		advice.findViewById(R.id.sendadvice_button_send_advice).performClick();
		waitFor("refused", () -> "缺少用户ID系统错误，提交失败".equals(ShadowToast.getTextOfLatestToast()));
		// The refused send leaves the screen open, and the draft is still there after reopening.
		assertFalse(advice.isFinishing());
		close(advice);
		assertEquals("建议", text(row(R.id.setting_layout_item_send_advice, SendAdviceActivity.class),
				R.id.sendadvice_edittext_advice));

		connectBox();
		// With the box linked and the server gone, the box row reports that no answer came.
		server.stop();
		tabs.get().findViewById(R.id.setting_layout_item_setbox).performClick();
		waitFor("no answer", () -> "没有响应".equals(ShadowToast.getTextOfLatestToast()));
		// a teammate fetch that gets no answer opens no list of stale teammates
		ShadowToast.reset();
		// The toasts were reset just above, so this wait cannot match the earlier no-answer toast.
		tabs.get().findViewById(R.id.setting_layout_item_setteammateid).performClick();
		waitFor("no answer", () -> "没有响应".equals(ShadowToast.getTextOfLatestToast()));
		// One more second gives a late start the chance to happen before the test checks that no
		// screen was started.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(shadowOf(tabs.get()).getNextStartedActivity());
		AboustusActivity about = row(R.id.setting_layout_item_aboustus, AboustusActivity.class);
		about.findViewById(R.id.aboutus_layout_check_update).performClick();
		waitFor("no answer", () -> "检查更新失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the box row refuses with its offline toast and starts no screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		tabs.get().findViewById(R.id.setting_layout_item_setbox).performClick();
		idle();
		assertEquals("当前无网络，盒子名称需在有公网的情况下进行设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tabs.get()).getNextStartedActivity());
	}

	// ---- the user's steps ----

	/** Home's connect button, the scan list, the stand-in picked; waits for the heartbeat's answers. */
	private void connectBox() throws Exception {
		BoxStandIn box = new BoxStandIn();
		// Home's first-run guide opens after layout; let it come first, so the scan list is the latest popup
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// The connect button opens the scan popup, and advertise makes the box appear as row 0.
		tabs.get().findViewById(R.id.home_button_connect).performClick();
		idle();
		box.advertise();
		idle();
		ListView devices = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.popupwindow_ble_link_listview);
		devices.performItemClick(null, 0, 0);
		// Waits up to 2 s of real time for the box to receive the connect request.
		assertTrue(box.awaitConnectRequest(2000));
		final MainApp app = MainApp.getInstance();
		// Up to 50 rounds of 20 ms real sleep and 500 ms of looper time, until the link is normal
		// and the card number is known.
		for (int i = 0; i < 50 && !(app.isBeidouConnectNormal && app.userCardNumber != null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		}
		assertTrue(app.isBeidouConnectNormal);
		user = app.getUsername();
		// The username must be the box serial; user is then the key for every server check.
		assertEquals(box.getSerialNumber(), user);
		tabs.get().findViewById(R.id.maintab_radiobutton_title_setting).performClick();
		idle();
	}

	/** Taps a settings row and opens the screen it starts. */
	private <T extends Activity> T row(int rowId, Class<T> screen) throws Exception {
		// peek leaves the intent queued, so next can take it and check its class.
		tabs.get().findViewById(rowId).performClick();
		waitFor("screen", () -> shadowOf(tabs.get()).peekNextStartedActivity() != null);
		return next(tabs, screen);
	}

	/** The family and teammate rows: the fetch, then the list screen it opens. */
	private <T extends Activity> ActivityController<T> listRow(int rowId, Class<T> screen) throws Exception {
		tabs.get().findViewById(rowId).performClick();
		// The loading dialog is captured right after the click, and its closing marks the end of
		// the fetch.
		final AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		waitFor("fetched", () -> !loading.isShowing());
		next(tabs, screen);
		@SuppressWarnings("unchecked")
		ActivityController<T> list = (ActivityController<T>) opened.get(opened.size() - 1);
		return list;
	}

	private <T extends Activity> T next(ActivityController<?> from, Class<T> screen) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The tab stays resumed, and any other screen is paused and stopped as it would be behind
		// the new one.
		if (from != tabs) {
			from.pause().stop();
		}
		return open(Robolectric.buildActivity(screen, intent)).get();
	}

	private <T extends Activity> ActivityController<T> open(ActivityController<T> c) {
		opened.add(c);
		// setup runs create through resume; the idle then runs whatever the screen posted.
		c.setup();
		idle();
		return c;
	}

	private void close(Activity a) {
		for (ActivityController<?> c : opened) {
			// Screens already destroyed, such as those closed earlier in the test, are skipped.
			if (c.get() == a && !a.isDestroyed()) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException stoppedAlready) { // a list left behind its editor
					// A screen already stopped by next fails on the pause and stop calls, so it is
					// only destroyed.
					c.destroy();
				}
			}
		}
	}

	/** The editor finished: back to the list, which reloads on start. */
	private void back(Activity edit, ActivityController<?> list) {
		close(edit);
		list.restart().resume();
	}

	private void assertFamilyRefused(Activity edit, String name, String phone, String mail, String why) {
		fill(edit, R.id.editfamilycontact_edittext_name, name, R.id.editfamilycontact_edittext_phone, phone);
		((TextView) edit.findViewById(R.id.editfamilycontact_edittext_mail)).setText(mail);
		// A refused save shows its reason and leaves the editor open.
		edit.findViewById(R.id.editfamilycontact_button_save).performClick();
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	private void saveFamily(final Activity edit, String name, String phone, String mail, int button) throws Exception {
		// A null name means the button is pressed on the form as it is, as for delete.
		if (name != null) {
			fill(edit, R.id.editfamilycontact_edittext_name, name, R.id.editfamilycontact_edittext_phone, phone);
			((TextView) edit.findViewById(R.id.editfamilycontact_edittext_mail)).setText(mail);
		}
		edit.findViewById(button).performClick();
		// The editor finishing marks the server's answer.
		waitFor("uploaded", () -> edit.isFinishing());
	}

	private void assertTeammateRefused(Activity edit, String name, String boxId, String why) {
		fill(edit, R.id.editteammatecontact_edittext_name, name, R.id.editteammatecontact_edittext_boxid, boxId);
		edit.findViewById(R.id.editteammatecontact_button_save).performClick();
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	private void saveTeammate(final Activity edit, String name, String boxId, int button) throws Exception {
		if (name != null) {
			fill(edit, R.id.editteammatecontact_edittext_name, name, R.id.editteammatecontact_edittext_boxid, boxId);
		}
		edit.findViewById(button).performClick();
		waitFor("uploaded", () -> edit.isFinishing());
	}

	/** A delete whose upload gets no answer: the list keeps the contact, as the server does. */
	private void assertUploadFailureKeepsList(Activity edit, int delete, ActivityController<?> list, ListView rows)
			throws Exception {
		// The server is started and then stopped, so its URL points at nothing that answers.
		ServerStandIn gone = new ServerStandIn(0);
		gone.start();
		gone.stop();
		MainApp.getInstance().serverUrl = gone.baseUrl();
		edit.findViewById(delete).performClick();
		final AlertDialog saving = ShadowAlertDialog.getLatestAlertDialog();
		// The saving dialog closes once the call has failed; the live URL is restored before the
		// list reloads.
		waitFor("no answer", () -> !saving.isShowing());
		MainApp.getInstance().serverUrl = server.baseUrl();
		// The editor stays open, and the list still holds two contacts, as the server does.
		assertFalse(edit.isFinishing());
		back(edit, list);
		assertEquals(2, rows.getAdapter().getCount());
	}

	private static void fill(Activity a, int id1, String v1, int id2, String v2) {
		((TextView) a.findViewById(id1)).setText(v1);
		((TextView) a.findViewById(id2)).setText(v2);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (server calls) finish and its results reach the main looper. */
	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		// A ten-second real-time deadline; the first idle lets work already posted count before
		// the first check.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// The real sleep lets the server threads run, and the idle then delivers what they
			// posted.
			Thread.sleep(20);
			idle();
		}
	}
}
