/*
 * Converts between epoch milliseconds, Date objects and 17-digit yyyyMMddHHmmssSSS strings, and
 * turns timestamps into display labels. Reversed keys are digit-wise complements of that string,
 * so a later time gives a smaller key and sorts first. Keys built from GMT strings are read back
 * by parseReversedKey, while toReversedKeyFromDate formats in the default time zone, as
 * parseReversedKeyLocal reads. Each method creates its own SimpleDateFormat, so no formatter state
 * is shared between calls or threads.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;

import com.jalderel.robot.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static String formatNow() {
		Date now = new Date();
		// Formats in the device's default time zone; formatNowGmt is the GMT counterpart that the
		// reversed-key builders fall back to.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return dateFormat.format( now );
	}
	
	public static String formatNowGmt() {
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format( now );
	}
	
	// Each part is subtracted from its maximum, so later times give smaller keys
	public static String reversedKeyFromMillis(long millis) {
		String timestamp;
		// Zero or negative millis falls back to the current GMT time, because formatGmtMillis
		// would return null for them.
		if (millis > 0) {
			timestamp = formatGmtMillis(millis);
        } else {
        	timestamp = formatNowGmt();
        }
		
		StringBuilder builder = new StringBuilder();
		// The 17-digit value is past int range, so it is split into an 8-digit date part and a
		// 9-digit time part, each of which fits in an int. Subtracting from all nines never
		// borrows, so each digit d becomes 9-d (12345678 becomes 87654321), and the zero-padded
		// widths keep the key exactly 17 characters.
		builder.append(String.format("%1$08d", 99999999  - Integer.parseInt(timestamp.substring(0, 8))));
		builder.append(String.format("%1$09d", 999999999  - Integer.parseInt(timestamp.substring(8, 17))));
		return builder.toString();
	}
	
	public static String reversedKeyFromString(String timestamp) {
		StringBuilder builder = new StringBuilder();
		// A null or that exact literal is replaced by the current GMT time; any other string must
		// start with 17 digits, or substring or parseInt throws.
		if (timestamp == null || "**********".equals(timestamp)) {
			timestamp = formatNowGmt();
		}
		
		builder.append(String.format("%1$08d", 99999999  - Integer.parseInt(timestamp.substring(0, 8))));
		builder.append(String.format("%1$09d", 999999999  - Integer.parseInt(timestamp.substring(8, 17))));
		return builder.toString();
	}
	
	public static String reversedKeyChecked(String timestamp) {
		StringBuilder builder = new StringBuilder();
		// Only a string of exactly 17 characters is converted; anything else returns null rather
		// than throwing.
		if (timestamp == null || timestamp.length() != 17) {
			return null;
		}

		builder.append(String.format("%1$08d", 99999999  - Integer.parseInt(timestamp.substring(0, 8))));
		builder.append(String.format("%1$09d", 999999999  - Integer.parseInt(timestamp.substring(8, 17))));
		return builder.toString();
	}
	
	public static String formatMinute(long millis) {
		String timestamp = null;
		// Zero or negative input returns null; the minute-level output is in the default time
		// zone.
		if (millis > 0) {
			Date now = new Date(millis);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
			timestamp = dateFormat.format( now ).toString();
        }
		return timestamp;
	}
	
	public static String formatGmtMillis(long millis) {
		String timestamp = null;
		// Zero or negative input returns null; the output is in GMT, matching what the
		// reversed-key builders expect.
		if (millis > 0) {
			Date now = new Date(millis);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			timestamp = dateFormat.format( now ).toString();
        }
		return timestamp;
	}
	
	public static String normalizeTimestamp(String timestamp) {
		String formatted = null;
		Date date = null;
		// Parsing as GMT and formatting in the default zone moves a GMT timestamp into local time
		// with the same layout; under a zone eight hours ahead, an hour field of 00 becomes 08. A
		// parse failure returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			date = dateFormat.parse(timestamp);
			formatted = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date).toString();
		} catch (ParseException e) {
			e.printStackTrace();
		} 
		return formatted;
	}
	
	
	public static Date parseTimestamp(String timestamp) {
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		try {
			date = dateFormat.parse(timestamp);
		} catch (ParseException e) {
			// An unparseable string yields the current time instead of null.
			date = new Date();
			e.printStackTrace();
		}
		return date;
	}
	
	public static String nextTimestamp(String timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		if (timestamp == null) {
			return timestamp;
		}
		
		Date date = null;
		try {
			date = dateFormat.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Adding one millisecond carries through every field, so a value ending in second 59 and
		// millisecond 999 rolls into the next minute at 000.
		return dateFormat.format(new Date(date.getTime()+1));
	}
	
	public static String previousTimestamp(String timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		if (timestamp == null) {
			return timestamp;
		}
		
		Date date = null;
		try {
			date = dateFormat.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateFormat.format(new Date(date.getTime()-1));
	}
	
	
	
	public static Date parseReversedKey(long reversedKey) {
		// Seventeen nines minus the key undoes the digit complement of the reversed-key builders,
		// because the complement of the concatenated parts equals the complement of the whole
		// 17-digit number.
		long mostReversedKey = 99999999999999999L;
		String key = String.valueOf(mostReversedKey-reversedKey);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = null;
		try {
			date = dateFormat.parse(key);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} 
		return date;
	}
	
	
	/**
	 * Same inversion as parseReversedKey, but the digits are read in the default time zone.
	 */
	public static Date parseReversedKeyLocal(long reversedKey,int para) {
		long mostReversedKey = 99999999999999999L;
		String key = String.valueOf(mostReversedKey-reversedKey);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = null;
		try {
			date = dateFormat.parse(key);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		} 
		return date;
	}
	
	public static String formatDayLabel(Context context, long date) {
		String label = "";
		Calendar now = Calendar.getInstance();
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTimeInMillis(date);
		
		if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH)
				) {
			label = context.getString(R.string.today);
		} else {
			// Calendar.add rolls over month and year boundaries, so on the first of a month this
			// checks the last day of the previous month.
			now.add(Calendar.DAY_OF_MONTH, -1);
			if (now.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
					&& now.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH)
					) {
				label = context.getString(R.string.lastday);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(String.valueOf(dateCal.get(Calendar.YEAR)));
				sb.append(".");
				// Calendar.MONTH counts from zero, so index 2 prints as 3; no field is
				// zero-padded.
				sb.append(String.valueOf(dateCal.get(Calendar.MONTH)+1));
				sb.append(".");
				sb.append(String.valueOf(dateCal.get(Calendar.DAY_OF_MONTH)));
				label = sb.toString();
			}
		}
		return label;
	}
	
	public static String toReversedKeyFromDate(Date date) {
		long mostReversedKey = 99999999999999999L;
		// The whole 17-digit value fits in a long, so no split is needed here; the result pairs
		// with parseReversedKeyLocal.
		String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
		return String.valueOf(mostReversedKey - Long.valueOf(dateStr));
	}
	
	
	public static String formatMonthDayTime(String timestamp) {
		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		try {
			date = dateFormat.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return new SimpleDateFormat("MM/dd   HH:mm").format(date);
	}
	
	public static String formatRelativeDate(String timestamp) {
		// Pattern D is day-of-year, which lets whole-day distances within one year be found by
		// subtraction.
		SimpleDateFormat formatDay = new SimpleDateFormat("D");
		SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		Date date = null;
		try {
			date = dateFormat.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		Date current = new Date();
		// 1000 marks a different calendar year. Within the same year the value is the difference
		// in day-of-year.
		int prevDays = 1000;
		int currentDay = Integer.parseInt(formatDay.format(current));
		int dateDay = Integer.parseInt(formatDay.format(date));
		if (formatYear.format(date).equals(formatYear.format(current))) {
			// For example, day 40 now and day 35 for the date gives 5, which goes to the month-day
			// form.
			prevDays = currentDay-dateDay;
		}
		
		switch (prevDays) {
		case 0:
           return "今天 "+formatTime(date);
		case 1:
			return "昨天 "+formatTime(date);
		case 2:
			return "前天 "+formatTime(date);
		case 1000: //different year
			return formatFullDate(date);
		// Differences of three or more days and negative ones (dates later in the current year)
		// land here.
		default:
			return formatMonthDay(date);
		}
	}
	
	public static String formatTime(Date date) {
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		return formatTime.format(date);
	}
	
	public static String formatMonthDay(Date date) {
		SimpleDateFormat monthDay = new SimpleDateFormat("MM月dd日" +"  "+"HH:mm");
		return monthDay.format(date);
	}
	
	public static String formatFullDate(Date date) {
		SimpleDateFormat fullDate = new SimpleDateFormat("yyyy年MM月dd日" +"  "+"HH:mm");
		return fullDate.format(date);
	}
	
	public static long secondsBetween(String from, String to) {
		long diff = 0;
		if (from == null || to == null) {
			return diff;
		}
		
		Date d1 = null;
		Date d2 = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		try {
			d1 = dateFormat.parse(from);
			d2 = dateFormat.parse(to);   
			
			// Integer division truncates toward zero, so 1500 ms gives 1 and -1500 ms gives -1; a
			// null argument or a parse failure leaves 0.
			diff = (d2.getTime() - d1.getTime()) / 1000;  
		} catch (Exception e) {  
			e.printStackTrace();
		  }
		
		return diff;
	}
	
	public static int daysInMonth(String yearStr, String monthStr) {
		int year = Integer.valueOf(yearStr);
		int month = Integer.valueOf(monthStr);
		
		switch (month) {
		case 2:
			// February gets 29 days whenever the year divides by 4; any month number outside 2, 4,
			// 6, 9 and 11, out-of-range ones included, gives 31.
			if (year%4 == 0) {
				return 29;
			} else {
				return 28;
			}
		case 4:
		case 6:
		case 9:
		case 11:
			return 30; 
		default:
			return 31;
		}
	}
	
	public static boolean isSameDay(Date date1, Date date2) {
		// Both dates are compared field by field in the default time zone.
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(date1); 
		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(date2);
		return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH)
				&& calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH));
	}
}
