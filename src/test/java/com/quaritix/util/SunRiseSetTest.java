/*
 * Tests SunRiseSet's sunrise and sunset for fixed places and days against expected HH:mm strings.
 * Two helpers build the Location and the Calendar inputs; the expected times are in UTC+8, as the
 * class comment says.
 */
package com.quaritix.util;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Sunrise and sunset in UTC+8, as the GPS panel shows them; the almanac agrees within 2 minutes. */
@RunWith(RobolectricTestRunner.class)
public class SunRiseSetTest {

	private static Location at(double longitude, double latitude) {
		// The provider name is just a label; only the coordinates are read here.
		Location l = new Location("gps");
		l.setLongitude(longitude);
		l.setLatitude(latitude);
		return l;
	}

	private static Calendar day(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		// Calendar months start at zero, so month - 1 is passed. The time is set to noon with
		// seconds zeroed, but milliseconds keep their current value because set does not touch
		// them.
		c.set(year, month - 1, date, 12, 0, 0);
		return c;
	}

	@Test
	public void sunriseAndSunsetOfKnownPlacesAndDates() {
		Location beijing = at(116.4074, 39.9042);
		assertEquals("04:46", SunRiseSet.getSunrise(beijing, day(2020, 6, 21)));
		assertEquals("19:46", SunRiseSet.getSunset(beijing, day(2020, 6, 21)));
		assertEquals("07:33", SunRiseSet.getSunrise(beijing, day(2020, 12, 21)));
		assertEquals("16:53", SunRiseSet.getSunset(beijing, day(2020, 12, 21)));
		// A southern latitude checks the other hemisphere: at this longitude the longest days fall
		// in December.
		Location perth = at(115.8605, -31.9505);
		assertEquals("05:08", SunRiseSet.getSunrise(perth, day(2020, 12, 21)));
		assertEquals("19:22", SunRiseSet.getSunset(perth, day(2020, 12, 21)));
	}
}
