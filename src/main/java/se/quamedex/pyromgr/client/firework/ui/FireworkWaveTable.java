/*
 * Swing component that draws a firework show's time window: the music waveform, a time ruler and
 * one bar per ignition, with a vertical playhead line over them. Loaded audio arrives through
 * waveFormComplete as per-channel sample arrays. renderOffscreen draws everything into a
 * VolatileImage. paint scrolls the window to follow the view's current time, re-renders when the
 * buffer is dirty or lost, copies the image to the screen and draws the playhead directly. The
 * window bounds mStartTime/mStopTime and the scale mMillisPerPixel are shared by all drawing,
 * zooming and hit-testing, and recreateOffscreen (run on every resize) must set insets, size and
 * scale before rendering is meaningful. The popup menu's inner actions change zoom, channel mode
 * and label options, then mark the buffer dirty.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.ButtonGroup;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkListener;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.CustomCheckBoxMenuItem;
import se.quamedex.pyromgr.client.ui.CustomMenu;
import se.quamedex.pyromgr.client.ui.CustomMenuItem;
import se.quamedex.pyromgr.client.ui.CustomRadioButtonMenuItem;
import se.quamedex.util.ui.FrameTextField;

public class FireworkWaveTable extends javax.swing.JComponent implements FireworkListener,
	java.awt.event.MouseListener,
	java.awt.event.MouseWheelListener,
	se.quamedex.util.audio.WaveFormRequestor
{
    /**
     * Popup menu labels, read once from the localized resource bundle in the static initializer.
     */
    private static final String ZOOMINITEM;
    private static final String ZOOMOUTITEM;
    private static final String ZOOMTOFITITEM;
    private static final String AUDIOVISMENU;
    private static final String AUDIOVISLEFT;
    private static final String AUDIOVISRIGHT;
    private static final String AUDIOVISBOTH;
    private static final String AUDIOVISAVG;
    private static final String SHOWFRAMESITEM;
    private static final String SHOWINTIMEITEM;
    private static final String DESELMUSICITEM;
    private static final String SELMUSICITEM;
    
	/**
	 * Pixel height of the waveform area; in two-channel mode it is split into two strips of half
	 * this height.
	 */
	private static final int WAVEHEIGHT = 128;

	private static final java.awt.Color BGCOLOR = java.awt.Color.black;
	private static final java.awt.Color IGNCELLCOLOR = java.awt.Color.blue;
	private static final java.awt.Color IGNNOFXCOLOR = java.awt.Color.red;
	private static final java.awt.Color IGNTEXTCOLOR = java.awt.Color.white;
	private static final java.awt.Color TIMECOLOR = java.awt.Color.green;
	private static final java.awt.Color TIMELINECOLOR = java.awt.Color.white;
	private static final java.awt.Color WAVECOLOR = java.awt.Color.yellow;
	
	/**
	 * Distinct mode values for mAudioMode and AudioAction; the code only compares them for
	 * equality.
	 */
	private static final int AUDIOBOTH = -1;
	private static final int AUDIOLEFT = -1 << 16;
	private static final int AUDIORIGHT = 0xFFFF;
	private static final int AUDIOAVG = 0;

	/**
	 * Created lazily by the first renderOffscreen call from that instance's font and then shared
	 * by every instance.
	 */
	private static java.awt.Font sTimeFont;
	private static java.awt.Font sIgnitionFont;

	/**
	 * Candidate tick spacings in milliseconds, ascending; the ruler uses the first one wider than
	 * a label.
	 */
	private static final int[] TIMESTEPS = new int[]
	{ 40,
	  1000,
	  5000,
	  10000,
	  15000,
	  30000,
	  60000,
	  5*60000,
	  10*60000,
	  15*60000,
	  30*60000,
	};
	  

	/**
	 * Cached on the first recreateOffscreen call and not re-read afterwards.
	 */
	private java.awt.Insets mInsets;
	private java.awt.image.VolatileImage mOffscreen;
	private int mHeight;
	private int mWidth;
	/**
	 * Visible time window in milliseconds, start inclusive and stop exclusive as time2pixel tests
	 * them.
	 */
	private long mStartTime;
	private long mStopTime;
	/**
	 * Milliseconds covered by one horizontal pixel, (mStopTime - mStartTime) / mWidth.
	 */
	private float mMillisPerPixel;
    private javax.swing.JPopupMenu mPopupMenu;
    private DeSelMusicAction mDeselAction;
    private SelMusicAction mSelAction;
    /**
     * One of the AUDIO* constants; selects which channel array mWTData refers to and whether two
     * strips are drawn.
     */
    private int mAudioMode;    
    private AudioMenuAction mAudioVisAction;
    private AudioAction mBothAction;
    private AudioAction mLeftAction;
	private AudioAction mRightAction;
	private	AudioAction mAvgAction;

	/**
	 * Sample arrays are indexed by millisecond time, so one element stands for one millisecond;
	 * mWTData is the array drawn in the first strip.
	 */
	private short mWTDataLeft[];
	private short mWTDataRight[];
	private short mWTData[];

	
	/**
	 * Set when shown data changes; paint re-renders the offscreen image while it is true, and
	 * renderOffscreen clears it.
	 */
	private boolean mBufferIsDirty = false;
	private boolean mShowFrameDigits = false;
	private boolean mDrawInTimeLines = false;
	private long mBufferUpdates = 0;

	protected FireworkViewInterface mFireworkView;

	private Thread mRepaintThread;
	private Object mRepaintSemaphore;

    /**
     * A missing key in the bundle throws MissingResourceException here, which fails class
     * initialization.
     */
    static
    {
        java.util.ResourceBundle string_table;
        string_table =
        ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        
        ZOOMINITEM = string_table.getString("fireWTZoomIn");
        ZOOMOUTITEM = string_table.getString("fireWTZoomOut");
        ZOOMTOFITITEM = string_table.getString("fireWTZoomToFit");
        AUDIOVISMENU = string_table.getString("fireWTAudioVisMenu");
        AUDIOVISBOTH = string_table.getString("fireWTAudioVisBoth");
        AUDIOVISLEFT = string_table.getString("fireWTAudioVisLeft");
        AUDIOVISRIGHT = string_table.getString("fireWTAudioVisRight");
        AUDIOVISAVG = string_table.getString("fireWTAudioVisAvg");
        SHOWFRAMESITEM = string_table.getString("fireWTShowFrames");
        SHOWINTIMEITEM = string_table.getString("fireWTShowInTime");
        DESELMUSICITEM = string_table.getString("deSelMusicItem");
        SELMUSICITEM = string_table.getString("selMusicItem");
    }
    
	public FireworkWaveTable(FireworkViewInterface fireworkView)
	{
		this.setMinimumSize(new java.awt.Dimension(150, 100));
		// Any non-null text registers the component with the tooltip manager so
		// getToolTipText(MouseEvent) is consulted; the text itself is never shown.
		this.setToolTipText("null");

		if (fireworkView == null)
			throw new NullPointerException(
				"null parent in FireworkWaveTable constructor!");

		mFireworkView = fireworkView;

		mStartTime = 0;
		// Default window is the first three minutes; the scale of 1 is a placeholder until
		// recreateOffscreen recomputes it from the real width.
		mStopTime = 3 * 60000;
		mMillisPerPixel = 1;

		this.addMouseListener(this);
		this.addMouseWheelListener(this);
	}

    /**
     * Factory that returns the subclass when the QuickTime flag is set, otherwise this class.
     */
    public static FireworkWaveTable create(FireworkViewInterface fireworkView){
        if(Pyro_Manager.isQuickTimeEnabled)
            return new FireworkWaveTableQT(fireworkView);
        return new FireworkWaveTable(fireworkView);
    }

	public void fieldAdded(FireworkFiringField p0)
	{
	}

	public void fieldRemoved(FireworkFiringField p0)
	{
	}

	/**
	 * @see javax.swing.JComponent#getToolTipText(MouseEvent)
	 */
	public String getToolTipText(java.awt.event.MouseEvent e)
	{
		// Converts the mouse x into a time: with left inset 2, x = 52 and 300 ms per pixel, the
		// offset 50 gives 15000 ms; positions outside the drawable width show no tooltip.
		int time = e.getX() - mInsets.left;

		if (time < 0 || time >= mWidth)
			return null;

		time = (int) (mStartTime + time * mMillisPerPixel);

		String tip =
			FrameTextField.toString(
				time,
				mFireworkView.getFirework().getFPS());

		return tip;
	}

	/**
	 * Draws the wave form, the time scale and the ignitions into the offscreen image.
	 */
	public void renderOffscreen()
	{
		// createVolatileImage can return null while the component is not displayable, so drawing
		// is skipped until it can be created.
		if (mOffscreen == null)
		{
			recreateOffscreen();
			if (mOffscreen == null)
				return;
		}

		// Both fonts are set together, so testing one covers both.
		if (sTimeFont == null)
		{
			sTimeFont = this.getFont().deriveFont(java.awt.Font.BOLD, 10.0f);
			sIgnitionFont =
				this.getFont().deriveFont(java.awt.Font.BOLD, 9.0f);
		}

		// Standard VolatileImage loop: redraw until the image reports that its contents survived
		// the pass.
		do
		{
			if (mOffscreen
				.validate(this.getGraphicsConfiguration())
				== java.awt.image.VolatileImage.IMAGE_INCOMPATIBLE)
				recreateOffscreen();

			java.awt.Graphics2D g = mOffscreen.createGraphics();

			java.awt.Color oldColor = g.getColor();

			//clean up
			g.setColor(BGCOLOR);
			g.fillRect(0, 0, mWidth, mHeight);

			//offset for the time scale at the top
			int y = mInsets.top + 12;
			//draw wave
			if (mWTDataLeft != null)
			{
				g.setColor(WAVECOLOR);

				int wpos;
				int pos;
				// With both channels shown each strip gets 64 pixels, otherwise one strip gets
				// 128.
				int clipHeight = WAVEHEIGHT;
				if (mAudioMode == AUDIOBOTH)
					clipHeight /= 2;
				// pos walks the samples at the time of each pixel column, starting at the window
				// start.
				pos = (int)mStartTime;
				wpos = y + (clipHeight) / 2; //ybase
				// Two points per column: the polyline draws a vertical stroke from below to above
				// the baseline at each x, and the joins between columns form the envelope.
				int[] xdata = new int[2 * mWidth];
				int[] ydata = new int[2 * mWidth];
				int num_data = mWTDataLeft.length;
				int p = 0;

				for (int x = 0; x < mWidth; ++x)
				{
					// Scales a sample to half-strip height: 32767 * 128 / 65535 gives 63 pixels
					// either side of the baseline; times past the end of the data draw as zero.
					// Samples are bounded by the left array's length for every channel.
					int height =
						(((pos < num_data)
							? mWTData[pos]
							: 0)
							* (clipHeight)
							/ 0xFFFF);

					int aud_x = time2pixel(pos);
					xdata[p + 1] = aud_x;
					xdata[p] = aud_x;
					ydata[p] = wpos + height;
					ydata[p + 1] = wpos - height;
					// Next column's time is computed from the start rather than by accumulation,
					// so float rounding does not drift across the width.
					pos = (int) (mStartTime + (x + 1) * mMillisPerPixel);
					p += 2;
				}

				g.drawPolyline(xdata, ydata, xdata.length);

				// Moves y below the strip just drawn so the next strip, ruler rows or ignition
				// rows start under it.
				y += clipHeight;

				if (mAudioMode == AUDIOBOTH)
				{
					pos = (int)mStartTime;
					wpos = y + (clipHeight) / 2; //ybase
					p = 0;

					for (int x = 0; x < mWidth; ++x)
					{
						int height =
							(((pos < num_data)
								? mWTDataRight[pos]
								: 0)
								* (clipHeight)
								/ 0xFFFF);

						int aud_x = time2pixel(pos);
						xdata[p + 1] = aud_x;
						xdata[p] = aud_x;
						ydata[p] = wpos + height;
						ydata[p + 1] = wpos - height;
						pos = (int) (mStartTime + (x + 1) * mMillisPerPixel);
						p += 2;
					}

					g.drawPolyline(xdata, ydata, xdata.length);

					y += clipHeight;
				}

				// Five-pixel gap between the waveform and the ignition rows.
				y += 5;
			}

			// Used when no TIMESTEPS entry is wider than a label.
			int timeStep = 1000;

			int drawDigits = 0;

			java.awt.Font oldFont = g.getFont();
			g.setFont(sTimeFont);
			if (mShowFrameDigits)
			{
				//have to use hours?
				if (mStopTime >= 60 * 60 * 1000)
					drawDigits =
						g.getFontMetrics().stringWidth("99:99:99:99") + 6;
				else
					drawDigits = g.getFontMetrics().stringWidth("99:99:99") + 6;
			} else
			{
				//have to use hours?
				if (mStopTime >= 60 * 60 * 1000)
					drawDigits = g.getFontMetrics().stringWidth("99:99:99:") + 6;
				else
					drawDigits = g.getFontMetrics().stringWidth("99:99:") + 6;
			}
			// Converts the label's pixel width into milliseconds; for example a 46-pixel label at
			// 300 ms per pixel needs 13800 ms, so the 15000 ms step is chosen.
			int time_intervals = (int)(drawDigits * mMillisPerPixel);
			for (int i = 0; i < TIMESTEPS.length; ++i)
			{
				if (TIMESTEPS[i] > time_intervals)
				{
					timeStep = TIMESTEPS[i];
					break;
				}
			}

			// Rounds the first tick up to a multiple of timeStep: start 12345 with step 5000 gives
			// remainder 2345 and first tick 15000.
			int i = (int)(mStartTime % timeStep);
			long t;
			if (i > 0)
				t = mStartTime + timeStep - i;
			else
				t = mStartTime;
			
			int firework_fps = mFireworkView.getFirework().getFPS();

			boolean overAnHour = (mStopTime > 60 * 60 * 1000);

			String time_str = null;

			g.setColor(TIMECOLOR);
			while (t < mStopTime)
			{
				time_str =
					FrameTextField.toString((int)t,firework_fps);

				// Keeps the first nine characters when frames are hidden and drops the first three
				// when the show is under an hour; the width templates above have matching lengths.
				if (!mShowFrameDigits)
					time_str = time_str.substring(0, 9);

				if (overAnHour == false)
					time_str = time_str.substring(3);

				int pixel = time2pixel((int)t);
				g.drawLine(
					pixel,
					mInsets.top,
					pixel,
					mInsets.top + 10);

				// Label baseline is fixed at y = 12, just right of its tick.
				g.drawString(time_str, pixel + 3, 12);
				t += timeStep;
			}

			//now draw effects
			g.setFont(sIgnitionFont);

			// The sample string only supplies a font height for the ignition rows.
			java.awt.geom.Rectangle2D bounds =
				g.getFontMetrics().getStringBounds("100 Blue Peony", g);

			int ignitions = mFireworkView.getFirework().getNumIgnitions();
			int ankor;
			int fontHeight = (int) bounds.getHeight();
			int lineHeight =
				fontHeight + 2;
			int lineStep = lineHeight + 2;
			int textYOffset = ((lineHeight - fontHeight) / 2) + fontHeight - 1;

			// Right edge used when an ignition's pixel falls after the visible window.
			int rx = mWidth;

			int num_rows = 50;
			// right end of the last ignition drawn in each row
			int[] log = new int[num_rows];
			// Row top positions, starting under the waveform and spaced lineStep + 2 apart.
			int[] log_y = new int[num_rows];
			for (int li = 0; li < log.length; ++li)
			{
				log_y[li] = li * (lineStep + 2) + y;
			}

			g.setColor(IGNCELLCOLOR);

			StringBuffer sb = new StringBuffer(100);
			for (int ii = 0; ii < ignitions; ++ii)
			{
				FireworkIgnition ig =
					mFireworkView.
					getFirework().
					getIgnitionAtIndex(
						ii);

				int start_time = ig.getInTime();

				// Skips ignitions that lie wholly after or wholly before the window.
				if (start_time >= mStopTime)
					continue;

				int stop_time = ig.getOutTime();

				if (stop_time < mStartTime)
					continue;

				int ignTime = ig.getTime();

				// An ignition whose out time equals its ignition time is given one second so its
				// bar has width.
				if (stop_time == ignTime)
					stop_time += 1000;	//allow 1 second

				int start_pixel = time2pixel(start_time);
				int ign_pixel = time2pixel(ignTime);
				int end_pixel = time2pixel(stop_time);

				int p_start_time = start_time;
				// time2pixel returns -1 outside the window; each edge is clamped to the left inset
				// or to rx depending on which side of the window it fell.
				if (start_pixel < 0)
					start_pixel = mInsets.left;

				if (ign_pixel < 0)
					ign_pixel = ((ignTime < mStartTime) ? mInsets.left : rx);

				if (end_pixel < 0)
					end_pixel = rx;

				// Greedy row packing: the ignition goes into the first row whose last bar ended at
				// or before its anchor, which is the in time with in-time lines shown and the
				// ignition time otherwise. If all 50 rows are taken it is not drawn.
				for (int x = 0; x < log.length; ++x)
				{
					if (mDrawInTimeLines)
					{
						if (log[x] > start_pixel)
							continue;
					} else
					{
						if (log[x] > ign_pixel)
							continue;
					}

					ankor = x;
					// Records this bar's end plus a five-pixel gap so later ignitions in this row
					// start after it.
					log[x] = end_pixel + 5;

					if (start_pixel < ign_pixel)
					{
						if (mDrawInTimeLines)
						{
							// The short vertical tick marking the in time is drawn only if that
							// time is inside the window, not when it was clamped to the left edge.
							if (p_start_time >= mStartTime)
							{
								g.drawLine(start_pixel, log_y[ankor] + 4, start_pixel, log_y[ankor] + lineStep - 5);
							}

							g.drawLine(
								start_pixel,
								log_y[ankor] + lineStep / 2,
								ign_pixel,
								log_y[ankor] + lineStep / 2);
						}
					}

					if (ign_pixel < end_pixel)
					{
						StockEffect effect = ig.getEffect();

						if (effect != null)
						{
							// Bars get at least 3 pixels unless clamped to the right edge; 4
							// pixels are then kept as text margin, so the filled box is end_x + 4
							// wide.
							int end_x = Math.max(end_pixel - ign_pixel, 3);
							if (end_pixel == rx)
								end_x = (end_pixel - ign_pixel);
							end_x -= 4;

							g.fillRoundRect(
								ign_pixel,
								log_y[ankor],
								end_x + 4,
								lineStep,
								3,
								3);

							sb.setLength(0);
							sb.append(effect.getSizeStr()).append(" ").append(
								effect.getArtNo()).append(
								" ").append(
								effect.getName());

							String effectStr = sb.toString();

							// Label falls back from size, article number and name, to size and
							// name, to size alone, and is drawn only if the last choice fits.
							if (g.getFontMetrics().stringWidth(effectStr) >= end_x)
							{
								sb.setLength(0);
								sb.append(effect.getSizeStr()).append(" ").append(
									effect.getName());

								effectStr = sb.toString();
								if (g.getFontMetrics().stringWidth(effectStr)
									>= end_x)
									effectStr = effect.getSizeStr();
							}

							if (g.getFontMetrics().stringWidth(effectStr)
								<= end_x)
							{
								g.setColor(IGNTEXTCOLOR);
								g.drawString(effectStr, ign_pixel + 2, log_y[ankor] + textYOffset);
								g.setColor(IGNCELLCOLOR);
							}
						} else
						{
							// Ignitions without an effect are drawn in red with no label.
							g.setColor(IGNNOFXCOLOR);
							g.fillRoundRect(
								ign_pixel,
								log_y[ankor],
								end_pixel - ign_pixel,
								lineStep,
								3,
								3);
							g.setColor(IGNCELLCOLOR);
						}
					}

					break;
				}
			}

			g.setColor(oldColor);
			g.setFont(oldFont);
			g.dispose();
		}
		while (mOffscreen.contentsLost());

		// Only reached after a full pass, so an early return above leaves the buffer dirty.
		mBufferIsDirty = false;
	}

	/**
	* @see java.awt.Component#paint(Graphics)
	*/
	public void paint(java.awt.Graphics g)
	{
		super.paint(g);

		if (mOffscreen == null)
		{
			recreateOffscreen();
			if (mOffscreen == null)
				return;
		}

		// Current playhead time, which decides whether the window has to scroll.
		long time = mFireworkView.getTime();

		boolean repaintFromScratch = mBufferIsDirty;

		//check scroll
		if (time >= mStopTime)
		{
            // Past the end, the window advances by whole page widths until it contains the time:
            // window 0 to 180000 with time 400000 moves to 360000 to 540000. The width does not
            // change, so the scale stays valid.
            final int roll_step = (int)(mStopTime - mStartTime);
			do
			{
				mStartTime += roll_step;
				mStopTime += roll_step;
			}
			while (mStopTime <= time);

			repaintFromScratch = true;
		} else if (time < mStartTime)
		{
			// Before the start, the window shifts back so it starts exactly at the playhead.
			final int roll_step = (int)(time - mStartTime);
			mStartTime += roll_step;
			mStopTime += roll_step;
			repaintFromScratch = true;
		}

		do
		{
			int updateState =
				mOffscreen.validate(getGraphicsConfiguration());

			// Re-renders when the image was restored after loss or when the content changed; an
			// incompatible image is replaced first.
			if (updateState
				== java.awt.image.VolatileImage.IMAGE_RESTORED
				|| repaintFromScratch)
			{
				renderOffscreen();
			} else if (updateState
				== java.awt.image.VolatileImage.IMAGE_INCOMPATIBLE)
			{
				recreateOffscreen();
				renderOffscreen();
			}

			// If rendering did not complete, the area is cleared rather than showing a stale
			// image.
			if (mBufferIsDirty == false)
				g.drawImage(mOffscreen, mInsets.left, mInsets.top, this);
			else
			{
				g.setColor(BGCOLOR);
				g.fillRect(mInsets.left, mInsets.top, mWidth, mHeight);
			}

			//time...
			int x = mInsets.left + (int) ((time - mStartTime) / mMillisPerPixel);
			java.awt.Color oldColor = g.getColor();
			g.setColor(TIMELINECOLOR);
			g.drawLine(x, mInsets.top, x, mHeight);
			g.setColor(oldColor);
		}
		while (mBufferIsDirty == false && mOffscreen.contentsLost());
	}

	/**
	 * @see java.awt.Component#setBounds(int, int, int, int)
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		// Resizing changes width, height and scale, so the offscreen image is rebuilt.
		super.setBounds(x, y, w, h);
		recreateOffscreen();
	}

	/**
	 * @see java.awt.Component#setBounds(Rectangle)
	 */
	public void setBounds(java.awt.Rectangle r)
	{
		super.setBounds(r);
		recreateOffscreen();
	}

	public void setDisplayRange(long start, long stop)
	{
		// Rejects empty or inverted ranges; recreateOffscreen then recomputes the scale for the
		// new range.
		if (start >= stop)
			throw new IllegalArgumentException(
				"FireworkWaveTable.setDisplayRange(start, stop) : start >= stop!");

		mStartTime = start;
		mStopTime = stop;

		recreateOffscreen();
	}

	/**
	 * @see java.awt.Component#setSize(Dimension)
	 */
	public void setSize(java.awt.Dimension d)
	{
		super.setSize(d);
		recreateOffscreen();
	}

	/**
	 * @see java.awt.Component#setSize(int, int)
	 */
	public void setSize(int w, int h)
	{
		super.setSize(w, h);
		recreateOffscreen();
	}

	public long setStopTime(long stop)
	{
		// Only stores the new stop time and returns the old one; the scale and image are not
		// updated here.
		long oldTime = mStopTime;
		mStopTime = stop;
		return oldTime;
	}

	/**
	* Translates a time in milliseconds at the current zoom level to a x-coordinate 
	*<BR><b>Special return values</b>
	* <ul>
	* <li>-1 if the time is outside the displayed range</li>
	* </ul>
	*/
	public int time2pixel(int time)
	{
		// Example: start 0, 300 ms per pixel, left inset 2, time 15000 gives 2 + 50 = 52.
		if (time < mStartTime || time >= mStopTime)
			return -1;

		return mInsets.left + (int) ((time - mStartTime) / mMillisPerPixel);
	}

	private void recreateOffscreen()
	{
		// Insets are read once, so later border changes are not picked up here.
		if (mInsets == null)
			mInsets = this.getInsets();

		mHeight =
			this.getHeight() - (mInsets.top + mInsets.bottom);

		mWidth =
			this.getWidth() - (mInsets.left + mInsets.right);

		// Scale is computed from the unclamped width; height and width are then forced to at least
		// 1 for the image size.
		mMillisPerPixel = (float)(mStopTime - mStartTime) / (float)mWidth;

		if (mHeight <= 0)
			mHeight = 1;
		if (mWidth <= 0)
			mWidth = 1;

		// May be null if the component cannot yet create images; callers check for that.
		mOffscreen =
			createVolatileImage(
				mWidth,
				mHeight);

	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(MouseEvent)
	 */
	public void mouseClicked(java.awt.event.MouseEvent e)
	{
		// The popup trigger is tested on press, release and click because platforms report it on
		// different events.
		if (e.isPopupTrigger())
		{
			getPopupMenu().show(this, e.getX(), e.getY());
		}
	}
	/**
	 * @see java.awt.event.MouseListener#mouseEntered(MouseEvent)
	 */
	public void mouseEntered(java.awt.event.MouseEvent e)
	{
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(MouseEvent)
	 */
	public void mouseExited(java.awt.event.MouseEvent e)
	{
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(MouseEvent)
	 */
	public void mousePressed(java.awt.event.MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			getPopupMenu().show(this, e.getX(), e.getY());
		}
	}
	/**
	 * @see java.awt.event.MouseListener#mouseReleased(MouseEvent)
	 */
	public void mouseReleased(java.awt.event.MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			getPopupMenu().show(this, e.getX(), e.getY());
		}
	}

	/**
	 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(MouseWheelEvent)
	 */
	public void mouseWheelMoved(java.awt.event.MouseWheelEvent e)
	{
		if (e.getScrollType() == java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL)
		{
			// Each wheel unit narrows the window by one second and negative units widen it; start
			// is kept fixed. Range 180000 with 3 units gives 177000, never below 1000.
			int rotations = e.getUnitsToScroll();
			int range = (int)(mStopTime - mStartTime);
			range -= rotations * 1000;
			
			if(range < 1000)
				range = 1000;
			
			mStopTime = mStartTime + range;
			
			mMillisPerPixel = (float)range / (float)mWidth;

			renderOffscreen();
			this.repaint();
		}
	}

	private void createPopupMenu()
	{
		mPopupMenu = new javax.swing.JPopupMenu();
		// Factors 0.5, 2.0 and -1.0 give zoom in, zoom out and zoom to fit.
		mPopupMenu.add(new CustomMenuItem(new ZoomAction(0.5)));
		mPopupMenu.add(new CustomMenuItem(new ZoomAction(2.0)));
		mPopupMenu.add(new CustomMenuItem(new ZoomAction(-1.0)));
		mPopupMenu.addSeparator();
		mSelAction = new SelMusicAction();
		mPopupMenu.add(new CustomMenuItem(mSelAction));
		mDeselAction = new DeSelMusicAction();
		mPopupMenu.add(new CustomMenuItem(mDeselAction));
		mPopupMenu.addSeparator();
		
		mAudioVisAction = new AudioMenuAction();
		CustomMenu audioVisMenu = new CustomMenu(mAudioVisAction);
		ButtonGroup group = new ButtonGroup(); 
		mBothAction = new AudioAction(true, true);
		// The four channel items share one button group, with both channels selected at first.
		CustomRadioButtonMenuItem bothRadio = new CustomRadioButtonMenuItem(mBothAction,true);
		mBothAction.setRBItem(bothRadio);
		group.add(bothRadio);
		audioVisMenu.add(bothRadio);
		mLeftAction = new AudioAction(true, false);
		CustomRadioButtonMenuItem leftRadio = new CustomRadioButtonMenuItem(mLeftAction,false);
		mLeftAction.setRBItem(leftRadio);
		group.add(leftRadio);
		audioVisMenu.add(leftRadio);
		mRightAction = new AudioAction(false, true);
		CustomRadioButtonMenuItem rightRadio = new CustomRadioButtonMenuItem(mRightAction,false);
		mRightAction.setRBItem(rightRadio);
		group.add(rightRadio);
		audioVisMenu.add(rightRadio);		
		mAvgAction = new AudioAction(false,false);
		CustomRadioButtonMenuItem avgRadio = new CustomRadioButtonMenuItem(mAvgAction,false);
		mAvgAction.setRBItem(avgRadio);
		group.add(avgRadio);
		audioVisMenu.add(avgRadio);
		mPopupMenu.add(audioVisMenu);
		mPopupMenu.addSeparator();
		mPopupMenu.add(new CustomCheckBoxMenuItem(new ShowFramesAction(),mShowFrameDigits));
		mPopupMenu.add(new CustomCheckBoxMenuItem(new ShowInTimeAction(),mDrawInTimeLines));

	}

	protected javax.swing.JPopupMenu getPopupMenu()
	{
		// The menu is built lazily on first use.
		if (mPopupMenu == null)
		{
			createPopupMenu();
		}
		
		// Enabled states are refreshed on each request because the data they depend on, such as
		// the loaded waveform, can change between shows.
		mBothAction.updateEnabledState();
		mLeftAction.updateEnabledState();
		mRightAction.updateEnabledState();
		mAvgAction.updateEnabledState();
		mAudioVisAction.updateEnabledState();
		mDeselAction.updateEnabledState();
		mSelAction.updateEnabledState();
				
		return mPopupMenu;
	}

	public void fireworkUpdated()
	{
		// Only marks the buffer dirty; the re-render happens in paint.
		mBufferIsDirty = true;
		this.repaint();
	}

	public void ignitionAdded(int reference, FireworkIgnition ignition)
	{
		fireworkUpdated();
	}

	public void ignitionDeleted(int reference, FireworkIgnition ignition)
	{
		fireworkUpdated();
	}

	public void positionAdded(FireworkPosition position)
	{
	}

	public void positionRemoved(FireworkPosition position)
	{
	}

	/**
	 * @see se.quamedex.util.audio.WaveFormRequestor#waveFormComplete(short[], short[])
	 */
	public void waveFormComplete(short[] left, short[] right)
	{		
		// The display mode is chosen when the first waveform arrives: both channels for
		// stereo, left for mono. Later stereo loads keep the user's choice; a mono load uses left.
		if(mWTDataLeft == null || right == null){
			//set the mode for visualization
			mAudioMode = 
				(right != null) ? 
					FireworkWaveTable.AUDIOBOTH :
					(FireworkWaveTable.AUDIOLEFT);
		}
			 
		mWTDataLeft = left;
		mWTDataRight = right;
		
		// In AUDIOAVG mode mWTData is averaged again from the new channels.
		if(mAudioMode == FireworkWaveTable.AUDIOAVG)
			mAvgAction.actionPerformed(null);
		else
			mWTData = mWTDataLeft;
		
		// The window is reset to the whole track, using one element per millisecond.
		if(mWTDataLeft != null){
			mStartTime = 0;
			mStopTime = mWTData.length;
		}
			
		mBufferIsDirty = true;
		repaint();
	}

	class AudioMenuAction extends BaseAction{
		
		public AudioMenuAction(){
			super(FireworkWaveTable.AUDIOVISMENU);

		}
		
		public boolean isEnabled()
		{
			return (mWTData != null);
		}
	}
	
	class AudioAction extends BaseAction
	{
		private boolean mLeft;
		private boolean mRight;
		private int		mMode;
		private CustomRadioButtonMenuItem mRBItem; // to set check status
		
		/**
		 * Flags map to modes: both true gives two channels, left only gives left, right only gives
		 * right, neither gives the average.
		 */
		public AudioAction(boolean left, boolean right)
		{			
			super("");
			String title = "";
			mLeft = left;
			mRight = right;

			if(mLeft)
				mMode = mRight ? AUDIOBOTH : AUDIOLEFT;				
			else
				mMode = mRight ? AUDIORIGHT : AUDIOAVG;
			switch(mMode){
				case FireworkWaveTable.AUDIOAVG :
					title = FireworkWaveTable.AUDIOVISAVG;
					break;					
				case FireworkWaveTable.AUDIOBOTH :
					title = FireworkWaveTable.AUDIOVISBOTH;
					break;
				case FireworkWaveTable.AUDIOLEFT :
					title = FireworkWaveTable.AUDIOVISLEFT;
					break;
				case FireworkWaveTable.AUDIORIGHT :
					title = FireworkWaveTable.AUDIOVISRIGHT;
					break;
				default : 
					throw new UnsupportedOperationException("Unknown mode (" + mMode + ") encountered in audio action");
				}
				
			putValue(Action.NAME, title);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			mAudioMode = mMode;
			
			// Averaging needs both channels and uses the left length, so the right array must be
			// at least as long.
			if(mMode == FireworkWaveTable.AUDIOAVG){
				if(mWTDataLeft == null || mWTDataRight == null)
					throw new UnsupportedOperationException("We cant average a mono stream stupid!!");
				int len = mWTDataLeft.length;
				mWTData = new short [mWTDataLeft.length];
				for(int i = 0; i < len; i++)
				{
					// Halves are added so magnitudes stay within short range in normal cases:
					// 30000 and 30000 give 15000 + 15000 = 30000.
					mWTData[i] = (short)(Math.abs(mWTDataLeft[i]) / 2 + Math.abs(mWTDataRight[i]) / 2);
				}
			}else			
				mWTData = mMode == FireworkWaveTable.AUDIORIGHT ? mWTDataRight : mWTDataLeft;
			
			mBufferIsDirty = true;
			repaint();
		}
		public boolean isEnabled()
		{
			// Querying the enabled state also selects this action's radio item when its mode is
			// the current one, keeping the menu in step with mAudioMode.
			if(mMode == mAudioMode && mRBItem != null){
				
				mRBItem.setSelected(true);				
			}

			boolean isEnabled = false;
			
			// Two-channel and average modes need both arrays; the single-channel modes need only
			// their own.
			switch(mMode){
				case FireworkWaveTable.AUDIOAVG :
					isEnabled = 
						mWTDataLeft != null && 
						mWTDataRight != null; 
					break;					
				case FireworkWaveTable.AUDIOBOTH :
					isEnabled = 
						mWTDataLeft != null && 
						mWTDataRight != null; 
					break;
				case FireworkWaveTable.AUDIOLEFT :
					isEnabled = mWTDataLeft != null; 
					break;
				case FireworkWaveTable.AUDIORIGHT :
					isEnabled = mWTDataRight != null;
					break;
				default : isEnabled = false;
			}
			return isEnabled;
		}
		public void setRBItem(CustomRadioButtonMenuItem mBothRadio)
		{
			mRBItem = mBothRadio;			
		}
	}


	class ZoomAction extends BaseAction
	{
		private float mFactor = 0;
		
		/**
		 * Constructor for ZoomAction.
		 * @param factor
		 */
		public ZoomAction(double factor)
		{
			this((float) factor);
		}
		/**
		 * Constructor for ZoomAction.
		 * @param factor
		 */
		public ZoomAction(float factor)
		{
			super("");
			mFactor = factor;
			
			String value = "";
			// The label follows the factor: negative means fit, below 1 zoom in, otherwise zoom
			// out.
			if(factor < 0)
				value = ZOOMTOFITITEM;
			else if (factor < 1)
				value = ZOOMINITEM;
			else
				value = ZOOMOUTITEM;

			putValue(Action.NAME, value);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			zoom(mFactor);
		}
	}

	/**
	 * Method zoom : de/zoom the displayed range
	 *<BR><b>Special return values</b>
	 * <ul>
	 * <li>space : if space greater then 0 then the factor to scale the displayed range with,
	 * 	0 &lt; factor &lt; 1 means zoom in, factor &gt; 1 means zoom out;
	 * 	if space less then or equal to 0 then the whole show is fitted into the view
	 * </li>
	 * </ul>
	 */
	public void zoom(double space)
	{
		int offset = (int)(mStopTime - mStartTime);
	    int range;
		// A positive factor scales the current range and keeps the start: 180000 at 0.5 becomes
		// 90000. The minimum of 1 keeps the range non-zero.
		if(space > 0)
		    range = Math.max(1, (int)(offset * space));
		else{
		    // Fit mode finds the latest out time over all ignitions.
		    int maxStop = 0;
		    int numIgn = mFireworkView.getFirework().getNumIgnitions();
		    for(int ignIt =0; ignIt < numIgn; ignIt++){
		        int stopTime = mFireworkView.getFirework().getIgnitionAtIndex(ignIt).getOutTime();
		        if(stopTime > maxStop)
		            maxStop = stopTime;
		    }
		    
		    // Falls back to three minutes with no ignitions, then widens to the track length if
		    // the audio runs longer.
		    range = maxStop > 0 ? maxStop : 3 * 60 * 1000;			
		    if(mWTData != null){
			    if(mWTData.length > range)
					range = mWTData.length;
		    }			

			mStartTime = 0; //position idx
		}

		mStopTime = mStartTime + range;

		// The scale is recomputed here because recreateOffscreen is not called.
		mMillisPerPixel = (float)range / (float)mWidth;

		renderOffscreen();
		this.repaint();
	}
	
	public void zoomIn(){
	    zoom(0.5);
	}
	
	public void zoomOut(){
	    zoom(2.0);
	}
	
	public void zoomToFit(){
	    zoom(-1.0);
	}

	class SelMusicAction extends BaseAction{

		public SelMusicAction(){
			super(FireworkWaveTable.SELMUSICITEM);
		}
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			mFireworkView.doSelectMusicTrack();
		}

		public boolean isEnabled()
		{
			return mFireworkView.isSelTrackEnabled();
		}
	}

	class DeSelMusicAction extends BaseAction{

		public DeSelMusicAction(){
			super(FireworkWaveTable.DESELMUSICITEM);
		}
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			mFireworkView.doDeselectMusicTrack();
			// Clearing all three arrays hides the waveform on the next render and disables the
			// channel items, whose isEnabled checks these arrays.
			mWTDataLeft = null;
			mWTDataRight = null;
			mWTData = null;
		}

		public boolean isEnabled()
		{
			return (mWTDataLeft != null);
		}
	}
	
	class ShowFramesAction extends BaseAction{
		
		public ShowFramesAction(){
			super(FireworkWaveTable.SHOWFRAMESITEM);
		}
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			mShowFrameDigits = !mShowFrameDigits;
			mBufferIsDirty = true;
			repaint();
		}
	}
	
	class ShowInTimeAction extends BaseAction{	
		public ShowInTimeAction(){
			super(FireworkWaveTable.SHOWINTIMEITEM);
		}
		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			// Besides showing the in-time lines, this switches the row-packing anchor from
			// ignition time to in time.
			mDrawInTimeLines = !mDrawInTimeLines;
			mBufferIsDirty = true;
			repaint();
		}
	}

}
