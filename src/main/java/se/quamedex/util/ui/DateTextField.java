package se.quamedex.util.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A very simple date field that uses several different locales. This code also uses the last valid date entered
 * so there are always a date present in the date field. The TextField keeps it date always in GMT. <BR>
 *
 * To get a hold of the date use getDate() or use addChangeListener() to get notified when a change has happened.
 *
 */
public class DateTextField extends JTextField implements DocumentListener, FocusListener {
    /** A default date formatter. */
    private DateFormat mDateFormatter;
    /** The date used for the text field. */
    private Date mLastValidDate;
    /** Flag to tell if the year should have four digits ke 2007 or two digits as "07".  Two digits is the default. */
    private boolean m4DY = false;
    /** Flag to tell if the month should have two digits as "02". 2DM is the default. */
    private boolean m2DM = true;
    /** Flag to tell if the day should have two digits as "03". 2DD is the default. */
    private boolean m2DD = true;
    // following flags is used for the supper quick change of date format.
    /** The default date separator used. Could be a "." or "-" etc.*/
    private String mSeparator = "-";
    /** Flag to define in the month or year is first in the date field. Default is year so the year is first.*/
    private boolean mYearFirst = true;
    /** Flag to define if month is before the day in the date field. Default is month so the month is first and then the day. */
    private boolean mMonthFirst = true;
    /** The event change to be sent out when the text field has been changed.*/
    private ChangeEvent mChangeEvent;
    /** List of changeListeners. */
    private LinkedList mChangeListeners;

	/**
	 * Creates a new date object with the default date format for a standard locale.
	 */
    public DateTextField() {
        this(Locale.getDefault());
	}

    /**
     * Create a new DateTextField with a certain {@link Locale} loaded.
     * @param l which {@link Locale} to show the date in.
     */
    public DateTextField(Locale l) {
        // todays date shifted into the time zone of the system
        Date now = Calendar.getInstance().getTime();
        // Adds the local zone offset so that the day cut, made later in GMT, lands on the local
        // calendar day. For example, UTC+2 at 23:30 local becomes the next GMT day's 01:30 before
        // truncation, and so falls on the local date.
        now.setTime(now.getTime()+TimeZone.getDefault().getOffset(now.getTime()));

        init(now, l);
    }

    /**
     * Create a new DateTextField with a specific {@link Date} for a certain {@link Locale}.
     * @param d is the {@link Date} to show.
     * @param l is the {@link Locale} for the date format.
     */
    public DateTextField(Date d, Locale l) {
        init(d, l);
    }

