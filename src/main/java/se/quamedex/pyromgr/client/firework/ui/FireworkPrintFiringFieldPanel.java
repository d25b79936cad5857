/*
 * Prints a firing field as a series of pages and provides a small settings panel where the user
 * picks a tile size. On the first print call, print builds and caches a list of page views. Page 0
 * shows the whole field. Each position then gets one full view, followed by a grid of scaled tiles
 * when the position is larger than one tile. Each print call picks its view by page index and
 * draws the header and footer. Tile pages also get overview maps that mark where the tile lies.
 * The tile size combo is read only while the list is being built.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;
import se.quamedex.util.ui.NumberTextField;

/**
 * Firing Field print settings panel.
 */
public class FireworkPrintFiringFieldPanel extends PrintSettingsPanel implements ActionListener
{
	/**
	 * Localized texts loaded once by the static block: the footer label, the tile size label, and
	 * the five combo items in index order 0 to 4.
	 */
	private static final String OUTPUTTYPE;
	private static final String TILESIZE;
	private static final String XS;
	private static final String S;
	private static final String M;
	private static final String L;
	private static final String XL;

	static
	{
		// The bundle is looked up with the user locale; a missing bundle or key throws
		// MissingResourceException while the class loads.
		ResourceBundle res = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		OUTPUTTYPE = new StringBuffer().append("Pyro Manager - ").append(res.getString("printTypeFiringField")).toString();
		TILESIZE = res.getString("tileSize");
		XS = res.getString("XS");
		S = res.getString("S");
		M = res.getString("M");
		L = res.getString("L");
		XL = res.getString("XL");
	}

	/** Ref to source data*/
	private FireworkInterface mFirework;

	/**
	 * Null until the first print call; afterwards holds FieldPrintSettings in page order, so a
	 * list index equals a page ID.
	 */
	private ArrayList mPrintViews;
	/**
	 * Tile edge in field units, replaced from the combo when the view list is built; mTileBorder
	 * is the margin added on each side before tiling.
	 */
	private int mTileSize = 5000;
	private int mTileBorder = 250;
	/**
	 * Side of the square overview boxes in pixels, recomputed as 20 percent of the longer clip
	 * side when views are built.
	 */
	private int mOVWidth = 150;
	private int mSpacing = 5;
	private boolean mShowOverview = true;
	/**
	 * Whole-field overview rendered once into this image and reused on every tile page.
	 */
	private Image mFieldOVImage;
	private Font mPosXLFont = null;

	private JComboBox mTileSizeCombo;
	private NumberTextField mTileSizeNTF;

    /**
     * Create the panel for print settings for firing field.
     */
    public FireworkPrintFiringFieldPanel(int inLineWidth, FireworkInterface inFirework)
    {
		mFirework = inFirework;
		init(inLineWidth);
    }

	public void actionPerformed(ActionEvent inEvent)
	{
	}


	 /**
	  * Only one page is reported here; print itself ends the job by returning NO_SUCH_PAGE once
	  * the page index passes the cached view list.
	  */
	 public int getNumberOfPages()
	 {
		return 1;
	 }


	 public PageFormat getPageFormat(int inPageID)

	 {
		return new PageFormat();
	}


