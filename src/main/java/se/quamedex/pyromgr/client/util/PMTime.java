package se.quamedex.pyromgr.client.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Wraps a millisecond time. Two instances compare by that value.
 */
public class PMTime implements Comparable {

	private long mTime = 0;
	
	public PMTime () {
		this (Calendar.getInstance().getTimeInMillis());
	}
	
	public PMTime (int date, int time) {
		mTime = convert (date,time);
	}
	
	public PMTime (long millis) {
		mTime = millis;
	}
	
	public int compareTo (Object obj) {
	
		if (obj instanceof PMTime) {
			PMTime ftime = (PMTime)obj;
			long this_time = this.getTimeInMillis();
			long other_time = ftime.getTimeInMillis();
			if (this_time > other_time) {
				return 1;
			} else if (this_time < other_time) {
				return -1;
			} else {
				return 0;
			}
		} else {
			// Anything that is not a PMTime sorts before this one, so compareTo is not symmetric
			// for mixed types.
			return -1;
		}	
		
	}
	
	/**
	 * Converts a date and time to milliseconds based on the GMT time zone.
	 * @param date Date in yyyymmdd format.
	 * @param time Time in hhmmss format.
	 * @return The date and time converted to the number of milliseconds elapsed since
	 * 		   January 1, 1970.
	 */
	static public long convert (int date, int time) {
		// Works in GMT, so the result does not depend on the local time zone. Example: 20240315
		// with 143005 gives 2024, month index 2, day 15, 14:30:05 GMT.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		// Clears the milliseconds left over from the current time, because set() below does not
		// touch them.
		cal.set( Calendar.MILLISECOND, 0 );
		cal.set( (date/10000), ((date%10000)/100) - 1, (date%100), (time/10000), (time%10000)/100, (time%100) );
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Converts the number of milliseconds elapsed since January 1, 1970 to
	 * a yyyymmdd date based on the GMT time zone.
	 * @param millis The number of milliseconds elapsed since January 1, 1970.
	 * @return The number of milliseconds converted to a yyyymmdd date.
	 */
	static public int m2d (long millis) {
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		cal.setTimeInMillis(millis);
		// Month is zero based in Calendar, hence the +1; the result is the reverse of convert's
		// date part.
		return (cal.get(Calendar.YEAR)*10000 + 
			    (cal.get(Calendar.MONTH)+1)*100 + 
			    cal.get(Calendar.DATE));
	}
	
	/**
	 * Converts the number of milliseconds elapsed since January 1, 1970 to
	 * an hhmmss time based on the GMT time zone.
	 * @param millis The number of milliseconds elapsed since January 1, 1970.
	 * @return The number of milliseconds converted to an hhmmss time.
	 */
	static public int m2t (long millis) {
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		
		cal.setTimeInMillis(millis);
		return (cal.get(Calendar.HOUR_OF_DAY)*10000 + 
			    cal.get(Calendar.MINUTE)*100 + 
			    cal.get(Calendar.SECOND));
	}
	
	public long getTimeInMillis () {
		return mTime;
	}
	
}
