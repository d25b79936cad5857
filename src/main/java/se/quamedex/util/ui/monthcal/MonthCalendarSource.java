package se.quamedex.util.ui.monthcal;

import java.util.BitSet;

/** This interface is to be used as the data source for the month calendar.
 */
public interface MonthCalendarSource {
	/** Reads the states of the days in a month.
	 * TODO Need to address time issues. Is this really what we want here?
	 *
	 * @param calendar The MonthCalendar object which calls this method.
	 * @param nYear The year.
	 * @param nMonth The month.
	 * @return The states of the month's days.
	 * 
	 * TODO If the calendar moves from month to month, synch the request to check only those dates that does actually (or may) have information.
	 * Therefore the best idea would be to check if we are going from month to month or from year to year! If a (previous) year turns out to contain months with activity, 
	 * go for that. Otoh, set nMonth to -1 to indicate that we are following a year tag.
	 */
	public BitSet getMonthState(MonthCalendar calendar, int nYear, int nMonth);
}
