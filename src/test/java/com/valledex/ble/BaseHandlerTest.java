/*
 * Tests BaseHandler without Bluetooth: Capture keeps each frame that send is given, and the proxy
 * records every listener call's name and arguments. The first test checks each command's returned
 * hex against the bytes it sent, and each frame's '$', length field and check byte. The others
 * build replies with frame(), hand each one to a fresh Capture and expect exactly one callback,
 * the error one for damaged frames.
 */
package com.valledex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valledex.constant.FkxxType;
import com.valledex.dto.CardGlzkDto;
import com.valledex.dto.CardInfoDto;
import com.valledex.dto.CardMessageDto;
import com.valledex.dto.CardZdxxDto;
import com.valledex.listener.BDBLEListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The frames BaseHandler builds and the replies it hands its listener. */
@RunWith(RobolectricTestRunner.class)
public class BaseHandlerTest {

	static final String ADDR = "034AFE"; // user address 215806

	/** listener calls as "name", args */
	final List<String> names = new ArrayList<String>();
	/**
	 * This list keeps the same index as names. A method with no arguments leaves null here, since
	 * Proxy passes no array for it.
	 */
	final List<Object[]> args = new ArrayList<Object[]>();
	final BDBLEListener listener = (BDBLEListener) Proxy.newProxyInstance(BDBLEListener.class.getClassLoader(),
			new Class<?>[] { BDBLEListener.class }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] a) {
					names.add(method.getName());
					args.add(a);
					return null;
				}
			});

	/** a BaseHandler that keeps what it would send */
	static class Capture extends BaseHandler {
		final List<byte[]> sent = new ArrayList<byte[]>();

		Capture(BDBLEListener listener) {
			super(listener);
		}

		@Override
		protected void send(byte[] data) {
			sent.add(data);
		}
	}

	@Test
	public void everyCommandFrameHasItsLengthAndCheckByte() throws Exception {
		Capture h = new Capture(listener);
		CardMessageDto message = new CardMessageDto();
		message.setFromCardNumber("215806");
		message.setToCardNumber("306329");
		message.setContent("f40102a1b2");
		// Each command returns the hex it sends. So returned.get(i) pairs with sent.get(i) only
		// while every call sends exactly one frame, in this order.
		List<String> returned = Arrays.asList(h.setLzsz("12345678"), h.checkLz(), h.checkCardInfo(),
				h.checkCardZdxx(), h.setBleName("北斗01"), h.setBleInit(), h.setUserId("20180001"),
				h.checkUserIdParams(), h.checkSosParams(), h.setSosParams("306329", "60"),
				h.checkLocationUploadParams(), h.setLocationUploadParams("306329", "300"), h.startSos(),
				h.closeSystem(), h.checkVersion(), h.checkGL(), h.sendCardMessage(message), h.sendCardLocation(),
				h.resetCWXX(), h.setCWXX(), h.checkCWXX());
		assertEquals(returned.size(), h.sent.size());
		for (int i = 0; i < returned.size(); i++) {
			byte[] f = h.sent.get(i);
			String name = returned.get(i).substring(0, 10);
			assertEquals(name, returned.get(i), hex(f));
			assertEquals(name, '$', f[0]);
			// The length field is big-endian and counts the whole frame, header and check byte
			// included. For example, $TXSQ below says 0x0017 = 23: 7 bytes of header and length,
			// 15 of fields and 1 check byte.
			assertEquals(name, f.length, ((f[5] & 0xFF) << 8) | (f[6] & 0xFF));
			assertEquals(name, xor(f, f.length - 1), f[f.length - 1] & 0xFF);
		}
		// fields where the box reads them
		assertEquals("244944535A001100000001000133EC21", returned.get(6).substring(0, 32)); // $IDSZ 20180001
		assertEquals("24575A5342001100000001" + "04AC99" + "012C", returned.get(11).substring(0, 32)); // $WZSB
		assertEquals("24545853510017" + ADDR + "46" + "04AC99" + "0028" + "00" + "F40102A1B2",
				returned.get(16).substring(0, 44)); // $TXSQ: 5 content bytes = 40 bits
	}

	@Test
	public void eachReplyReachesItsCallback() {
		// The card number 215806 comes from the frame's address (ADDR), not from the fields. 02
		// gives card type 2 and 003C gives 60.
		CardInfoDto info = (CardInfoDto) reply("$ICXX", "00000000" + "02" + "003C" + "03000000", "onBeidouCardInfoReceived")[0];
		assertEquals("215806", info.getCardNumber());
		assertEquals(2, info.getCardType());
		assertEquals(60, info.getSendFreq());

		CardGlzkDto glzk = (CardGlzkDto) reply("$GLZK", "040302010003", "onBeidouCardGlzkReceived")[0];
		assertEquals(4, glzk.getBs1());
		assertEquals(3, glzk.getBs6());

		// The six bytes 010203040304 become bs1 to bs6, so bs2 is 2 and bs6 is 4. 0x50 gives 80.
		CardZdxxDto zdxx = (CardZdxxDto) reply("$ZDXX", "0000" + "50" + "02" + "010203040304" + "01" + "01",
				"onBeidouCardZdxxReceived")[0];
		assertEquals(80, zdxx.getkWh());
		assertEquals(2, zdxx.getCardGlzkDto().getBs2());
		assertEquals(4, zdxx.getCardGlzkDto().getBs6());

		// The five bytes 0x0133EC21 give the decimal string 20180001.
		assertEquals("20180001", reply("$IDXX", "000133EC21", "onBeidouUserIdReceived")[0]);
		// Address 04AC99 is 306329 and 012C is 300, both handed over as decimal strings.
		assertEquals(Arrays.asList("306329", "300"),
				Arrays.asList(reply("$WZCS", "04AC99" + "012C", "onBeidouLocationReceived")));
		assertEquals(Arrays.asList("306329", "60"),
				Arrays.asList(reply("$HMXX", "04AC99" + "003C", "onBeidouSOSReceived")));
		assertEquals(FkxxType.FREQ_NOT_REACHED,
				((com.valledex.dto.CardFkxxDto) reply("$FKXX", "04" + "54585351", "onBeidouFkxxReceived")[0]).getFkxxType());

		// $TXXX: receiver, category, sender, hour, minute, length in bits, content, CRC flag
		CardMessageDto message = (CardMessageDto) reply("$TXXX", "60" + "04AC99" + "0A1E" + "0018" + "F40102" + "00",
				"onBeidouCardMessageReceived")[0];
		assertEquals("306329", message.getFromCardNumber());
		assertEquals("215806", message.getToCardNumber());
		assertEquals("F40102", message.getContent());

		// $DWXX: category, address, time, longitude and latitude (deg, min, sec, tenths), height
		reply("$DWXX", "00" + ADDR + "0A1E2D00" + "74173205" + "27101E03" + "4032" + "0000", "onBeidouCardLocationReceived");

		assertEquals("12345678", reply("$LZXX", "00BC614E", "onBeidouLzReceived")[0]);
		// A status of zero reads as true, and 01 reads as false.
		assertEquals(true, reply("$BTXX", "0000", "onBeidouBleSetResultReceived")[0]);
		assertEquals(false, reply("$QDXX", "01", "onBeidouOpenSosReceived")[0]);
		assertEquals(true, reply("$ZXZT", "00", "onBeidouCloseReceived")[0]);
		assertEquals("V1.0", reply("$VERX", hex("V1.0".getBytes(StandardCharsets.US_ASCII)), "onBeidouVersionReceived")[0]);
		assertEquals("0102", reply("$CWXX", "0102", "onBeidouCwxxReceived")[0]);
	}

	@Test
	public void badFramesReachTheErrorCallback() {
		String good = frame("$ICXX", "00000000" + "02" + "003C" + "03000000");
		// Swaps the last byte (two hex digits) for 00, so the XOR check fails.
		String badCheck = good.substring(0, good.length() - 2) + "00";
		// Same fields as the good $ZDXX reply, except 07 in place of the 01 right after the six bs
		// bytes.
		String unknownPower = frame("$ZDXX", "0000" + "50" + "02" + "010203040304" + "07" + "01");
		String cut = good.substring(0, 30);
		for (String bad : new String[] { badCheck, unknownPower, cut }) {
			names.clear();
			args.clear();
			// A fresh Capture each time, so nothing buffered from one bad frame can reach the
			// next.
			new Capture(listener).onMessageReceivered(bad);
			assertEquals(bad, Arrays.asList("onBeidouErrorReceived"), names);
			assertEquals(bad, args.get(0)[1]);
		}
	}

	/** hands the handler one reply frame; it must make exactly one call, of that name */
	private Object[] reply(String header, String fieldsHex, String callback) {
		names.clear();
		args.clear();
		new Capture(listener).onMessageReceivered(frame(header, fieldsHex));
		assertEquals(header, Arrays.asList(callback), names);
		return args.get(0);
	}

	/** header, whole length, user address, fields, XOR check byte */
	static String frame(String header, String fieldsHex) {
		// The length 0000 and check byte 00 are placeholders, filled in once the byte count is
		// known.
		String body = hex(header.getBytes(StandardCharsets.US_ASCII)) + "0000" + ADDR + fieldsHex + "00";
		byte[] f = new byte[body.length() / 2];
		for (int i = 0; i < f.length; i++) {
			f[i] = (byte) Integer.parseInt(body.substring(i * 2, i * 2 + 2), 16);
		}
		// The casts keep only the low 8 bits of each half, so the field can express at most 65535
		// bytes.
		f[5] = (byte) (f.length >> 8);
		f[6] = (byte) f.length;
		f[f.length - 1] = (byte) xor(f, f.length - 1);
		return hex(f);
	}

	static int xor(byte[] b, int n) {
		int x = 0;
		for (int i = 0; i < n; i++) {
			// Masking with 0xFF keeps the result in 0..255. For FF 0F it is F0.
			x ^= b[i] & 0xFF;
		}
		return x;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			// The & 0xFF stops a negative byte such as F4 printing as FFFFFFF4.
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}
}
