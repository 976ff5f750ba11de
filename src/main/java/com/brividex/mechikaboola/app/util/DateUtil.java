/*
 * Converts between server timestamps, epoch milliseconds and the display strings the app uses for
 * relative ages, player timers, profile and album labels, and file names. Server strings are read
 * as UTC with the SERVER_DATE_PATTERN. Formatting uses shared English-locale formatters. Month
 * names come from the mMonthList table rather than the formatter, so getStringMonth feeds every
 * method that shows a month.
 */
package com.brividex.mechikaboola.app.util;

import android.content.Context;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {

	private final static String SERVER_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final SimpleDateFormat mProfileMonthYear = new SimpleDateFormat(" yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat mProfileWeek = new SimpleDateFormat("EEEE", Locale.ENGLISH);
	private static final SimpleDateFormat mProfileDay = new SimpleDateFormat("dd", Locale.ENGLISH);
	private static final SimpleDateFormat mYear = new SimpleDateFormat("yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat mDay = new SimpleDateFormat("d", Locale.ENGLISH);
	private static final SimpleDateFormat mMonth = new SimpleDateFormat("M", Locale.ENGLISH);
	/**
	 * Holds month names indexed 1 to 12 to match the "M" format, so index 0 is an unused empty
	 * slot.
	 */
	private static final String[] mMonthList = {
		"",
		"January",
		"February",
		"March",
		"April", 
		"May",
		"June",
		"July", 
		"August",
		"September",
		"October",
		"November",
		"December"};
	
	/**
	 * Parses a server timestamp as UTC. If it can't be parsed, the current time is returned
	 * instead of null, so callers always get a Date.
	 */
	public static Date serverStringDateToDate(String stringDate) {
		Date date;

		try {
			SimpleDateFormat dateFormat;
			dateFormat = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.ENGLISH);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = dateFormat.parse(stringDate);
		} catch (ParseException e) {
			date = new Date();
		}
		return date;
	}
	
	public static long serverStringDateToMilliSec(String stringDate) {
		Date d = serverStringDateToDate(stringDate);
		return d.getTime();
	}
	
	/**
	 * Returns the age of a past time in its largest non-zero unit. For example, 90,061,000 ms ago
	 * gives 1 day, 3,725,000 ms ago gives 1 hour, and 61,000 ms ago gives 1 minute. A time under
	 * one second ago, or in the future (negative difference), falls through to DTNow.
	 */
	public static String getPastDateString(long pastDateMilliSec) {
	    Context ctx = App.context;
		
		long nowMilli = System.currentTimeMillis();
		long past = nowMilli - pastDateMilliSec;
		long sec = past / 1000;
		long hours = past / (60 * 60 * 1000);
		// Minutes and the later hours are taken modulo the next unit up, but the day check comes
		// first, so only the top unit is shown.
		long minutes = past / (60 * 1000) % 60; 
		long day = hours / 24;
		hours = hours % 24; 

		
		if (0 < day) {
			return day + ctx.getString(R.string.DTDay);
		} else if (0 < hours) {
			return  hours + ctx.getString(R.string.DTHour);
		} else if (0 < minutes) {
			return minutes + ctx.getString(R.string.DTMinute);
		} else if (0 < sec) {
			return sec + ctx.getString(R.string.DTSecond);
		}
			
		return ctx.getString(R.string.DTNow);
	}
	
	/**
	 * Current epoch time in whole seconds; the milliseconds are dropped.
	 */
	public static long getUnixTime() {
		return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
	}
	
	/**
	 * Builds the English month name, then a two-digit day, a comma and a four-digit year, e.g.
	 * "March 05, " followed by the year.
	 */
	public static String getEndrollDate() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(" dd, yyyy", Locale.ENGLISH);
		String dayYear = sdf.format(new Date());
		
		return getStringMonth(date) + dayYear;
	}
	
	/**
	 * "M" formats the month without padding as 1 to 12, which indexes mMonthList directly.
	 */
	public static String getStringMonth(Date date) {
		String month = mMonth.format(date);
		return mMonthList[Integer.parseInt(month)];
	}
	
	/**
	 * The timestamp has no separators except the underscore, so it can be used in a file name.
	 */
	public static String forMovieFileName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
		return sdf.format(new Date());
	}
	
    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * 
     * @param milliseconds time in milliseconds
     * @return String as Hours:Minutes:Seconds 
     * */
	
	public static String milliSecondsToTime(int milliseconds) {
		// Shows hours only when there are any. Minutes are zero-padded only after hours. For
		// example, 3,723,000 ms gives "1:02:03" and 65,000 ms gives "1:05".
		String finalTimerString = "";
		String minutesString = "";
		String secondsString = "";
				
        // Convert total duration into time
	   int hours = milliseconds / (1000*60*60);
       int minutes = (milliseconds % (1000*60*60)) / (1000*60);
       int seconds = (milliseconds % (1000*60*60)) % (1000*60) / 1000;
       // Add hours if there
       if(hours > 0){
           finalTimerString = hours + ":";
       }
       
       // Prepending 0 to minutes if it is one digit
       if(minutes < 10 && hours > 0){
           minutesString = "0" + minutes;}
       else{
           minutesString = "" + minutes;}
       
       // Prepending 0 to seconds if it is one digit
       if(seconds < 10){ 
           secondsString = "0" + seconds;}
       else{
           secondsString = "" + seconds;}
       
       finalTimerString = finalTimerString + minutesString + ":" + secondsString;
       
       // return timer string
       return finalTimerString;
	}
	
	/**
	 * Same as milliSecondsToTime but drops whole hours, so 3,723,000 ms gives "2:03".
	 */
	public static String milliSecondsToFullScreenPlayerTime(int milliseconds) {
		String finalTimerString = "";
		String minutesString = "";
		String secondsString = "";
				
        // Convert total duration into time
       int minutes = (milliseconds % (1000*60*60)) / (1000*60);
       int seconds = (milliseconds % (1000*60*60)) % (1000*60) / 1000;
       // Hours are not shown
       
       minutesString = "" + minutes;
       
       // Prepending 0 to seconds if it is one digit
       if(seconds < 10){ 
           secondsString = "0" + seconds;}
       else{
           secondsString = "" + seconds;}
       
       finalTimerString = finalTimerString + minutesString + ":" + secondsString;
       
       // return timer string
       return finalTimerString;
	}
	
	public static String getProfileMonthYear(long millisecond) {
		Date date = new Date(millisecond);
		// The " yyyy" pattern starts with a space, which separates the month name from the year.
		return getStringMonth(date) + mProfileMonthYear.format(date);
	}
	
	public static String getProfileWeek(long millisecond) {
		return mProfileWeek.format(new Date(millisecond));
	}
	
	public static String getProfileDay(long millisecond) {
		return mProfileDay.format(new Date(millisecond));
	}
	
	/**
	 * Builds year.MONTH.day with the month upper-cased, then puts a space between every character.
	 * For example, ".MAY.7" at the end becomes ". M A Y . 7".
	 */
	public static String getAlbumTlDate(long millisecond) {
		Date d = new Date(millisecond);
		String month = getStringMonth(d);
		String day = mDay.format(d);
		String year = mYear.format(d);
		String text = year + "." + month.toUpperCase(Locale.ENGLISH) + "." + day;
		String ret = "";
		for(int i=0; i<text.length(); i++) {
			if(i!=0) {
				ret += " ";
			} 
			ret += text.charAt(i);
		}
		
		return ret;
	}
	
}
