/*
 * Draws a horizontal timeline of events for a time range into a cached off-screen image, then
 * copies that image to the screen on each paint. Month and day headers run along the top, and each
 * event is a rounded bar on the first row that is free at its start pixel. Every time-to-pixel
 * mapping uses the range fields and mMillisPerPixel, which setDisplayRange, recreateOffscreen and
 * the mouse wheel keep in step with mWidth. Setters, resizes and image loss mark the buffer dirty,
 * and paint re-renders it then. Tooltips and double-clicks hit-test the display rectangles that
 * rendering stores on each event in mDrawList.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComponent;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.event.EventBrowserInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventStaffInterface;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.ui.monthcal.MonthCalendar;

public class EventBarPanel extends JComponent implements MouseListener, MouseWheelListener
{
	/**
	 * Label placed before the responsible contact in tooltips, read from the resource bundle for
	 * the user's locale.
	 */
	private static final String RESPONSIBLE = ResourceBundle.getBundle("EventStrings",
          Preferences.getUserLocale()).getString("incharge");

	private static final Color BGCOLOR = Color.white;
	private static final Color EVTCELLCOLOR = new Color(150, 0, 150);
	private static final Color EVTTEXTCOLOR = Color.white;
	private static final Color HDRCOLOR = new Color(150, 150, 200);

	/**
	 * The fonts are shared by all instances and derived once, on the first render, from the
	 * component font.
	 */
	private static Font sMonthFont;
	private static Font sDateFont;
	private static Font sEventFont;

	/**
	 * Cached on the first recreateOffscreen and never refreshed, so a border change after that is
	 * not picked up.
	 */
	private Insets mInsets;

	private VolatileImage mOffscreen;

	/**
	 * Size of the off-screen image, which is the component size minus the insets, clamped to at
	 * least 1.
	 */
	private int mHeight;
	private int mWidth;

	private long mStartTime;
	private long mStopTime;

	/**
	 * Scale of the timeline. A two-week range of 1209600000 ms over 600 pixels gives 2016000 ms
	 * per pixel, so one day is 42 pixels wide.
	 */
	private float mMillisPerPixel;

	private long mOSCC = 0; // offscreen creation count

	/**
	 * Filled by the events handler in renderOffscreen; every reader and the fill lock on this
	 * list.
	 */
	private ArrayList mDrawList;

	private boolean mShowStaff = true;
	private boolean mShowLocation = true;

	private boolean mBufferIsDirty = false; // set to true when buffer is invalid

	private EventBrowserInterface mEventBrowser;

	public EventBarPanel(EventBrowserInterface frame)
	{
		super();
		setMinimumSize(new Dimension(150, 100));

		// Any non-null tooltip text registers the component with Swing's tooltip manager, so that
		// getToolTipText(MouseEvent) is called.
		setToolTipText("null");

		if(frame == null)
			throw new NullPointerException("null parent in EventBarPanel constructor!");
		mEventBrowser = frame;
		Calendar cal = Calendar.getInstance();
		mStartTime = cal.getTimeInMillis();
		// we want to start exactly at the beginning of the current day
		mStartTime = mStartTime - (mStartTime + cal.getTimeZone().getOffset(mStartTime)) % 86400000L;
		// show two weeks
		mStopTime = mStartTime + 1209600000L;
		mEventBrowser.getEventsHandler().requestEvents(mStartTime, mStopTime);
		// Placeholder scale only; recreateOffscreen replaces it once the component has a size.
		mMillisPerPixel = 1;
		mDrawList = new ArrayList<EventInterface>(32);
		addMouseListener(this);
		addMouseWheelListener(this);
	}

	public boolean isShowingLocation()
	{
		return mShowLocation;
	}

	public void setShowLocation(boolean showLocation)
	{
		if(showLocation != mShowLocation)
		{
			mShowLocation = showLocation;
			mBufferIsDirty = true;
			repaint();
		}
	}

	public boolean isShowingStaff()
	{
		return mShowStaff;
	}

	public void setShowStaff(boolean showStaff)
	{
		if(showStaff != mShowStaff)
		{
			mShowStaff = showStaff;
			mBufferIsDirty = true;
			repaint();
		}
	}

	/**
	 * Returns the quoted event name, plus location and responsible, for the first drawn event
	 * whose display rectangle holds the mouse, or null when no event does.
	 */
	public String getToolTipText(MouseEvent me)
	{
		int x = me.getX() - mInsets.left;
		int y = me.getY() - mInsets.top;
		if(x >= 0 && x < mWidth)
		{
			synchronized(mDrawList)
			{
				int n = mDrawList.size();
				for(int i = 0; i < n; i++)
				{
					EventInterface event = (EventInterface) mDrawList.get(i);
					if(event != null && event.isDispRectContaining(x, y))
					{
						String ttt = "\"" + event.getName() + "\"";
						ContactInterface cont = event.getResponsible();
						LocationInterface loc = event.getLocation();
						if(loc != null)
							ttt += ", " + StringConstants.LOCATION + ": " + loc.getPath();
						return ttt
						  + ", "
						  + RESPONSIBLE
						  + ": "
						  + ((cont != null) ? cont.toString(): StringConstants.NOBODY);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Forces a full re-render on the next paint, for example after the event data has changed.
	 */
	public void refresh()
	{
		mBufferIsDirty = true;
		repaint();
	}

	/**
	 * Rebuilds the whole picture: it fetches the events for the range, draws the month header, the
	 * day numbers and the event bars, and finally fits the preferred height to the rows that were
	 * used.
	 */
	public void renderOffscreen()
	{
		if(mOffscreen == null)
		{
			recreateOffscreen();
			if(mOffscreen == null)
				return;
		}

		if(sDateFont == null)
		{
			Font stdFont = getFont();
			sMonthFont = stdFont.deriveFont(Font.BOLD,
				(float) (stdFont.getSize2D() + 4.0));
			sDateFont = stdFont.deriveFont(Font.BOLD,
				(float) (stdFont.getSize2D() + 2.0));
			sEventFont = stdFont.deriveFont(Font.BOLD, 9f);
		}

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mStartTime);
		int lastYear = 0;

		String month;
		String year;
		int monthStartX = 0;
		int monthStartY = 0;
		long time = mStartTime;
		month = "";
		year = "";

		int maxBottomEdge;
		synchronized(mDrawList)
		{
			// The events are fetched under the list lock, so that tooltips and clicks never see a
			// list that is only half filled.
			mEventBrowser.getEventsHandler().getEvents(mDrawList, mStartTime, mStopTime);
			maxBottomEdge = 0;
		}

		int eventBarHeight2;

		// The drawing is repeated while the volatile image reports lost contents.
		do
		{
			if(mOffscreen.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE)
				recreateOffscreen();

			Graphics2D g = mOffscreen.createGraphics();

			Color origColor = g.getColor();
			g.setColor(BGCOLOR);
			g.fillRect(mInsets.left, mInsets.top, mWidth, mHeight);

			month = MonthCalendar.getMonthName(c.get(Calendar.MONTH));
			int y = c.get(Calendar.YEAR);
			int m = c.get(Calendar.MONTH);
			// lastYear starts at 0, so the first month always shows its year, and any later month
			// in a later year shows its year too.
			if(y > lastYear)
			{
				month += " " + Integer.toString(y);
				lastYear = y;
			}

			monthStartX = mInsets.left;
			monthStartY = mInsets.top + 12;

			Font origFont = g.getFont();

			g.setFont(sMonthFont);
			FontMetrics fm = g.getFontMetrics();

			int monthHeight = (int) fm.getStringBounds(month, g).getHeight();

			fm = g.getFontMetrics(sDateFont);
			int dateHeight = (int) fm.getStringBounds("24", g).getHeight();

			g.setColor(HDRCOLOR);
			g.fillRect(mInsets.left, mInsets.top + 4 + monthHeight, mWidth,
				dateHeight + 4);

			g.setColor(Color.BLACK);

			// Each pass draws the current month label and then moves to the first second of the
			// next month, so the first label sits at the left edge even when the range begins
			// mid-month.
			while(time < mStopTime)
			{

				g
					.drawString(month, monthStartX, mInsets.top + 2 + monthHeight);

				// getActualMaximum(MONTH) is the last month index, so after it the year is bumped
				// and the month wraps to 0.
				if(m == c.getActualMaximum(Calendar.MONTH))
				{
					y++;
					m = 0;
				} else
				{
					m++;
				}
				c.set(y, m, 1, 0, 0, 1); // bump
				time = c.getTimeInMillis();
				month = MonthCalendar.getMonthName(m);
				if(y > lastYear)
					month += " " + Integer.toString(y);
				monthStartX = time2pixel(time);
			}

			g.setFont(sDateFont);
			g.setColor(Color.WHITE);
			time = mStartTime;
			c.setTimeInMillis(time);
			int dateStartX = time2pixel(time);
			// Draws each day of the month at the pixel where that day starts, stepping with the
			// calendar so that shifts in daylight saving time are followed.
			while(time < mStopTime)
			{

				g.drawString(Integer.toString(c.get(Calendar.DAY_OF_MONTH)),
					dateStartX, mInsets.top + 6 + monthHeight + dateHeight);
				c.add(Calendar.DAY_OF_MONTH, 1);
				time = c.getTimeInMillis();
				dateStartX = time2pixel(time);
			}

			int eventStartY = mInsets.top + 12 + monthHeight + dateHeight;
			g.setFont(sEventFont);
			// A sample with ascenders and descenders gives the full height of a text line.
			Rectangle2D r2d = g.getFontMetrics().getStringBounds(
				"bdfghjklpqBDFGHJKLPQ", g);

			int n = mDrawList.size();
			int eventTextHeight = (int) r2d.getHeight();
			int numCells = 1 + (mShowLocation ? 1 : 0) + (mShowStaff ? 1 : 0);
			int eventBarHeight = numCells * (eventTextHeight + 2);
			eventBarHeight2 = eventBarHeight + 2;
			// This always works out to 1. With a text height of 11 and three cells, (39 - 33 - 4)
			// / 2 = 1, so the first baseline lands at the bar top plus the text height.
			int eventRowCenterY = (eventBarHeight - numCells * eventTextHeight - (numCells - 1) * 2) / 2;

			int startY = eventTextHeight + eventRowCenterY - 1;

			// Holds the right edge of the last bar placed in each row; 0 means the row is empty.
			int eventRowEnds[] = new int[256]; // this is the maximum # of event
			// rows that will be shown
			int eventBarTops[] = new int[eventRowEnds.length];
			for(int j = 0; j < eventBarTops.length; j++)
				eventBarTops[j] = eventStartY + j * (eventBarHeight2 + 2);
			g.setColor(EVTCELLCOLOR);
			for(int i = 0; i < n; i++)
			{
				EventInterface event = (EventInterface) mDrawList.get(i);
				long eventStart = event.getStart();
				long eventEnd = event.getEnd();

				// give events without duration a length of one hour
				if(eventStart == eventEnd)
					eventEnd += 3600000L;

				int eventStartX = time2pixel(eventStart);
				int eventEndX = time2pixel(eventEnd);
				// The decrement runs before the out-of-range check, so -1 stays -1 and is then
				// mapped to the right edge.
				if(eventEndX > 0) eventEndX--; // don't include extra pixel if
				// not drawing to end
				if(eventStartX < 0) eventStartX = mInsets.left;
				if(eventEndX < 0) eventEndX = mWidth;
				// find the first row whose last event ends
				// before this event starts
				for(int j = 0; j < eventRowEnds.length; j++)
				{
					if(eventRowEnds[j] > eventStartX)
						continue;
					// The row end is recorded even when the bar is too narrow to draw.
					eventRowEnds[j] = eventEndX;
					if(eventStartX < eventEndX)
					{
						int eventWidth = eventEndX - eventStartX;

						// short events get a minimum width unless they reach the edge
						if(eventWidth < 3 && eventEndX != mWidth)
							eventWidth = 3;

						// Two pixels of padding on each side. Any line wider than this is left
						// out, not cut short.
						int textMaxWidth = eventWidth - 4;

						event.setDisplayRect(eventStartX, eventBarTops[j],
							eventWidth, eventBarHeight2);

						g.fillRoundRect(eventStartX, eventBarTops[j], 
									eventWidth, eventBarHeight2, 3, 3);
						
						// Tracks the lowest bar bottom so that the component height can be fitted
						// afterwards.
						if(eventBarTops[j]+eventBarHeight2 > maxBottomEdge)
							maxBottomEdge = eventBarTops[j] + eventBarHeight2;

						String theText = event.getName();
						int eventRowY = eventBarTops[j] + startY;
						g.setColor(EVTTEXTCOLOR);

						if(g.getFontMetrics().stringWidth(theText) <= textMaxWidth)
							g.drawString(theText, eventStartX + 2, eventRowY);

						if(mShowLocation)
						{
							eventRowY += eventTextHeight + 2;
							theText = (event.getLocation() != null) ? event.getLocation()
								.getPath()
								: "";

							if(g.getFontMetrics().stringWidth(theText) <= textMaxWidth)
								g.drawString(theText, eventStartX + 2, eventRowY);

						}
						if(mShowStaff)
						{
							eventRowY += eventTextHeight + 2;
							ContactInterface resp = event.getResponsible();
							if(resp != null)
							{
								String restxt = "";
								// A contact is shown by its trimmed nickname in quotes when it has
								// one, and by toString otherwise.
								if(resp.getNickName().trim().length() > 0)
									restxt = "\"" + resp.getNickName().trim() + "\"";
								else
									restxt = resp.toString();
								String theStaff = restxt;
								List els = event.getStaff();
								int n2 = els.size();
								EventStaffInterface es;
								// The count n2 - 1 treats one list entry as the responsible.
								// Contacts are compared by identity, so only the same object is
								// skipped.
								if(n2 > 1)
								{
									// list as many staff members as fit, the rest as "+count"
									for(int n3 = (n2 - 1); n3 >= 0; n3--)
									{
										theStaff = "";
										int n4 = 0;
										int n5 = 0;
										while(n4 < n3)
										{
											es = (EventStaffInterface) els.get(n5);
											if(es.getContact() != resp)
											{
												if(n4 > 0)
													theStaff += ", ";
												if(es.getContact().getNickName().trim().length() > 0)
													theStaff += "\""
														+ es.getContact().getNickName().trim() + "\"";
												else
													theStaff += es.getContact().toString();
												n4++;
											}
											n5++;
										}
										if(theStaff.length() > 0)
											theStaff = restxt + ", " + theStaff;
										else
											theStaff = restxt;
										if((n2 - 1 - n4) > 0)
											theStaff += " +" + Integer.toString(n2 - 1 - n4);
										if(g.getFontMetrics().stringWidth(theStaff) <= textMaxWidth)
											break;
										theStaff = "";
									}
								}
								if(g.getFontMetrics().stringWidth(theStaff) <= textMaxWidth)
									g.drawString(theStaff, eventStartX + 2, eventRowY);
							}
						}
						g.setColor(EVTCELLCOLOR);
					}
					break;
				}
			} // end for loop

			g.setColor(origColor);
			g.setFont(origFont);
			g.dispose();
		} while(mOffscreen.contentsLost());
		int preferredHeight = this.getPreferredSize().height;
		// The height is only changed when it is too small, or when it leaves more than one bar of
		// unused space, so small changes do not cause a resize loop.
		if(maxBottomEdge > 0
		  && ((maxBottomEdge < preferredHeight - eventBarHeight2)
		  || (maxBottomEdge > preferredHeight)))
		{
			// then we resize the container so that the cells can be packed
			setPreferredSize(new Dimension(50, maxBottomEdge + 2));
			
			// The extra pixel makes setSize recreate the image, which leaves the buffer dirty so
			// that the next paint renders at the new height.
			setSize(getWidth(), getHeight()+1);
		} else
		{
			// The buffer is only marked clean when no resize is pending.
			mBufferIsDirty = false;
		}
	}

	/**
	 * Re-renders when the buffer is dirty or the image was restored, and recreates it first when
	 * it no longer suits the graphics configuration. The image is drawn again until its contents
	 * survive.
	 */
	public void paint(Graphics g)
	{
		super.paint(g); // so that border can be painted by parent
		// class
		if(mOffscreen == null)
		{
			recreateOffscreen();
			if(mOffscreen == null)
				return;
		}

		boolean refreshRequired = mBufferIsDirty;

		do
		{
			int imgCond = mOffscreen.validate(getGraphicsConfiguration());
			if(imgCond == VolatileImage.IMAGE_RESTORED || refreshRequired)
			{
				renderOffscreen();
			} else if(imgCond == VolatileImage.IMAGE_INCOMPATIBLE)
			{
				recreateOffscreen();
				renderOffscreen();
			}
			g.drawImage(mOffscreen, mInsets.left, mInsets.top, this);
		} while(mOffscreen.contentsLost());
	}

	/**
	 * AWT resize methods can call each other, and comparing the creation count keeps a single
	 * resize to one image recreation.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		long oscc = mOSCC;
		super.setBounds(x, y, w, h);
		// recreate only if recreate has not already happened in a nested call
		if(oscc == mOSCC)
			recreateOffscreen();
	}

	public void setBounds(Rectangle rect)
	{
		long oscc = mOSCC;
		super.setBounds(rect);
		if(oscc == mOSCC)
			recreateOffscreen();
	}

	/**
	 * The scale is recomputed from the current width, the events for the new range are requested,
	 * and a full re-render is scheduled.
	 */
	public void setDisplayRange(long start, long stop)
	{
		if(start >= stop)
			throw new IllegalArgumentException(
				"EventBarPanel.setDisplayRange(start, stop) : start >= stop!");
		mStartTime = start;
		mStopTime = stop;
		mMillisPerPixel = (float) (mStopTime - mStartTime) / (float) mWidth;
		mEventBrowser.getEventsHandler().requestEvents(mStartTime, mStopTime);
		mBufferIsDirty = true;
		repaint();
	}

	public void setSize(Dimension d)
	{
		long oscc = mOSCC;
		super.setSize(d);
		if(oscc == mOSCC)
			recreateOffscreen();
	}

	public void setSize(int w, int h)
	{
		long oscc = mOSCC;
		super.setSize(w, h);
		// recreate only if recreate has not already happened in setBounds
		if(oscc == mOSCC)
			recreateOffscreen();
	}

	/**
	 * Only the end of the range changes: the scale, the event request and the buffer are left as
	 * they are until another call updates them.
	 */
	public long setStopTime(long newStop)
	{
		long old = mStopTime;
		mStopTime = newStop;
		return old;
	}

	/**
	 * Maps a time to an x pixel that includes the left inset, or returns -1 outside [start, stop).
	 * With the scale example above, a time 3 days after the start maps to the inset plus 128.
	 */
	public int time2pixel(long time)
	{
		if((time >= mStartTime) && (time < mStopTime))
			return (mInsets.left + (int) ((time - mStartTime) / mMillisPerPixel));
		return -1;
	}

	private void recreateOffscreen()
	{
		if(mInsets == null)
			mInsets = getInsets();

		// The scale is computed here from the unclamped width.
		mHeight = getHeight() - (mInsets.top + mInsets.bottom);
		mWidth = getWidth() - (mInsets.left + mInsets.right);
		mMillisPerPixel = (float) (mStopTime - mStartTime) / (float) mWidth;
		if(mHeight <= 0)
			mHeight = 1;
		if(mWidth <= 0)
			mWidth = 1;
		mOffscreen = createVolatileImage(mWidth, mHeight);
		// The counter tells the setBounds and setSize overrides that a recreation has already
		// happened.
		mOSCC++;
		mBufferIsDirty = true;
	}

	// implementation of MouseListener
	public void mouseClicked(MouseEvent e)
	{
		// A left double-click on a bar brings its open view to the front, or opens a new view when
		// the event has none.
		if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
		{
			int x = e.getX() - mInsets.left;
			int y = e.getY() - mInsets.top;
			synchronized(mDrawList)
			{
				int n = mDrawList.size();
				for(int i = 0; i < n; i++)
				{
					EventInterface event = (EventInterface) mDrawList.get(i);
					if(event != null && event.isDispRectContaining(x, y))
					{
						if(event.getParentView() != null)
							event.getParentView().getFrame().setVisible(true);
						else
						{
							// create a new event view
							EventViewFactory.create(mEventBrowser
								.getEventsHandler().getConnection(), event);
						}
						return;
					}
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	// implementation of MouseWheelListener
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		// Block scrolling is ignored.
		if(e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL)
		{
		} else if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
		{
			// each unit zooms by six hours, with six hours as the smallest range
			int units = e.getUnitsToScroll();
			// The start stays fixed while the end moves by six hours per unit, so positive units
			// narrow the range. Three units on a 14-day range leave 14 days minus 18 hours, and
			// the range never drops below 6 hours.
			long window = mStopTime - mStartTime - units
			  * 21600000;
			if(window < 21600000L)
				window = 21600000L;
			mStopTime = mStartTime + window;
			mEventBrowser.getEventsHandler().requestEvents(mStartTime, mStopTime);
			mMillisPerPixel = (float) window / (float) mWidth;
			// Rendering runs right away here, so the new scale shows without waiting for the dirty
			// flag.
			renderOffscreen();
			repaint();
		}
	}

}
