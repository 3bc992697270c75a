/*
 * Holds a date and time as separate fields, plus its millisecond timestamp and the timestamps for
 * the start of its hour, day, week, month and year, all computed once in the constructors from
 * java.util.Calendar in the default time zone. Static helpers convert between field values,
 * Calendars and milliseconds, shift by LOCAL_TIME_DIFF, format, and parse date strings into a
 * Calendar. Equality and hashing use only the timestamp.
 */
package com.belsanex.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateTime implements Cloneable {
	public final short year;
	public final byte month;
	public final byte day;
	public final byte hour;
	public final byte minute;
	public final byte second;
	public final short milli;
	public final long timestamp;
	/**
	 * Start-of-period timestamps, each with the smaller fields zeroed; the week starts on the
	 * Sunday on or before the date.
	 */
	public final long thisHourTimestamp;
	public final long thisDayTimestamp;
	public final long thisWeekTimestamp;
	public final long thisMonthTimestamp;
	public final long thisYearTimestamp;

	/** invalid timestamps are set to 1.1.1 00:00:00.000 */
	public boolean isInvalid() {
		// Only year, month and day are tested, so any time of day on 1.1.1 counts as invalid.
		if (year == 1 && month == 1 && day == 1)
			return true;
		return false;
	}

	/** non-invalid timestamps are set to 2999.12.31 00:00:00.000 */
	public boolean isNotInvalid() {
		if (year == 2999 && month == 12 && day == 31)
			return true;
		return false;
	}

	static final byte[] _days_in_month = { 31, 28, 31, 30, 31, 30, 31, 31, 30,
			31, 30, 31 };

	public static int getDaysInMonth(int year, int month) {
		if (month == 2) {
			if (isLeapYear(year))
				return 29;
			return 28;
		} else {
			// Month is 1-based, so 1 maps to index 0; a value outside 1..12 raises
			// ArrayIndexOutOfBoundsException.
			return _days_in_month[month - 1];
		}
	}

	/**
	 * Eight hours in milliseconds (28,800,000). The local helpers add it to produce a local
	 * timestamp and subtract it to format or rebuild a Calendar from one.
	 */
	public final static int LOCAL_TIME_DIFF = 1000 * 60 * 60 * 8;

	public static String formatSimpleLocalTimestamp(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t - LOCAL_TIME_DIFF);

		// Calendar.MONTH is zero-based, so subtracting JANUARY and adding 1 gives 1..12; the
		// result is fourteen digits such as 20240315102030.
		return String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) - Calendar.JANUARY + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	public static String formatLocalTimestamp(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t - LOCAL_TIME_DIFF);

		return String.format("%04d/%02d/%02d %02d:%02d:%02d", c
				.get(Calendar.YEAR), c.get(Calendar.MONTH)
				- Calendar.JANUARY + 1, c.get(Calendar.DAY_OF_MONTH), c
				.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
				.get(Calendar.SECOND));
	}

	public static Calendar getDateTimeFromLocalTimestamp(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t - LOCAL_TIME_DIFF);
		return c;
	}

	public static boolean isLeapYear(int year) {
		// Century years need divisibility by 400 and others by 4: 1900 is not a leap year, while
		// 2000 and 2024 are.
		if (year % 100 == 0) {
			// century years are leap years only if divisible by 400
			if (year % 400 == 0) {
				return true;
			}
		} else {
			if (year % 4 == 0) {
				return true;
			}
		}
		return false;
	}

	public static long getUTCTimestamp(int nYear, int nMonth, int nDay,
			int nHour, int nMinute, int nSecond, int milli) {
		// Calendar.set leaves the current instant's milliseconds in place, hence the separate
		// MILLISECOND set; fields are read in the default time zone of Calendar.getInstance().
		Calendar c = Calendar.getInstance();
		c.set(nYear, nMonth - 1, nDay, nHour, nMinute, nSecond);
		c.set(Calendar.MILLISECOND, milli);
		return c.getTimeInMillis();
	}

	public static long getLocalTimestamp(int nYear, int nMonth, int nDay,
			int nHour, int nMinute, int nSecond, int milli) {
		return getUTCTimestamp(nYear, nMonth, nDay, nHour, nMinute, nSecond,
				milli)
				+ LOCAL_TIME_DIFF;
	}

	public static long getUTCTimestamp(String nYear, String nMonth,
			String nDay, String nHour, String nMinute, String nSecond) {
		// Integer.parseInt throws NumberFormatException on any non-numeric part; milliseconds are
		// fixed at 0.
		int y = Integer.parseInt(nYear);
		int m = Integer.parseInt(nMonth);
		int d = Integer.parseInt(nDay);
		int H = Integer.parseInt(nHour);
		int M = Integer.parseInt(nMinute);
		int S = Integer.parseInt(nSecond);
		return getUTCTimestamp(y, m, d, H, M, S, 0);
	}

	public static Calendar getCalendarByUTCTimestamp(long UTCTS) {
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(UTCTS);
		return ca;
	}

	public DateTime(long UTCTS) {
		this(getCalendarByUTCTimestamp(UTCTS));
	}

	public DateTime(Timestamp ts) {
		this(ts.getTime());
	}

	public DateTime(DateTime o) {
		super();
		this.year = o.year;
		this.month = o.month;
		this.day = o.day;
		this.hour = o.hour;
		this.minute = o.minute;
		this.second = o.second;
		this.milli = o.milli;
		this.timestamp = o.timestamp;
		this.thisHourTimestamp = o.thisHourTimestamp;
		this.thisDayTimestamp = o.thisDayTimestamp;
		this.thisWeekTimestamp = o.thisWeekTimestamp;
		this.thisMonthTimestamp = o.thisMonthTimestamp;
		this.thisYearTimestamp = o.thisYearTimestamp;
	}

	public DateTime(int year, int month, int day, int hour, int minute,
			int second, int milli) {
		super();
		this.year = (short) year;
		this.month = (byte) month;
		this.day = (byte) day;
		this.hour = (byte) hour;
		this.minute = (byte) minute;
		this.second = (byte) second;
		this.milli = (short) milli;

		// The lenient Calendar normalizes the timestamp, so month 13 maps to January of the next
		// year while the month field keeps 13.
		Calendar c = Calendar.getInstance();

		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, milli);
		timestamp = c.getTimeInMillis();

		// the start-of timestamps have no milliseconds
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		thisHourTimestamp = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, 0);
		thisDayTimestamp = c.getTimeInMillis();

		Calendar cw = (Calendar) c.clone();
		cw.set(Calendar.SECOND, 0); // replace at start of day
		cw.set(Calendar.MINUTE, 0); // replace at start of day
		cw.set(Calendar.HOUR_OF_DAY, 0); // replace at start of day
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so a Wednesday (4) moves back 3 days to
		// its Sunday; the clone leaves c intact for the month and year steps.
		cw.add(Calendar.DAY_OF_MONTH, 1-cw.get(Calendar.DAY_OF_WEEK));
		thisWeekTimestamp = cw.getTimeInMillis();

		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		thisMonthTimestamp = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, 0);
		// DAY_OF_MONTH is already 1 from the month step, so setting January gives midnight on 1
		// January.
		c.set(Calendar.MONTH, Calendar.JANUARY);
		thisYearTimestamp = c.getTimeInMillis();
	}

	public DateTime(Calendar ca) {
		// Works on a clone so the caller's Calendar is not changed; the start-of values are
		// derived as in the field constructor.
		Calendar c = (Calendar) ca.clone();
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		thisHourTimestamp = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, 0);
		thisDayTimestamp = c.getTimeInMillis();

		Calendar cw = (Calendar) c.clone();
		cw.set(Calendar.SECOND, 0); // replace at start of day
		cw.set(Calendar.MINUTE, 0); // replace at start of day
		cw.set(Calendar.HOUR_OF_DAY, 0); // replace at start of day
		cw.add(Calendar.DAY_OF_MONTH, 1-cw.get(Calendar.DAY_OF_WEEK));
		thisWeekTimestamp = cw.getTimeInMillis();

		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		thisMonthTimestamp = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		thisYearTimestamp = c.getTimeInMillis();

		// Read from ca rather than c, because by now c has been moved to the start of the year.
		this.timestamp = ca.getTimeInMillis();
		year = (short) ca.get(Calendar.YEAR);
		month = (byte) (1 + ca.get(Calendar.MONTH));
		day = (byte) ca.get(Calendar.DAY_OF_MONTH);
		hour = (byte) ca.get(Calendar.HOUR_OF_DAY);
		minute = (byte) ca.get(Calendar.MINUTE);
		second = (byte) ca.get(Calendar.SECOND);
		milli = (short) ca.get(Calendar.MILLISECOND);
	}

	public static long getLocalTimestamp(Calendar ca) {
		return ca.getTimeInMillis() + LOCAL_TIME_DIFF;
	}

	public long getLocalTimestamp() {
		return timestamp + LOCAL_TIME_DIFF;
	}

	public long getUTCTimestamp() {
		return this.timestamp;
	}

	public boolean isSameDay(DateTime dt) {
		// Compares calendar fields, not timestamps, so two different times on the same date match.
		if (this.year == dt.year && this.month == dt.month
				&& this.day == dt.day)
			return true;
		return false;
	}

	public String formatYYYYMMDD() {
		return String.format("%04d%02d%02d", year, month, day);
	}

	public String formatYYYYMMDDHHmmSS() {
		return String.format("%04d%02d%02d%02d%02d%02d", year, month, day,
				hour, minute, second);
	}

	public String formatYYYYMM() {
		return String.format("%04d%02d", year, month);
	}

	public Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(this.timestamp);
		return cal;
	}

	/**
	 * Digits per field in the compact format: year, month, day, hour, minute, second and
	 * millisecond, 17 in total.
	 */
	public static final byte[] FIELD_LENGTH_DEFS = { 4, 2, 2, 2, 2, 2,
			3, };

	/**
	 * Parses a YYYYMMDDHHmmSSmmm compact date time expression and returns a
	 * Calendar object.
	 * 
	 * @param str
	 * @return
	 * @throws ParseException
	 */
	public static Calendar parseCompactYYYYMMDDHHmmSSAsCalendar(String str)
			throws ParseException {
		// Unparsed fields default to month 1, day 1 and zero for the rest, so the string may stop
		// after any whole field.
		short[] val = new short[(int) FIELD_LENGTH_DEFS.length];
		val[1] = 1; // month
		val[2] = 1; // day
		short v = 0;
		int offset = 0;
		int length = str.length();
		int i = 0;
		// "20240315" gives 2024-03-15 00:00:00.000, while "2024031" fails because the day needs 2
		// characters and only 1 remains; text past 17 characters is ignored.
		while (i < FIELD_LENGTH_DEFS.length && offset != length) {
			if (offset + FIELD_LENGTH_DEFS[i] > length) {
				throw new ParseException("field '"
						+ str.substring((int) offset)
						+ "' must be "
						+ FIELD_LENGTH_DEFS[i] + " characters", offset);
			}
			String fieldStr = str.substring((int) offset, (int) (offset + FIELD_LENGTH_DEFS[i]));
			try {
				v = (short) Integer.parseInt(fieldStr);
				val[i] = v;
			} catch (NumberFormatException e) {
				throw new ParseException("bad field '" + fieldStr + "'", offset);
			}
			offset += FIELD_LENGTH_DEFS[i];
			i++;
		}
		Calendar c = Calendar.getInstance();
		c.set(val[0], val[1] - 1, val[2], val[3], val[4], val[5]);
		c.set(Calendar.MILLISECOND, val[6]);
		return c;
	}

	/**
	 * The list at index i holds the separators that end field i; the empty last entry means
	 * milliseconds run to the end of the string.
	 */
	public static final char[][] FIELD_SEPERACTOR_DEFS = { { '/', '-' },
			{ '/', '-' }, { ' ', '\t' }, { ':', '-' }, { ':', '-' }, { '.' },
			{}, };

	/** parses a YYYY/MM/DD HH:mm:SS[.mmm] date expression */
	public static Calendar parseYYYYMMDDHHmmSSAsCalendar(String str)
			throws ParseException {
		short[] val = new short[(int) FIELD_LENGTH_DEFS.length];
		val[1] = 1; // month
		val[2] = 1; // day
		short v = 0;
		int offset = 0;
		int length = str.length();
		int i = 0;
		while (i < FIELD_SEPERACTOR_DEFS.length && offset < length) {
			int sepIndex = -1;
			// The first candidate in list order found anywhere from offset on wins, so "2024/03/15
			// 10:20:30" splits at '/', '/', ' ', ':', ':' and, with no '.', the seconds run to the
			// end.
			for (int j = 0; j < FIELD_SEPERACTOR_DEFS[i].length; j++) {
				sepIndex = str.indexOf(FIELD_SEPERACTOR_DEFS[i][j], offset);
				if (sepIndex >= 0) {
					break;
				}
			}
			if (sepIndex < 0) {
				sepIndex = length;
			}
			String fieldStr = str.substring((int) offset, (int) sepIndex)
					.trim();
			try {
				v = (short) Integer.parseInt(fieldStr);
				val[i] = v;
			} catch (NumberFormatException e) {
				throw new ParseException("bad field '" + fieldStr + "'", offset);
			}
			// Skips the single separator character; a string that ends early leaves the remaining
			// fields at their defaults.
			offset = sepIndex + 1;
			i++;
		}
		Calendar c = Calendar.getInstance();
		c.set(val[0], val[1] - 1, val[2], val[3], val[4], val[5]);
		c.set(Calendar.MILLISECOND, val[6]);
		return c;
	}

	public DateTime(String str) throws ParseException {
		this(parseYYYYMMDDHHmmSSAsCalendar(str));
	}

	public static DateTime parseDateTime(String dt) throws ParseException {
		return new DateTime(dt);
	}

	public Date toDate() {
		return new Date(this.timestamp);
	}

	public Timestamp toTimestamp() {
		return new Timestamp(this.timestamp);
	}

	/**
	 * formats the date like follows (%1$04d: year as short, %2$02d: month as
	 * byte, %3$02d: day as byte, %4$02d: hour as byte, %5$02d: minute as byte,
	 * %6$02d: second as byte, %7$03d: millisecond as short)
	 * 
	 * @param formatter
	 *            the formatter string
	 * @return
	 */
	public String format(String formatter) {
		// The arguments are boxed Short and Byte values, so the formatter needs integer
		// conversions such as %02d.
		return String.format(formatter, this.year, this.month, this.day,
				this.hour, this.minute, this.second, this.milli);
	}

	@Override
	public Object clone() {
		return new DateTime(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit timestamp into an int by XOR of its halves, matching equals, which also
		// compares only the timestamp.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DateTime other = (DateTime) obj;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

	public static DateTime getCurrentDateTime() {
		return new DateTime(Calendar.getInstance());
	}

}
