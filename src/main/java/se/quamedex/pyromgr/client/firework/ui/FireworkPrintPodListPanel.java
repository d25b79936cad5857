/*
 * Prints a pod list for a firework show. The constructor builds a flat list of display items
 * (blank separators, pod headers, column headings and one row per ignition) from the firework's
 * positions, sorted by position abbreviation and then channel. print forces a 9-point font and
 * draws the page header and footer, which yields the body rectangle. calcColumnRects then sizes
 * six column rectangles and decides how many side-by-side columns fit, and print draws the items
 * in that grid. Items fill a column top to bottom and then move to the next column, so the item at
 * firstIndex + c*numFit + r lands in column c, row r.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;
import se.quamedex.util.ui.FrameTextField;

/**
 * Combines a print settings panel with a print method that returns the Printable page constants,
 * so one object serves as both the settings UI and the page renderer.
 */
public class FireworkPrintPodListPanel extends PrintSettingsPanel implements ActionListener {

	/**
	 * Supplies the positions, pods, show name and frame rate used while printing.
	 */
	private FireworkInterface mFirework;
	/**
	 * Built once in the constructor, so print shows the firework as it was at construction.
	 */
	private PodList mPodList;
	/**
	 * Added between adjacent column rectangles when calcColumnRects lays them out left to right.
	 */
	private static final int COLSPACE	= 1; // gap between columns
	/**
	 * Extra width added to each column beyond its widest measured text.
	 */
	private static final int COLPAD		= 4;
	private static final int ROWSPACE	= 1;
	/**
	 * Left footer text, made from a fixed prefix and the localized pod list title.
	 */
	private static final String OUTPUTTYPE;
	private static final String COLHDR01;
	private static final String COLHDR02;
	private static final String COLHDR03;
	private static final String COLHDR04;
	private static final String COLHDR05;
	private static final String COLHDR06;
	private static final String POSITION;
	private static final String IGNITIONS;
	/**
	 * Recomputed on each print call by calcColumnRects; x is measured for the first column and
	 * later columns add colIdx*mColumnOffset, while y stays 0 because only x, width and height are
	 * used.
	 */
	private Rectangle mPodRect;
	private Rectangle mTimeRect;
	private Rectangle mSizeRect;
	private Rectangle mNameRect;
	private Rectangle mRackRect;
	private Rectangle mMortarRect;
	/**
	 * Stays 1 unless calcColumnRects finds room for at least two columns; otherwise it keeps the
	 * value from an earlier call.
	 */
	private int mNumColumns		= 1;
	/**
	 * Horizontal distance between the left edges of neighbouring columns, including their share of
	 * the spare width.
	 */
	private int mColumnOffset	= 0;
	/**
	 * Derived once from the 9-point font of the first print call and reused for all later rows.
	 */
	private Font mItalicFont;

	static {
		// Loaded with the user's locale when the class is initialized; a missing key throws
		// MissingResourceException and class loading fails.
		ResourceBundle bundle = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		StringBuffer sb = new StringBuffer();
		sb.append("Pyro Manager - ");
		sb.append(bundle.getString("printTypePodList"));
		OUTPUTTYPE = sb.toString();
		IGNITIONS = bundle.getString("cueListIgnsColumn");
		COLHDR01 = bundle.getString("fireSchedPod");
		COLHDR02 = bundle.getString("fireSchedTime");
		COLHDR03 = bundle.getString("fireSchedSize");
		COLHDR04 = StringConstants.NAME;
		COLHDR05 = bundle.getString("fireSchedRack");
		COLHDR06 = bundle.getString("fireSchedMortar");
		POSITION = bundle.getString("fireSchedPos");
	}

	/**
	 * Raw ArrayList of Item objects in the exact order print consumes them.
	 */
	protected class PodList extends ArrayList {

