package com.quaritix.view;

import static com.quaritix.fragment.TabSession.idle;
import static com.quaritix.fragment.TabSession.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.R;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.fragment.TabSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Safety, SOS and location messages sent from Home to the box stand-in, and their delivery state. */
@RunWith(RobolectricTestRunner.class)
public class SendMessagesTest {
	private TabSession s;

	@Before
	public void setUp() throws Exception {
		s = new TabSession();
		s.connect();
	}

	@After
	public void tearDown() {
		s.close();
	}

	private View open(int button) {
		s.click(button);
		// The panel is the latest popup window, the one the click just opened.
		return TabSession.popup().getContentView();
	}

	/**
	 * Clicks, runs the main looper, then checks the toast the click left.
	 */
	private static void send(View panel, int button, String expectedToast) {
		panel.findViewById(button).performClick();
		idle();
		assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
	}

	/** the content of the latest $TXSQ from byte 17: msgId, type, recipients ... */
	private String lastTxsqContent() {
		String txsq = null;
		for (String f : s.box.getWrittenFrames()) {
			// Keeps overwriting, so the last matching frame in write order wins.
			txsq = f.startsWith("2454585351") ? f : txsq;
		}
		// Skips the 17 header bytes (34 hex characters) laid out in BoxMethodTest, leaving the
		// content that begins with the msgId byte.
		return txsq.substring(34);
	}

	private static UserMessage lastOut() {
		// Takes the first of the DAO's outgoing messages, which these tests treat as the one just
		// sent.
		return UserMessageDao.getInstance().getOutUserMessages().get(0);
	}

	@Test
	public void safetyToFamily() throws Exception {
		View p = open(R.id.home_button_saysafe);
		EditText input = (EditText) p.findViewById(R.id.popuview_saysafe_edittext_input);
		((CheckBox) p.findViewById(R.id.popuview_saysafe_checkbox_family)).setChecked(true);
		input.setText("我很好");
		// No family contact is stored yet, so the send is refused before any frame is written.
		send(p, R.id.popuviw_saysafe_button_send, "家人信息为空，请先设置家人信息");
		TabSession.addFamily("妈妈", "13800000000");
		input.setText("一二三四五六七八九十一二三四五六七八九十"); // 20: the input keeps 19
		assertEquals("一二三四五六七八九十一二三四五六七八九", input.getText().toString());
		// The counter shows characters left, 19 - 19 = 0.
		assertEquals("0", ((TextView) p.findViewById(R.id.popuview_saysafe_textview_inputlimitstr)).getText());
		input.setText("");
		send(p, R.id.popuviw_saysafe_button_send, "发送内容不能为空！");
		// Neither refused send reached the box.
		assertEquals(0, s.box.countFrames("$TXSQ"));

		// edit preset 1 (the edit icon checks it) and send it, the input box still empty
		p.findViewById(R.id.popuview_saysafe_image_edit1).performClick();
		((EditText) p.findViewById(R.id.popuview_saysafe_edittext_save)).setText("平安到达营地");
		send(p, R.id.popuview_saysafe_button_save, "保存成功");
		send(p, R.id.popuviw_saysafe_button_send, "正在发送");
		// A send that is accepted closes the panel.
		assertFalse(TabSession.popup().isShowing());
		assertTrue(s.box.awaitFrames("$TXSQ", 1, 2000));
		idle();
		assertEquals("平安到达营地", s.box.getSentTexts().get(0));
		assertEquals("F101", lastTxsqContent().substring(2, 6)); // safety, to family
		UserMessage m = lastOut();
		assertEquals(MsgType.MSG_SAFE, m.getMsgType());
		assertEquals("平安到达营地", m.getContent());
		assertEquals(DataStatusType.SUCCESS, m.getDataStatusType());
	}

