/*
 * Checks that a user message survives the round trip through the box frames. BoxMethod turns a
 * message into a content hex string, BdDevice40 wraps it in a checked $TXSQ frame, and a
 * hand-built $TXXX frame is parsed back and turned into a message with the same fields. A second
 * test checks the stored message id counter, which wraps within one byte. The box serial number is
 * set first because it is written into the content.
 */
package com.quaritix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quaritix.MainApp;
import com.quaritix.constant.BoxDataType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.entity.UserMessage;
import com.valledex.dto.CardMessageDto;
import com.valledex.protocal40.BdDevice40;
import com.valledex.util.BdCommonMethod;
import com.valledex.util.CommonMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The message frame both ways ($TXSQ out, $TXXX in, BoxMethod's content) and the one-byte msgId. */
@RunWith(RobolectricTestRunner.class)
public class BoxMethodTest {

	@Test
	public void frameBothWays() throws Exception {
		// Becomes the box id field of the content: 20180001 is 133EC21 in hex, written as
		// 000133EC21.
		MainApp.getInstance().boxSerialNumber = "20180001";
		UserMessage out = new UserMessage();
		out.setMsgId(200);
		out.setMsgType(MsgType.MSG_SOS);
		out.setIsFamily(1);
		out.setIsPartner(1);
		out.setLongitude(-73.9857123);
		out.setLatitude(40.7484);
		out.setAltitude(-30);
		out.setSpeed(12.34f);
		out.setDirection(271);
		out.setContent("救命abc");
		String time = CommonMethod.CalendarToString(Calendar.getInstance(), "yyMMddHHmm");
		// The content has a fixed layout of hex characters: 0-6 id, type and recipients; 6-16
		// time; 18-28 box id; 28-56 the location bytes; 56 onward the text. Characters 16-18 are
		// not checked.
		String content = BoxMethod.getInstance().castUserMessageToCardMessageDto(out).getContent();
		// id, SOS to family and teammates, time, own box id, location, GBK text
		assertEquals("C8F203" + time, content.substring(0, 16));
		assertEquals("000133EC21", content.substring(18, 28));
		assertEquals(BdCommonMethod.castBytesToHexString(CommonMethod.castLocationToByte(-73.9857123, 40.7484, -30, 12.34f, 271)),
				content.substring(28, 56));
		// The ASCII part, abc, shows up as 616263 after the Chinese characters.
		assertEquals("BEC8C3FC616263", content.substring(56));
		assertNull(BoxMethod.getInstance().getBoxDataType(dto(content)));

		CardMessageDto sent = dto(content);
		sent.setFromCardNumber("0");
		sent.setToCardNumber("306329");
		// n below is the content length in bytes. The length field is 18 + n, which counts the
		// frame's other 18 bytes, and the next field is the bit count, n * 8. 306329 is 04AC99 in
		// hex.
		String txsq = BdDevice40.parseCardMessageDtoToHex(sent);
		int n = content.length() / 2;
		assertEquals("2454585351" + String.format("%04X", 18 + n) + "000000" + "46" + "04AC99"
				+ String.format("%04X", n * 8) + "00" + content, txsq.substring(0, txsq.length() - 2));
		// getCheckCode takes the frame without its last byte and returns it with the check byte
		// appended, so the result must equal the whole frame.
		assertEquals(BdCommonMethod.getCheckCode(txsq.substring(0, txsq.length() - 2)), txsq);

		// as another box sends it: type F5, no recipients byte, the sender's name after its id
		String in = content.substring(0, 2) + "F5" + content.substring(6, 28) + BdCommonMethod.castHanziStringToHexString("张三")
				+ "00" + content.substring(28);
		// in.length() counts hex characters, so in.length() * 4 is its bit count; 034AFE is 215806
		// in hex, the receiver expected below.
		String txxx = BdCommonMethod.getCheckCode("2454585858" + String.format("%04X", 20 + in.length() / 2) + "034AFE" + "46"
				+ "04AC99" + "0A1E" + String.format("%04X", in.length() * 4) + in + "00");
		CardMessageDto received = BdDevice40.parseHexToCardMessageDto(txxx + "2454");
		assertEquals("215806", received.getToCardNumber());
		assertEquals(BoxDataType.USERMESSAGE, BoxMethod.getInstance().getBoxDataType(received));
		UserMessage m = BoxMethod.getInstance().castCardMessageDtoToUserMessage(received);
		assertEquals(200, m.getMsgId());
		assertEquals(MsgType.MSG_SOS, m.getMsgType());
		assertEquals(IOType.IN, m.getIoType());
		assertEquals("20180001", m.getFromNumber());
		assertEquals("张三", m.getFromName());
		assertEquals("救命abc", m.getContent());
		// The yyMMddHHmm time comes back as 20yy-MM-dd HH:mm.
		assertEquals("20" + time.substring(0, 2) + "-" + time.substring(2, 4) + "-" + time.substring(4, 6) + " "
				+ time.substring(6, 8) + ":" + time.substring(8, 10), m.getSendTime().substring(0, 16));
		assertEquals(-73.9857123, m.getLongitude(), 1e-9);
		assertEquals(40.7484, m.getLatitude(), 1e-9);
		assertEquals(-30, m.getAltitude(), 0);
		assertEquals(12.34f, m.getSpeed(), 1e-4);
		assertEquals(271, m.getDirection(), 0);

		try {
			// Only the last byte is changed, to 00, so the parser must refuse the frame on its
			// check byte.
			BdDevice40.parseHexToCardMessageDto(txxx.substring(0, txxx.length() - 2) + "00");
			fail("a bad check byte is refused");
		} catch (Exception expected) {
		}
	}

	private static CardMessageDto dto(String content) {
		CardMessageDto dto = new CardMessageDto();
		dto.setContent(content);
		return dto;
	}

	@Test
	public void msgIdWrapsInOneByte() {
		MainApp app = MainApp.getInstance();
		app.boxSerialNumber = "20180001";
		// Simulates a counter saved by an earlier run.
		app.getSharedPreferences("msg_id", Context.MODE_PRIVATE).edit().putInt("msgId", 254).commit(); // an earlier start
		assertEquals(255, app.getAutoIncreaseMsgID());
		UserMessage m = new UserMessage();
		m.setMsgType(MsgType.MSG_LOCATION);
		m.setContent("");
		m.setMsgId(255);
		assertEquals("FFF306", BoxMethod.getInstance().castUserMessageToCardMessageDto(m).getContent().substring(0, 6));
		// After 255 the counter goes to 1, not 0, so an id always fits in one byte.
		assertEquals(1, app.getAutoIncreaseMsgID());
		assertEquals(2, app.getAutoIncreaseMsgID());
	}
}