		protected PodList(FireworkInterface firework) {
			// Initial capacity is the ignition count, since each ignition becomes one Row; headers
			// and blanks add three more items per pod.
			super(firework.getNumIgnitions());
			List podList;
			int i, j, k, m;
			int numPos;
			int numPods;
			FireworkPosition[] posList;
			FireworkPosition pos;
			FireworkPod[] pods;
			FireworkPod pod;
			FireworkIgnition ignition;
			List ignitionList;

			// Collects only pods with at least one ignition, skipping null positions and positions
			// with no pod array.
			numPos = firework.getNumPositions();
			posList = firework.getPositions();
			podList = new ArrayList(numPos);
			for (i=0; i<numPos; i++) {
				pos = posList[i];
				if (pos != null) {
					pods = pos.getPods();
					for (j=0; pods!=null && j<pods.length; j++) {
						if (pods[j].getNumIgnitions() > 0) {
							podList.add(pods[j]);
						}
					}
				}
			}
			// Sorting happens before items are added, so pod blocks appear in sorted order.
			sortPodList(podList);
			numPods = podList.size();
			for (i=0; i<numPods; i++) {
				pod = (FireworkPod)podList.get(i);
				if (pod.getNumIgnitions() != 0) {
					// A BlankRow goes before every pod block except the first, so the list always
					// starts with a Header.
					if (size() > 0) add(new BlankRow());
					add(new Header(pod));
					add(new ColHeader());
					// Outlets are walked in index order and each ignition in an outlet becomes one
					// Row; outlets with a null or empty list add nothing.
					for (k=0; k<pod.getNumOutlets(); k++) {
						ignitionList = pod.getIgnitionsInOutlet(k);
						if (ignitionList != null && ignitionList.size() != 0) {
							for (m=0; m<ignitionList.size(); m++) {
								ignition = (FireworkIgnition)ignitionList.get(m);
								add(new Row(pod, k, ignition));
							}
						}
					}
				}
			}
		}
		
		/**
		 * Selection sort in place by position abbreviation, with ties broken by the lower channel.
		 * For example (B,1),(A,5),(A,2): on pass 0, A beats B, then (A,2) beats (A,5) on channel,
		 * so index 0 swaps with index 2, giving (A,2),(A,5),(B,1).
		 */
		private void sortPodList(List podList) {

			int count = podList.size();
			// An empty or single-element list is already sorted.
			if (count < 2) return;
			// Perform a selection sort
			int i, j;
			FireworkPod smallestPod = null;
			int smallestIndex;
			FireworkPod nextPod;
			FireworkPod saveItem;
			int comparison;

			for (i=0; i<(count-1); i++) {
				smallestPod = (FireworkPod)podList.get(i);
				smallestIndex = i;
				for (j=i+1; j<count; j++) {
					nextPod = (FireworkPod)podList.get(j);
					comparison = nextPod.getPosition().getAbbrevation().compareTo(smallestPod.getPosition().getAbbrevation());
					if (comparison < 0) {
						smallestIndex = j;
					} else if (comparison == 0) {
						if (nextPod.getChan() < smallestPod.getChan()) {
							smallestIndex = j;
						}
					}
					// Keeps smallestPod on the current minimum, so later candidates are compared
					// against it and not against the element at i.
					if (smallestIndex == j) smallestPod = nextPod;
				}
				if (smallestIndex != i) {
					// Swap the lowest item with the item at position i
					saveItem = (FireworkPod)podList.get(i);
					podList.set(i, podList.get(smallestIndex));
					podList.set(smallestIndex, saveItem);
				}
			}
		}

		/**
		 * Base item holding a pod, an outlet index and an ignition; non-row items use index -1 and
		 * a null ignition.
		 */
		protected class Item {

			protected Item(FireworkPod pod, int index) {
				mPod = pod;
				mIndex = index;
				mIgnition = null;
			}

			protected FireworkIgnition getIgnition() {return mIgnition;}

			protected FireworkPod getPod() {return mPod;}

			protected int getIndex() {return mIndex;}

			private FireworkPod mPod;
			private int mIndex;
			protected FireworkIgnition mIgnition;
		}

		/**
		 * Carries only the pod, whose outlets, position and ignition count print uses for the
		 * title line.
		 */
		protected class Header extends Item {