    /**
     * Init the DateTextField
     * @param d a special {@link Date}.
     * @param l a special {@link Locale}.
     */
    private void init(Date d, Locale l) {
        mLastValidDate = new Date(d.getTime());
        mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, l);
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));  // time to day is 0
        mChangeListeners = new LinkedList();

        // the following code is for the super quick date format change :-)
        if (mDateFormatter instanceof SimpleDateFormat) {
            String pat = ((SimpleDateFormat)mDateFormatter).toPattern();
            m4DY = pat.indexOf("yyyy") != -1;
            m2DM = pat.indexOf("MM") != -1;
            m2DD = pat.indexOf("dd") != -1;
            // The separator is taken from a formatted sample date with every digit removed, so the
            // first remaining character is used. A pattern with no separator would leave an empty
            // string and make substring throw.
            mSeparator = mDateFormatter.format(d).replaceAll("[\\d]", "").substring(0, 1);
            int y = pat.indexOf("y");
            int m = pat.indexOf("M");
            int d2 = pat.indexOf("d");
            mYearFirst = y == 0;
            // mMonthFirst compares the first 'M' and the first 'd' in the pattern. mYearFirst
            // holds only when 'y' is the very first pattern character.
            mMonthFirst = m < d2;
        }

        setHorizontalAlignment(JTextField.CENTER);
        setDate(mLastValidDate);

        int width;
        // The assignment inside the condition always yields 75, so 75 stays the width only when no
        // font or font metrics are available.
        if (0 != (width = 75) && getFont() != null && getFontMetrics(getFont()) != null)
            width = getFontMetrics(getFont()).stringWidth("2005  12  31") +
                        (getInsets().left+getInsets().right);

        setPreferredSize(new Dimension(width, getPreferredSize().height));

        getDocument().addDocumentListener(this);
        addFocusListener(this);
    }

    /**
     * Add a change listener to this DateTextField that will receive notification when the date has been set.
     *
     * @param l the ChangeListener to add.
     */
    public void addChangeListener(ChangeListener l) {
        if (l != null) {
            // avoid double threated access to the change listener list/linkedlist
            synchronized(mChangeListeners) {
                // A listener already in the list is not added twice.
                if (!mChangeListeners.contains(l))
                    mChangeListeners.add(l);
                if (mChangeEvent == null)
                    mChangeEvent = new ChangeEvent(this);
            }
        } else
            throw new NullPointerException("null listener passed to DateTextField.addChangeListener()!");
    }

    /**
     * Send out notifications for the change listeners when a change has been made to the DateTextField.
     */
    private void fireChangeEvent() {
        synchronized(mChangeListeners) {
            Iterator it = mChangeListeners.iterator();
            while(it.hasNext()) {
                ChangeListener listener = (ChangeListener)it.next();
                if (listener != null)
                    listener.stateChanged(mChangeEvent);
            }
        }
    }

    /**
     * Remove a listener that has been previously added to the DateTextField.
     *
     * @param l the ChangeListener to remove.
     */
    public void removeChangeListener(ChangeListener l) {
        synchronized(mChangeListeners) {
            mChangeListeners.remove(l);
            if (mChangeListeners.isEmpty())
                mChangeEvent = null;
        }
    }

    /**
     * Here we get damage events from the text field.
     *
     * @param e the document event.
     */
    public void changedUpdate(DocumentEvent e) {
        validateDate();
    }

    /**
     * Here we get focus events.
     *
     * @param e the focus event that has been fired.
     */
    public void focusGained(FocusEvent e) {
        selectAll();
    }

    /**
     * Here we get focus lost events.
     *
     * @param e the focus event that has been fired.
     */
    public void focusLost(FocusEvent e) {
        setDate(mLastValidDate);
    }

    /**
     * Here we get insert events from the text field.
     *
     * @param e the document event.
     */
    public void insertUpdate(DocumentEvent e) {
        validateDate();
    }

    /**
     * Here we get remove events from the text field.
     *
     * @param e the document event
     */
    public void removeUpdate(DocumentEvent e) {
        validateDate();
    }

    /**
     * Get the current date for the view.
     *
     * @return a date object with the date as the day start time.
     */
    public Date getDate() {
        return getDate(new Date());
    }

    /**
     * Get the current date for the view using the given date object.
     *
     * @param date the object to populate with this date.
     * @return the same given date object with the time truncated to the start of the day.
     */
    public Date getDate(Date date) {
        // Truncates to a multiple of 86400000 ms, the start of the day in GMT. For a time 1.5 days
        // after the epoch this gives exactly one day.
        date.setTime(mLastValidDate.getTime() - mLastValidDate.getTime() % (60*60*24*1000));
        return date;
    }

    /**
     * Set the wanted date into the view.
     *
     * @param date the date to display.
     */
    public void setDate(Date date) {
        long setTime = date.getTime();
        // fix so that the date is "day" aligned and not "day" and n number of hours,minutes,seconds
        mLastValidDate.setTime(setTime - setTime % (60*60*24*1000));
        // Formats the untruncated time while the stored date is truncated. Because the formatter
        // runs in GMT, both give the same day.
        final String dstr = mDateFormatter.format(new Date(setTime));
        // set it in the swing thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setText(dstr);
            }
        });
        // Listeners run on every setDate, including the restore on focus loss. mChangeEvent stays
        // null until a listener has been added.
        fireChangeEvent();
    }

    /**
     * Do the text field date check to see if a supplied text is a date xD.
     * If it parses, it becomes the last valid date.
     */
    private void validateDate() {
        // rules should be something like this for 5-12-8 to 2005-12-08
        // 05-12-08
        // 2005-12-08
        // 11-15-2009
        // 5-6-9
        Date d = null;
        try {
            // we only allow a day 05-08-2005 as input so we only have Numeric values or the separators
            String regex = "[\\d]"; // get the supported characters of "."  ",". "-" or other char
            String time = getText();
            // Despite its name, onlydigits holds the non-digit characters, so len counts
            // separators. Zero means only a day was typed and one means day and month were typed.
            String onlydigits = time.replaceAll(regex, "");
            int len = onlydigits.length();
            int ttFldLen = time.length();

            if (len < 2) {
                // fill in the missing parts from the current date
                Calendar current = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                int year = current.get(Calendar.YEAR); // 2007
                String year_s = ""; // "07"

                if (len == 0) {
                    // the text is only the day; too many digits restores the last valid date
                    if (ttFldLen > 4||(!m4DY&&ttFldLen>2)) {
                        Toolkit.getDefaultToolkit().beep();
                        setDate(mLastValidDate);
                        return;
                    }

                    int month = current.get(Calendar.MONTH)+1; // need 1-12 on the month

                    String month_s = "";
                    String day_s = time;

                    if (m2DM&&month<10) month_s += "0";
                    month_s += Integer.toString(month);

                    if (ttFldLen == 0) {
                        int day = current.get(Calendar.DAY_OF_MONTH);  // 1 ... N
                        if (m2DD&&day<10) day_s = "0";
                        day_s += Integer.toString(day);
                    } else if (ttFldLen == 1&&m2DD) {
                        day_s = "0"+time;
                    }

                    int mDayMaxValue = current.getActualMaximum(Calendar.DAY_OF_MONTH); // 28 for Feb. non leap year, 30|31 other months.
                    // A day past the current month's length leaves the last valid date unchanged.
                    // A non-numeric day would throw NumberFormatException here, which the catch
                    // below does not handle.
                    if (Integer.parseInt(day_s) > mDayMaxValue)
                        return;

                    if (mMonthFirst)
                        time = month_s+mSeparator+day_s;
                    else
                        time = day_s+mSeparator+month_s;
                }

                // date typed in with "5-8" -> now its a "5-8-2005" format in en_US
                if (!m4DY) {
                    // Two-digit year: 2007 becomes 7 and is padded to "07".
                    year %= 100;
                    if (year < 10)
                        year_s = "0";
                }
                year_s += Integer.toString(year);

                if (mYearFirst)
                    time = year_s+mSeparator+time;
                else
                    time += mSeparator+year_s;
            }

            d = mDateFormatter.parse(time);
            long nd = d.getTime();
            // The parsed GMT midnight is shifted by the formatter zone's offset and then
            // truncated. Because that zone is GMT, the offset is zero.
            long offset = mDateFormatter.getTimeZone().getOffset(nd);
            nd += offset;
            mLastValidDate.setTime(nd - nd % (60*60*24*1000));
        } catch (ParseException ex) {

        }
    }
}