	 /** Interface Printable method */
	 public int print(Graphics inGraphics, PageFormat inPageFormat, int inPageID)
	 {
		// Set default Font size;
		if(inGraphics.getFont().getSize() != 9)
			inGraphics.setFont(inGraphics.getFont().deriveFont(9.0f));

		// The returned area lies between the header and footer rules; the clip is narrowed by 3
		// pixels at top and bottom so drawing stays off those lines.
		Rectangle inPageBounds = drawHeaderAndFooter(inGraphics, inPageFormat, inPageID);
		Rectangle oldClip = inGraphics.getClipBounds();
		inGraphics.setClip(inPageBounds.x,inPageBounds.y + 3,inPageBounds.width,inPageBounds.height - 6);


		// oldClip was read before narrowing, so orientation comes from the full page: wider than
		// tall counts as landscape.
		boolean landscape = oldClip.getHeight() < oldClip.getWidth();

		// Initiate collection of field views
		if(mPrintViews == null)
		{
			FireworkPosition[] fireworks = mFirework.getPositions(true);
			mPrintViews = new ArrayList(fireworks.length*5);

			FireworkFiringField allViews = new FireworkFiringField(mFirework);
			for (int i = 0; i < fireworks.length; i++)
			{
				allViews.add(fireworks[i]);
			}

			// A scale of -1 marks a view printed whole; later pages treat a negative scale as a
			// full view and a positive one as a tile.
			FieldPrintSettings pSet = new FieldPrintSettings(allViews,0,0,-1);
			pSet.bounds = allViews.getItemBounds(true);
			mPrintViews.add(pSet);

			// Get sizes of screens and defaults
			Rectangle clip = inGraphics.getClipBounds();
			// For example, a landscape clip 770 pixels wide gives an overview box 154 pixels
			// square.
			mOVWidth = (int)(landscape ? clip.getWidth()*0.2 : clip.getHeight()*0.2);

			// Indexes 0 to 4 map XS to XL onto 2000 to 7000 field units; any other index keeps the
			// current mTileSize.
			switch (mTileSizeCombo.getSelectedIndex())
			{
				case 0: mTileSize = 2000; break;
				case 1: mTileSize = 3000; break;
				case 2: mTileSize = 4500; break;
				case 3: mTileSize = 6000; break;
				case 4: mTileSize = 7000; break;
			}

			// Make a total view for each firework
			for (int i = 0; i < fireworks.length; i++)
			{
				FireworkFiringField singleField = new FireworkFiringField(mFirework);
				singleField.add(fireworks[i]);

				// Always add a view for each firework, single print view to get the share of papers right
				FieldPrintSettings pSet2 = new FieldPrintSettings(singleField,0,0,-1);
				// This Rectangle object is shared by the full view and all its tiles, so the
				// expansion below changes it for every one of them; width and height are captured
				// first so tiling uses the unexpanded size.
				Rectangle fBounds = singleField.getItemBounds(true);
				pSet2.bounds = fBounds;
				mPrintViews.add(pSet2);

				int height = (int)fBounds.getHeight();
				int width = (int)fBounds.getWidth();
				double scale = -1;

				// Expand the bounds to at least one tile in each direction, keeping them centered
				if(width < mTileSize)
					fBounds.setBounds(fBounds.x - (mTileSize-fBounds.width)/2, fBounds.y, mTileSize, fBounds.height);
				if(height < mTileSize)
					fBounds.setBounds(fBounds.x, fBounds.y - (mTileSize-height)/2, fBounds.width, mTileSize);

				// Landscape counts columns from the tile size and rows from the page height in
				// field units; the portrait branch swaps these roles.
				if(landscape)
				{
					if (width > mTileSize || height > mTileSize)
					{

						// Example: width 9000, tile 4500, border 250 gives sizeX 9500, numberHorz
						// 2 and overlapHorz 2500, so three columns start 0, 2500 and 5000 past the
						// left edge, the last ending at 9500.
						int sizeX = width+(mTileBorder + mTileBorder);
						int sizeY = height+(mTileBorder + mTileBorder);

						int numberHorz = sizeX/mTileSize;
						int overlapHorz = numberHorz > 0 ? (sizeX-mTileSize)/numberHorz : 0;
						double scaleH;
						// Pixels per field unit: the printable width minus the overview strip and
						// spacing, divided by the tile size, e.g. (770-154-5-2)/4500 ≈ 0.135.
						if(mShowOverview)
							scaleH = (inGraphics.getClipBounds().getWidth() - mOVWidth - mSpacing - 2)/(double)mTileSize;
						else
							scaleH = inGraphics.getClipBounds().getWidth()/(double)mTileSize;

						// The page height expressed in field units; when sizeY is smaller,
						// numberVert is 0 and a single row is produced.
						int pHeight = (int)(inGraphics.getClipBounds().getHeight()/scaleH);
						int numberVert = sizeY/pHeight;
						int overlapVert = numberVert > 0 ? (sizeY-pHeight)/numberVert : 0;

						// Both loops use <=, so they give number+1 rows and columns, starting one
						// border outside the position bounds.
						for (int y = 0, yPos = (int)fBounds.getY() - mTileBorder; y <= numberVert; y++, yPos += overlapVert)
							for (int x = 0, xPos = (int)fBounds.getX() - mTileBorder; x <= numberHorz; x++, xPos += overlapHorz)
							{
								FieldPrintSettings pSet3 = new FieldPrintSettings(singleField,xPos,yPos,scaleH);
								pSet3.bounds = fBounds;
								mPrintViews.add(pSet3);
							}
					}
				}
				else
				{
					// Portrait mirror of the landscape case: rows come from the tile size and
					// columns from the page width divided by the scale.
					if (height > mTileSize || width > mTileSize)
					{

						int sizeX = width+(mTileBorder + mTileBorder);
						int sizeY = height+(mTileBorder + mTileBorder);

						int numberVert = sizeY/mTileSize;
						int overlapVert = numberVert > 0 ? (sizeY-mTileSize)/numberVert : 0;

						double scaleV;
						if(mShowOverview)
							scaleV = (inGraphics.getClipBounds().getHeight() - mOVWidth - mSpacing - 2)/(double)mTileSize;
						else
							scaleV = inGraphics.getClipBounds().getHeight()/(double)mTileSize;

						int pWidth = (int)(inGraphics.getClipBounds().getWidth()/scaleV);

						int numberHorz = sizeX/pWidth;
						int overlapHorz = numberHorz > 0 ? (sizeX-pWidth)/numberHorz : 0;

						for (int y = 0, yPos = (int)fBounds.getY() - mTileBorder; y <= numberVert; y++, yPos += overlapVert)
							for (int x = 0, xPos = (int)fBounds.getX() - mTileBorder; x <= numberHorz; x++, xPos += overlapHorz)
							{
								FieldPrintSettings pSet3 = new FieldPrintSettings(singleField,xPos,yPos,scaleV);
								pSet3.bounds = fBounds;
								mPrintViews.add(pSet3);
							}
					}
				}
			}
		}

		// Any page beyond the cached views ends the print job.
		if(inPageID >= mPrintViews.size()) return Printable.NO_SUCH_PAGE;

		FieldPrintSettings pSet = (FieldPrintSettings)mPrintViews.get(inPageID);
		// Saved so the temporary label hiding below can be undone after painting.
		boolean showIDLabels = pSet.field.getShowIDLabels();
		if(pSet.scale < 0)
		{
			// A full view hides ID labels when it is page 0 or when a tile page follows it; a
			// position with no tiles keeps its labels.
			if((inPageID == 0)
			  || (inPageID < mPrintViews.size() - 1 && ((FieldPrintSettings)mPrintViews.get(inPageID + 1)).scale > 0))
				pSet.field.setShowIDLabels(false);
		}
		else
		{
			if(mShowOverview)
			{
				// Paint OV map of field
				Rectangle clip = inGraphics.getClipBounds();
				Color oldColor = inGraphics.getColor();
				inGraphics.setColor(Color.BLACK);
				// Black frame of the whole-field overview, two pixels larger than the image it
				// encloses.
				inGraphics.drawRect(clip.x,clip.y,mOVWidth+2,mOVWidth+2);

				FieldPrintSettings pSetFull = (FieldPrintSettings)mPrintViews.get(0);

				if(mFieldOVImage == null)
				{
					// Labels and grid are switched off only while rendering the image, then
					// restored, so page 0 keeps its own settings.
					boolean oldShowIDLabels = pSetFull.field.getShowIDLabels();
					boolean oldShowGridLines = pSetFull.field.getShowGraticule();
					pSetFull.field.setShowIDLabels(false);
					pSetFull.field.setShowGraticule(false);

					mFieldOVImage = ((Graphics2D)inGraphics).getDeviceConfiguration().createCompatibleImage(mOVWidth,mOVWidth);
					Graphics fImgGfx = mFieldOVImage.getGraphics();
					fImgGfx.setClip(0,0,mOVWidth,mOVWidth);
					fImgGfx.setFont(inGraphics.getFont());
					pSetFull.field.paint(fImgGfx,0,0,-1,true);
					fImgGfx.dispose();
					pSetFull.field.setShowIDLabels(oldShowIDLabels);
					pSetFull.field.setShowGraticule(oldShowGridLines);
				}

				inGraphics.drawImage(mFieldOVImage,clip.x+1,clip.y+1,null);

				// Create second Rectangle region of printable region
				int xPos, yPos;

				// The second box, showing this position alone, sits below the overview in
				// landscape and to its right in portrait; the +1 terms skip the frame lines.
				if(landscape)
				{
					xPos = clip.x;
					yPos = clip.y+1+mOVWidth+1+mSpacing;
				}
				else
				{
					xPos = clip.x+1+mOVWidth+1+mSpacing;
					yPos = clip.y;
				}

				inGraphics.setClip(xPos-1,yPos-1,mOVWidth+4,mOVWidth+4);
				inGraphics.setColor(Color.RED);
				inGraphics.drawRect(xPos,yPos,mOVWidth+2,mOVWidth+2);

				inGraphics.setClip(xPos+1,yPos+1,mOVWidth,mOVWidth);

				// Paint small OV map
				boolean oldShowIDLabels = pSet.field.getShowIDLabels();
				boolean oldShowGridLines = pSet.field.getShowGraticule();
				pSet.field.setShowIDLabels(false);
				pSet.field.setShowGraticule(false);
				pSet.field.paint(inGraphics,0,0,-1,true);
				pSet.field.setShowIDLabels(oldShowIDLabels);
				pSet.field.setShowGraticule(oldShowGridLines);

				// Maps the position bounds into overview pixels using the page-0 field's scale and
				// origin, e.g. bounds.x 12000, left 10000, scale 0.01 gives xL 20; the colour is
				// still red here.
				double scale = pSetFull.field.getScale();
				double left = pSetFull.field.getLeft();
				double top = pSetFull.field.getTop();
				double xL = (pSet.bounds.x - left)*scale;
				double wL = pSet.bounds.width* scale;
				double yL = (pSet.bounds.y - top) *scale;
				double hL = pSet.bounds.height * scale;

				inGraphics.setClip((int)(clip.x + xL),(int)(clip.y + yL),(int)(wL) + 2,(int)(hL) + 2);
				inGraphics.drawRect((int)(clip.x + xL + 1),(int)(clip.y + yL + 1),(int)(wL),(int)(hL));

				// Mark the area covered
				scale = pSet.field.getScale();
				left = pSet.field.getLeft();
				top = pSet.field.getTop();
				double xN = (pSet.left - left)*scale;
				double yN = (pSet.top - top)*scale;

				double widthN, heightN;
				// The tile area in field units is printable size divided by pSet.scale;
				// multiplying by the small box's scale converts it to box pixels for the green
				// rectangle.
				if(landscape)
				{
					widthN = (clip.getWidth() - mOVWidth - mSpacing) / pSet.scale * scale;
					heightN = clip.getHeight() / pSet.scale * scale;
				}
				else
				{
					widthN = clip.getWidth() / pSet.scale * scale;
					heightN = (clip.getHeight() - mOVWidth - mSpacing) / pSet.scale * scale;
				}

				int xN1 = landscape? clip.x : clip.x + mOVWidth + mSpacing + 2;
				int yN1 = landscape? clip.y + mOVWidth + mSpacing + 2 : clip.y;
				inGraphics.setColor(Color.GREEN.darker());
				inGraphics.setClip((int)(xN1+xN),(int)(yN1+yN),(int)widthN+2,(int)heightN+2);
				inGraphics.drawRect((int)(xN1+xN+1),(int)(yN1+yN+1),(int)widthN,(int)heightN);


				// Print the abbreviation of the position in large letters

				if(mPosXLFont == null)
				{
					Font font = inGraphics.getFont();
					mPosXLFont = font.deriveFont(Font.BOLD,36.0f);
				}

				// The array is sized to the field's position count; only the first position's
				// abbreviation is drawn.
				FireworkPosition[] posInCell = new FireworkPosition[pSet.field.getNumPositions()];
				if(posInCell != null && posInCell.length > 0)
				{
					pSet.field.getPositions(posInCell, true);
					Rectangle2D strBounds;
					Color oldCol = inGraphics.getColor();
					Font oldFont = inGraphics.getFont();
					inGraphics.setColor(Color.BLACK);
					inGraphics.setFont(mPosXLFont);
					// The clip is widened back to the full page area so the text can be placed
					// outside the boxes.
					inGraphics.setClip(clip.x,clip.y,clip.width, clip.height);
					strBounds = inGraphics.getFontMetrics(mPosXLFont).getStringBounds(posInCell[0].getAbbrevation(),inGraphics);

					int px , py;
					// Landscape centres the text under the overview column, below the two boxes (2
					// × mOVWidth + 10). Portrait places it right of both boxes at half the box
					// height.
					if(landscape)
					{
						px = (int)(clip.x + 1 + (mOVWidth - strBounds.getWidth()) / 2);
						py = clip.y+(mOVWidth+mOVWidth+10)+(clip.height-(mOVWidth+mOVWidth+10))/2;
					}
					else
					{
						px = (int)(clip.x + (mOVWidth+mOVWidth+mSpacing+4)+((clip.width-(mOVWidth+mOVWidth+mSpacing+4))-strBounds.getWidth())/2);
						py = clip.y + 1 +  mOVWidth / 2 ;
					}
					inGraphics.drawString(posInCell[0].getAbbrevation(),px,py);

					inGraphics.setColor(oldCol);
					inGraphics.setFont(oldFont);
				}

				// Finally mark OV area and continue with actual paint
				int xM = landscape ? clip.x + mOVWidth+mSpacing : clip.x;
				int yM = landscape ? clip.y : clip.y+mOVWidth+mSpacing;
				inGraphics.setClip(xM,yM, (int)(clip.getMaxX())-xM, (int)(clip.getMaxY())-yM);
				inGraphics.drawRect(xM,yM, (int)(clip.getMaxX())-xM-0, (int)(clip.getMaxY())-yM-0);
				inGraphics.setClip(xM+1,yM+1, (int)(clip.getMaxX())-xM-2, (int)(clip.getMaxY())-yM-2);
				inGraphics.setColor(oldColor);
			}
		}
		// Use set scale and coordinates on view
		pSet.field.paint(inGraphics,pSet.left,pSet.top,pSet.scale);
		// Restores the label setting and then the clip read before narrowing.
		pSet.field.setShowIDLabels(showIDLabels);
		inGraphics.setClip(oldClip.x, oldClip.y, oldClip.width,oldClip.height);

		return Printable.PAGE_EXISTS;
	 }