			protected Header(FireworkPod pod) {
				super(pod, -1);
			}
		}

		/**
		 * Has no pod; print draws the six localized headings when it meets one.
		 */
		protected class ColHeader extends Item {

			protected ColHeader() {
				super(null, -1);
			}
		}

		/**
		 * The index is the outlet number k, later passed to getOutlet and getTimeForOutlet.
		 */
		protected class Row extends Item {

			protected Row(FireworkPod pod, int index, FireworkIgnition ignition) {
				super(pod, index);
				mIgnition = ignition;
			}
		}

		/**
		 * Draws nothing but still takes one row slot in the grid.
		 */
		protected class BlankRow extends Item {

			protected BlankRow() {
				super(null, -1);
			}
		}
	}

	public FireworkPrintPodListPanel(int spaceWidth, FireworkInterface firework) {

		super();
		mFirework = firework;
		// The list must exist before print runs; init only sets layout constraints.
		mPodList = new PodList(mFirework);
		this.init(spaceWidth);
	}

	public void actionPerformed(ActionEvent event) {
	}

	public int getNumberOfPages() {
		return 1;
	}

	/**
	 * Returns a new default PageFormat whatever the page index.
	 */
	public PageFormat getPageFormat(int pageIndex) {
		return new PageFormat();
	}



