/*
 * Checks CommonMethod's degree-minute-second text and decimal rounding against fixed values.
 */
package com.valledex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The GPS panel's number rules: degrees as degrees-minutes-seconds, half-up rounding. */
public class CommonMethodTest {

	@Test
	public void convertToSexagesimalRoundsToTheSecondAndKeepsTheSign() {
		// 0.3914 degrees is 23.484 minutes, and 0.484 minutes is 29.04 seconds, which rounds to
		// 29.
		assertEquals("116°23'29\"", CommonMethod.convertToSexagesimal(116.3914));
		assertEquals("0°0'0\"", CommonMethod.convertToSexagesimal(0));
		assertEquals("40°0'0\"", CommonMethod.convertToSexagesimal(39.99999)); // 59.96" carries over
		assertEquals("-73°59'8\"", CommonMethod.convertToSexagesimal(-73.9856));
		assertEquals("-0°30'0\"", CommonMethod.convertToSexagesimal(-0.5));
	}

	@Test
	public void myRoundIsHalfUpOnTheDecimalValue() {
		assertEquals(43.6, CommonMethod.myRound(43.56, 1), 0);
		assertEquals(2.68, CommonMethod.myRound(2.675, 2), 0); // 2.675 as a double is below 2.675
		// Halves round away from zero, so -1.25 gives -1.3.
		assertEquals(-1.3, CommonMethod.myRound(-1.25, 1), 0);
		assertEquals(1.23, CommonMethod.myRound(1.2339999675750732, 2), 0);
	}
}
