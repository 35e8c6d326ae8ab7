package com.quaritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.stubs.BoxStandIn;
import com.valledex.util.CommonMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MessageActivity with MsgAdapter: inbox and outbox pages, the long-press menu, clear. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	private ActivityController<MessageActivity> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		BeidouHandler.getInstance().disConnectBle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the first message of a list; returns the titles of the menu that opens. */
	private static List<String> longPressFirst(ListView list) {
		// The first message row of each list is at child index 1, so index 1 is used here and in
		// firstRow.
		list.getChildAt(1).findViewById(R.id.messagecell_layout).performLongClick();
		idle();
		// The menu is the newest dialog, and its titles are read from the adapter of its list in
		// order.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	private static void choose(String title) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Every item whose title matches is clicked, and a title that matches none clicks
			// nothing; only the idle and later asserts notice.
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(items).performItemClick(i);
			}
		}
		idle();
	}

	private static String firstRow(ListView list, int id) {
		return ((TextView) list.getChildAt(1).findViewById(id)).getText().toString();
	}

	@Test
	public void boxesMenuDeleteMapResendAndClear() throws Exception {
		BoxStandIn box = new BoxStandIn();
		MainApp.getInstance().bleaddress = box.getDevice().getAddress();
		MainApp.getInstance().startConnectBle();
		assertTrue(box.awaitConnectRequest(2000));
		// Waits up to five one-second heartbeat steps until the box has reported a nonzero signal.
		for (int i = 0; i < 5 && MainApp.getInstance().beidouSignal1 == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // heartbeat: signal
		}
		// The box delivers an incoming message. It has no position, which the map step below
		// depends on.
		assertTrue(box.deliverMessage("20180002", "李四", "平安"));
		idle();
		UserMessage failed = new UserMessage();
		failed.setIoType(IOType.OUT);
		failed.setMsgType(MsgType.MSG_SAFE);
		failed.setIsFamily(1);
		failed.setContent("我很好");
		failed.setLongitude(116.4);
		failed.setLatitude(39.9);
		failed.setCreatedTime(CommonMethod.CalendarToString(null, null));
		// Saved as already timed out with a position, so the outbox offers resend and the map for
		// it.
		failed.setDataStatusType(DataStatusType.FAIL_TIMEOUT);
		// The message id comes from the application's counter, the same as for messages sent
		// through the screen.
		failed.setMsgId(MainApp.getInstance().getAutoIncreaseMsgID());
		UserMessageDao.getInstance().saveUserMessage(failed);

		controller = Robolectric.buildActivity(MessageActivity.class,
				new Intent(MainApp.getInstance(), MessageActivity.class)).setup();
		MessageActivity screen = controller.get();
		ListView in = (ListView) screen.findViewById(R.id.usermessage_in_messagae_listview);
		ListView out = (ListView) screen.findViewById(R.id.usermessage_out_message_listview);
		// Opening the screen clears the application's new-message flag.
		assertFalse(MainApp.getInstance().isHasNewMessage());

		// inbox: no resend; a message without position opens no map
		assertEquals("平安", firstRow(in, R.id.messagecell_textview_content));
		// Incoming messages have no resend item, only delete and view position.
		assertEquals("[删除消息, 查看位置]", longPressFirst(in).toString());
		choose("查看位置");
		assertEquals("当前位置不可用", ShadowToast.getTextOfLatestToast());

		// outbox: a failed message can be shown on the map and resent
		screen.findViewById(R.id.message_textview_sendmail_box).performClick();
		idle();
		assertEquals("发送失败", firstRow(out, R.id.messagecell_textview_status));
		assertEquals("[重新发送, 删除消息, 查看位置]", longPressFirst(out).toString());
		choose("查看位置");
		// The map intent puts latitude first, then longitude, each with six decimals, and a fixed
		// label.
		assertEquals("geo:39.900000,116.400000?q=定位中", shadowOf(screen).getNextStartedActivity().getData().toString());
		longPressFirst(out);
		choose("重新发送");
		// Waits up to 2000 ms for one "$TXSQ" frame to reach the box.
		assertTrue(box.awaitFrames("$TXSQ", 1, 2000));
		// The box answers with "$FKXX"; idling handles that reply, which marks the message as
		// sent.
		idle(); // the box's $FKXX
		assertEquals("[我很好]", box.getSentTexts().toString());
		assertEquals("已发送", firstRow(out, R.id.messagecell_textview_status));
		// The success status must also be written to the database, not only shown in the row.
		assertEquals(DataStatusType.SUCCESS, UserMessageDao.getInstance().getOutUserMessages().get(0).getDataStatusType());
		longPressFirst(out);
		choose("删除消息");
		// Deleting the only outgoing message leaves the outbox table empty.
		assertEquals(0, UserMessageDao.getInstance().getOutUserMessages().size());

		// clear the inbox
		screen.findViewById(R.id.message_textview_getmail_box).performClick();
		screen.findViewById(R.id.message_button_clear).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, UserMessageDao.getInstance().getInUserMessages().size());
		// An empty inbox hides its list rather than showing an empty one.
		assertEquals(View.GONE, in.getVisibility());
	}
}
