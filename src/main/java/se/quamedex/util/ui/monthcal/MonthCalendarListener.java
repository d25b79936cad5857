package se.quamedex.util.ui.monthcal;

import java.util.Date;

// TODO Add events so that the users can click on a state, create a listener
// of the BitSet object, and events can be synced between different monthcals.

/** Functionality to be registered with a MonthCalendar to
 *  read events through state changes.
 */
public interface MonthCalendarListener {
	/** Receives the selected date and its state when the user clicks on a day. */
	public void monthCalendarSelection(Date date, int state);
	
	/* Receives a date range. */
	public void monthCalendarSelection(Date fromDate, Date toDate); 
}
