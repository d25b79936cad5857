/*
 * Presents a print dialog in which the user picks a print service that accepts Printable data and
 * one of the output types a PrintDataProvider offers, then runs a PrinterJob with the chosen
 * settings panel. Construction lays out the printer chooser and the buttons and places the dialog
 * over its owner. show() then takes the provider and the request attributes, derives a PageFormat
 * from them, adds the settings container and makes the dialog visible. The printer panel's
 * computed width is kept so that each settings panel the provider builds matches it. The Print
 * action reads the selected service and the current settings panel, prints, and hides the dialog.
 */
package se.quamedex.util.print;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.EnumSyntax;
import javax.print.attribute.IntegerSyntax;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.TextSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.event.PrintServiceAttributeEvent;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.util.SpringLayoutHelper;

/**
 * Listens to its own printer combo for selection changes and to every listed print service for
 * attribute updates, which it only logs.
 */
public class PrintDialog extends JDialog implements ActionListener, PrintServiceAttributeListener {

	/**
	 * Text Strings
	 */
	private static final String TITLE;
	private static final String CHOOSEPRINTER;
	private static final String PRINTER;
	private static final String LOCATION;
	private static final String STATUS;
	private static final String TYPE;
	private static final String COMMENT;
	private static final String PROPERTIES;
	private static final String PAGERANGE;
	private static final String PAGERANGEALL;
	private static final String PAGERANGERANGE;
	private static final String ORIENTATION;
	private static final String LANDSCAPE;
	private static final String PORTRAIT;
	private static final String COPIES;
	private static final String SETTINGS;
	private static final String OK;
	private static final String CANCEL;
	
	/**
	 * Get the localized text strings from the resource bundle.
	 */
	static {
	    // Looked up once, when the class initializes, with the default locale; a missing bundle or
	    // key throws MissingResourceException at that point, so the class fails to initialize.
	    ResourceBundle rb = ResourceBundle.getBundle("PrintDialogstrings", Locale.getDefault());
	    
	    TITLE = rb.getString("printDialogTitle"); 	    
	    CHOOSEPRINTER = rb.getString("ChoosePrinter");
	    PRINTER = rb.getString("Printer");
	    LOCATION = rb.getString("Location");
	    STATUS = rb.getString("Status");
	    TYPE = rb.getString("Type");
	    COMMENT = rb.getString("Comment");
	    PROPERTIES = rb.getString("Properties");
	    PAGERANGE = rb.getString("PageRange");
	    PAGERANGEALL = rb.getString("All");	    
	    PAGERANGERANGE = rb.getString("Range");
	    ORIENTATION = rb.getString("Orientation");
	    LANDSCAPE = rb.getString("Landscape");
	    PORTRAIT = rb.getString("Portrait");
	    COPIES = rb.getString("Copies");
	    SETTINGS = rb.getString("Settings");	   	    
	    OK = rb.getString("OK");
	    CANCEL = rb.getString("Cancel");	    
    }
	
	/**
	 * Internal variables
	 */
	private JPanel mContentsPanel;
	private JPanel mPrinterPanel; 
	private JComboBox mPrinterCombo;
	
	private JLabel mStatusValue;
	private JLabel mTypeValue;
	private JLabel mLocationValue;
	private JLabel mCommentValue;
	
	private JButton mBtnPrint;
	private JButton mBtnCancel;
	
	/**
	 * Set by show(); setVisible(true) refuses to display the dialog while this is null.
	 */
	private PrintDataProvider mProvider;
	private SettingsContainer mPrintSettingsContainer;
	
	
    /**
     * Request attributes passed to show(); they may be null, in which case PrintAction calls
     * print() without attributes.
     */
    private PrintRequestAttributeSet mAttributes;
    /**
     * Built in show() from the attributes; stays null if show() received no attributes.
     */
    private PageFormat mPageFormat;
    /**
     * Gets the same PageFormat reference as mPageFormat when a printer is picked after show() has
     * run; it is not a separate copy.
     */
    private PageFormat mValidatedPageFormat;
	
	/**
	 * Stays -1 until createPrinterPanel() reads the laid-out panel width; the constructor runs
	 * that through init(), so the width is set before any settings panel is requested.
	 */
	private int mPanelWidth = -1;
	
