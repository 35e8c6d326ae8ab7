/*
 * Formats stored message times relative to now for the message lists, comparing calendar days by
 * year and day of year.
 */
package com.valledex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {

	/**
	 * A message time ("yyyy-MM-dd HH:mm:ss") as the lists show it: "HH:mm" today, "昨天 HH:mm"
	 * yesterday, otherwise "yyyy-MM-dd HH:mm". Text that does not parse is returned as it is.
	 */
	public static String CompareTime(String time) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(CommonMethod.DEFAULT_TIME_FORMAT, Locale.US).parse(time));
		} catch (ParseException e) {
			return time;
		}
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		// Adding to DAY_OF_YEAR rolls over into the year, so on 1 January yesterday is 31 December
		// of the previous year.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(calendar, today)) {
			return CommonMethod.CalendarToString(calendar, "HH:mm");
		} else if (isSameDay(calendar, yesterday)) {
			return "昨天 " + CommonMethod.CalendarToString(calendar, "HH:mm");
		}
		return CommonMethod.CalendarToString(calendar, "yyyy-MM-dd HH:mm");
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		// Both fields are needed; day of year alone would also match the same date in another
		// year.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
