/*
 * Estimates sunrise and sunset for a location and date as "HH:mm" strings. A day count since 2000
 * becomes Julian centuries, which feed the sun's mean longitude and anomaly, its ecliptic
 * longitude, the tilt and the declination, and from these the Greenwich hour angle and the hour
 * angle e. UT_rise or UT_set turns these into a time in degrees, 15 per hour. result_rise and
 * result_set repeat this with each new estimate until it moves less than 0.1 degree. All members
 * are static, and the only state is the constant tables.
 */
package com.quaritix.util;

import android.location.Location;

import java.util.Calendar;

public class SunRiseSet {
    private static final double h = -0.833;// 计算日出日没高度
    private static final double UTo = 180;
    /**
     * Month lengths for common years; the array below holds the same for leap years, and the index
     * runs 0 for January to 11 for December.
     */
    private static int[] days_of_month_1 = {31,28,31,30,31,30,31,31,30,31,30,31};
    private static int[] days_of_month_2 = {31,29,31,30,31,30,31,31,30,31,30,31};

    /**
     * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
     */
    public static boolean leap_year(int year) {
        return (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0));
    }

    /**
     * Counts so that 1 January 2000 gives 1. For 1 March 2001 the count is 366 + 31 + 28 + 1 =
     * 426. For years before 2000 the loop does not run, so only the day of the year is counted.
     */
    public static int days(int iYear,int iMonth,int iDay)
    {
        int n = 0;
        for(int i = 2000; i < iYear; i++)
        {
            if(leap_year(i)){
                n += 366;
            }
            else
            {
                n += 365;
            }
        }
        if(leap_year(iYear))
        {
            for(int i=0;i<iMonth-1;i++ )
            {
                n += days_of_month_2[i];
            }
        }else{
            for(int i=0;i<iMonth-1;i++ )
            {
                n += days_of_month_1[i];
            }
        }
        n += iDay;
        return n;
    }

    public static double t_century(int days ,double UTo )// t为儒略世纪
    {
        // UTo / 360 adds the time of day as a fraction of a day, so UTo = 180 adds half a day.
        return (days + UTo / 360) / 36525;
    }

    public static double L_sun(double t_century)// 太阳几何平均经度L
    {
        return 280.46+ 36000.77 * t_century;
    }

    public static double G_sun(double t_century)// 太阳平近点角G
    {
        return 357.528 + 35999.05 * t_century;
    }

    public static double ecliptic_longitude(double L_sun, double G_sun)// 日心黄道经度
    {
        return L_sun + 1.915 * Math.sin(Math.PI * G_sun / 180) + 0.020 * Math.sin(Math.PI * 2 * G_sun / 180);
    }

    public static double earth_tilt(double t_century)// 黄赤交角
    {
        return 23.4393 - 0.013 * t_century;
    }

    public static double sun_deviation(double earth_tilt, double ecliptic_longitude)// 太阳的偏差
    {
        // Angles are passed in degrees, turned into radians for Math.sin, and the arcsine result
        // is turned back into degrees.
        return 180 * (Math.asin(Math.sin(Math.PI * earth_tilt / 180) * Math.sin(Math.PI * ecliptic_longitude / 180))) / Math.PI;
    }

    public static double GHA(double UTo, double G_sun, double ecliptic_longitude)// 格林威治时角GHA
    {
        return UTo - 180 - 1.915 * Math.sin(Math.PI * G_sun / 180) - 0.020 * Math.sin(Math.PI * 2 * G_sun / 180) + 2.466 * Math.sin(Math.PI * 2 * ecliptic_longitude / 180) - 0.053 * Math.sin(Math.PI * 4 * ecliptic_longitude / 180);
    }

    public static double e(double h, double glat, double sun_deviation)//太阳时角 e
    {
        // When the acos argument lies outside -1..1, Math.acos returns NaN. NaN then carries
        // through the rise or set time, and the final string comes out as "00:00", because (int)
        // NaN is 0.
        return 180 * (Math.acos((Math.sin(Math.PI * h / 180) - Math.sin(Math.PI * glat / 180) * Math.sin(Math.PI * sun_deviation / 180)) / (Math.cos(Math.PI * glat / 180) * Math.cos(Math.PI * sun_deviation / 180)))) / Math.PI;
    }

    public static double UT_rise(double UTo, double GHA, double glong, double e)// 日出世界时
    {
        // Sunrise subtracts the hour angle e, and UT_set adds it, so the two events lie on either
        // side of the same GHA.
        return UTo - (GHA + glong + e);
    }

    public static double UT_set(double UTo, double GHA, double glong, double e)// 日落世界时
    {
        return UTo - (GHA + glong - e);
    }

    // 迭代计算，直到两次结果相差小于0.1
    public static double result_rise(double UT, double UTo, double glong, double glat, int year, int month, int day)
	{
		// Recurses while the absolute change from the previous estimate is at least 0.1 degree. A
		// NaN estimate fails both comparisons and is returned as it is.
		if((UT >= UTo) ? (UT - UTo >= 0.1) : (UTo - UT >= 0.1))
		{
			// After this assignment UT and UTo hold the same previous estimate, so every term in
			// the next line is evaluated at it. Each pass adds one level of recursion.
			UTo = UT;
			UT = UT_rise(UT, GHA(UT, G_sun(t_century(days(year,month,day), UT)), ecliptic_longitude(L_sun(t_century(days(year,month,day), UTo)), G_sun(t_century(days(year,month,day), UTo)))), glong, e(h, glat, sun_deviation(earth_tilt(t_century(days(year,month,day), UTo)), ecliptic_longitude(L_sun(t_century(days(year,month,day), UTo)), G_sun(t_century(days(year,month,day), UTo))))));
	  		UT = result_rise(UT, UTo, glong, glat, year, month, day);
		}
		return UT;
	
	}
    public static double result_set(double UT, double UTo, double glong, double glat, int year, int month, int day)
	{
		if((UT >= UTo) ? (UT - UTo >= 0.1) : (UTo - UT >= 0.1))
		{
			UTo = UT;
			UT = UT_set(UT, GHA(UT, G_sun(t_century(days(year,month,day), UT)), ecliptic_longitude(L_sun(t_century(days(year,month,day), UTo)), G_sun(t_century(days(year,month,day), UTo)))), glong, e(h, glat, sun_deviation(earth_tilt(t_century(days(year,month,day), UTo)), ecliptic_longitude(L_sun(t_century(days(year,month,day), UTo)), G_sun(t_century(days(year,month,day), UTo))))));
	  		UT = result_set(UT, UTo, glong, glat, year, month, day);
		}
		return UT;
	}
    public static int Zone(double glong)// 时区
    {
        // The nearest zone centre: 116.4 gives 8, -73.9 gives -5, 0 gives 0.
        return (int) Math.round(glong / 15);
    }
    public static String getSunrise(Location geoPoint, Calendar sunTime) {
        int year = sunTime.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, while days expects 1 to 12.
        int month = sunTime.get(Calendar.MONTH) + 1;
        int day = sunTime.get(Calendar.DATE);

        double longitude = geoPoint.getLongitude();
        double latitude = geoPoint.getLatitude();
        // The first guess is 180 degrees, which is 12:00 UT. The first estimate below is computed
        // from this guess and then refined by result_rise.
        double rUT_rise = 180;
        double rresult_rise = result_rise(UT_rise(rUT_rise, GHA(rUT_rise, G_sun(t_century(days(year,month,day), rUT_rise)), ecliptic_longitude(L_sun(t_century(days(year,month,day), rUT_rise)), G_sun(t_century(days(year,month,day), rUT_rise)))), longitude, e(h, latitude, sun_deviation(earth_tilt(t_century(days(year,month,day), rUT_rise)), ecliptic_longitude(L_sun(t_century(days(year,month,day), rUT_rise)), G_sun(t_century(days(year,month,day), rUT_rise)))))), rUT_rise, longitude, latitude, year, month, day);

        // 换算为东八区时间
        // Degrees / 15 gives hours UT, and +8 is fixed whatever the location. For example, -30
        // degrees gives 6.0, shown as "06:00". Hours wrap into 0..23, so 240 degrees gives "00:00".
        double time = (rresult_rise / 15 + 8) % 24;
        int hour = (int) time;
        // Minutes are cut off, not rounded, so 6.999 hours shows as "06:59". Both hour and minute
        // are padded to two digits.
        int minu = (int) ((time - hour) * 60);
        return (hour < 10 ? ("0" + hour) : String.valueOf(hour)) + ":" + (minu < 10 ? ("0" + minu) : String.valueOf(minu));
    }

    public static String getSunset(Location geoPoint, Calendar sunTime) {
        int year = sunTime.get(Calendar.YEAR);
        int month = sunTime.get(Calendar.MONTH) + 1;
        int day = sunTime.get(Calendar.DATE);

        double longitude = geoPoint.getLongitude();
        double latitude = geoPoint.getLatitude();
        double rUT_set = 180;
        // Mirrors getSunrise, with UT_set and result_set in place of the rise functions.
        double rresult_set = result_set(UT_set(rUT_set, GHA(rUT_set, G_sun(t_century(days(year,month,day), rUT_set)), ecliptic_longitude(L_sun(t_century(days(year,month,day), rUT_set)), G_sun(t_century(days(year,month,day), rUT_set)))), longitude, e(h, latitude, sun_deviation(earth_tilt(t_century(days(year,month,day), rUT_set)), ecliptic_longitude(L_sun(t_century(days(year,month,day), rUT_set)), G_sun(t_century(days(year,month,day), rUT_set)))))), rUT_set, longitude, latitude, year, month, day);

        // Uses the same fixed +8 conversion and the same wrapping as sunrise.
        double time = (rresult_set / 15 + 8) % 24;
        int hour = (int) time;
        int minu = (int) ((time - hour) * 60);
        return (hour < 10 ? ("0" + hour) : String.valueOf(hour)) + ":" + (minu < 10 ? ("0" + minu) : String.valueOf(minu));
    }

}