	/**
     * Construct a modal PrintDialog.
     *
     * @param frame The owner frame, used for positioning the dialog.
	 */
	public PrintDialog(Frame frame) throws HeadlessException {		
		this(frame, true);
	}
	
	/**
     * Construct a PrintDialog.
     *
     * @param frame The owner frame, used for positioning the dialog.
	 * @param modal Display this modal 
	 * @throws HeadlessException
	 */
	public PrintDialog(Frame frame, boolean modal) throws HeadlessException {
		super(frame, modal);
		setTitle(TITLE);
		// init() reads the owner's size and location, so frame must not be null.
		init(frame);
	}
	
	/**
	 * Runs whenever the printer combo fires, including while the combo is filled during
	 * construction; before show() mPageFormat is null, so those calls only create a PrinterJob and
	 * bind it to the chosen service.
	 */
	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource() == mPrinterCombo) {
		    ServiceWrapper sw = (ServiceWrapper) mPrinterCombo.getSelectedItem();
		    // ServiceWrapper rejects a null service, so ps is set whenever a wrapper is selected.
		    PrintService ps = sw.getService();
		    
		    if(ps != null) {
		        try {
		            PrinterJob pj = PrinterJob.getPrinterJob();
		            
		            pj.setPrintService(ps);	    
		            
		            if(mPageFormat != null) {		                
		                PageFormat pf = mPageFormat;
		                
		                mValidatedPageFormat = pf;
		                
		                System.out.println(ps.getName() + ": " + mValidatedPageFormat.getHeight() + " (" 
		                        + mValidatedPageFormat.getImageableHeight() + ") x " + mValidatedPageFormat.getWidth()
		                        + " (" + mValidatedPageFormat.getImageableWidth() + ") ["
		                        + mValidatedPageFormat.getImageableX() + ", " + mValidatedPageFormat.getImageableY() + "]");
		            }
		        } catch(Exception e) {
		            // Checked failures from setPrintService, such as a PrinterException, are
		            // rethrown unchecked because this listener method cannot declare them.
		            throw new RuntimeException(e);
		        }
		    }
		}
	}
	
	/**
	 * Reports the service name, then one line per text, enum or integer attribute in the update;
	 * attributes of any other syntax are skipped.
	 */
	public void attributeUpdate(PrintServiceAttributeEvent evt) {
	    PrintServiceAttributeSet psas = evt.getAttributes();
	    
	    if(psas != null) {
	        Attribute [] a = psas.toArray();
	        
	        if(a != null) {
        	    System.out.println("Print Service Update: " + evt.getPrintService().getName());
	        	for(int i = 0; i < a.length; i++) {
	        	    if(a[i] instanceof TextSyntax) {
	        	        TextSyntax ts = (TextSyntax) a[i];
	        	        
	        	        System.out.println(ts.getClass().getName() + " = " + ts.getValue());
	        	    } else if (a[i] instanceof EnumSyntax) {
	        	        EnumSyntax es = (EnumSyntax) a[i];
	        	        
	        	        System.out.println(es.getClass().getName() + " = " + es.getValue());
	        	    } else if (a[i] instanceof IntegerSyntax) {
	        	        IntegerSyntax is = (IntegerSyntax) a[i];
	        	        
	        	        // Prints the Class object rather than its name, so these lines carry a
	        	        // "class " prefix.
	        	        System.out.println(is.getClass() + " = " + is.getValue());
	        	    }
	        	}	        	
	        }
	    }
	}
	
	/**
	 * For a modal dialog the final setVisible(true) blocks until the Print or Cancel action hides
	 * the dialog. Each call adds a new settings container to the content pane.
	 */
	public void show(PrintDataProvider dp, PrintRequestAttributeSet attributes) {	    
	    mProvider = dp;
	    mAttributes = attributes;	    
	    
	    if(mAttributes != null) {	        
	        Attribute [] a = mAttributes.toArray();
	        
	        if(a != null) {
	            // A fresh PageFormat replaces any earlier one whenever attributes are given, even
	            // if none of them is an orientation or media attribute; with null attributes the
	            // previous one is kept.
	            mPageFormat = new PageFormat();
	            
	            for(int i = 0; i < a.length; i++) {
	                System.out.println("Attribute " + (i + 1) + ":\n\t" + 
	                        a[i].getCategory().getName() + "\n\t\t" +
	                        a[i].getClass().getName());
	                
	                // Maps the three requested orientations onto PageFormat constants; any other
	                // value leaves the default orientation.
	                if(a[i] instanceof OrientationRequested) {
	                    OrientationRequested or = (OrientationRequested) a[i];
	                    
	                    if(or.equals(OrientationRequested.PORTRAIT)) {
	                        mPageFormat.setOrientation(PageFormat.PORTRAIT);
	                    } else if(or.equals(OrientationRequested.LANDSCAPE)) {
	                        mPageFormat.setOrientation(PageFormat.LANDSCAPE);
	                    } else if(or.equals(OrientationRequested.REVERSE_LANDSCAPE)) {
	                        mPageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
	                    }
	                } else if(a[i] instanceof MediaSizeName) {
	                    // getMediaSizeForName returns null for a name with no registered size, and
	                    // the step is then skipped.
	                    MediaSize ms = MediaSize.getMediaSizeForName((MediaSizeName) a[i]);
	                    
	                    if(ms != null) {
	                        System.out.println("MediaSize " + ms.getName() + ": " + ms.getX(MediaSize.INCH) * 72.0 + " x " + ms.getY(MediaSize.INCH) * 72.0);
	                        // Paper measures in points of 1/72 inch, so the inch dimensions are
	                        // scaled by 72. For example, ISO A4 at about 8.27 by 11.69 inches
	                        // gives about 595 by 842 points.
	                        mPageFormat.getPaper().setSize(ms.getX(MediaSize.INCH) * 72.0, ms.getY(MediaSize.INCH) * 72.0);
	                    }
	                } else if(a[i] instanceof MediaPrintableArea) {
	                    MediaPrintableArea mpa = (MediaPrintableArea) a[i];
	                    // The array holds x, y, width and height in inches, in that order; each
	                    // value is scaled to points in the same way, so a 0.5 inch margin becomes
	                    // an origin of 36.
	                    float [] fa = mpa.getPrintableArea(MediaSize.INCH);

	                    System.out.println("X, Y, W, H: " + fa[0] * 72.0 + ", " 
	                            + fa[1] * 72.0 + ", " + fa[2] * 72.0 + ", " + fa[3] * 72.0);
	                    mPageFormat.getPaper().setImageableArea(fa[0] * 72.0, fa[1] * 72.0, fa[2] * 72.0, fa[3] * 72.0);
	                }
	            }
	        }
	    }
	    
		// The container reads mPanelWidth, which was set during construction, so its panels match
		// the printer panel's width.
		mPrintSettingsContainer = new SettingsContainer(this, mProvider);
		
		getContentPane().add(mPrintSettingsContainer, BorderLayout.CENTER);
		// Packs again so the dialog grows to fit the settings container before it appears.
		pack();
		setVisible(true);
	}
	
	/**
	 * Override the setVisible(boolean) to force show() to be used instead in order to
	 * ensure that a PrintDataProvider has been set.
	 */
    public void setVisible(boolean b) {
        // Only showing is guarded; hiding always goes through, which the Print and Cancel actions
        // rely on.
        if((b == true)) {
	        if(mProvider == null) {
	            throw new NullPointerException("null dataprovider or failure to use show(PrintDataProvider) in PrintDialog!");
	        }
	    }
	    super.setVisible(b);
	}
	
	/**
	 * Builds the dialog contents and positions the dialog relative to the owner frame.
	 */	
	private void init(Frame owner) {
	    // The content pane is the root panel: the printer chooser sits at NORTH and the buttons at
	    // SOUTH, and show() later fills CENTER.
	    mContentsPanel = (JPanel) this.getContentPane();
	    mContentsPanel.setLayout(new BorderLayout(6, 6));
	    mPrinterPanel = createPrinterPanel();
	    mContentsPanel.add(mPrinterPanel,BorderLayout.NORTH);
	    mContentsPanel.add(createButtonPanel(), BorderLayout.SOUTH);
	    
		// Packing first gives the real dialog size that the position arithmetic below needs.
		pack();
		setResizable(false);
		
		Dimension dim = this.getSize();
		
		int w = (int) dim.getWidth();
		int h = (int) dim.getHeight();
		
		owner.getSize(dim);

		// Centres the dialog horizontally and puts it one third of the way down the leftover
		// height. For example, an 800 by 600 owner at (100, 50) with a 400 by 300 dialog gives x =
		// 200 + 100 = 300 and y = 100 + 50 = 150.
		int x = (int)((dim.getWidth() - w) / 2);
		int y = (int)((dim.getHeight() - h) / 3);

		Point pos = owner.getLocation();
		
		x = x + (int)pos.getX();
		y = y + (int)pos.getY();
		
		Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Only a start position at or beyond the screen width is moved, to screen width minus
		// dialog width. For example, a 1280 wide screen, x of 1300 and w of 400 give 880; the
		// vertical check works the same way.
		if(x >= scrDim.getWidth()) {
		    x = (int) (scrDim.getWidth() - w);
		}
		
		if(y >= scrDim.getHeight()) {
		    y = (int) (scrDim.getHeight() - h);
		}
		
		setBounds(x, y, w, h);
	}
	
	private JPanel createButtonPanel() {
	    SpringLayout layout = new SpringLayout();
	    JPanel panel = new JPanel(layout);
	    
	    mBtnCancel = new JButton(new CancelAction());
	    panel.add(mBtnCancel);	    
	    
	    mBtnPrint = new JButton(new PrintAction());
	    panel.add(mBtnPrint);
	    
	    SpringLayoutHelper.makeSameWidth(layout, new Component [] {mBtnCancel, mBtnPrint}, 2);
	    
	    //Place Ok and Cancel buttons based on platform 
	    boolean onMac = System.getProperty("os.name").indexOf("Mac OS X") != -1;	    
	    // On Mac OS X the two variables swap, so the Print button takes the rightmost slot there
	    // and Cancel takes it elsewhere; "ok" and "cancel" name the left and right slots, not the
	    // actions.
	    JButton ok = onMac ? mBtnCancel : mBtnPrint;
	    JButton cancel = onMac ? mBtnPrint : mBtnCancel;
	    
	    // The right slot is pinned to the panel's east edge and the left slot to the right slot's
	    // west edge, so the pair stays right-aligned.
	    layout.putConstraint(SpringLayout.EAST, cancel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
	    
	    layout.putConstraint(SpringLayout.EAST, ok, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, cancel);
	    
	    // Makes the panel's height the Print button's height plus the vertical border spring.
	    layout.getConstraints(panel).setConstraint(SpringLayout.SOUTH, 
	            Spring.sum(layout.getConstraints(mBtnPrint).getHeight(), 
	                    SpringLayoutHelper.VERTBORDERSPRING));
	    
	    return panel;
	}
	
	/**
	 * Builds the chooser as four rows, each starting 6 pixels below the previous row's bottom. The
	 * value labels start as a single space so each row gets a text height from the beginning.
	 */
	private JPanel createPrinterPanel() {
	    SpringLayout layout = new SpringLayout();
	    JPanel panel = new JPanel(layout);
	    
	    //Layout Default Printer information
	    // Printer: [Combo]         ([properties button])
	    // Type: [value]  Status:   [value]
	    // Location: [value] 
	    // Comment: [value]
	    
	    JLabel lP = new JLabel(PRINTER + " :");
	    panel.add(lP);
	    
	    JLabel lS = new JLabel(STATUS + " :");
	    mStatusValue = new JLabel(" ");
	    
	    panel.add(lS);
	    panel.add(mStatusValue);
	    
	    JLabel lT = new JLabel(TYPE + " :");
	    mTypeValue = new JLabel(" ");
	    
	    panel.add(lT);
	    panel.add(mTypeValue);
	    
	    JLabel lL = new JLabel(LOCATION + " :");
	    mLocationValue = new JLabel(" ");
	    
	    panel.add(lL);
	    panel.add(mLocationValue);
	    
	    JLabel lC = new JLabel(COMMENT + " :");
	    mCommentValue = new JLabel(" ");
	    
	    panel.add(lC);
	    panel.add(mCommentValue);
	    
	    mPrinterCombo = new JComboBox();
	    mPrinterCombo.setEditable(false);
	    // The listener is attached before the combo is filled, so the initial selection already
	    // reaches actionPerformed.
	    mPrinterCombo.addActionListener(this);
	    
	    // Only services able to take Printable data are listed; finding none disables the combo.
	    PrintService psA[] = PrintServiceLookup.lookupPrintServices(
	            DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
	    PrintService dPs = PrintServiceLookup.lookupDefaultPrintService();	    	    
	    
	    if(psA != null && psA.length > 0) {
	        int defaultIndex = 0;
	        
	        mPrinterCombo.removeAllItems();
    	    for(int i = 0; i < psA.length; i++) {
    	    	// The default service is matched by object identity; if no listed instance is that
    	    	// object, no entry is flagged and index 0 is selected.
    	    	if(psA[i] != dPs) {
    	    		mPrinterCombo.addItem(new ServiceWrapper(psA[i]));
    	    	} else {
    	    		mPrinterCombo.addItem(new ServiceWrapper(psA[i], true));
    	    		defaultIndex = i;
    	    	}
    	    	
    	    	// Every listed service reports attribute changes to attributeUpdate for as long as
    	    	// it holds this dialog as a listener.
    	    	psA[i].addPrintServiceAttributeListener(this);
    	    }
    	    // Setting the index fires actionPerformed for the chosen printer; with no default
    	    // found the first entry is selected.
    	    mPrinterCombo.setSelectedIndex(defaultIndex);
	    } else {
	        mPrinterCombo.setEnabled(false);
	    }
	    panel.add(mPrinterCombo);
	    
	    JButton propBtn = new JButton(PROPERTIES);
	    panel.add(propBtn);
            
	    //stretch printer combo box to compensate for min width of properties button   
	    layout.getConstraints(mPrinterCombo).setWidth(Spring.sum(Spring.constant(300), Spring.minus(layout.getConstraints(propBtn).getWidth())));
	    
	    //Make all labels the same width         
	    SpringLayoutHelper.makeSameWidth(layout, 
	            new Component [] {lP, lS, lT, lL, lC}, 5);
	    
	    //Calculate layout of first line once the min width of the Printer label is known
	    layout.getConstraints(lP).setX(SpringLayoutHelper.HORZBORDERSPRING);
	    
	    Rectangle r0;
	    
	    // The returned rectangle bounds the laid-out row; its maximum y places the next row.
	    r0 = SpringLayoutHelper.layoutHorizontally(layout, new Component [] {lP, mPrinterCombo, propBtn}, 3, true);
	    
	    //Calculate the width for the location and comment value items so they occupy the space between col of printerCombo and properties btn.
	    Spring gap = Spring.sum(layout.getConstraints(propBtn).getConstraint(SpringLayout.EAST), 
	            Spring.minus(layout.getConstraints(mPrinterCombo).getX()));
	    
	    // gap runs from the combo's left edge to the button's right edge, so the location and
	    // comment values span the same column as the combo and the button together.
	    layout.getConstraints(mLocationValue).setWidth(gap);
	    
	    layout.getConstraints(mCommentValue).setWidth(gap);
	    
	    //Layout Type and status labels with values that will split the gap from printercombo to properties btn
	    gap = Spring.sum(gap, Spring.minus(layout.getConstraints(lS).getWidth()));
	    // The type and status values share what remains of that column after the status label and
	    // two horizontal spaces. For example, a 320 gap, a 60 pixel label and a spacing of 5 leave
	    // 250, or 125 each.
	    gap = Spring.sum(gap, SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, -2));
	    
	    // gap.getValue() yields an int evaluated now, so the split width is fixed here and does
	    // not follow later spring changes.
	    SpringLayoutHelper.makeSameWidth(layout, new Component [] {mTypeValue,mStatusValue}, 2, gap.getValue() / 2);
	    
	    SpringLayout.Constraints c0 = layout.getConstraints(lT);
	    c0.setX(SpringLayoutHelper.HORZBORDERSPRING); //lT
	    // Each row's y is a constant 6 pixels below the bottom of the previous row as computed at
	    // this point.
	    c0.setY(Spring.constant((int)(r0.getMaxY() + 6.0)));
	    
	    r0 = SpringLayoutHelper.layoutHorizontally(layout, new Component [] {lT, mTypeValue, lS, mStatusValue}, 4, true);
	    
	    //Layout location and value Aligned with value above it
	    c0 = layout.getConstraints(lL);
	    c0.setX(SpringLayoutHelper.HORZBORDERSPRING);
	    c0.setY(Spring.constant((int)(r0.getMaxY() + 6.0)));
	    
	    r0 = SpringLayoutHelper.layoutHorizontally(layout, new Component [] {lL,mLocationValue}, 2, true);
	    
	    //Layout Comment and Value Aligned with Items Above it
	    c0 = layout.getConstraints(lC);
	    c0.setX(SpringLayoutHelper.HORZBORDERSPRING);
	    c0.setY(Spring.constant((int)(r0.getMaxY() + 6.0)));
	    
	    r0 = SpringLayoutHelper.layoutHorizontally(layout, new Component [] {lC,mCommentValue}, 2, true);
	    
	    c0 = layout.getConstraints(panel);	    
	    // The panel's height ends 6 pixels below the comment row, and its width reaches the
	    // properties button's right edge plus the border.
	    c0.setConstraint(SpringLayout.SOUTH, Spring.constant((int)(r0.getMaxY() + 6.0)));
	    
	    c0.setConstraint(SpringLayout.EAST, Spring.sum(layout.getConstraints(propBtn).getConstraint(SpringLayout.EAST), 
	            SpringLayoutHelper.HORZBORDERSPRING));
	    
	    // This value becomes mPanelWidth and is passed to the provider for every settings panel.
	    mPanelWidth = c0.getConstraint(SpringLayout.EAST).getValue();
	    
	    panel.setBorder(BorderFactory.createCompoundBorder( 
	            BorderFactory.createEmptyBorder(6, 6, 0, 6),	            
	            BorderFactory.createTitledBorder(CHOOSEPRINTER + " : ")));
	    return panel;
	}
	
	/**
	 * This class is used to wrap PrintService objects in a Sub Class in order
	 * to show a nicely named choice to the user rather than the full name of
	 * created by PrintService.toString().
	 */
	protected class ServiceWrapper {
	    private PrintService mService;
	    private boolean mDefault;
	    
	    protected ServiceWrapper(PrintService service) {
	        this(service, false);
	    }
	    
	    /**
	     * Rejecting null here lets callers use getService() without checking for null.
	     */
	    protected ServiceWrapper(PrintService service, boolean b) {
	        if(service == null) {
	            throw new NullPointerException("A null PrintService was encountered in ServiceWrapper.");
	        }
	        mService = service;
	        mDefault = b;
	    }
	    
	    public PrintService getService() {
	        return mService;
	    }
	    
	    public boolean isDefault() {
	        return mDefault;
	    }
	    
	    /**
	     * The combo shows the service's name.
	     */
	    public String toString() {
	        return mService.getName();
	    }
	}
	
	/**
	 * This panel handles swapping mCurrentPanel upon the
	 * user's choice if there are more than one output type
	 * associated with the PrintDataProvider.  In case of only one output type
	 * no combo is created, and only a single panel is shown.
	 */
	protected class SettingsContainer extends JPanel implements ActionListener {	   	    
	    /**
	     * Stays null when the provider has one output type or none.
	     */
	    JComboBox mOutputSelectorCB;
	    PrintDataProvider mProvider;
	    PrintDialog mParent;
	    PrintSettingsPanel mCurrentPanel;	 
	    
	    /**
	     * Creates a SettingsContainer that presents the user with a choice
	     * of output PrintSettingsPanels when applicable.
	     */
	    protected SettingsContainer(PrintDialog d, PrintDataProvider p) {
	        mParent = d;
	        mProvider = p;
	        init();
	    }
	    
	    /**
	     * Handles the combo box callback..
	     */
	    public void actionPerformed(ActionEvent ae) {	        
	        if(ae.getSource() == mOutputSelectorCB) {	            
	            CBItem cbi = (CBItem) mOutputSelectorCB.getSelectedItem();	    
	            
	            if(cbi != null) {
		            // The provider supplies the panel for the chosen index at the printer panel's
		            // width; pack() then resizes the dialog to fit it.
		            setCurrentPanel(mProvider.getPrintSettingsPanel(cbi.getIndex(), mPanelWidth));	        
		            mParent.pack();
	            }
	        }
	    }
	    
	    /**
	     * Initialize internal data tructures and create visual components
	     */
	    private void init() {
	        setLayout(new BorderLayout(6, 6));
	        
	        int numOutputTypes = mProvider.getNumOutputTypes();
	        
	        // With one output type, or even zero, no selector is built and panel 0 is requested
	        // directly.
	        if(numOutputTypes > 1) {
	            int initInd = 0;
	            
	            //Create content pane for combo:
	            JPanel pan = new JPanel(new BorderLayout());	            
	            
	            mOutputSelectorCB = new JComboBox();
	            String [] headers = new String[numOutputTypes];
	            int [] indices = new int[numOutputTypes];
	            // If the default type is not in 0 to n-1, initInd stays 0 and the first type is
	            // selected.
	            int defaultOutput = mProvider.getDefaultOutputType();
	            
	            for(int i = 0; i < numOutputTypes; i++) {
	                headers[i] = mProvider.getOutputHeader(i);
	                // indices[i] always equals i, so each item's index is its position in the
	                // combo.
	                indices[i] = i;
	            } 
	            
	            for(int i = 0; i < numOutputTypes; i++) {
	                mOutputSelectorCB.addItem(new CBItem(indices[i], headers[i]));
	                
	                if(indices[i] == defaultOutput) {
	                    initInd = i;
	                }
	            }
	            pan.add(mOutputSelectorCB, BorderLayout.WEST);
	            
	            add(pan, BorderLayout.NORTH);
	            
	            // The listener is added after the items, so filling the combo requests no panels;
	            // the setSelectedIndex call that follows fires the action event that installs the
	            // first panel.
	            mOutputSelectorCB.addActionListener(this);
	            mOutputSelectorCB.setSelectedIndex(initInd);
	        } else {
	            setCurrentPanel(mProvider.getPrintSettingsPanel(0, mPanelWidth));
	        }
	        
	        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6), BorderFactory.createTitledBorder(SETTINGS + " : ")));
	    }
	    
	    public PrintSettingsPanel getCurrentPanel() {
	    	return mCurrentPanel;
	    }
	    
	    public void setCurrentPanel(PrintSettingsPanel panel) {
	        // Adding to BorderLayout.CENTER replaces only the layout slot while the old panel
	        // stays a child of this container, so it is hidden to keep it off screen; a panel that
	        // is added again is left visible.
	        if(mCurrentPanel != null && mCurrentPanel != panel) {
	            mCurrentPanel.setVisible(false);
	        }
	            
	        mCurrentPanel = panel;
	        add(mCurrentPanel, BorderLayout.CENTER);
	    }
	    
	    /**
	     * Combo box item for choosing between output types.
	     */
	    protected class CBItem {
	        private int mIndex;
	        private String mTitle;  	        
	        
	        protected CBItem(int i, String s) {
	            mIndex = i;
	            mTitle = s;	            
	        }
	        
	        protected int getIndex() {
	            return mIndex;
	        }	        
	        	        
	        protected String getTitle() {
	            return mTitle;
	        }
	                
	        public String toString() {
	            return getTitle();
	        }	        	       	        
	    }
	}
		
	protected class PrintAction extends AbstractAction {
	    protected PrintAction() {
	        super(OK);
	    }
	    
		public void actionPerformed(ActionEvent ae) {
		   // sw is null when no service is listed, and the dialog then only hides without
		   // printing.
		   ServiceWrapper sw = (ServiceWrapper) mPrinterCombo.getSelectedItem();
		   
		   if(sw != null) {
			   PrintService ps = sw.getService();
			   
			   if(ps != null) {
		           PrinterJob pj = PrinterJob.getPrinterJob();
		           
		           if(pj != null) {
    				   try {
    					   pj.setPrintService(ps);
    					   
    					   // The current settings panel serves as both the Pageable and the
    					   // Printable for the job.
    					   pj.setPageable(mPrintSettingsContainer.getCurrentPanel());					   
    					   pj.setPrintable(mPrintSettingsContainer.getCurrentPanel());
    					   
    					   // The attributes given to show(), if any, go to the job with the
    					   // request.
    					   if(mAttributes != null) {
    					       pj.print(mAttributes);
    					   } else {
    					       pj.print();
    					   }
    				   } catch (Exception e) {
    					   // The exception is rethrown unchecked, so setVisible(false) below is
    					   // skipped and a failed print leaves the dialog open.
    					   throw new RuntimeException(e);
    				   }
		           }
			   }
		   }
		   
		   // Hiding a modal dialog lets the pending show() call return to its caller.
		   setVisible(false);
		}
	}
	
	protected class CancelAction extends AbstractAction {
	    protected CancelAction() {
	        super(CANCEL);
	    }
	    
		/**
		 * Hides without printing; for a modal dialog show() then returns.
		 */
		public void actionPerformed(ActionEvent ae) {
			setVisible(false);
		}		
	}
	
	
}