	/**
	 * Lays out one page of mPodList in the body area and returns NO_SUCH_PAGE once the page's
	 * first item is past the end of the list.
	 */
	public int print(Graphics g,PageFormat pageFormat,int pageIndex) {
		int i;
		double y;				// Current y location
		int numFit;				// Number of lines (rows) that will fit in a column
		int rowIdx;
		int firstIndex;
		int lastIndex;
		int colIdx;
		PodList.Item item;
		String str;
		Color saveColor;
		Font font;
		Rectangle2D bounds;
		int gap;

		// Forces a 9-point font so that calcColumnRects measures the same font the rows are drawn
		// in.
		if (g.getFont().getSize() != 9) g.setFont(g.getFont().deriveFont((float)9.0));
		if (mItalicFont == null) mItalicFont = g.getFont().deriveFont(Font.ITALIC);

		// Draw the header and footer first and get the extents of the printable area
		Rectangle rect = drawHeaderAndFooter(g, pageFormat, pageIndex);

		// First, calc how many rows will fit in each column.
		calcColumnRects(g, rect);
		// Every item, including headers, uses this one row height taken from the pod heading's
		// measured height.
		int podListRowHeight = (int)(mPodRect.getHeight() + 1); // Add one to be sure the bottom will show
		// For example, a 700-pixel body with 12-pixel rows gives 58 rows per column.
		numFit = (int)(rect.getHeight()/podListRowHeight);
		// With 58 rows and 3 columns, page 1 starts at item 174.
		firstIndex = pageIndex*numFit*mNumColumns;
		if (firstIndex >= mPodList.size()) return Printable.NO_SUCH_PAGE;
		lastIndex = firstIndex + (numFit*mNumColumns);
		// Starts one row down because drawString places text on its baseline.
		y = rect.getMinY() + podListRowHeight;

		// The last page may hold fewer than numFit*mNumColumns items.
		if (lastIndex > mPodList.size()) lastIndex = mPodList.size();

		for (rowIdx=firstIndex; rowIdx<lastIndex; rowIdx++) {
			// The outer loop covers only the first numFit rows; the inner loop walks across the
			// columns of each row.
			if (rowIdx >= (firstIndex+numFit)) break;
			colIdx = 0;
			// Stepping by numFit reaches the same row in the next column; with numFit 58, row 0
			// draws items 0, 58 and 116.
			for (i=rowIdx; i<lastIndex; i+=numFit) {
				item = (PodList.Item)mPodList.get(i);
				if (item instanceof PodList.BlankRow) {
					colIdx++; // Next column
					continue;
				}
				if (item instanceof PodList.Header) {
					saveColor = g.getColor();
					g.setColor(new Color(200, 200, 200)); // Draw a light gray box
					// The gray box spans the whole column group from the pod column to the mortar
					// column and sits one row above the baseline, behind the header text.
					g.fillRect((int)(mPodRect.getMinX()+ (colIdx*mColumnOffset)), (int)y-podListRowHeight+2, (int)(mMortarRect.getMaxX()-mPodRect.getMinX()), (int)mPodRect.getHeight()+2);
					g.setColor(saveColor);
					// Pod header - Span whole row with the pods name as the header info
					str = item.getPod().getChanStr() + item.getPod().getOutlet(0) + " - " +
						item.getPod().getChanStr() + item.getPod().getOutlet(item.getPod().getNumOutlets()-1) +
						" " + POSITION + ": " + item.getPod().getPosition().getAbbrevation() +
						" " + IGNITIONS + ": " + Integer.toString(item.getPod().getNumIgnitions());
					// Titles are bold: the channel string with the first and last outlet, then the
					// position and the ignition count. The previous font is restored before the
					// next item.
					font = g.getFont();
					g.setFont(font.deriveFont(Font.BOLD));
					bounds = g.getFontMetrics().getStringBounds(str, g);
					// Centers the text in the column group; if the text is wider, gap goes
					// negative and the text starts left of the column.
					gap = (int)((mMortarRect.getMaxX() - mPodRect.getMinX()-bounds.getWidth()) / 2.0);
					g.drawString(str, (int)(mPodRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					g.setFont(font);
					colIdx++; // Next column
					continue;
				}
				if (item instanceof PodList.ColHeader) {
					font = g.getFont();
					g.setFont(font.deriveFont(Font.BOLD));
					str = COLHDR01;
					// The null checks let a column be dropped; calcColumnRects sets all six before
					// this point.
					if (mPodRect != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mPodRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mPodRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}

					str = COLHDR02;
					if (mTimeRect != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mTimeRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mTimeRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}

					str = COLHDR03;
					if (mSizeRect != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mSizeRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mSizeRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}

					str = COLHDR04;
					// The name heading is left-aligned to match the left-aligned names below it,
					// while the other headings are centered.
					if (mNameRect != null) {
						((Graphics2D)g).drawString(str, (int)(mNameRect.getMinX() + (colIdx*mColumnOffset)), (int)y);
					}

					str = COLHDR05;
					if (mRackRect != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mRackRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mRackRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}

					str = COLHDR06;
					if (mMortarRect != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mMortarRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mMortarRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}

					g.setFont(font);
					colIdx++; // Next column
					continue;
				}

				// Draw the row information
				// Draw the Pod column info
				if (mPodRect != null) {
					// The pod cell shows the channel string with the outlet at this row's index.
					str = item.getPod().getChanStr() + item.getPod().getOutlet(item.getIndex());
					((Graphics2D)g).drawString(str, (int)(mPodRect.getMinX() + (colIdx*mColumnOffset)), (int)y);
				}

				if (mTimeRect != null) {
					// Draw the Time column info
					font = g.getFont();
					// Italic marks an ignition whose time differs from the time set for its
					// outlet.
					if (item.getIgnition().getInTime() != item.getPod().getTimeForOutlet(item.getIndex())) {
						g.setFont(mItalicFont);
					}
					// Formats the time using the firework's frame rate.
					str = FrameTextField.toString(item.getIgnition().getInTime(), mFirework.getFPS());
					bounds = g.getFontMetrics().getStringBounds(str, g);
					gap = (int)((mTimeRect.getWidth() - bounds.getWidth()) / 2.0);
					((Graphics2D)g).drawString(str, (int)(mTimeRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					g.setFont(font);
				}

				if (mSizeRect != null) {
					// Draw the Size column info
					str = null;
					// An ignition with no effect leaves both the size and the name cells blank.
					if (item.getIgnition().getEffect() != null) str = item.getIgnition().getEffect().getSizeStr();
					if (str != null) {
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mSizeRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mSizeRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}
				}

				if (mNameRect != null) {
					// Draw the Name column info
					str = null;
					if (item.getIgnition().getEffect() != null) str = item.getIgnition().getEffect().getName();
					if (str != null) {
						// Check and see if the string will fit within the rectangle
						bounds = g.getFontMetrics().getStringBounds(str, g);
						// Drops one trailing character at a time until the name fits; the loop
						// ends at the latest on the empty string, whose width is zero.
						if (bounds.getWidth() > mNameRect.getWidth()) {
							do {
								str = str.substring(0, str.length()-1);
								bounds = g.getFontMetrics().getStringBounds(str, g);
							} while (bounds.getWidth() > mNameRect.getWidth());
						}
						((Graphics2D)g).drawString(str, (int)(mNameRect.getMinX() + (colIdx*mColumnOffset)), (int)y);
					}
				}

				if (mRackRect != null) {
					// Print the rack position
					if (item.getIgnition().getRack() != null) {
						// The rack ID is centered only when the ignition has a rack.
						str = item.getIgnition().getRack().getIDStr();
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mRackRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mRackRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}
				}

				if (mMortarRect != null) {
					// Print the mortar number within the rack
					if (item.getIgnition().getRack() != null) {
						// The rack index is zero-based and printed one-based, so 0 prints as "1".
						str = Integer.toString(item.getIgnition().getRackIdx()+1);
						bounds = g.getFontMetrics().getStringBounds(str, g);
						gap = (int)((mMortarRect.getWidth() - bounds.getWidth()) / 2.0);
						((Graphics2D)g).drawString(str, (int)(mMortarRect.getMinX() + gap + (colIdx*mColumnOffset)), (int)y);
					}
				}
				colIdx++; // Go to the next column.
			}
			// Moves to the next baseline only after every column of this row has been drawn.
			y = y + podListRowHeight;
		}

		return Printable.PAGE_EXISTS;
	}

	/**
	 * Each column is as wide as the larger of its heading and a sample string, plus COLPAD, and
	 * the columns are placed left to right with COLSPACE between them. The results are written to
	 * the rect fields that print reads.
	 */
	private void calcColumnRects(Graphics g, Rectangle area) {
		Rectangle2D hdrBnds;
		Rectangle2D sampleBnds;

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR01, g);
		// Sample strings stand for the widest content expected in each column.
		sampleBnds = g.getFontMetrics().getStringBounds(" 999P ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mPodRect = new Rectangle((int)area.getMinX(), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR02, g);
		sampleBnds = g.getFontMetrics().getStringBounds(" 99:99:99:99 ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mTimeRect = new Rectangle((int)(mPodRect.getMaxX() + COLSPACE), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR03, g);
		sampleBnds = g.getFontMetrics().getStringBounds(" 9999 ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mSizeRect = new Rectangle((int)(mTimeRect.getMaxX() + COLSPACE), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR04, g);
		sampleBnds = g.getFontMetrics().getStringBounds(" Golden Peony Green Center ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mNameRect = new Rectangle((int)(mSizeRect.getMaxX() + COLSPACE), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR05, g);
		sampleBnds = g.getFontMetrics().getStringBounds(" 999P ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mRackRect = new Rectangle((int)(mNameRect.getMaxX() + COLSPACE), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		hdrBnds = g.getFontMetrics().getStringBounds(COLHDR06, g);
		sampleBnds = g.getFontMetrics().getStringBounds(" 999 ", g);
		if (sampleBnds.getWidth() > hdrBnds.getWidth()) hdrBnds = sampleBnds;
		mMortarRect = new Rectangle((int)(mRackRect.getMaxX() + COLSPACE), 0, (int)(hdrBnds.getWidth() + COLPAD), (int)hdrBnds.getHeight());

		int numUsable;	// Number of pixels that can be used to draw in
		// Now, see if we can lay them out in multiple columns and how many
		// will fit across the page
		numUsable = (int)area.getWidth();
		// Width of one full column group, from the left of the pod column to the right of the
		// mortar column.
		int colWidth = (int)(mMortarRect.getMaxX()-mPodRect.getMinX());

		// Multiple columns are used only when at least two fit, so spaces is at least 1. For
		// example, 600 usable pixels and a 250-pixel group give 2 columns with 100 pixels left
		// over, so the offset is 350 and the last group ends at the right edge.
		if (colWidth <= numUsable/2) {
			mNumColumns = numUsable/colWidth;
			int left = numUsable - (mNumColumns*colWidth);
			int spaces = mNumColumns-1;
			mColumnOffset = colWidth + left/spaces;
		}
	}

	/**
	 * Uses the clip bounds as the page area. It draws the show name at top right and the output
	 * type and current date and time at the bottom, with a rule under the header and one over the
	 * footer, and returns the body between the rules.
	 */
	private Rectangle drawHeaderAndFooter(Graphics g, PageFormat pageFormat, int pageIndex) {
		boolean is2D;
		String str[] = new String[2];

		Rectangle area = g.getClipBounds();
		int top, bottom;
		Rectangle2D bounds;

		// Text is drawn only on a Graphics2D, but the rules are drawn on any Graphics.
		is2D = (g instanceof Graphics2D);

		// Writes the clip size to standard error on every call.
		System.err.println("Clip rect is " + (int)area.getWidth() + " by " + (int)area.getHeight() + ".");
		str[0] = "   ";
		str[1] = mFirework.getName();

		bounds = g.getFontMetrics().getStringBounds(str[0], g);
		top = (int)area.getMinY();
		bottom = (int)area.getMaxY();

		// Draw the page header, top left
		if (is2D) {
			((Graphics2D)g).drawString(str[0], (int)area.getX(), (int)(area.getY() + bounds.getHeight()));
		}
		// Now top right justified
		bounds = g.getFontMetrics().getStringBounds(str[1], g);
		if (is2D) {
			((Graphics2D)g).drawString(str[1], (int)(area.getX() + area.getWidth() - bounds.getWidth()), (int)(area.getY() + bounds.getHeight()));
		}
		// Draw line to separate header from the body
		top = (int)(area.getY() + bounds.getHeight() + 2);
		// Places the body top 2 pixels below the header text height so rows start under the rule.
		g.drawLine((int)area.getX(), (int)(area.getY() + bounds.getHeight() + 1), (int)(area.getX() + area.getWidth()), top);

		// Draw the page footer
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
		Date date = new Date();
		str[0] = OUTPUTTYPE;
		// Stamped with the time of each print call, so pages from separate calls can differ.
		str[1] = dateFormat.format(date);
		bounds = g.getFontMetrics().getStringBounds(str[0], g); // Get the bounds for the left str
		// Now draw the left justified footer
		if (is2D) {
			((Graphics2D)g).drawString(str[0], (int)area.getX(), (int)(area.getY() + area.getHeight() - 1));
		}
		// Now bottom right justified
		bounds = g.getFontMetrics().getStringBounds(str[1], g);
		if (is2D) {
			((Graphics2D)g).drawString(str[1], (int)(area.getX() + area.getWidth() - bounds.getWidth()), (int)(area.getY() + area.getHeight() - 1));
		}
		// Draw line to separate footer from the body
		bottom = (int)(area.getY() + area.getHeight() - bounds.getHeight());
		g.drawLine((int)area.getX(), bottom, (int)(area.getX() + area.getWidth()), bottom);
		// Leaves a 2-pixel margin between the body and the footer rule.
		bottom = bottom - 2;
		return new Rectangle((int)area.getX(), top, (int)area.getWidth(), bottom-top);
	}
	
	/**
	 * Fixes the panel's east edge at spaceWidth and its south edge at the border spring plus 6;
	 * the cast throws ClassCastException unless the inherited layout is a SpringLayout.
	 */
	private void init(int spaceWidth) {
		SpringLayout springLayout = (SpringLayout)getLayout();

		springLayout.getConstraints(this).setConstraint("East", Spring.constant(spaceWidth));

		springLayout.getConstraints(this).setConstraint("South", Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, Spring.constant(6)));
	}

}
