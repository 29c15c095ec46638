package com.quavilor.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All the Dates conversions methods
 */

public class grDate
{
	protected static final long m_millInDay = 86400000;
	protected static final int m_QuavilorOffset = 732;

	protected static String m_sTimeZone = "MST"; // Time zone

	 /**
	 * Get the given date plus a realive offset in number of days
	 * 
	 * @param cal
	 * @param days
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarDateAdd(Calendar cal, int days) throws Exception
	{
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}

	/**
	 * Get the current date plus a realive offset in number of days
	 * 
	 * @param days
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarDateAdd(int days) throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}
	
	/**
	 * Get the current date plus a realive offset in number of days based on a specific locale
	 * 
	 * @param days
	 * @param locale
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarDateAdd(int days, Locale locale) throws Exception
	{
		Calendar cal = Calendar.getInstance(locale);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}

	/**
	 * Generate a date from the formated date. The formated date must have been
	 * generated with the fomat specified
	 * 
	 * @param date
	 * @param format
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarFromFormatedDate(String date, String format)throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		ParsePosition pos = new ParsePosition(0);
		Date currentTime = formatter.parse(date, pos);
		Calendar cal = Calendar.getInstance();
		cal.setTime(currentTime);
		return cal;
	}

	/**
	 * Generate a date from the formated date. The formated date must have been
	 * generated with the fomat specified
	 * 
	 * @param date
	 * @param style
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarFromFormatedDate(String date, int style)throws Exception 
	{
		DateFormat df = DateFormat	.getDateInstance(style, Locale.getDefault());
		Date d = df.parse(date); // may throw ParseException
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
	
	/**
	 * Generate a date from the formated date. The formated date must have been
	 * generated with the fomat specified. The locale is taken into account.
	 * 
	 * @param date
	 * @param format
	 * @param locale
	 * @exception Exception
	 * @return Calendar
	 */
	public static Calendar getCalendarFromFormatedDate(String date, String format, Locale locale)throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format,locale);
		ParsePosition pos = new ParsePosition(0);
		Date currentTime = formatter.parse(date, pos);
		Calendar cal = Calendar.getInstance(locale);
		cal.setTime(currentTime);
		return cal;
	}

	/**
	 * Get the given date plus a realive offset in number of days
	 * 
	 * @param cal
	 * @param days
	 * @exception Exception
	 * @return Date
	 */
	public static Date getDateAdd(Calendar cal, int days) throws Exception
	{
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		return tmpDate;
	}

	/**
	 * Get the current date plus a realive offset in number of days
	 * 
	 * @param days
	 * @exception Exception
	 * @return Date
	 */
	public static Date getDateAdd(int days) throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		return tmpDate;
	}
	
	/**
	 * Get the current date plus a realive offset in number of days based on a specific locale
	 * 
	 * @param days
	 * @param locale
	 * @exception Exception
	 * @return Date
	 */
	public static Date getDateAdd(int days, Locale locale) throws Exception
	{
		Calendar cal = Calendar.getInstance(locale);
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		return tmpDate;
	}

	/**
	 * Get the current date as a number of days since the epoch
	 * 
	 * @exception Exception
	 * @return int
	 */
	public static int getNumOfDays() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		long zoneOffset = cal.get(Calendar.ZONE_OFFSET);	// time zone offset in milliseconds
		long now = System.currentTimeMillis() + zoneOffset;			// in mills since 1970
		return new Double(Math.floor(now / (double) m_millInDay)).intValue();
	}
	
	public static int getNumOfMinutes() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		int minutes = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		return (hour * 60) + minutes;
	}

	public static int getNumOfMinutes(String time, int style) throws Exception
	{
		DateFormat fmt = DateFormat.getDateTimeInstance(style, style);
		Date dt = fmt.parse(time);

		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int minutes = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		return (hour * 60) + minutes;
	}

	/**
	 * Get the given date as a number of days since the epoch
	 * 
	 * @exception Exception
	 * @return int
	 */
	public static int getNumOfDays(Date date) throws Exception
	{
		long now = date.getTime();
		return new Double(Math.floor(now / (double) m_millInDay)).intValue();
	}

	/**
	 * Get the given date as a number of days since the epoch
	 * 
	 * @exception Exception
	 * @return int
	 */
	public static int getNumOfDays(Calendar date) throws Exception
	{
		Date tmp = date.getTime();
		return getNumOfDays(tmp);
	}
	
	/**
	 * Get the given date plus a realive offset in number of days
	 * 
	 * @param cal
	 * @param days
	 * @exception Exception
	 * @return Date
	 */
	public static java.sql.Date getSQLDateAdd(Calendar cal, int days)throws Exception
	{
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		java.sql.Date newDate = new java.sql.Date(tmpDate.getTime());
		return newDate;
	}

	/**
	 * Get the current date plus a realive offset in number of days
	 * 
	 * @param days
	 * @exception Exception
	 * @return Date
	 */
	public static java.sql.Date getSQLDateAdd(int days) throws Exception
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		java.sql.Date newDate = new java.sql.Date(tmpDate.getTime());
		return newDate;
	}

	/**
	 * Get the current date plus a realive offset in number of days
	 * 
	 * @param days
	 * @param locale
	 * @exception Exception
	 * @return Date
	 */
	public static java.sql.Date getSQLDateAdd(int days, Locale locale) throws Exception
	{
		Calendar cal = Calendar.getInstance(locale);
		cal.add(Calendar.DAY_OF_MONTH, days);
		Date tmpDate = cal.getTime();
		java.sql.Date newDate = new java.sql.Date(tmpDate.getTime());
		return newDate;
	}
	
	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date (US)
   * 
   * @param date -
   *            Date to convert (String)
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(String date) throws Exception
	{
		if (date == null || date.equals(""))
			date = "0";
		return convertDate(Integer.parseInt(date), 0);

	}
	
	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date  based on a specific locale
   * 
   * @param date - Date to convert (String)
   * @param locale
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(String date, Locale locale) throws Exception
	{
		if (date == null || date.equals(""))
			date = "0";
		return convertDate(Integer.parseInt(date), 0, locale);

	}
	
	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date 
   * 
   * @param date - Date to convert (int)
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(int date) throws Exception
	{
		return convertDate(date, 0);
	}
	
	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date based on a specific locale
   * 
   * @param date - Date to convert (int)
   * @param locale
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(int date, Locale locale) throws Exception
	{
		return convertDate(date, 0, locale);
	}

	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date
   * 
   * @param d -
   *            Date to convert (int)
   * @param t -
   *            Time of day in milliseconds
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(int d, long t) throws Exception
	{
		// the day starts at local midnight, as in the Locale form
		return convertDate(d, t, Locale.getDefault());
	}
	
	/**
   * Convert an External Date - Quavilor specific - to an Internal Calander Date based on a specific locale
   * 
   * @param d - Date to convert (int)
   * @param t - Time of day in milliseconds
   * @param locale
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertDate(int d, long t, Locale locale) throws Exception
	{
		Calendar cal = Calendar.getInstance(locale);
		long zoneOffset = cal.get(Calendar.ZONE_OFFSET);	// time zone offset in milliseconds
		long dstOffset = cal.get(Calendar.DST_OFFSET);		// daylight saving offset in milliseconds
		long l = ((d * m_millInDay) - zoneOffset);
		Date date = new Date(l);
		TimeZone tz = cal.getTimeZone();
		if (tz.inDaylightTime(date)){	//is dst
			l-=dstOffset;
		}
		date = new Date(l);
		cal.clear();
		cal.setTime(date);

		// Clear the Time
		cal.set(Calendar.AM_PM, Calendar.AM);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, (int) t);

		return cal;
	}

	/**
   * Convert an External Date - Quavilor specific - to an Internal (GMT) Date
   * 
   * @param d -
   *            Date to convert (String)
   * @exception Exception
	 * @return int
	 */
	public static int convertFromQuavilorDate(String d) throws Exception
	{
		return convertFromQuavilorDate(Integer.parseInt(d));
	}

	/**
   * Convert an External Date - Quavilor specific - to an Internal (GMT) Date
   * 
   * @param d -
   *            Date to convert (int)
   * @exception Exception
	 * @return int
	 */
	public static int convertFromQuavilorDate(int d) throws Exception
	{
		return d - calcQuavilorOffset();
	}

	/**
   * Convert an Internal Date Time (int,float) to a Calander Date
   * 
   * @param d -
   *            Date to convert (int)
   * @param t -
   *            Time to convert (float)
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertFromQuavilorDateTime(int d, float t)	throws Exception
	{
		// Convert Date and Time
		d = convertFromQuavilorDate(d);
		long newtime = convertFromQuavilorTime(t);
		return convertDate(d, newtime);
	}

	/**
   * Convert an Internal Date Time (int,float) to a Calander Date
   * 
   * @param d -
   *            Date to convert (String)
   * @param t -
   *            Time to convert (String)
   * @exception Exception
	 * @return Calendar
	 */
	public static Calendar convertFromQuavilorDateTime(String d, String t) throws Exception
	{
		return convertFromQuavilorDateTime(Integer.parseInt(d), Float.parseFloat(t));
	}

	/**
   * Convert an External Time - Quavilor specific - to an Internal time in milliseconds
   * 
   * @param t -
   *            Time to convert (String)
   * @exception Exception
	 * @return long
	 */
	public static long convertFromQuavilorTime(String t) throws Exception
	{
		Float f = Float.valueOf(t);
		return convertFromQuavilorTime(f.floatValue());
	}

	/**
   * Convert an External Time - Quavilor specific - to an Internal time in milliseconds
   * 
   * @param t -
   *            Time to convert (float)
   * @exception Exception
	 * @return long
	 */
	public static long convertFromQuavilorTime(float t) throws Exception
	{
		return (long) (t * 1000);
	}
	
	
	/**
   * Convert an External Time - Horizon specific - to an Internal time in milliseconds
   * 
   * @param t -
   *            Time to convert (String)
   * @exception Exception
	 * @return long
	 */
	public static long convertFromHorizonTime(String t) throws Exception
	{
		Float f = Float.valueOf(t);
		return convertFromHorizonTime(f.floatValue());
	}

	/**
   * Convert an External Time - Horizon specific - to an Internal time in milliseconds
   * 
   * @param t -
   *            Time to convert (float)
   * @exception Exception
	 * @return long
	 */
	public static long convertFromHorizonTime(float t) throws Exception
	{
		return (long) (t * 60000);
	}

	/**
   * Convert Internal (GMT) Date to External (Quavilor) Date
   * 
   * @param d -
   *            Date to convert (String)
   * @exception Exception
	 * @return int
	 */
	public static int convertToQuavilorDate(String d) throws Exception
	{
		return convertToQuavilorDate(Integer.parseInt(d));
	}

	/**
   * Convert Internal (GMT) Date to External (Quavilor) Date
   * 
   * @param d -
   *            Date to convert (int)
   * @exception Exception
	 * @return int
	 */
	public static int convertToQuavilorDate(int d) throws Exception
	{
		return d + calcQuavilorOffset();
	}
	
	/**
   * Convert Internal (GMT) Time to External (Horizon) Time (minuts from midnight)
   * 
   * @param d -
   *            Time to convert in milliseconds (long)
   * @exception Exception
	 * @return long
	 */
	public static long convertToHorizonTime(long d) throws Exception
	{
		return d/60000;
	}

	/**
   * Dump the current date to its string value
   * 
   * @param dateFormat -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatCurrentDate(String dateFormat) throws Exception
	{
		return formatDate(new Date(), dateFormat);
	}
	
	/**
   * Dump the current date to its string value based on a specific locale
   * 
   * @param dateFormat -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatCurrentDate(String dateFormat, Locale locale) throws Exception
	{
		return formatDate(new Date(), dateFormat, locale);
	}

	/**
   * Dump a date to its string value
   * 
   * @param date -
   *            the time to dump (as a Date)
   * @param paramFormat -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(Date date, String paramFormat) throws Exception
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return formatDate(c, paramFormat);
	}

	/**
   * Dump a date to its string value based on a specific locale
   * 
   * @param date -
   *            the time to dump (as a Date)
   * @param paramFormat -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(Date date, String paramFormat, Locale locale) throws Exception
	{
		Calendar c = Calendar.getInstance(locale);
		c.setTime(date);
		return formatDate(c, paramFormat, locale);
	}

	/**
   * Dump a date to its string value
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(Calendar date, String format)
			throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(date.getTime());
	}

	/**
   * Dump a date to its string value
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(Calendar date, String format, Locale locale)throws Exception
	{
		SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
		return formatter.format(date.getTime());
	}
	
	/**
   * Dump a date to its string value
   * Similar to formatTime but a little longer
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(String date, String format) throws Exception
	{
		try
		{
			return formatDate(convertDate(date), format);
		}
		catch(Exception e)
		{
			return date;
		}
	}

	/**
   * Dump a date to its string value
   * Similar to formatTime but a little longer
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(String date, String format, Locale locale) throws Exception
	{
		try
		{
			return formatDate(convertDate(date, locale), format, locale);
		}
		catch(Exception e)
		{
			return date;
		}
	}
	
	/**
	 * Dump a date to its string value
   * Similar to formatTime but a little longer.
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(int date, String format) throws Exception
	{
		return formatDate(convertDate(date), format);
	}
	
	/**
	 * Dump a date to its string value
   * Similar to formatTime but a little longer.  based on a specific locale
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatDate(int date, String format, Locale locale) throws Exception
	{
		return formatDate(convertDate(date, locale), format, locale);
	}
	
	/**
	 * Dump an internal midnight date to its string value
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatInternalDate(String date, String format)throws Exception
	{
		return formatDate(date, format);
	}
	
	/**
	 * Dump an internal midnight date to its string value based on a specific locale
   * 
   * @param date -
   *            the time to dump
   * @param format -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatInternalDate(String date, String format, Locale locale)throws Exception
	{
		return formatDate(date, format, locale);
	}

	
	/**
	 * Dump a time to its string value
   * 
   * @param time -
   *            the time to dump
   * @param format -
   *            format string to use
   * @exception Exception
	 * @return String
	 */
	public static String formatTime(long time, String format) throws Exception
	{
		return formatDate(convertDate(0, time), format);
	}
	
	/**
	 * Dump a time to its string value based on a specific locale
   * 
   * @param time -
   *            the time to dump
   * @param format -
   *            format string to use
   * @param locale
   * @exception Exception
	 * @return String
	 */
	public static String formatTime(long time, String format, Locale locale) throws Exception
	{
		return formatDate(convertDate(0, time, locale), format, locale);
	}

	/**
	 * Returns the day of the week of the long date given (0 = Sunday).
   * 
   * @param date
   *            Date to convert
	 * @return int
	 */
	public static int hzDateToDOW(long date)
	{
		int tDate = (int) ((date + 4) % 7);
		if (tDate < 0)
			tDate += 7;
		return tDate;
	}

	//=====Local methods==============================
	protected static int calcQuavilorOffset()
	{
		//GMT - Epoch
		return m_QuavilorOffset;
	}
}
