package se.quamedex.util.ui.monthcal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * <p>A component that displays a calendar, akin to a desk calendar.</p>
 */
public final class MonthCalendar extends JComponent 
	implements
		MouseListener,MouseMotionListener
{

	/** X space between elements */
	private static final int XSPACE = 3;
	/** Y space between elements */
	private static final int YSPACE = 3;
	/** Space between different month matrices, both horizontal and vertical  */
	private static final int MONTHSPACE = 6;
	/** Space after week text on the left side of month element */
	private static final int WEEKSPACE = XSPACE;
	
	/** Resource bundle keys for month strings. */
	private static final String[] MONTHKEYS = 
	{
		"January", "February", "March", "April", "May", "June",
		"July", "August", "September", "October", "November", "December"
	};
	/** Resource bundle keys for short day strings. */
	private static final String[] SHORTDAYKEYS = 
	{
		"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
	};
	/** Resource bundle keys for day strings. */
	private static final String[] DAYKEYS = 
	{
		"", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
	};

	/** month names */
	private static String[] sMonthStrings;
	
	/** short daynames */
	private static String[] sDayShortStrings;
	
	/** daynames */
	private static String[] sDayStrings;
	
	/** Daystrings 1-31 */
	private static String[] sDateStrings = new String[32];
	static {
		for (int i=1; i < sDateStrings.length; i++) {
			sDateStrings[i] = Integer.toString(i);
		}
	}
	
	/** Weekstrings 1-53 */
	private static String[] sWeekStrings = new String[54];
	static {
		for (int i=1; i < sWeekStrings.length; i++) {
			sWeekStrings[i] = Integer.toString(i);
		}
		// get resource file
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle("MonthCalendarStrings", Locale.getDefault());
		} catch (Exception e) { }
		
		// month names.
		sMonthStrings = new String[12];
		for (int i=0; i < sMonthStrings.length; i++) {
			sMonthStrings[i] = bundle!=null ? bundle.getString(MONTHKEYS[i]) : MONTHKEYS[i];
		}
		// short daynames
		sDayShortStrings = new String[8];
		for (int i=1; i < sDayShortStrings.length; i++) {
			sDayShortStrings[i] = bundle!=null ? bundle.getString(SHORTDAYKEYS[i]) : SHORTDAYKEYS[i];
		}		
		// daynames
		sDayStrings = new String[8];
		for (int i=1; i < sDayStrings.length; i++) {
			sDayStrings[i] = bundle!=null ? bundle.getString(DAYKEYS[i]) : DAYKEYS[i];
		}
	}
	
	//##########################################################################
	// inner classes
	//##########################################################################

	class Matrix 
	{
		/* Top-left offset of matrix. */
		private Point mTopLeft;
		/* Year of this matrix */
		private int mYear;
		/* Month of the year of this matrix, [0..11] */
		private int mMonth;
		/* The first day of the week */
		private int mFDOW;
		/* The start day of this month */
		private int mSDOW;
		/* The end day of this month */
		private int mEDOW;
		/* The maximum date of this month */
		private int mMaxDate;
		/* Start week */
		private int mStartWeek;
		/* End week */
		private int mEndWeek;
		/* true if year should be shown */
		private boolean mShowYear;
		/* Month string */
		private String mMonthString = "";
		/* The 1-based event state of each date of this month. */
		private BitSet mState;
		/* Width of matrix */
		private int mWidth;
		/* Height of matrix */
		private int mHeight;
		/* Bounds of month string */
		private Rectangle2D mMonthRect;
		/* Bounds of all week strings */
		private Rectangle[] mWeekRects;
		/* Bounds of all date strings */
		private Rectangle[] mDateRects;
		/* Bounds of all day strings */
		private Rectangle[] mDayRects = new Rectangle[7];

		Matrix(Calendar cal) 
		{
			mDateRects = new Rectangle[42];
			mWeekRects = new Rectangle[6];
			mTopLeft = new Point (0,0);
			setMonth(cal);
		}

		public boolean contains(Point pnt) 
		{
			if (pnt.getX() < mTopLeft.getX()) return false;
			if (pnt.getY() < mTopLeft.getY()) return false;
			if (pnt.getX() > mTopLeft.getX()+getWidth()) return false;
			if (pnt.getY() > mTopLeft.getY()+getHeight()) return false;
			return true;
		}
		
		/**
		 * Do a hit test.
		 * @param pnt A point to test
		 * @returns the date hit, or 0 if no hit.
		 */
		public int hitTest(Point pnt) 
		{
			int x = pnt.x - mTopLeft.x;
			int y = pnt.y - mTopLeft.y;

			// foffset is the cell index of date 1 in the 6x7 grid: its weekday counted from the
			// first day of the week. Example: with Monday first (2) and the 1st on a Sunday (1),
			// 1-2 = -1 becomes 6, so date 1 sits in the last column of row 0.
			int foffset = mSDOW-mFDOW;
			if (foffset < 0) foffset+=7;
			// maxdate is one past the last used cell. A 31-day month with foffset 6 ends at cell
			// 36, which is why the grid holds 6 rows of 7 (42 cells).
			int maxdate = foffset+mMaxDate;
			// loop in enclosing layout area to find cell index.
			int index=foffset;
			int day = 1;
			while (index < maxdate) 
			{
				if (mDateRects[index].contains(x,y)) 
				{
					Calendar cal = Calendar.getInstance();
					cal.set(mYear,mMonth,day);
					return day;
				}
				index++;day++;
			} 
			return 0;
		}
		
		/**
		 * Do a week hit test.
		 * @param pnt A point to test
		 * @returns the week hit, or -1 of no hit.
		 */
		public int hitWeekTest(Point pnt) 
		{
			int x = pnt.x - mTopLeft.x;
			int y = pnt.y - mTopLeft.y;

			int numWeeks = getNumWeeks();
			for (int i=0; i < numWeeks; i++) 
			{
				if (mWeekRects[i].contains(x,y)) 
				{
					// A start week of 52 or 53 means the month began in the last week of the
					// previous year. Returning the row index then maps row 0 to 0 and later rows
					// to weeks 1, 2, and so on. mouseClicked reads 0 as the last week of the
					// previous year.
					return mStartWeek < 52 ? mStartWeek+i : i;
				}
			}
			return -1;
		}
		
		/**
		 * Do a month title hit test.
		 * @param pnt A point to test
		 * @returns true if hit
		 */
		public boolean hitMonthTest(Point pnt) 
		{
			int x = pnt.x - mTopLeft.x;
			int y = pnt.y - mTopLeft.y;
			return mMonthRect.contains(x,y);
		}
		
		/**    
		 * Recalculate all dynamic rectangles.
		 */
		private void recalcRects() 
		{
			FontMetrics metrics = getFontMetrics(mMonthFont);
			Rectangle2D rect = metrics.getStringBounds(sWeekStrings[53],getGraphics());
		
			// The cell size is the width of "53" (the widest week label) plus 4, forced odd by
			// OR-ing in 1. For example, a width of 13.6 gives 17, and 17|1 stays 17. Every week,
			// day and date cell uses this one square size.
			int cellsize = ((int)(rect.getWidth()+4))|1;
			int cx = (int)rect.getX();
			int cy = (int)(mMonthRect.getHeight()+MONTHSPACE+YSPACE);
			
			// initialize all week rects
			for (int i=0,j=cy+cellsize;i<mWeekRects.length;i++) 
			{
				// Week rows start one cell below the day-name row, which sits at cy; each later
				// row adds cellsize+YSPACE.
				mWeekRects[i] = new Rectangle(cx,j,cellsize,cellsize);
				j += cellsize+YSPACE;
			}

			// find total size of matrix.
			int i = getNumWeeks();
			// The height counts only the weeks this month really spans, even though six week rects
			// and 42 date rects always exist. getNumWeeks must therefore return a value from 1 to
			// 6 or this index fails.
			mHeight = (int)(mWeekRects[i-1].getY() + mWeekRects[i-1].getHeight());
			
			// calculate matrix rectangles
			int idx = 0;
			for (i=0; i < 6; i++) 
			{
				int x = cellsize+XSPACE+(int)mWeekRects[0].getX();
				int y = (int)mWeekRects[i].getY();
	
				for (int j=0; j < 7; j++) 
				{
					mDateRects[idx+j] = new Rectangle(x,y,cellsize,cellsize);
					x += cellsize+XSPACE;
				}
				idx += 7;
			}
			// Cell 6 is the rightmost column of row 0, so its right edge is the full matrix width.
			mWidth = (int)(mDateRects[6].getX() + mDateRects[6].getWidth());
			
			// initialize all day strings
			cx = cellsize+XSPACE+(int)mWeekRects[0].getX();
			cy = MONTHSPACE+(int)mMonthRect.getHeight();
			for (int j=0;j<7;j++) 
			{
				mDayRects[j] = new Rectangle(cx,cy,cellsize,cellsize);
				cx += cellsize+XSPACE;
			}
			
			// center month string.
			if (mMonthRect!=null) {
				// Recentres the title now that mWidth is known. setShowYear computes a frame
				// before recalcRects while the width may still be stale or 0.
				mMonthRect.setFrame((
					(int)(mWidth - mMonthRect.getWidth()))/2, (double)MONTHSPACE, 
					(int)(mMonthRect.getWidth()), 
					(int)(mMonthRect.getHeight())
				);
			}
		}
		
		/**
		 * @returns height of matrix
		 */
		public int getHeight() { return mHeight; }
		
		/**
		 * @returns full year should be shown
		 */
		public boolean getShowYear() { return mShowYear; }
		
		/**
		 * @returns width of matrix
		 */
		public int getWidth() { return mWidth; }
		
		/**
		 * Set top-left corner of matrix in absolute coordinate system.
		 * @param x The top-left x coordinate
		 * @param y The top-left y coordinate
		 */
		public void setLocation(int x, int y) 
		{
			mTopLeft.setLocation(x,y);
		}

		/**
		 * Get the number of weeks in this matrix.
		 * @returns number of weeks
		 */
		public int getNumWeeks() 
		{
			// Worked example: weeks 5 to 9 give 5 rows. Across a year end, start 49 and end 1
			// gives -47, which the branch below corrects.
			int nweeks = (mEndWeek-mStartWeek)+1;
			// if endweek is less than start week it is probable this
			// matrix hits the year border, so start week is large and
			// end week is small. This will bring us into negative numbers.
			if (nweeks < 0) 
			{
				// if end week is not 1st week then end week is probably
				// 52 or 53, so do a simple calculation.
				if (mEndWeek != 1) {
					// The month ends in week 1 of the next year: rows from mStartWeek through 53
					// plus the one week-1 row, 54-mStartWeek. For example, start 49 gives 5.
					nweeks = mEndWeek + 1;
				} else {
					// since end week is 1st week we now that start week is
					// 52 or 53. As Calendar has this strange way of treating
					// the 1st week as a special case we must calc end week 
					// differently.
					nweeks = 54-mStartWeek;
				}	
			}
			return nweeks;
		}
		
		/**
		 * Adjust properties to reflect input date.
		 * @param cal A gregorian calendar.
		 */
		public void setMonth(Calendar cal) 
		{
			// The calendar must be set to the 1st of the month. DAY_OF_WEEK and WEEK_OF_YEAR read
			// here become the start day and start week.
			mYear = cal.get(Calendar.YEAR);
			mMonth = cal.get(Calendar.MONTH);
			mFDOW = cal.getFirstDayOfWeek();
			mSDOW = cal.get(Calendar.DAY_OF_WEEK);
			mStartWeek = cal.get(Calendar.WEEK_OF_YEAR);
			mMaxDate = cal.getActualMaximum(Calendar.DATE);
			// Reads or creates the cached month state. The first request for a month may call out
			// to the event source.
			mState = getMonthState(mYear,mMonth);
		
			// This moves the caller's Calendar to the last day of the month; callers reuse it and
			// set it again before the next Matrix.
			cal.set(Calendar.DATE,mMaxDate);
			mEndWeek = cal.get(Calendar.WEEK_OF_YEAR);
			mEDOW = cal.get(Calendar.DAY_OF_WEEK);

			if (mMonthFont == null) {
				mEventFont = mMonthFont = getFont();
				if (mMonthFont != null) {
					mMonthFont = mMonthFont.deriveFont(Font.BOLD,mMonthFont.getSize2D()+4);
					mEventFont = mEventFont.deriveFont(Font.BOLD|Font.ITALIC);
				}
			}
			
			// set month string, show year if this is January
			setShowYear(mMonth == 0);
		}

		/**
		 * Define if full year should be shown.
		 * @param shall The year should be shown.
		 */
		public void setShowYear(boolean shall) 
		{
			mShowYear = shall;
			mMonthString = shall ? sMonthStrings[mMonth]+" "+Integer.toString(mYear) : sMonthStrings[mMonth];
			FontMetrics metrics = getFontMetrics(mMonthFont);
			// The bounds come from the month font, which must already be set, so the font
			// initialisation in setMonth has to run first.
			mMonthRect = metrics.getStringBounds(mMonthString,getGraphics());
		
			mMonthRect.setFrame(
				(int)((getWidth()-mMonthRect.getWidth()))/2, (double)MONTHSPACE, 
				(int)(mMonthRect.getWidth()), 
				(int)(mMonthRect.getHeight()) 
			);
			recalcRects();
		}

		/**
		 * Draw this matrix to graphics.
		 * @param g The graphics to draw on
		 */
		public void draw(Graphics g) 
		{
			int x2 = (int)(mTopLeft.getX());
			int y2 = (int)(mTopLeft.getY());
			
			Calendar cal = Calendar.getInstance();
			boolean isthismonth;
			// day stays -1 unless the current month is on screen; it is read only when isthismonth
			// is true.
			int day=-1;
			if ((cal.get(Calendar.MONTH)==mMonth) && (cal.get(Calendar.YEAR)==mYear))  
			{
				isthismonth = true;
				day = cal.get(Calendar.DATE);
			} else {
				isthismonth = false;
			}

			if (mMonthFont == null) 
			{
				mEventFont = mMonthFont = g.getFont();
				if (mMonthFont != null) {
					mMonthFont = mMonthFont.deriveFont(Font.BOLD,mMonthFont.getSize2D()+2);
					mEventFont = mEventFont.deriveFont(Font.BOLD|Font.ITALIC);
				}
			}
			// This branch only runs if no layout was computed yet. It uses the Graphics' default
			// font for week cells, unlike recalcRects, which measures with the month font.
			if (mMonthRect==null) 
			{
				mMonthRect = g.getFontMetrics(mMonthFont).getStringBounds(mMonthString,g);
				mMonthRect.setFrame(
					(int)(getWidth()-mMonthRect.getWidth())/2, 
					(double)MONTHSPACE, 
					(int)(mMonthRect.getWidth()), (int)(mMonthRect.getHeight()) 
				);
				// initialize all week rects
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sWeekStrings[53],g);
				int cellsize = ((int) (rect.getWidth()+4));
				int cx = (int)rect.getX();
				int cy = (int)(mMonthRect.getHeight()+MONTHSPACE+YSPACE);
		
				cellsize = cellsize | 1;
				for (int i=0,j=cy+cellsize;i<mWeekRects.length;i++) 
				{
					mWeekRects[i] = new Rectangle(cx,j,cellsize,cellsize);
					j += cellsize+YSPACE;
				}
				// find total size of matrix.
				int i = getNumWeeks();
				mHeight = (int)(mWeekRects[i-1].getY() + mWeekRects[i-1].getHeight());
				
				// calculate matrix rectangles
				int idx = 0;
				for (i=0; i < 6; i++) {
					int x = cellsize+XSPACE+(int)mWeekRects[0].getX();
					int y = (int)mWeekRects[i].getY();
		
					for (int j=0; j < 7; j++) {
						mDateRects[idx+j] = new Rectangle(x,y,cellsize,cellsize);
						x += cellsize+XSPACE;
					}
					idx += 7;
				}
				mWidth = (int)(mDateRects[6].getX() + mDateRects[6].getWidth());
				
				// initialize all day strings
				cx = cellsize+XSPACE+(int)mWeekRects[0].getX();
				cy = MONTHSPACE+(int)mMonthRect.getHeight();
				for (int j=0;j<7;j++) 
				{
					mDayRects[j] = new Rectangle(cx,cy,cellsize,cellsize);
					cx += cellsize+XSPACE;
				}
			}
			Color prev_color = g.getColor();
			int cellsize = (int)mWeekRects[0].getWidth();
			//--- find month text position
			if (mMonthFont != null)		
			{
				x2 = (getWidth()-(int)mMonthRect.getWidth())/2+(int)(mTopLeft.getX());
				Font prev_font = g.getFont();
				g.setColor(Color.black);
				g.setFont(mMonthFont);
				g.drawString(mMonthString, x2, (int)(mTopLeft.getY()+mMonthRect.getHeight()));
				g.setFont(prev_font);
			}

			//--- draw week background

			g.setColor(mWeekColor);
			g.fillRoundRect(
				(int)(mTopLeft.getX()+mWeekRects[0].getX()),
				(int)(mTopLeft.getY()+mDayRects[0].getY()),
				(int)(mDayRects[6].getX()-mWeekRects[0].getX()+mDayRects[0].getWidth()),
				cellsize,cellsize,cellsize);
			g.setColor(prev_color);

			int j=0;
			//--- draw weekday names
			
			for (int i=mFDOW; i<=7; i++) 
			{
				int x = (int)(mTopLeft.getX()+mDayRects[j].getX());
				int y = (int)(mTopLeft.getY()+mDayRects[j].getY());
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sDayShortStrings[i],g);
				Graphics2D g2 = (Graphics2D) g;
				g2.drawString(sDayShortStrings[i],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
				j++;
			}
			for (int i=1; i < mFDOW; i++) 
			{
				int x = (int)(mTopLeft.getX()+mDayRects[j].getX());
				int y = (int)(mTopLeft.getY()+mDayRects[j].getY());
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sDayShortStrings[i],g);
				Graphics2D g2 = (Graphics2D) g;
				g2.drawString(sDayShortStrings[i],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
				j++;
			}

			//--- draw entire week column (even if not part of this month)

			g.setColor(mWeekColor);
			g.fillRoundRect(
				(int)(mTopLeft.getX()+mWeekRects[0].getX()),
				(int)(mTopLeft.getY()+mDayRects[0].getY()),
				cellsize,
				(int)(mWeekRects[getNumWeeks()-1].getMaxY()-mDayRects[0].getY()),
				cellsize,cellsize);
			g.setColor(prev_color);
			
			//--- draw weeks

			j=0;

			// The label loop below relies on getNumWeeks agreeing with the number of rows drawn; j
			// indexes mWeekRects.
			int i = mStartWeek;
			
			// if endweek is less than start week we must start at 1.
			if (mStartWeek > mEndWeek) {
				// if end week is not 1st week then end week is probably
				// 52 or 53. Start week will then be 1st week.
				if (mEndWeek != 1) 
				{
					// The first row is labelled with the old year's last week (mStartWeek), then
					// labels continue from 1 up to mEndWeek.
					i = 1;
					// draw one row.
					int x = (int)(mTopLeft.getX()+mWeekRects[j].getX());
					int y = (int)(mTopLeft.getY()+mWeekRects[j].getY());
					Rectangle2D rect = g.getFontMetrics().getStringBounds(sWeekStrings[mStartWeek],g);
					Graphics2D g2 = (Graphics2D) g;
					g2.drawString(sWeekStrings[mStartWeek],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
					j++;
				} 
				else 
				{
					// since end week is 1st week we now that start week is
					// 52 or 53. As Calendar has this strange way of treating
					// the 1st week as a special case we must loop until the
					// end of year and then set start week to 1st week.
					i = mStartWeek;
					// Labels stop at 52 here, then continue from week 1.
					while (i <= 52) 
					{	
						int x = (int)(mTopLeft.getX()+mWeekRects[j].getX());
						int y = (int)(mTopLeft.getY()+mWeekRects[j].getY());
						Rectangle2D rect = g.getFontMetrics().getStringBounds(sWeekStrings[i],g);
						Graphics2D g2 = (Graphics2D) g;
						g2.drawString(sWeekStrings[i],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
						i++;
						j++;
					}
					i = 1;
				}
			}	
			
			// draw end of year week so far. (or the whole month if start week < end week)
			while (i <= mEndWeek) 
			{
				int x = (int)(mTopLeft.getX()+mWeekRects[j].getX());
				int y = (int)(mTopLeft.getY()+mWeekRects[j].getY());
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sWeekStrings[i],g);
				Graphics2D g2 = (Graphics2D) g;
				g2.drawString(sWeekStrings[i],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
				i++;
				j++;
			}
			
			//--- draw month background
			
			boolean select = false;
			boolean start = false;
			boolean end = false;
						
			// mSelStartYear of 0 means nothing was ever selected; -1 (set by a control-click) also
			// fails the range test. start means the selection began in an earlier month and end
			// means it continues past this one. When both hold, the whole month is filled in the
			// selection colour.
			if (mSelStartYear != 0 && mSelStartYear <= mYear && mSelStopYear >= mYear) {
				if (mSelStartYear >= mYear && mSelStartMonth >= mMonth) {
					select = mSelStartMonth == mMonth;
				} else {
					// selection starts before this month
					start = true;
					select = !(mSelStopYear <= mYear && mSelStopMonth < mMonth);
				}
				if (select && (mSelStopYear > mYear || mSelStopMonth > mMonth)) {
					end = true;
				}
			}
			
			
			if (!select || !start || !end) {
				g.setColor(mDateBgColor);
			} else {
				g.setColor(mDateSelBgColor);
			}
			
			int foffset = mSDOW-mFDOW;
			if (foffset < 0) foffset+=7;
			
			// draw first monthrow
			g.fillRoundRect(
				(int)(mTopLeft.getX()+mDateRects[foffset].getX()),
				(int)(mTopLeft.getY()+mDateRects[foffset].getY()),
				(int)(mDateRects[6].getMaxX()-mDateRects[foffset].getX()),
				cellsize,cellsize,cellsize);
			int idx = 7;
			
			// draw remaining monthrows
			for (i=7-foffset; i < mMaxDate-6; i+=7) 
			{
				g.fillRoundRect(
					(int)(mTopLeft.getX()+mDateRects[idx].getX()),
					(int)(mTopLeft.getY()+mDateRects[idx].getY()),
					(int)(mDateRects[6].getMaxX()-mDateRects[0].getX()),
					cellsize,cellsize,cellsize);
				idx+=7;
			}
			// i is the cell of the last date. w is the number of cells used in its row; 0 means
			// that row is full and was already drawn. i-=i%7 moves to the row's first cell.
			i = foffset+mMaxDate-1;
			int w = (i+1) % 7;
			if (w != 0) 
			{
				i-=i % 7;
				g.fillRoundRect(
					(int)(mTopLeft.getX()+mDateRects[i].getX()),
					(int)(mTopLeft.getY()+mDateRects[i].getY()),
					(int)(mDateRects[foffset+mMaxDate-1].getX()-mDateRects[i].getX()+mDateRects[foffset+mMaxDate-1].getWidth()),
					cellsize,cellsize,cellsize);
			}
					
			if (select && (!start || !end)) {
				int si;
				int ei;
				
				if (start) {
					si = 1;
				} else {
					si = mSelStartDate;
				}
				
				if (end) {
					ei = mMaxDate;
				} else {
					ei = mSelStopDate;
				}

				// Selected dates become cell indices. The loop below fills one rounded bar per
				// grid row, from cell i to the row end (i+6-i%7) or to stopdate, whichever comes
				// first.
				int startdate = foffset+si-1;
				int stopdate = foffset+ei-1;

				g.setColor(mDateSelBgColor);

				if (startdate == stopdate) {
					g.fillRoundRect(
						(int)(mTopLeft.getX()+mDateRects[startdate].getX()),
						(int)(mTopLeft.getY()+mDateRects[startdate].getY()),
						cellsize,cellsize,cellsize,cellsize);
				} else {
					// draw all month rows that aren't complete
					for (i=startdate; i <= stopdate; i=w+1) 
					{
						w = i % 7;
						if (stopdate-i > 6-w) 
						{ 
							w=i+6-w;							
						} else {
							w=stopdate;
						}

						g.fillRoundRect(
							(int)(mTopLeft.getX()+mDateRects[i].getX()),
							(int)(mTopLeft.getY()+mDateRects[i].getY()),
							(int)(mDateRects[w].getMaxX()-mDateRects[i].getX()),
							cellsize,cellsize,cellsize);
					}
			
				}
			}

			//--- draw today background
			
			if (isthismonth) 
			{
				idx = day+foffset-1;
				g.setColor(mDateTodayColor);
				g.fillRoundRect(
					(int)(mTopLeft.getX()+mDateRects[idx].getX()),
					(int)(mTopLeft.getY()+mDateRects[idx].getY()),
					cellsize,cellsize,cellsize,cellsize);
			}							
			
			//--- draw date strings
			
			g.setColor(mDateColor);
			idx = foffset;
			Font bold_font = null;
			Font prev_font;
			// Bit 0 marks a month that has any events; per-date bits are 1-based, so date i reads
			// bit i.
			boolean isEvent = mState != null && mState.get(0);
			
			for (i=1; i <= mMaxDate; i++) 
			{
				int x = (int)(mTopLeft.getX()+mDateRects[idx].getX());
				int y = (int)(mTopLeft.getY()+mDateRects[idx].getY());
				
				// if event show bold font
				prev_font = g.getFont();
				if (isEvent && mState.get(i)) 
				{
					if (bold_font == null) {
						bold_font = prev_font.deriveFont(Font.BOLD);
					}
					g.setFont(bold_font);
				}
				Rectangle2D rect = g.getFontMetrics().getStringBounds(sDateStrings[i],g);
				Graphics2D g2 = (Graphics2D) g;
				g2.drawString(sDateStrings[i],x+(int)((cellsize-rect.getWidth())/2d),y+(int)rect.getHeight());
				g.setFont(prev_font);
				
				idx++;
			}
			g.setColor(prev_color);
		}
	}

	//##########################################################################
	// private data
	//##########################################################################

	/**	The insets of the component */
	private Insets mInsets;
	/**	The height of the schedule */
	private int mHeight;
	/**	The width of the schedule */
	private int mWidth;

	/** The offscreen buffer, when displaying in offscreen mode. */
	private VolatileImage mOffscreen;
	/** Indicates that the offscreen buffer has been affected and needs repainting. */
	private boolean mBufferIsDirty;

	//##########################################################################
	// Properties
	//##########################################################################

	/** The background color. */
	private Color mBackgroundColor = Color.white;	
	/** Week background color */
	private Color mWeekColor = new Color(150,150,200);
	/** Date background color */
	private Color mDateBgColor = new Color(220,220,255);
	/** Selected date background color */
	private Color mDateSelBgColor = new Color(100,200,200);
	/** Today background color */
	private Color mDateTodayColor = mWeekColor;
	/** Date text color */
	private Color mDateColor = Color.black;
	/** Holiday date text color */
	private Color mDateHolidayColor = Color.red;
	/** The event font */
	private Font mEventFont;
	/** The month title font */
	private Font mMonthFont;

	/**	Set first month shown */
	private int mStartYear = -1;
	/** Set first month shown */
	private int mStartMonth = -1;
	/** The number of months shown horisontal */
	private int mNumMatricesX = 1;
	/** The number of months shown vertical */
	private int mNumMatricesY = 1;
	/** The width of all matrices */
	private int mMatrixWidth;
	/** Selection point where selection was originally made */
	private int mSelOrigYear;
	/** Selection point where selection was originally made */
	private int mSelOrigMonth;
	/** Selection point where selection was originally made */
	private int mSelOrigDate;
	/** Selection point where selection starts */
	private int mSelStartYear;
	/** Selection point where selection starts */
	private int mSelStartMonth;
	/** Selection point where selection starts */
	private int mSelStartDate;
	/** Selection point where selection stops */
	private int mSelStopYear;
	/** Selection point where selection stops */
	private int mSelStopMonth;
	/** Selection point where selection stops */
	private int mSelStopDate;
	/** Keeps states of all months */
	private HashMap mYearMap;

	/** All matrices */
	private ArrayList mMatrices;
	
	/** Listeners for events from this class. */
	private LinkedList mListeners;
	
	/** Event source */
	private MonthCalendarSource mSource;
	
	//##########################################################################
	// Constructor and methods
	//##########################################################################
		
	/**
	 * Construct a new MonthCalendar.
	 */
	public MonthCalendar() 
	{
		this(null);
	}
	
	/**
	 * Construct a new MonthCalendar.
	 * @param src A source of events for this calendar
	 */
	public MonthCalendar(MonthCalendarSource src) 
	{
		setSize(200,200);
		
		mBufferIsDirty = true;
		mMatrices = new ArrayList(24);
		mYearMap = new HashMap(8);
		
		// init event handling
		addMouseListener(this);
		addMouseMotionListener(this);	

		mSource = src;
		mListeners = new LinkedList();
	}

	/**
	 * Add an event listener to this calendar.
	 * If the listener already exists call is ignored.
	 * @param listener A listener to events from this calendar.
	 */
	public void addMonthCalendarListener(MonthCalendarListener listener) 
	{
		synchronized (mListeners) 
		{
			if (!mListeners.contains(listener)) 
			{
				mListeners.add(listener);
			}
		}
	}
	
	/**
	 * The the specified event listener from this calendar.
	 * If the listener don't exists on this calendar,the call is ignored.
	 * @param listener A listener to events from this calendar.
	 */
	public void removeMonthCalendarListener(MonthCalendarListener listener) 
	{
		synchronized (mListeners) 
		{
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Show earlier months.
	 */
	public void back() 
	{
		int mnum = mMatrices != null ? mMatrices.size() : 0;
		if (mnum > 0) 
		{
			// Moves back by as many months as are shown. Example: 5 shown from March gives -5,
			// then 10 with the year borrowed: October of the prior year.
			mStartYear -= mnum/12;
			mStartMonth -= mnum % 12;
			if (mStartMonth < 0) 
			{
				mStartYear--;
				mStartMonth+=12;
			}
			//---- show component.
			recalcMatrices();
			mBufferIsDirty = true;
			repaint();
		}
	}

	/**
	 * Send a selection event to all listeners of this calendar.
	 * @param date A date object representing the selected date.
	 * @param clicks The number of clicks with the mouse.
	 */
	private void broadcastSelection(Date date, int clicks) 
	{
		Iterator i = mListeners.iterator();
		if (i != null) 
		{
			while (i.hasNext()) 
			{
				MonthCalendarListener listener = (MonthCalendarListener)i.next();
				if (listener != null) listener.monthCalendarSelection(date,clicks);
			}
		}
	}
	
	/**
	 * Send a selection event to all listeners of this calendar.
	 * @param date1 A date object representing the selected start date.
	 * @param date2 A date object representing the selected stop date.
	 */
	private void broadcastSelection(Date date1, Date date2) 
	{
		Iterator i = mListeners.iterator();
		if (i != null) 
		{
			MonthCalendarListener listener;
			while (i.hasNext()) 
			{
				listener = (MonthCalendarListener)i.next();
				if (listener != null) 
				{
					if (date2 != null) 
					{
						listener.monthCalendarSelection(date1,date2);
					} else 
					{
						listener.monthCalendarSelection(date1,1);
					}
				}
			}
		}
	}
	
	/**
	 * Center schedule on current date.
	 */
	public void center() 
	{
		Calendar cal = Calendar.getInstance();
		mStartYear = cal.get(Calendar.YEAR);
		mStartMonth = cal.get(Calendar.MONTH);
		//---- show component.
		recalcMatrices();
		mBufferIsDirty = true;
		repaint();
	}

	/**
	 * Show later months.
	 */
	public void forward() 
	{ 
		int mnum = mMatrices != null ? mMatrices.size() : 0;
		if (mnum > 0) 
		{
			mStartYear += mnum/12;
			mStartMonth += mnum % 12;
			if (mStartMonth > 11) {
				mStartYear++;
				mStartMonth-=12;
			}
			//---- show component.
			recalcMatrices();
			mBufferIsDirty = true;
			repaint();
		}
	}
	
	/**
	 * Get resource bundle string for month name.
	 * @param n The month number, 0..11.
	 */
	public static String getMonthName(int n) 
	{
		return sMonthStrings[n];	
	}
	
	/**
	 * Get state of all dates in specified month. State is returned as
	 * a <code>BitSet</code> where bit 0 is true if month has events, and
	 * if date has events the corresponding bit is set.
	 * Therefore a date is represented as daynumber + 1.
	 * @param year Year
	 * @param month Month 0..11
	 * @returns A BitSet with 1-based event states.
	 */
	public BitSet getMonthState(int year, int month) 
	{
		List list;
		BitSet state;
		// Year lists hold 12 null slots until a month is requested; a non-null BitSet marks the
		// month as requested even before the source answers.
		Integer intObj = new Integer(year);

		synchronized (mYearMap) 
		{
			list = (List)mYearMap.get(intObj);
			// first time year is used?
			if (list == null) 
			{
				// allocate entry for year.
				list = new ArrayList(12);
				// initialize all months.
				for (int i=0; i < 12; i++) 
				{
					list.add(null);
				}
				mYearMap.put(intObj,list);
			}
			state = (BitSet)list.get(month);
			// don't have allocated month?
			if (state == null) 
			{
				state = new BitSet(32);
				// put state in month position in year entry.
				list.set(month,state);
				// request state of month from source.
				if (mSource != null) mSource.getMonthState(this,year,month);
			}
		}

		return state;
	}
	
	/**
	 * Check if state has already been set for specified month,
	 * @param year Year
	 * @param month Month 0..11
	 * @returns true if month state has been set.
	 */
	public boolean hasMonthState(int year, int month) 
	{
		boolean has_state;
		List list;
		BitSet state;
		Integer intObj = new Integer(year);
		
		synchronized (mYearMap) 
		{
			list = (List)mYearMap.get(intObj);
			if (list != null) 
			{
				state = (BitSet)list.get(month);
				has_state = (state != null);
			} else {
				has_state = false;
			}
		}
		
		return has_state;
	}
	
	/**
	 * Set state of all dates in specified month.
	 * If state is set repaint will occur if specified month is currently being displayed.
	 * @param year Year of month
	 * @param month Month 0..11
	 * @param state The state as a <code>BitSet</code> where bit 0 is true
	 * if month has events and for each date that has events the corresponding bit is set.
	 * Therefore a date is represented as daynumber + 1.
	 */
	public void setMonthState(int year, int month, BitSet state) 
	{
		// copy the new state into the stored instance.
		BitSet prev_state = getMonthState(year,month);
		// The stored instance is kept and overwritten, because a Matrix holds a reference to it,
		// so painted months see the new state without rebuilding.
		if (prev_state != null && prev_state != state) 
		{
			prev_state.clear();
			prev_state.or(state);
		}
		
		// get range of visible months.
		int range = mMatrices.size();
		// Repaints only if the month is among those displayed; the range is taken as the number
		// of matrices shown from the start month.
		if (year == mStartYear) 
		{
			if (month >= mStartMonth && month < mStartMonth+range) 
			{
				//---- show component.
				mBufferIsDirty = true;
				repaint();
			}
		} else {
			if (year > mStartYear) 
			{
				int y = mStartYear;
				int m = mStartMonth;
				// go through all visible months
				for (int i=1; i < range; i++) 
				{
					// adjust date to next month
					m++;
					if (m == 12) {
						m=0; 
						y++;
					}
					if (y==year && m==month) 
					{
						//---- show component.
						mBufferIsDirty = true;
						repaint();
						break;
					}
				}
			}
		}
	}

	/**
	 * This method returns true if its opaque, and false otherwise.
	 */
	public boolean isOpaque() 
	{
		return true;
	}

	/**
	 * Handles the mouse clicked callback.
	 */
	public void mouseClicked(MouseEvent ev) 
	{
		// get event point.
		Point pnt = ev.getPoint();
		
		synchronized (mMatrices) 
		{
			// check if click occured in time range
			Matrix matrix;
			int hit, week;
			int mnum = mMatrices.size();
			for (int i=0; i < mnum; i++) 
			{
				matrix = (Matrix)mMatrices.get(i);
				if (!matrix.contains(pnt)) continue;
				// perform hit test on month if click occured in month area.
				hit = matrix.hitTest(pnt);
				if (hit != 0) 
				{
					Calendar cal;
					if (ev.isControlDown() == false) 
					{
						// clear existing selection for no control key 
						cal = Calendar.getInstance();
						cal.set(matrix.mYear,matrix.mMonth,hit,0,0,0);
						cal.set(Calendar.MILLISECOND,0);
						mSelStartYear = mSelStopYear = mSelOrigYear = matrix.mYear;
						mSelStartMonth = mSelStopMonth = mSelOrigMonth = matrix.mMonth;
						mSelStartDate = mSelStopDate = mSelOrigDate = hit;
						broadcastSelection(cal.getTime(),ev.getClickCount());
					} else 
					{
						// A control-click makes the selection years -1, which fails the year test
						// in draw, so nothing shows as selected and no event is sent.
						mSelStartYear = mSelStopYear = -1;
					}
					//---- show component.
					mBufferIsDirty = true;
					repaint();
				} else 
				{
					// perform week hit test on week area.
					week = matrix.hitWeekTest(pnt);
					if (week >= 0) 
					{
						// calculate start and end dates for this week and month
						Calendar cal = Calendar.getInstance();
						// Week 0 from hitWeekTest stands for the previous year's last week, which
						// is resolved with getActualMaximum on that year.
						cal.set(Calendar.YEAR,week != 0 ? matrix.mYear : matrix.mYear-1);
						if (week == 0) week = cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
						cal.set(Calendar.WEEK_OF_YEAR,week);
						cal.set(Calendar.DAY_OF_WEEK,cal.getFirstDayOfWeek());
						cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
						cal.set(Calendar.MILLISECOND,0);
						Date date1 = cal.getTime();
						// set start date
						mSelOrigYear = mSelStartYear = cal.get(Calendar.YEAR);
						mSelOrigMonth = mSelStartMonth = cal.get(Calendar.MONTH);
						mSelOrigDate = mSelStartDate = cal.get(Calendar.DATE);
						// set stop date
						cal.set(Calendar.DAY_OF_YEAR,cal.get(Calendar.DAY_OF_YEAR)+6);
						Date date2 = cal.getTime();
						mSelStopYear = cal.get(Calendar.YEAR);
						mSelStopMonth = cal.get(Calendar.MONTH);
						mSelStopDate = cal.get(Calendar.DATE);
						// broadcast selection and repaint
						broadcastSelection(date1,date2);
						mBufferIsDirty = true;
						repaint();
					} else if (matrix.hitMonthTest(pnt)) 
					{
						// calculate start and end dates for this month
						Calendar cal = Calendar.getInstance();
						cal.set(matrix.mYear,matrix.mMonth,1,0,0,0);
						cal.set(Calendar.MILLISECOND,0);
						Date date1 = cal.getTime();
						mSelOrigYear = mSelStartYear = matrix.mYear;
						mSelOrigMonth = mSelStartMonth = matrix.mMonth;
						mSelOrigDate = mSelStartDate = 1;
						cal.set(Calendar.DATE,cal.getActualMaximum(Calendar.DATE));
						Date date2 = cal.getTime();
						mSelStopYear = matrix.mYear;
						mSelStopMonth = matrix.mMonth;
						mSelStopDate = cal.get(Calendar.DATE);
						broadcastSelection(date1,date2);
						mBufferIsDirty = true;
						repaint();
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles the mouse dragged callback. Selects a new item at the currently dragged point
	 * in the schedule.
	 */
	public void mouseDragged(MouseEvent ev) 
	{
		// get event point.
		Point pnt = ev.getPoint();
		
		boolean first;
		synchronized (mMatrices) 
		{
			// check if drag occured in month range
			Matrix matrix;
			int hit;
			int mnum = mMatrices.size();
			for (int i=0; i < mnum; i++) 
			{
				matrix = (Matrix)mMatrices.get(i);
				if (!matrix.contains(pnt)) continue;
				// perform hit test on month if drag occured in month area.
				hit = matrix.hitTest(pnt);
				if (hit != 0) 
				{
					// if drag below orig date set that as start.
					first = false;
					// The drag target is compared with the press point (mSelOrig*) by year, then
					// month, then date. The earlier of the two becomes the start, so the range is
					// always ordered.
					if (matrix.mYear < mSelOrigYear) 
					{
						first = true;
					} else if (matrix.mYear == mSelOrigYear) 
					{
						if (matrix.mMonth < mSelOrigMonth) 
						{
							first = true;
						} else if (matrix.mMonth == mSelOrigMonth) 
						{
							if (hit < mSelOrigDate) 
							{
								first = true;
							}
						}
					}
					// if drag below orig point put orig point at the end
					// and last drag point as start.
					if (first) 
					{
						mSelStartYear = matrix.mYear;
						mSelStartMonth = matrix.mMonth;
						mSelStartDate = hit;
						mSelStopYear = mSelOrigYear;
						mSelStopMonth = mSelOrigMonth;
						mSelStopDate = mSelOrigDate;
					} else 
					{
						// if drag above orig point set orig point as start point.
						mSelStartYear = mSelOrigYear;
						mSelStartMonth = mSelOrigMonth;
						mSelStartDate = mSelOrigDate;
						mSelStopYear = matrix.mYear;
						mSelStopMonth = matrix.mMonth;
						mSelStopDate = hit;
					}
					//---- show component.
					mBufferIsDirty = true;
					repaint();
				}
				break;
			}
		}
	}
	
	/**
	 * Handles the mouse entered callback.
	 */
	public void mouseEntered(MouseEvent ev) 
	{
	}
	
	/**
	 * Handles the mouse exited callback.
	 */
	public void mouseExited(MouseEvent ev) 
	{
	}

	/**
	 * Handles the mouse moved callback.
	 */
	public void mouseMoved(MouseEvent ev) 
	{
	}
	
	/**
	 * Handles the mouse pressed callback.
	 */
	public void mousePressed(MouseEvent ev) 
	{
		// get event point.
		Point pnt = ev.getPoint();
		synchronized (mMatrices) 
		{
			// check if click occured in times range
			Matrix matrix;
			int hit;
			int mnum = mMatrices.size();
			for (int i=0; i < mnum; i++) 
			{
				matrix = (Matrix)mMatrices.get(i);
				if (!matrix.contains(pnt)) continue;
				// perform hit test on month if click occured in month area.
				hit = matrix.hitTest(pnt);
				if (hit != 0) 
				{
					mSelStartYear = mSelStopYear = mSelOrigYear = matrix.mYear;
					mSelStartMonth = mSelStopMonth = mSelOrigMonth = matrix.mMonth;
					mSelStartDate = mSelStopDate = mSelOrigDate = hit;
					//---- show component.
					mBufferIsDirty = true;
					repaint();
				}
				break;
			}
		}
	}

	/**
	 * Handles the mouse released callback.
	 */
	public void mouseReleased(MouseEvent ev) 
	{
		// get event point.
		Point pnt = ev.getPoint();
		boolean first;
		
		synchronized (mMatrices) 
		{
			// check if release occured in date range
			Matrix matrix;
			int hit;
			int mnum = mMatrices.size();
			for (int i=0; i < mnum; i++) 
			{
				matrix = (Matrix)mMatrices.get(i);
				if (!matrix.contains(pnt)) continue;
				// perform hit test on month if release occured in month area.
				hit = matrix.hitTest(pnt);
				if (hit != 0) 
				{
					// if release below orig date set that as start.
					first = false;
					if (matrix.mYear < mSelOrigYear) 
					{
						first = true;
					} else if (matrix.mYear == mSelOrigYear) 
					{
						if (matrix.mMonth < mSelOrigMonth) 
						{
							first = true;
						} else if (matrix.mMonth == mSelOrigMonth) 
						{
							if (hit < mSelOrigDate) {
								first = true;
							}
						}
					}
					if (first) 
					{
						mSelStartYear = matrix.mYear;
						mSelStartMonth = matrix.mMonth;
						mSelStartDate = hit;
						mSelStopYear = mSelOrigYear;
						mSelStopMonth = mSelOrigMonth;
						mSelStopDate = mSelOrigDate;
					} else 
					{
						// if release above orig date set orig date as start.
						mSelStartYear = mSelOrigYear;
						mSelStartMonth = mSelOrigMonth;
						mSelStartDate = mSelOrigDate;
						mSelStopYear = matrix.mYear;
						mSelStopMonth = matrix.mMonth;
						mSelStopDate = hit;
					}

					// create start date selection date
					Calendar cal = Calendar.getInstance();
					cal.set(mSelStartYear,mSelStartMonth,mSelStartDate,0,0,0);
					cal.set(Calendar.MILLISECOND,0);
					Date date1 = cal.getTime();
					// create end date selection date
					cal = Calendar.getInstance();
					cal.set(mSelStopYear,mSelStopMonth,mSelStopDate,0,0,0);
					cal.set(Calendar.MILLISECOND,0);
					Date date2 = cal.getTime();

					// broadcast information to all listeners.
					if (date2.compareTo(date1) != 0) broadcastSelection(date1,date2);
					//---- show component.
					mBufferIsDirty = true;
					repaint();
				}
				break;
			}
		}
	}

	/**
	 * Paints the component.
	 */
	public void paintComponent(Graphics g) 
	{
		super.paintComponent(g);

		// initiate everything first time.
		if (mStartYear == -1) 
		{
			Calendar cal = Calendar.getInstance();
			mStartYear = cal.get(Calendar.YEAR);
			mStartMonth = cal.get(Calendar.MONTH);
			recreateOffscreen();
		}

		boolean isDirty = mBufferIsDirty;
		int valid;

		// paint to buffer.
		do 
		{
			// validate must run before each draw. A restored image lost its contents and is
			// re-rendered. The loop repeats the copy while contents were lost.
			valid = mOffscreen.validate(getGraphicsConfiguration());
			if (isDirty || valid == VolatileImage.IMAGE_RESTORED) 
			{
				renderOffscreen();
			} else 
			{
				if (valid == VolatileImage.IMAGE_INCOMPATIBLE) 
				{
					recreateOffscreen();
					renderOffscreen();
				}
			}

			// copy buffer to gui.
			g.drawImage(mOffscreen, mInsets.left, mInsets.top, this);
		} while (mOffscreen.contentsLost());
	}

	/**
	 * Recalculates the matrices that are shown in the schedule.
	 * Will reset X and Y offsets.
	 */
	private void recalcMatrices() 
	{
		if (mStartYear == -1) return;

		// set calendar to start of first month
		Calendar cal = Calendar.getInstance();
		cal.set(mStartYear,mStartMonth,1);

		// reset all matrices
		synchronized (mMatrices) 
		{
			mMatrices.clear();
		}

		// create 1st matrix.
		Matrix matrix = new Matrix(cal);
		// calculate 1st X offset.
		int xOffset = MONTHSPACE;
		// calculate 1st Y offset.
		int yOffset = MONTHSPACE;
		// set matrix top-left corner 
		int xStep = matrix.getWidth()+MONTHSPACE;
		int yStep = matrix.getHeight();
		matrix.setLocation(xOffset,yOffset);
		matrix.setShowYear(true);
		
		// calculate number of months that are shown in each row.
		mNumMatricesX = (mWidth-MONTHSPACE)/(matrix.getWidth()+MONTHSPACE);
		// if number of months shown is zero no need to continue.
		if (mNumMatricesX == 0) return;
		// add first month to matrices.
		synchronized (mMatrices) 
		{
			mMatrices.add(matrix);
		}
		
		int x = 0;
		// Rows are added until the next month's matrix would pass the bottom. yStep tracks the
		// tallest matrix in the current row, since months span 4 to 6 weeks.
		int maxH = mHeight-MONTHSPACE;
		int year = mStartYear, month = mStartMonth;
		while (yOffset < maxH) 
		{
			// adjust x offset.
			x = (x+1) % mNumMatricesX;
			// if x is zero we have filled a row of months and we must adjust
			// y position to place new months underneath the first row.
			if (x == 0) 
			{
				yOffset+=yStep+MONTHSPACE;
				yStep = 0;
			}
			// advance to next month, adjust year.
			month++;
			if (month == 12) {
				month = 0;
				year++;
			}
			cal.set(year,month,1);
			matrix = new Matrix(cal);
			int matrixHeight = matrix.getHeight();
			matrix.setLocation(xOffset+x*xStep,yOffset);
			// if we have filled all rows stop
			if (yOffset+matrixHeight > maxH) break;
			// add month
			synchronized (mMatrices) 
			{
				mMatrices.add(matrix);
			}
			yStep = Math.max(yStep,matrixHeight);
		}
		mBufferIsDirty = true;
	}

	/**
	 * Creates the offscreen buffer.
	 */
	private void recreateOffscreen() 
	{
		if (mInsets==null) mInsets = getInsets();
		mHeight = getHeight()-(mInsets.top+mInsets.bottom);
		mWidth = getWidth()-(mInsets.left+mInsets.right);
		// This is clamped to 1, because a volatile image cannot be made with a zero or negative
		// size (for example before the component is laid out).
		if (mHeight <= 0) mHeight = 1;
        if (mWidth <= 0) mWidth = 1;
		mOffscreen = createVolatileImage(mWidth,mHeight);
		recalcMatrices();
	}

	/**
	 * Renders the schedule in the offscreen buffer.
	 */
	public void renderOffscreen() 
	{
		Graphics2D g2d;
		do 
		{
			if (mOffscreen.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) 
			{
				recreateOffscreen();
			}
			g2d = mOffscreen.createGraphics();
			g2d.setColor(mBackgroundColor);
			g2d.fillRect(0,0,mWidth,mHeight);
			
			// draw all matrices.
			synchronized (mMatrices) 
			{
				int len = mMatrices.size();
				Matrix m;
				for (int i=0; i < len; i++) 
				{
					m = (Matrix)mMatrices.get(i);
					m.draw(g2d);
				}
			}
			
			g2d.dispose();
		} while (mOffscreen.contentsLost());
		// buffer created
		mBufferIsDirty = false;
	}

	/**
	 * Sets the bounds for the component.
	 * @param x The new x coordinate
	 * @param y The new y coordinate
	 * @param width The new width
	 * @param height The new height
	 */
	public void setBounds(int x, int y, int width, int height) 
	{
		super.setBounds(x,y,width,height);
		recreateOffscreen();
	}
	
	/**
	 * Sets the bounds for the component.
	 * @param r The rectangle new bounds
	 */
	public void setBounds(Rectangle r) 
	{
		super.setBounds(r);
		recreateOffscreen();
	}

	/**
	 * Sets the font for this component.
	 * @param font
	 */
	public void setFont(Font font) 
	{
		super.setFont(font);
		// Month and event fonts are rederived from the new font; matrices keep their old rects
		// until the next recalcMatrices.
		mMonthFont = font; 
		mEventFont = font;
		if (mMonthFont != null) {
			mMonthFont = mMonthFont.deriveFont(Font.BOLD,mMonthFont.getSize2D()+2);
			mEventFont = mEventFont.deriveFont(Font.BOLD);
		}

		//---- show component.
		mBufferIsDirty = true;
		repaint();
	}

	/**
	 * Set size of schedule.
	 */
	public void setSize(Dimension size) 
	{
		super.setSize(size);
		recreateOffscreen();
	}
	/**
	 * Set size of schedule.
	 */
	public void setSize(int x, int y) 
	{
		super.setSize(x, y);
		recreateOffscreen();
	}
	
	/**
	 * An object that represents a date range. A date range has a start date
	 * and an optional stop date. If stop date is not specified the range represents
	 * a single date, that is start and stop date are the same.
	 */
	public class DateRange 
	{
		/** Start date of range. */
		private Date mStartDate;
		/** Stop date of range */
		private Date mStopDate;
		
		/**
		 * Construct a date range object with the current date as start and stop date.
		 */
		public DateRange() 
		{
			this(new Date(),new Date());
		}
		
		/**
		 * Constructs a date range object with specified date as start and stop date.
		 * @param date The start and and stop date
		 */
		public DateRange(Date date) 
		{
			this(date,date);
		}
		
		/**
		 * Constructs a date range object from the specified dates. 
		 * @param date1 Start date of range
		 * @param date2 Stop date of range
		 */
		public DateRange(Date date1, Date date2) 
		{
			// Both dates are needed; the one-date constructor passes the same Date twice, so start
			// and stop share one object.
			if (date1 != null && date2 != null) 
			{
				mStartDate = date1;
				mStopDate = date2;
			} else {
				throw new NullPointerException("null arguments found in MonthCalendar.DateRange constructor!");
			}
		}
		
		/**
		 * Put start date of range in specified date object.
		 * @param date The date object to put start date in
		 */
		public void getStart(Date date) 
		{
			if (date != null) date.setTime(mStartDate.getTime());
		}

		/**
		 * Put end date of range in specified date object.
		 * @param date The date object to put stop date in
		 */
		public void getStop(Date date) 
		{
			if (date != null) date.setTime(mStopDate.getTime());
		}
	}
	
}