	/**
	 * Paints page header and footer and returns the area left between them.
	 */
	private Rectangle drawHeaderAndFooter(Graphics g, PageFormat format, int pageNumber)
	{
		// Text is only drawn when a Graphics2D is available
		boolean hasGraphics2D = g instanceof Graphics2D;
		Rectangle2D boundsL;
		Rectangle2D boundsR;
		Rectangle clip = g.getClipBounds();

		// Header has a blank string on the left and the firework name right-aligned.
		String[] header = new String[]{"   ",mFirework.getName()};
		boundsL = g.getFontMetrics().getStringBounds(header[0],g);

		if(hasGraphics2D) ((Graphics2D)g).drawString(header[0],(int)(clip.getX()),(int)(clip.getY() + (boundsL.getHeight())) );

		boundsR = g.getFontMetrics().getStringBounds(header[1],g);
		if(hasGraphics2D) ((Graphics2D)g).drawString(header[1],(int)(clip.getX()+(clip.getWidth() - boundsR.getWidth())),(int)(clip.getY() + (boundsR.getHeight())) );

		// Despite its name this is a y coordinate: the header rule sits 2 pixels below the name's
		// text height.
		int headerMaxX = (int)(clip.getY() + boundsR.getHeight() + 2);
		g.drawLine((int)clip.getX(),headerMaxX,(int)(clip.getX() + clip.getWidth()),headerMaxX);

		// Footer has the output-type label on the left, the short date and time on the right, and
		// the 1-based page number centred.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
		Date d = new Date();
		String[] footer = new String[]{OUTPUTTYPE, df.format(d)};
		boundsL = g.getFontMetrics().getStringBounds(footer[0],g);
		if(hasGraphics2D) ((Graphics2D)g).drawString(footer[0],(int)(clip.getX()),(int)(clip.getY() + clip.getHeight() -1) );

		boundsR = g.getFontMetrics().getStringBounds(footer[1],g);
		if(hasGraphics2D) ((Graphics2D)g).drawString(footer[1],(int)(clip.getX()+(clip.getWidth() - boundsR.getWidth())),(int)(clip.getY() + clip.getHeight() -1) );

		String str = Integer.toString(pageNumber+1);
		Rectangle2D boundsC = g.getFontMetrics().getStringBounds(str, g);
		if(hasGraphics2D) ((Graphics2D)g).drawString(str,(int)(clip.getX()+(clip.getWidth() - boundsC.getWidth())/2),(int)(clip.getY() + clip.getHeight() -1) );

		// The footer rule sits at the top of the page number's text height; 2 more pixels are
		// subtracted, and the returned height spans the gap between the rules.
		int footerMinX = (int)(clip.getY() + clip.getHeight() - boundsC.getHeight());
		g.drawLine((int)clip.getX(),footerMinX,(int)(clip.getX() + clip.getWidth()),footerMinX);

		footerMinX -= 2;

		return new Rectangle((int)clip.getX(),headerMaxX,(int)clip.getWidth(),footerMinX-headerMaxX);
	 }