	@Test
	public void sosToFamily() throws Exception {
		TabSession.addFamily("妈妈", "13800000000");
		View p = open(R.id.home_button_saysos);
		((CheckBox) p.findViewById(R.id.popuview_saysos_checkbox_partner)).setChecked(true);
		// No teammates are stored, so checking the partner box alone refuses the send.
		send(p, R.id.popuview_saysos_button_send, "队友信息为空，请先设置队友信息");
		((CheckBox) p.findViewById(R.id.popuview_saysos_checkbox_partner)).setChecked(false);
		((CheckBox) p.findViewById(R.id.popuview_saysos_checkbox_family)).setChecked(true);
		p.findViewById(R.id.popuview_saysos_image_edit2).performClick(); // checks preset 2, the input box still empty
		// Saved without changes, so preset 2 keeps the text it started with, which is what goes
		// out below.
		send(p, R.id.popuview_saysos_button_save, "保存成功");
		send(p, R.id.popuview_saysos_button_send, "正在发送");
		assertTrue(s.box.awaitFrames("$TXSQ", 1, 2000));
		idle();
		assertEquals("我受伤了，需要帮助", s.box.getSentTexts().get(0));
		assertEquals("F201", lastTxsqContent().substring(2, 6));
		assertEquals(MsgType.MSG_SOS, lastOut().getMsgType());
		assertEquals(DataStatusType.SUCCESS, lastOut().getDataStatusType());
	}

	@Test
	public void countdownSendsLocation() throws Exception {
		// Set before the countdown so the location message carries these coordinates.
		MainApp.getInstance().gpsLongitude = 116.3914123;
		MainApp.getInstance().gpsLatitude = 39.9;
		View partner = s.activity.findViewById(R.id.home_button_getpartner);
		partner.performLongClick();
		PopupWindow countdown = TabSession.popup();
		assertTrue(countdown instanceof CountdownPopuWindow && countdown.isShowing());
		// obtain(downTime, eventTime, action, x, y, metaState); releasing before the countdown
		// ends cancels it.
		partner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // released early
		// Waits past the countdown to make sure nothing was sent after the cancel.
		idleFor(3);
		assertFalse(countdown.isShowing());
		assertEquals(0, s.box.countFrames("$TXSQ"));

		partner.performLongClick();
		idleFor(1);
		// One second in, the popup shows 1; the send follows at the next second.
		assertEquals("1", ((TextView) TabSession.popup().getContentView().findViewById(R.id.popuview_countdown_textview_num)).getText());
		idleFor(1);
		assertEquals("正在获取队友位置", ShadowToast.getTextOfLatestToast());
		assertTrue(s.box.awaitFrames("$TXSQ", 1, 2000));
		idle();
		// F3 marks a location message, as in the msgId test, and 06 follows it there as well.
		assertEquals("F306", lastTxsqContent().substring(2, 6));
		assertEquals(116.3914123, lastOut().getLongitude(), 1e-9);
		assertEquals(MsgType.MSG_LOCATION, lastOut().getMsgType());
		assertEquals(DataStatusType.SUCCESS, lastOut().getDataStatusType());
	}

	@Test
	public void noFeedbackTimesOutAndCooldownBlocks() throws Exception {
		s.box.setFeedbackFlag(-1);
		TabSession.addFamily("妈妈", "13800000000");
		View p = open(R.id.home_button_saysafe);
		((CheckBox) p.findViewById(R.id.popuview_saysafe_checkbox_family)).setChecked(true);
		((EditText) p.findViewById(R.id.popuview_saysafe_edittext_input)).setText("到了");
		send(p, R.id.popuviw_saysafe_button_send, "正在发送");
		assertTrue(s.box.awaitFrames("$TXSQ", 1, 2000));
		idleFor(1);
		TabSession.refresh();
		Button sendButton = (Button) p.findViewById(R.id.popuviw_saysafe_button_send);
		// One second into a 60 s cooldown gives 59, shown on the send button and in Home's busy
		// state.
		assertEquals(59, MainApp.getInstance().sentWaitSec);
		assertEquals("59s", sendButton.getText().toString());
		assertFalse(sendButton.isEnabled());
		// The location button is blocked by the same cooldown.
		assertFalse(s.activity.findViewById(R.id.home_button_getpartner).isEnabled());
		assertEquals("忙碌(59)", ((TextView) s.activity.findViewById(R.id.home_textview_boxsignalstate)).getText().toString());
		assertEquals(DataStatusType.SENT, lastOut().getDataStatusType());

		// 60 more virtual seconds run out both the cooldown and the wait for feedback.
		idleFor(60);
		assertEquals(DataStatusType.FAIL_TIMEOUT, lastOut().getDataStatusType());
		TabSession.refresh();
		assertEquals(0, MainApp.getInstance().sentWaitSec);
		assertTrue(sendButton.isEnabled());
		assertEquals("发送", sendButton.getText().toString());
	}
}
