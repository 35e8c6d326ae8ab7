/*
 * Converts between the hex-string form of frames and bytes, decimal text, GBK text, bit strings,
 * BCD times and signed coordinates, and computes the XOR check byte. Most conversions go through
 * castHexStringToByte or castBytesToHexString. BigInteger handles numbers of any width, so
 * three-byte card numbers need no special case. Every method is static, and the only state is the
 * GBK charset.
 */
package com.valledex.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;

/**
 * 北斗协议数据转换：帧以大写十六进制字符串传递，两个字符一个字节
 */
public class BdCommonMethod {

	private static final Charset GBK = Charset.forName("GBK");

	/**
	 * Decimal text to hex, zero-padded on the left to bytes*2 digits, e.g. ("12", 2) gives "000C".
	 * A value too wide for bytes keeps all its digits.
	 */
	public static String castDcmStringToHexString(String dcm, int bytes) {
		// BigInteger takes card numbers wider than an int, and its hex output only ever needs
		// padding on the left.
		String hex = new BigInteger(dcm).toString(16).toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < bytes * 2; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * Hex text (either case) to bytes, two digits a byte.
	 */
	public static byte[] castHexStringToByte(String hex) {
		// An odd-length string loses its last digit, because length / 2 rounds down.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Parsing to int and then casting accepts 80 to FF, which Byte.parseByte would reject
			// as out of range; "FF" becomes -1.
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * Bytes to upper-case hex text.
	 */
	public static String castBytesToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xFF keeps negative bytes to two digits: -1 prints as FF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Hex text as an unsigned number in decimal text, e.g. "0016" gives "22".
	 */
	public static String castHexStringToDcmString(String hex) {
		// Radix 16 makes BigInteger read the text as unsigned, so "FFFFFF" gives "16777215", not
		// -1.
		return new BigInteger(hex, 16).toString();
	}

	/**
	 * Hex text of GBK bytes to a string.
	 */
	public static String castHexStringToHanziString(String hex) {
		return new String(castHexStringToByte(hex), GBK);
	}

	/**
	 * A string to the hex text of its GBK bytes.
	 */
	public static String castHanziStringToHexString(String str) {
		return castBytesToHexString(str.getBytes(GBK));
	}

	/**
	 * Hex text to binary digits, eight a byte, most significant bit first: "05" gives "00000101".
	 */
	public static String castHexStringToBinary(String hex) {
		StringBuilder sb = new StringBuilder();
		for (byte b : castHexStringToByte(hex)) {
			// Masked to 0-255, toBinaryString gives at most eight digits, which are then
			// left-padded to exactly eight.
			String bits = Integer.toBinaryString(b & 0xFF);
			for (int i = bits.length(); i < 8; i++) {
				sb.append('0');
			}
			sb.append(bits);
		}
		return sb.toString();
	}

	/**
	 * Appends the check byte, the XOR of all bytes of the frame, e.g. "2449434A43000C00000000"
	 * gives "2449434A43000C000000002B".
	 */
	public static String getCheckCode(String hex) {
		int check = 0;
		for (byte b : castHexStringToByte(hex)) {
			// XOR does not depend on order, and a frame that includes its own check byte XORs to
			// zero.
			check ^= b & 0xFF;
		}
		// The body is upper-cased and the check byte is printed as two upper-case digits, so the
		// result compares exactly with upper-case frames.
		return hex.toUpperCase() + String.format("%02X", check);
	}

	/**
	 * Six bytes whose hex digits are yyMMddHHmmss (BCD) to "yyyy-MM-dd HH:mm:ss".
	 */
	public static String cast6ByteTimToTimeStr(byte[] time) {
		String s = castBytesToHexString(time);
		// The century is fixed, so yy values 00 to 99 map to 2000 to 2099.
		return "20" + s.substring(0, 2) + "-" + s.substring(2, 4) + "-" + s.substring(4, 6) + " "
				+ s.substring(6, 8) + ":" + s.substring(8, 10) + ":" + s.substring(10, 12);
	}

	/**
	 * A signed (two's complement) big-endian number of degrees times 10^decimals to degree text,
	 * e.g. ("455FEB8B", 7) gives "116.3914123".
	 */
	public static String castHexStringToDcmStringGalaxyTude(String hex, int decimals) {
		BigInteger value = new BigInteger(hex, 16);
		// When the top bit of the field is set, subtracting 2^(4 × digits) gives the
		// two's-complement value: "FFFFFFFF" becomes 4294967295 - 4294967296 = -1.
		if (value.testBit(hex.length() * 4 - 1)) {
			value = value.subtract(BigInteger.ONE.shiftLeft(hex.length() * 4));
		}
		// The scale moves the decimal point without rounding: 1163914123 at scale 7 is
		// 116.3914123.
		return new BigDecimal(value, decimals).toPlainString();
	}
}