	 /**
		* Create and lay out the tile size selection.
		*/
	private void init(int inEastWidth)
	{
		// The cast throws ClassCastException unless the inherited layout is a SpringLayout.
		SpringLayout layout = (SpringLayout)getLayout();

		SpringLayout.Constraints cons = layout.getConstraints(this);
		// Fixes the panel's east edge at the given width.
		cons.setConstraint(SpringLayout.EAST, Spring.constant(inEastWidth));

		JLabel label = new JLabel(new StringBuffer().append(TILESIZE).append(" :").toString());
		add(label);

		mTileSizeCombo = new JComboBox();
		mTileSizeCombo.addItem(XS);
		mTileSizeCombo.addItem(S);
		mTileSizeCombo.addItem(M);
		mTileSizeCombo.addItem(L);
		mTileSizeCombo.addItem(XL);
		mTileSizeCombo.addActionListener(this);
		add(mTileSizeCombo);


		// The label is placed at the border springs and the combo is laid out to its right; the
		// returned bounds drive the panel height below.
		SpringLayout.Constraints lCons = layout.getConstraints(label);
		lCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		lCons.setY(SpringLayoutHelper.VERTBORDERSPRING);
		Rectangle totalBounds = SpringLayoutHelper.layoutHorizontally(layout,
			new Component[]{label, mTileSizeCombo},2,true);

		// Select medium tile size by default
		mTileSizeCombo.setSelectedIndex(2);

		// Panel south edge is the bottom of the laid-out row plus the vertical border.
		cons = layout.getConstraints(this);
		cons.setConstraint(SpringLayout.SOUTH, Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, Spring.constant((int)totalBounds.getMaxY())));
	}

	/** Class for mapping object for Firework field views */
	class FieldPrintSettings
	{
		/**
		 * Negative scale marks a whole view; otherwise it is pixels per field unit, with left and
		 * top giving the tile's upper-left corner in field units, and bounds holding the
		 * position's expanded, shared bounds.
		 */
		public FireworkFiringField field;
		public double scale;
		public int left;
		public int top;
		public Rectangle bounds;
	   private FieldPrintSettings(FireworkFiringField inField, int inLeft, int inTop, double inScale)
	   {
		  field = inField;
		  left = inLeft;
		  top = inTop;
		  scale = inScale;
	   }
	}
}
