/*
 * Turns epoch-millisecond timestamps into short display labels. Recent times become relative ages
 * in minutes, hours or days, and other cases use fixed date patterns. The static formatters below
 * are shared by every call.
 */
package com.lantator.helper.util;

import java.text.Format;
import java.text.SimpleDateFormat;

public class TimeFormatUtils {

	public final static String date_format="dd MMM yy";
	public final static String date_format_short="d MMM";
	public final static String time_format="h:mma";
	
	static final String mins_ago="m";
	static final String min_ago_short="m";
	static final String mins_ago_short="m";
	static final String hrs_ago="h";
	static final String hrs_ago_short="h";
	static final String hr_ago_short="h";
	static final String days_ago_short="d";

	/**
	 * Built once from the patterns above, with the default locale and time zone.
	 */
	static final Format formatter = new SimpleDateFormat(date_format);
	static final Format exactformatter = new SimpleDateFormat(time_format+" "+date_format);
	static final Format shortFormatter = new SimpleDateFormat(date_format_short);

	/**
	 * Measures the age in whole minutes from the current clock, then picks a unit. A day or more
	 * gives days (3000 minutes gives "2d"), under 60 gives minutes, and under 1440 gives whole
	 * hours. Long.toString with radix 1 falls back to base 10, so 150 minutes gives "2h".
	 */
	public static String getCreatedAsDistanceShort(long date)
	{
		long diff_in_mins = (System.currentTimeMillis() - date) / 60000;
		int diff_days=(int)(diff_in_mins/1440);

		return (diff_days >= 1? String.valueOf(diff_days) + days_ago_short:  
				diff_in_mins < 60 ? (diff_in_mins < 2 ? String.valueOf(diff_in_mins) + mins_ago_short : String.valueOf(diff_in_mins) + mins_ago_short):		
					diff_in_mins < 1440 ? (diff_in_mins < 119 ? Long.toString(diff_in_mins / 60, 1) + hrs_ago_short : Long.toString(diff_in_mins / 60, 1) + hrs_ago_short  ) :
							  formatter.format(date));
	}

	/**
	 * Uses the same minute arithmetic as getCreatedAsDistanceShort. The difference is that times a
	 * day or more old are formatted with the d MMM pattern instead of a day count.
	 */
	public static String getCreatedAsDistance(long date)
	{
		long diff_in_mins = (System.currentTimeMillis() - date) / 60000;
		int diff_days=(int)(diff_in_mins/1440);

		return (diff_days >= 1? shortFormatter.format(date):
			diff_in_mins < 60 ? (String.valueOf(diff_in_mins) + mins_ago):		
				diff_in_mins < 1440 ? ( Long.toString(diff_in_mins / 60, 1) + hrs_ago) :
							 formatter.format(date) );
								
	}
	
	/**
	 * Lowercases the AM and PM markers that the h:mma pattern produces in English locales.
	 */
	public static String getCreatedAsTimestamp(long date)
	{
		return exactformatter.format(date).replace("AM", "am").replace("PM", "pm");
	}

}
