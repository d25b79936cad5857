/*
 * Modal dialog that loads a background image through QuickTime, shows it in a scrollable view, and
 * lets the user set a pixel-to-length scale and measure distances on the image. The constructor
 * builds a SpringLayout form, sizes and centers the window, then queues the image chooser.
 * SelImgAction stores the image and its size in dialog fields, which ImgDrawer paints and callers
 * read back. The two number fields feed mScale through the document listener, and ImgDrawer uses
 * mScale to convert a measured line. getImage yields the image only after OK since the dialog was
 * last shown.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import quicktime.QTException;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.NumberTextField;

public class SelectBackgroundDialog extends JDialog implements DocumentListener
{
	/**
	 * Class constants
	 */
	private static final String IMAGE, SIZE, SIZEFMT, SCALE, RATIO, MEASUREFMT, TITLE;
	/**
	 * The strings are looked up once, when the class loads, with the user locale current at that
	 * moment.
	 */
	static
	{
		ResourceBundle rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		IMAGE = rb.getString("image");
		SIZE = rb.getString("size");
		SIZEFMT = rb.getString("bgimgsizefmt");
		SCALE = rb.getString("scale");
		RATIO = rb.getString("ratio");
		MEASUREFMT = rb.getString("bgimgmeasurefmt");
		TITLE = rb.getString("selectBGImage");
	}
	
	
	/**
	 * Default constructor
	 */
	public SelectBackgroundDialog()
	{
		setTitle(TITLE);

		//	Init layout
		init();
		pack();
		
		//	Deal with screen dimensions
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// The window size follows the screen: a width of at least 1024 gives 800, else 650; a
		// height of at least 768 gives 700, else 500.
		int w = d.width >= 1024 ? 800 : 650;
		int h = d.height >= 768 ? 700 : 500;
		setSize(w, h);
		
		w = getWidth();
		h = getHeight();
		// Centers the window; on a 1280x1024 screen the 800x700 window lands at x=240, y=162.
		setBounds((d.width-w)/2, (d.height-h)/2, w, h);
		
		//	Seed with image
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				mSelImgAction.actionPerformed(null);
			}
		});
		
		setModal(true);
	}
	
	
	
	/*	Instance variables	*/
	private boolean				mWasConfirmed;					//	Set to true by the OK action
	private Image				mBackground;					//	Background
	/**
	 * Taken from the QuickTime display bounds of the last loaded image and kept even after Cancel;
	 * 0 before any load.
	 */
	private int					mImgWidth, mImgHeight;			//	Dimensions of the background
	/**
	 * Holds ratio divided by pixels from the two fields, so 4 pixels to 10 gives 2.5.
	 */
	private double				mScale;							//	Ratio pixels to 1mm (pixel to mm scale)
	private JLabel				mImgValue;						//	Shows the source of the background
	private JLabel				mSizeValue;						//	Shows the size / dimensions of the background
	private JLabel				mDragInfoValue;					//	Shows the measured distance
	private NumberTextField		mPixelsNTF, mRatioNTF;			//	ratio is expressed as mPixelsNTF:mRatioNTF
	private JButton				mBtnOK, mBtnCancel, mBtnSelImg;	//	OK, Cancel and select image buttons (handled by actions)
	
	/*	Interface DocumentListener	*/
	public void changedUpdate(DocumentEvent arg0)
	{
		// A pixel value below 1 keeps the previous mScale, which avoids a division by zero.
		double pixels = mPixelsNTF.getValue();
		double ratio = mRatioNTF.getValue();
		if (pixels >= 1.0d)
			mScale = ratio/pixels;
		// The drawer is created late in init, after the fields already have this listener, so it
		// may still be null here.
		if (mImgDrawer != null)
			mImgDrawer.updateMeasurementInfo();
	}
	/**
	 * Same recomputation as changedUpdate; typing into either field fires it.
	 */
	public void insertUpdate(DocumentEvent arg0)
	{
		double pixels = mPixelsNTF.getValue();
		double ratio = mRatioNTF.getValue();
		if (pixels >= 1.0d)
			mScale = ratio/pixels;
		if (mImgDrawer != null)
			mImgDrawer.updateMeasurementInfo();
	}
	/**
	 * Same recomputation as changedUpdate, for deletions.
	 */
	public void removeUpdate(DocumentEvent arg0)
	{
		double pixels = mPixelsNTF.getValue();
		double ratio = mRatioNTF.getValue();
		if (pixels >= 1.0d)
			mScale = ratio/pixels;
		if (mImgDrawer != null)
			mImgDrawer.updateMeasurementInfo();
	}
	
	public Image getImage()
	{
		// Returns null unless OK was pressed since the last setVisible(true), which clears the
		// flag.
		return mWasConfirmed ? mBackground : null;
	}

	public int getImageHeight()
	{
		return mImgHeight;
	}
	
	public int getImageWidth()
	{
		return mImgWidth;
	}
	
	public double getScale()
	{
		// Returns the inverse of mScale, that is pixels per unit: 4 pixels to 10 gives 1/2.5 =
		// 0.4.
		return 1.0d/mScale;
	}
	
	
	/**
	 * Initialize the dialog to a reasonable state
	 */
	private void init()
	{
		JPanel content = (JPanel)getContentPane();
		SpringLayout mainLayout = new SpringLayout();
		Spring sXBase = SpringLayoutHelper.HORZBORDERSPRING;
		Spring sXSep = SpringLayoutHelper.HORZSPACESPRING;
		Spring sYBase = SpringLayoutHelper.VERTBORDERSPRING;
		Spring sYSep = SpringLayoutHelper.VERTSPACESPRING;
		
		//	Image label, image source and select button
		content.setLayout(mainLayout);
		JLabel imgLabel = new JLabel(IMAGE + " :");
		JLabel sizeLabel = new JLabel(SIZE + " :");
		JLabel scaleLabel = new JLabel(SCALE + " :");
		content.add(imgLabel);
		content.add(sizeLabel);
		content.add(scaleLabel);
		// Gives the three row labels one width, so every value column starts at the same x.
		SpringLayoutHelper.makeSameWidth(mainLayout, new Component[] { imgLabel, sizeLabel, scaleLabel }, 3);
		mImgValue = new JLabel(" ");
		content.add(mImgValue);
		mBtnSelImg = new JButton(mSelImgAction = new SelImgAction());
		content.add(mBtnSelImg);
		
		//	West -> East across the panel
		SpringLayout.Constraints cs = mainLayout.getConstraints(imgLabel);
		cs.setX(sXBase);
		cs.setY(SpringLayoutHelper.VERTBORDERSPRING);
		// The returned rectangle's bottom edge places the next row.
		Rectangle rImg = SpringLayoutHelper.layoutHorizontally(mainLayout, new Component[] { imgLabel, mImgValue, mBtnSelImg }, 3, true);
		
		cs = mainLayout.getConstraints(mImgValue);
		// Lets the path label range from 50 to a preferred 250. The constraints below pin it
		// between its label and the select button, and the button sits at the right border.
		cs.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, 20000));
		mainLayout.putConstraint(SpringLayout.EAST, mBtnSelImg, Spring.minus(sXBase), SpringLayout.EAST, content);
		mainLayout.putConstraint(SpringLayout.WEST, mImgValue, sXSep, SpringLayout.EAST, imgLabel);
		mainLayout.putConstraint(SpringLayout.EAST, mImgValue, Spring.minus(sXSep), SpringLayout.WEST, mBtnSelImg);
		
		//	Size label
		cs = mainLayout.getConstraints(sizeLabel);
		cs.setX(sXBase);
		// Each row starts one vertical separator below the bottom of the previous row.
		cs.setY(Spring.sum(sYSep, Spring.constant((int)rImg.getMaxY())));
		mSizeValue = new JLabel(" ");
		content.add(mSizeValue);
		Rectangle rSize = SpringLayoutHelper.layoutHorizontally(mainLayout, new Component[] { sizeLabel, mSizeValue }, 2, true);
		
		cs = mainLayout.getConstraints(mSizeValue);
		cs.setConstraint(SpringLayout.EAST, Spring.constant(200));
		mainLayout.putConstraint(SpringLayout.WEST, mSizeValue, sXSep, SpringLayout.EAST, sizeLabel);
		mainLayout.putConstraint(SpringLayout.EAST, mSizeValue, Spring.minus(sXBase), SpringLayout.EAST, content);
		
		//	Scale label, mScale text field and extra info
		cs = mainLayout.getConstraints(scaleLabel);
		cs.setX(sXBase);
		cs.setY(Spring.sum(sYSep, Spring.constant((int)rSize.getMaxY())));
		mPixelsNTF = new NumberTextField(new Integer(1));
		// Both fields accept values from 1 upward, in line with the listener's guard on the pixel
		// count.
		mPixelsNTF.setRange(1, Integer.MAX_VALUE);
		mPixelsNTF.setHorizontalAlignment(NumberTextField.CENTER);
		mPixelsNTF.getDocument().addDocumentListener(this);
		mRatioNTF = new NumberTextField(new Integer(1));
		mRatioNTF.setRange(1, Integer.MAX_VALUE);
		mRatioNTF.setHorizontalAlignment(NumberTextField.CENTER);
		mRatioNTF.getDocument().addDocumentListener(this);
		
		content.add(mPixelsNTF);
		content.add(mRatioNTF);
		SpringLayoutHelper.makeSameWidth(mainLayout, new Component[] { mPixelsNTF, mRatioNTF }, 2, 100);
		
		// Both fields start at 1, so the initial scale is 1.
		mScale = mRatioNTF.getValue()/mPixelsNTF.getValue();
		
		JLabel colonLabel = new JLabel(":");
		content.add(colonLabel);
		JLabel ratioLabel = new JLabel(RATIO);
		content.add(ratioLabel);
		Rectangle rScale = SpringLayoutHelper.layoutHorizontally(mainLayout, new Component[] { scaleLabel, mPixelsNTF, colonLabel, mRatioNTF, ratioLabel }, 5, true);
		
		//	Setup the button panel containing buttons, status and such
		SpringLayout subLayout = new SpringLayout();
		JPanel buttonPart = new JPanel(subLayout);
		mDragInfoValue = new JLabel(" ");
		buttonPart.add(mDragInfoValue);
		subLayout.getConstraints(mDragInfoValue).setConstraint(SpringLayout.EAST, Spring.constant(50, 150, Integer.MAX_VALUE));
		mBtnCancel = new JButton(new CancelAction());
		mBtnOK = new JButton(new OKAction());
		buttonPart.add(mBtnCancel);
		buttonPart.add(mBtnOK);
		Rectangle rButton = SpringLayoutHelper.layoutHorizontally(subLayout, new Component[] { mBtnCancel, mBtnOK, mDragInfoValue }, 3, true);
		// Set after the row's x chain, so the buttons' widths, not that chain, hold them at the right edge
		SpringLayoutHelper.makeSameWidth(subLayout, new Component[] { mBtnCancel, mBtnOK }, 2);
		
		//	Button order depends on the platform
		JButton rightBtn = Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnOK;
		JButton leftBtn = Pyro_Manager.isRunningOnOSX ? mBtnOK : mBtnCancel;
		subLayout.putConstraint(SpringLayout.EAST, rightBtn, 0, SpringLayout.EAST, buttonPart);
		subLayout.putConstraint(SpringLayout.EAST, leftBtn, Spring.minus(sXSep), SpringLayout.WEST, rightBtn);
		// The drag-info label fills the space from the panel's left edge up to the left button.
		subLayout.putConstraint(SpringLayout.WEST, mDragInfoValue, 0, SpringLayout.WEST, buttonPart);
		subLayout.putConstraint(SpringLayout.EAST, mDragInfoValue, Spring.minus(sXSep), SpringLayout.WEST, leftBtn);
		
		content.add(buttonPart);
		cs = mainLayout.getConstraints(buttonPart);
		cs.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
		// Fixes the panel height to the laid-out row, so only the image pane stretches vertically.
		cs.setHeight(Spring.constant((int)rButton.getHeight()));
		
		mainLayout.putConstraint(SpringLayout.WEST, buttonPart, sXBase, SpringLayout.WEST, content);
		mainLayout.putConstraint(SpringLayout.EAST, buttonPart, Spring.minus(sXBase), SpringLayout.EAST, content);
		mainLayout.putConstraint(SpringLayout.SOUTH, buttonPart, Spring.minus(sYBase), SpringLayout.SOUTH, content);
		
		//	Add a scroll pane with the resulting background
		mImgDrawer = new ImgDrawer();
		CustomScrollPane mImgPane = new CustomScrollPane(mImgDrawer);
		mImgPane.setBorder(BorderFactory.createLoweredBevelBorder());
		content.add(mImgPane);
		
		cs = mainLayout.getConstraints(mImgPane);
		cs.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
		cs.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 150, Integer.MAX_VALUE));
		mainLayout.putConstraint(SpringLayout.WEST, mImgPane, sXBase, SpringLayout.WEST, content);
		mainLayout.putConstraint(SpringLayout.EAST, mImgPane, Spring.minus(sXBase), SpringLayout.EAST, content);
		// The image pane fills the space between the scale row and the button panel, and it grows
		// with the window.
		mainLayout.putConstraint(SpringLayout.NORTH, mImgPane, Spring.sum(sYSep, Spring.constant((int)rScale.getMaxY())), SpringLayout.NORTH, content);
		mainLayout.putConstraint(SpringLayout.SOUTH, mImgPane, Spring.minus(sYSep), SpringLayout.NORTH, buttonPart);
	}
	
	/**
	 * Created in init; null before then.
	 */
	ImgDrawer mImgDrawer;
	
	public void setVisible(boolean value)
	{
		// Clearing the flag on each show keeps an earlier OK from carrying over to the next use.
		if (value)
			mWasConfirmed = false;
		super.setVisible(value);
	}

	/*	Action selecting the background image	*/
	SelImgAction mSelImgAction;
	/**
	 * Runs once automatically after construction, and again on each press of the select button.
	 */
	class SelImgAction extends BaseAction
	{
		private SelImgAction()
		{
			super(StringConstants.SELECT + "...");
		}
		
		public void actionPerformed(ActionEvent e)
		{
			//	Select a file
	        JFileChooser fc = new JFileChooser();
			File f = null;
			int result = fc.showOpenDialog(null);
			if (result == JFileChooser.APPROVE_OPTION)
				f = fc.getSelectedFile();
			// Cancelling or closing the chooser leaves f null and keeps the current image.
			if (f == null)
				return;
			try
			{
				//	Get image from this file
				QTFile qtf = new QTFile(f);
				GraphicsImporter gi = new GraphicsImporter(qtf);
				GraphicsImporterDrawer gid = new GraphicsImporterDrawer(gi);
				// The display bounds give the pixel size, which is stored and also sizes the image
				// producer.
				QDRect r = gid.getDisplayBounds();
				mImgWidth = r.getWidth();
				mImgHeight = r.getHeight();
				Dimension d = new Dimension(mImgWidth, mImgHeight);
				QTImageProducer qip = new QTImageProducer(gid, d);
				// Toolkit builds an AWT image from the QuickTime producer.
				mBackground = Toolkit.getDefaultToolkit().createImage(qip);
				
				//	mBackground information
				String values[] = new String[3];
				values[0] = Integer.toString(mImgWidth);
				values[1] = Integer.toString(mImgHeight);
				long bytes = f.length();
				NumberFormat nfmt = NumberFormat.getNumberInstance();
				nfmt.setMinimumFractionDigits(0);
				nfmt.setMaximumFractionDigits(1);
				// For example, 1,572,864 bytes is above 1 MiB and shows as 1.5MB, and 2,048 bytes
				// shows as 2KB. Exactly 1,024 bytes is not above 1024, so it shows as 1024B.
				if (bytes > (1024 * 1024))
					values[2] = nfmt.format((double)bytes/(double)(1024 * 1024)) + "MB";
				else if (bytes > 1024)
					values[2] = nfmt.format((double)bytes/(double)1024) + "KB";
				else
					values[2] = Long.toString(bytes) + "B";
				// Width, height and size text fill the SIZEFMT placeholders in that order.
				mSizeValue.setText(se.quamedex.util.ui.StringBuilder.build(SelectBackgroundDialog.SIZEFMT, values));
				mImgValue.setText(f.getAbsolutePath());
				
				// Only reached when every QuickTime call succeeded. On an exception the error is
				// printed and the labels and view keep their earlier content.
				mImgDrawer.showImage(mBackground);
			}
			catch (StdQTException ex) { ex.printStackTrace(); }
			catch (QTException ex) { ex.printStackTrace(); }
		}
	}
	
	class ImgDrawer extends JComponent implements MouseListener, MouseMotionListener
	{
		private ImgDrawer()
		{
			showImage(null);
			addMouseListener(this);
			addMouseMotionListener(this);
		}
		
		private int width, height;
		/**
		 * Read once when the drawer is built; painting uses this snapshot.
		 */
		private Insets insets = getInsets();
		
		private boolean hasmouse;
		private boolean ismeasuring;	//	Toggled by each mouse press
		private Point ptstart, ptcur;
		
		public void mouseClicked(MouseEvent e){}
		public void mouseEntered(MouseEvent e)
		{
			hasmouse = true;
		}
		public void mouseExited(MouseEvent e)
		{
			hasmouse = false;
		}
		public void mousePressed(MouseEvent e)
		{
			hasmouse = true;
			// The first press starts a measurement at the press point. The next press ends it,
			// which leaves the last distance in the label and drops the line at the next repaint.
			ismeasuring = !ismeasuring;
			if (ismeasuring)
			{
				// An existing Point is reused rather than replaced.
				if (ptstart != null)
					ptstart.setLocation(e.getPoint());
				else
					ptstart = new Point(e.getPoint());
			}
		}
		public void mouseReleased(MouseEvent e){}
		public void mouseDragged(MouseEvent e)
		{
			// Dragging takes the same path, so a measurement also tracks the pointer while a
			// button is held.
			mouseMoved(e);
		}
		public void mouseMoved(MouseEvent e)
		{
			// Outside a measurement, movement changes nothing.
			if (!ismeasuring)
				return;
			if (ptcur != null)
				ptcur.setLocation(e.getPoint());
			else
				ptcur = new Point(e.getPoint());
			updateMeasurementInfo();
			repaint();
		}

		/**
		 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
		 */
		public void paintComponent(Graphics g)
		{
			// The drawable area is the component size minus the captured insets.
			int maxh = getHeight()-(insets.top+insets.bottom);
			int maxw = getWidth()-(insets.left+insets.right);
			int offx = insets.left;
			int offy = insets.top;
			Color origc = g.getColor();
			g.setColor(getBackground());
			g.fillRect(insets.left, insets.top, maxw, maxh);

			if (mBackground != null)
			{
				// When the area exceeds the image in either direction, the image is centered and
				// framed in red; an area 600 wide with a 400-wide image gives offx 100.
				if (maxw > width || maxh > height)
				{
					offx = (maxw-width) / 2;
					offy = (maxh-height) / 2;
					// With zero insets, an offset of 0 is bumped to 1, so the frame drawn one
					// pixel outside the image starts at 0 rather than at -1.
					if (offx <= insets.left)
						offx += 1;
					if (offy <= insets.top)
						offy += 1;
					g.setColor(Color.RED);
					g.drawRect(offx-1, offy-1, width+2, height+2);
				}
				// The image is drawn at its own size, so a measured pixel distance equals a
				// distance in image pixels.
				g.drawImage(mBackground, offx, offy, width, height, null);
				// The line uses raw mouse coordinates, which are already in this component's
				// space.
				if (ismeasuring && ptstart != null && ptcur != null)
				{
					g.setColor(Color.RED);
					g.drawLine(ptstart.x, ptstart.y, ptcur.x, ptcur.y);
				}
			}

			g.setColor(origc);
		}
		
		private void showImage(Image background)
		{
			// Without an image, a 25 by 25 placeholder size is used.
			width = background != null ? background.getWidth(null) : 25;
			height = background != null ? background.getHeight(null) : 25;
			//	Set preferred size here
			setPreferredSize(new Dimension(width, height));
			setSize(getWidth()+1, getHeight()+1);	//	Change the size slightly so a new layout pass is triggered
		}
		
		/**
		 * Updates the measurements, requires the pt's que'd in ptstart and ptcur
		 */
		private void updateMeasurementInfo()
		{
			if (ptstart == null || ptcur == null)
				return;
			// The distance is Euclidean and truncated to whole pixels, so (10,10) to (40,50) gives
			// 50. With mScale 2.5 the second value is 50*2.5/1000 = 0.125, shown with up to three
			// decimals.
			double dx = Math.abs(ptstart.x-ptcur.x);
			double dy = Math.abs(ptstart.y-ptcur.y);
			int length = (int)Math.sqrt((dx*dx)+(dy*dy));
			NumberFormat nfmt = NumberFormat.getNumberInstance();
			nfmt.setMinimumFractionDigits(0);
			nfmt.setMaximumFractionDigits(3);
			String values[] = new String[2];
			values[0] = Integer.toString(length);
			values[1] = nfmt.format(length*mScale / 1000d);
			mDragInfoValue.setText(se.quamedex.util.ui.StringBuilder.build(SelectBackgroundDialog.MEASUREFMT, values));
		}
	}

	/*	OK action	*/
	class OKAction extends BaseAction
	{
		private OKAction()
		{
			super(StringConstants.OK);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The flag is set before hiding, because setVisible(false) leaves it alone and
			// getImage reads it afterwards.
			mWasConfirmed = true;
			setVisible(false);
		}
	}
	
	/*	Cancel action	*/
	class CancelAction extends BaseAction
	{
		private CancelAction()
		{
			super(StringConstants.CANCEL);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// mWasConfirmed stays false, so getImage returns null after a cancel.
			setVisible(false);
		}
	}
}
