/*
 * Exercises the message tab over a box session from TabSession. A message the box delivers is
 * checked in storage, as a notification with vibration, as the unread badge and as a row in the
 * inbox. The second test fills both boxes and walks the per-row dialog (map, delete, resend),
 * multi-select delete and clearing the outbox. The list has one header row ahead of the messages,
 * so the helpers add one to a message index and subtract one from the adapter count.
 */
package com.quaritix.fragment;

import static com.quaritix.fragment.TabSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A message from the box reaches the inbox; the message tab's boxes. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	/**
	 * Owns the activity and the connected box; it is made fresh and closed for each test.
	 */
	private TabSession s;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		s = new TabSession();
		s.connect();
		list = (ListView) s.activity.findViewById(R.id.messagae_pullrefreshlistview);
	}

	@After
	public void tearDown() {
		s.close();
	}

	private String rowText(int row, int id) {
		// Child views count from the first visible position, so the adapter index (row + 1 for the
		// header) is shifted by it.
		return ((TextView) list.getChildAt(row + 1 - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	/** the row as the list draws it */
	private boolean checked(int row) {
		// Builds a fresh row view from the adapter rather than reading an on-screen child, so the
		// check box shows the adapter's state for that position.
		return ((CheckBox) list.getAdapter().getView(row + 1, null, list).findViewById(R.id.messagecell_checkbox_delete_msg))
				.isChecked();
	}

	private void tap(int row) {
		shadowOf(list).performItemClick(row + 1);
		idle();
	}

	/**
	 * Clicks a view inside the latest dialog, which is the row's action dialog, then runs the
	 * posted work.
	 */
	private static void dialogClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void receivedMessage() throws Exception {
		// The 0xF5 delivery is stored as MSG_SOS, and the negative altitude and the fractional
		// speed come through storage unchanged.
		assertTrue(s.box.deliverMessage(0xF5, "20180002", "李四", "救命", 116.3914123, 39.9, -12, 1.5f, 90));
		idle();
		UserMessage m = UserMessageDao.getInstance().getInUserMessages().get(0);
		assertEquals(MsgType.MSG_SOS, m.getMsgType());
		assertEquals(-12, m.getAltitude(), 0);
		assertEquals(1.5f, m.getSpeed(), 0);

		Notification n = shadowOf((NotificationManager) MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("李四", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("救命", n.extras.getString(Notification.EXTRA_TEXT));
		Vibrator vibrator = (Vibrator) MainApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 100, 400 }, shadowOf(vibrator).getPattern());
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.maintab_imageview_unread).getVisibility());

		s.click(R.id.maintab_radiobutton_title_message);
		assertEquals("李四(20180002)", rowText(0, R.id.messagecell_textview_name));
		assertEquals("救命", rowText(0, R.id.messagecell_textview_content));
		assertEquals("SOS", rowText(0, R.id.messagecell_textview_msgtype));
		// 39.9 shows as 39°54'0" (0.9 × 60 = 54'), latitude comes first, and the altitude keeps
		// one decimal.
		assertEquals("纬度:39°54'0\"  经度:116°23'29\"  高程:-12.0m", rowText(0, R.id.messagecell_textview_location));
	}

	/**
	 * Writes an outbound message straight through the DAO with the given status and created time,
	 * without the box.
	 */
	private static void saveOut(String content, DataStatusType status, String time) {
		UserMessage m = new UserMessage();
		m.setIoType(IOType.OUT);
		m.setMsgType(MsgType.MSG_SAFE);
		m.setMsgId(7);
		m.setIsFamily(1);
		m.setContent(content);
		m.setDataStatusType(status);
		m.setCreatedTime(time);
		UserMessageDao.getInstance().saveUserMessage(m);
	}

	private int count() {
		// Minus the header row.
		return list.getAdapter().getCount() - 1;
	}

	@Test
	public void messageBox() throws Exception {
		for (String text : new String[] { "一", "二", "三" }) {
			s.box.deliverMessage(0xF4, "20180002", "李四", text, 116.5, 39.9, 50, 0, 0);
		}
		saveOut("没送到", DataStatusType.FAIL_TIMEOUT, "2024-05-01 10:00:00");
		saveOut("送到了", DataStatusType.SUCCESS, "2024-05-01 11:00:00");
		idle();
		s.click(R.id.maintab_radiobutton_title_message);
		// Only the three inbound messages show; the two saved outbound ones are not in the inbox.
		assertEquals(3, count());

		tap(0); // show on map
		dialogClick(R.id.dialog_location);
		Intent map = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The coordinates are written with six decimals, latitude first.
		assertEquals("geo:39.900000,116.500000?q=定位中", map.getData().toString());

		tap(0); // delete one
		dialogClick(R.id.dialog_delete);
		confirm();
		assertEquals(2, count());

		// A long click on adapter position 1, the first message, turns on multi-delete mode.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0); // multi-delete
		idle();
		assertEquals(View.VISIBLE, s.activity.findViewById(R.id.message_layout_delete_prompt).getVisibility());
		tap(1);
		assertEquals("已选中1项", ((TextView) s.activity.findViewById(R.id.message_textview_delete_prompt)).getText());
		String picked = rowText(1, R.id.messagecell_textview_content);
		Thread.sleep(1100); // a later second than the others, so it comes first
		s.box.deliverMessage(0xF4, "20180002", "李四", "四", 116.5, 39.9, 50, 0, 0);
		idle();
		// The new message takes row 0, so the picked one moves from row 1 to row 2 (adapter
		// position 3), and the check follows the message, not the position.
		assertEquals(picked, ((UserMessage) list.getAdapter().getItem(3)).getContent()); // the pick moved with it
		assertTrue(checked(2));
		assertFalse(checked(1));
		// One of three is removed, which leaves two in the list and two in storage.
		s.click(R.id.message_imageview_deletebtn);
		assertEquals(2, count());
		assertEquals(2, UserMessageDao.getInstance().getInUserMessages().size());

		s.click(R.id.message_textview_sendmail_box);
		assertEquals(2, count());
		// Which of the two outbound rows comes first is not fixed, so the failed one is found by
		// its status text.
		int failed = rowText(0, R.id.messagecell_textview_status).equals("发送失败") ? 0 : 1;
		assertEquals("没送到", rowText(failed, R.id.messagecell_textview_content));
		tap(failed); // no position: no map
		dialogClick(R.id.dialog_location);
		assertEquals("当前位置不可用", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s.activity).getNextStartedActivity());
		tap(failed); // resend
		dialogClick(R.id.dialog_resend);
		assertEquals("正在发送", ShadowToast.getTextOfLatestToast());
		// The resend goes to the box as a $TXSQ frame carrying the stored content.
		assertTrue(s.box.awaitFrames("$TXSQ", 1, 2000));
		idle();
		assertEquals("没送到", s.box.getSentTexts().get(0));
		List<UserMessage> out = UserMessageDao.getInstance().getOutUserMessages();
		assertEquals(2, out.size());
		// The resent message is now first in the outbox and marked successful, and the outbox
		// still holds two.
		assertEquals(DataStatusType.SUCCESS, out.get(0).getDataStatusType());
		assertEquals("没送到", out.get(0).getContent());

		s.click(R.id.message_button_clear); // clear the outbox only
		confirm();
		assertEquals("没有发出任何信息", ((TextView) s.activity.findViewById(R.id.message_textview_nomessage)).getText());
		assertEquals(0, UserMessageDao.getInstance().getOutUserMessages().size());
		// The inbox is left untouched.
		assertEquals(2, UserMessageDao.getInstance().getInUserMessages().size());
	}
}
