/*
 * Checks BdCommonMethod's conversions against fixed values. They cover decimal and hex strings
 * padded to a byte width, hex to bytes and back, bits, a 6-byte time, scaled coordinates, Chinese
 * text and the appended check byte.
 */
package com.valledex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The conversions every frame goes through. */
public class BdCommonMethodTest {

	@Test
	public void hexConversions() {
		// The width counts bytes, so 12 in 2 bytes is 000C.
		assertEquals("000C", BdCommonMethod.castDcmStringToHexString("12", 2));
		assertEquals("000133EC21", BdCommonMethod.castDcmStringToHexString("20180001", 5));
		assertEquals("22", BdCommonMethod.castHexStringToDcmString("0016"));
		assertEquals("4294967295", BdCommonMethod.castHexStringToDcmString("FFFFFFFF")); // unsigned
		byte[] bytes = { 0x24, (byte) 0xF4, (byte) 0x80, 0x0A };
		assertArrayEquals(bytes, BdCommonMethod.castHexStringToByte("24f4800A"));
		assertEquals("24F4800A", BdCommonMethod.castBytesToHexString(bytes));
		assertEquals("0000010110100000", BdCommonMethod.castHexStringToBinary("05A0"));
		// Each byte's hex digits are the time's digits: 0x18 gives 18.
		assertEquals("2018-09-30 23:59:01", BdCommonMethod.cast6ByteTimToTimeStr(
				BdCommonMethod.castHexStringToByte("180930235901")));
		// 0x455FEB8B is 1163914123, divided by 10^7. FFFFFFFF below is read as signed -1, unlike
		// in castHexStringToDcmString.
		assertEquals("116.3914123", BdCommonMethod.castHexStringToDcmStringGalaxyTude("455FEB8B", 7));
		assertEquals("-0.0000001", BdCommonMethod.castHexStringToDcmStringGalaxyTude("FFFFFFFF", 7));
	}

	@Test
	public void gbkConversions() {
		// Two bytes per Chinese character and one per ASCII character.
		assertEquals("B1B1B6B7413F", BdCommonMethod.castHanziStringToHexString("北斗A?"));
		assertEquals("北斗A?", BdCommonMethod.castHexStringToHanziString("b1b1b6b7413f"));
	}

	@Test
	public void checkByteIsTheXorOfTheFrame() {
		assertEquals("2449434A43000C000000002B", BdCommonMethod.getCheckCode("2449434A43000C00000000"));
		assertEquals("245A445A4A000B00000021", BdCommonMethod.getCheckCode("245a445a4a000b000000"));
		// FF XOR 0F is F0, and it is appended to the input.
		assertEquals("FF0FF0", BdCommonMethod.getCheckCode("FF0F"));
	}
}
