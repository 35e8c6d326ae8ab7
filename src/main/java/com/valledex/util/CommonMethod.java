/*
 * Shared static helpers for time text, location packing, stack traces, rounding, degree text and
 * phone checks. The methods are independent, and TimeUtil reuses CalendarToString and
 * DEFAULT_TIME_FORMAT. castLocationToByte is the one with a wire layout, producing the 14 bytes a
 * box message carries.
 */
package com.valledex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 通用方法
 */
public class CommonMethod {

	public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A null calendar means now, a null format means "yyyy-MM-dd HH:mm:ss".
	 */
	public static String CalendarToString(Calendar calendar, String format) {
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		if (format == null) {
			format = DEFAULT_TIME_FORMAT;
		}
		// A new SimpleDateFormat per call means no instance of that non-thread-safe class is
		// shared. Locale.US keeps the digits ASCII.
		return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
	}

	/**
	 * The 14 location bytes of a box message: longitude 4 and latitude 4 (signed, degrees x 10^7),
	 * altitude 2 (whole metres; a negative one is F and three hex digits), speed 2 (hundredths),
	 * direction 2 (whole degrees). BoxMethod.castCardMessageDtoToUserMessage reads them back.
	 */
	public static byte[] castLocationToByte(double longitude, double latitude, double altitude, float speed, float direction) {
		// %08X prints a negative int as its 32-bit two's complement, which
		// castHexStringToDcmStringGalaxyTude turns back into a signed value: -0.5 degrees gives
		// -5000000, "FFB3B4C0".
		String hex = String.format("%08X", (int) Math.round(longitude * 10000000))
				+ String.format("%08X", (int) Math.round(latitude * 10000000));
		long alt = Math.round(altitude);
		// -12 m becomes "F00C" and 300 m becomes "012C".
		hex += alt < 0 ? "F" + String.format("%03X", -alt) : String.format("%04X", alt);
		// A speed of 12.34 becomes 1234, written "04D2".
		hex += String.format("%04X", Math.round(speed * 100));
		hex += String.format("%04X", Math.round(direction));
		return BdCommonMethod.castHexStringToByte(hex);
	}

	public static String getTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		t.printStackTrace(writer);
		writer.flush();
		// Returns the full printed trace, including causes, as one string.
		return stringWriter.toString();
	}

	/**
	 * Milliseconds from start to end (negative when end is earlier).
	 */
	public static long CompareTimeToMillions(Calendar start, Calendar end) {
		return end.getTimeInMillis() - start.getTimeInMillis();
	}

	/**
	 * Degrees to degree-minute-second text rounded to the second, e.g. 116.3914 gives 116°23'29".
	 */
	public static String convertToSexagesimal(double num) {
		// Rounding the total seconds first lets a fraction carry into the minutes: 116.3914
		// degrees is 419009.04 s, rounded to 419009, which is 116°, 1409 s left, 23' and 29".
		long seconds = Math.round(Math.abs(num) * 3600);
		return (num < 0 ? "-" : "") + seconds / 3600 + "°" + seconds % 3600 / 60 + "'" + seconds % 60 + "\"";
	}

	/**
	 * Rounds half up to scale decimals.
	 */
	public static double myRound(double value, int scale) {
		// Going through Double.toString rounds the decimal text: 2.675 rounds to 2.68 at scale 2,
		// whereas the exact binary value would give 2.67.
		return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * A mainland China mobile number: 11 digits starting with 1.
	 */
	public static boolean isMobile(String phone) {
		// matches needs the whole string to fit, so spaces or a leading plus sign fail.
		return phone.matches("1\\d{10}");
	}
}
