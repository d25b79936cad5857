/*
 * Shows and edits one event in a window: name, location, type, status, start and end, a budget tab
 * with staff and cost tables, and notes. initFromEvent copies the event into the widgets and into
 * private staff and expense lists, and the user edits those copies. commitToEvent writes the form
 * back onto an event object, which doSave and doSaveAs send to the connection's events handler.
 * recalculateProfit keeps the staff sum, cost sum and margin fields in step whenever the budget
 * text, a staff value or a cost value changes. Unsaved state is the mIsDirty flag set by table and
 * dialog edits, plus a field-by-field comparison in isDirty, and closing asks to save when either
 * shows a change.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.event.EventExpense;
import se.quamedex.pyromgr.client.event.EventExpenseInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventStaffInterface;
import se.quamedex.pyromgr.client.event.PMEventType;
import se.quamedex.pyromgr.client.event.EventTypeInterface;
import se.quamedex.pyromgr.client.event.EventViewInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerListener;
import se.quamedex.pyromgr.client.event.PMEvent;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.ui.SelectLocationDialog;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.DateTextField;
import se.quamedex.util.ui.NumberTextField;
import se.quamedex.util.ui.TimeTextField;

/**
 * Acts as its own listener for the buttons, the all-day box and the budget field's document. It
 * registers with the events handler in init, so eventChanged and eventTypeChanged reach it until
 * doClose removes it.
 */
public class EventView extends PMFrame implements ActionListener, DocumentListener, EventViewInterface,
		EventsHandlerListener
{
	/* General: */
	private static String		ALLDAY = null;
	private static String		ENDS = null;
	private static String		STARTS = null;
	private static String		STATUS = null;
	private static String		TENTATIVE = null;
	private static String		CONFIRMED = null;
	private static String		CANCELED = null;
	private static String		GENERAL = null;
	private static String		EQUIPMENT = null;
	private static String		BUDGET = null;
	private static String		MARGIN = null;
	private static String		FIREWORKS = null;
	/* Fireworks: */
	private static String		LENGTH = null;
	private static String		PRICE = null;
	/* End fw */
	private static String		STAFF = null;
	private static String		SALARIES = null;
	private static String		RESPONSIBLE = null;
	private static String		REMUNERATION = null;
	private static String		ALLOWANCE = null;
	private static String		COSTS = null;
	private static String		AMT = null;
	private static String		EXPENSE = null;
	private static String		TOTAL = null;
	private static String		INCLUDED = null;
	private static String		SUM = null;
	private static String		SAVEEVTTITLE = null;
	private static String		DELETEEVENT = null;
	private static String		CONFDELEVENTFMT		= null;
	private static String		CONFDELEVENTTITLE	= null;

	/**
	 * Loads the event labels once, when the class is initialized. A missing key makes getString
	 * throw MissingResourceException, so class initialization fails and no view can open.
	 */
	static
	{
		ResourceBundle	rb = ResourceBundle.getBundle("EventStrings",
													  Preferences.getUserLocale());

		ALLDAY = rb.getString("allday");
		ENDS = rb.getString("ends");
		STARTS = rb.getString("starts");
		STATUS = rb.getString("status");
		TENTATIVE = rb.getString("tentative");
		CONFIRMED = rb.getString("confirmed");
		CANCELED = rb.getString("canceled");
		GENERAL = rb.getString("general");
		EQUIPMENT = rb.getString("equipment");
		BUDGET = rb.getString("budget");
		MARGIN = rb.getString("margin");
		FIREWORKS = rb.getString("fireworks");
		STAFF = rb.getString("staff");
		COSTS = rb.getString("costs");
		SALARIES = rb.getString("salaries");
		RESPONSIBLE = rb.getString("incharge");
		REMUNERATION = rb.getString("remuneration");
		ALLOWANCE = rb.getString("allowance");
		AMT = rb.getString("amountshort");
		EXPENSE = rb.getString("expense");
		TOTAL = rb.getString("total");
		INCLUDED = rb.getString("included");
		SUM = rb.getString("sum");
		SAVEEVTTITLE = rb.getString("saveeventas");
		DELETEEVENT = rb.getString("deleteEvent");
		CONFDELEVENTFMT		= rb.getString("confirmDeleteEventFmt");
		CONFDELEVENTTITLE	= rb.getString("confirmDeleteEventTitle");
	}

	/**
	 * LENGTH and PRICE come from the separate FireworkStrings bundle and serve as column titles in
	 * the fireworks and cost tables.
	 */
	static
	{
		ResourceBundle	rb = ResourceBundle.getBundle("FireworkStrings",
													  Preferences.getUserLocale());
		LENGTH	= rb.getString("fireBrowserDuration");
		PRICE	= rb.getString("fireBrowserPrice");
	}

	/**
	 * Shared by the cost and staff table models to render amounts. Static initializers run in
	 * source order, so this field exists before the block below configures it.
	 */
	private static final NumberFormat	PRICEFORMAT = NumberFormat.getNumberInstance(Preferences.
																					 getUserLocale());

	/**
	 * Allows up to two decimals, forces none, and keeps at least one integer digit. So 3 renders
	 * as 3, 12.5 as 12.5, 0.456 as 0.46 and 0.5 as 0.5.
	 */
	static
	{
		PRICEFORMAT.setMaximumFractionDigits(2);
		PRICEFORMAT.setMinimumFractionDigits(0);
		PRICEFORMAT.setMinimumIntegerDigits(1);
	}

	/**
	 * Set once per instance in the constructor from the bundle. setTitle calls append the event
	 * name to it.
	 */
	private final String				WINDOWTITLE;

	private ServerConnectionInterface	mConnection;
	/**
	 * The event this window shows. It is never null after construction, because a missing one is
	 * replaced by a new PMEvent. isDirty compares the widgets against it.
	 */
	private EventInterface				mEvent;

	/* Upper Content: */
	private JTextField					mNameTF;
	private JLabel						mLocationLabel;
	/**
	 * The chosen location, held apart from its label so commitToEvent and isDirty can use the
	 * object itself. null means no location.
	 */
	private LocationInterface			mLocation;
	/**
	 * Index 0 holds an empty string meaning no type. Later entries are the handler's event types,
	 * in its order.
	 */
	private JComboBox					mTypeCB;
	/**
	 * The item order is the status code: commitToEvent stores the selected index and initFromEvent
	 * selects by the stored value. Reordering the three items therefore changes what stored
	 * statuses mean.
	 */
	private JComboBox					mStatusCB;
	private JButton						mBtnSelLoc;
	private JButton						mBtnAddType;
	private DateTextField				mStartDateTF;
	private DateTextField				mEndDateTF;
	private TimeTextField				mStartTimeTF;
	private TimeTextField				mEndTimeTF;
	private JCheckBox					mAllDayChkBox;

	/*	Tabbed pane: */
	private JTabbedPane					mTabPane;

	/*		Budget: */
    private NumberTextField			mTotBudgetNTF;
    private NumberTextField			mStaffSumNTF;
    private NumberTextField			mResultNTF;
    private NumberTextField			mResultPercentNTF;
    private FireworksTable			mFireworksTable;
    private JButton					mBtnAddFirework;
	private StaffTable				mStaffTable;
	private JButton						mBtnAddEmployee;
	private CostsTable				mCostsTable;
	private NumberTextField			mTotCostsNTF;
	private JButton					mBtnAddCost;

	/**
	 * Working copies of the event's expenses and staff. The tables edit these in place and
	 * commitToEvent copies them onto an event. Several paths lock a list while reading or changing
	 * it.
	 */
	private ArrayList<EventExpenseInterface>	mEventExpenses;
	private ArrayList<EventStaffInterface>	mEventStaff;

	/*		Notes: */
	private JTextPane					mNotesPane;

	/*	Bottom: */
	private JButton						mBtnClose;
    private JButton						mBtnDelete;

	/**
	 * Set by edits that isDirty cannot detect by comparing fields, such as staff and cost table
	 * changes and the staff selector. Only doSave clears it.
	 */
	private boolean						mIsDirty;
	/**
	 * True while a close can still be cancelled. windowClosing sets it to false, after which the
	 * save prompt offers only yes and no.
	 */
	private boolean						mCanAbortClose = true;

	/**
	 * Opens the view on a fresh, unnamed event.
	 */
	protected EventView(ServerConnectionInterface sci)
	{
		this(sci, null);
	}

	protected EventView(ServerConnectionInterface sci, EventInterface ei)
	{
		ResourceBundle	rb = ResourceBundle.getBundle("EventStrings",
													  Preferences.getUserLocale());
		WINDOWTITLE = rb.getString("eventViewTitle");
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));

		mConnection = sci;

		// A null event yields a new PMEvent, so mEvent is never null from here on.
		mEvent = (ei != null ? ei : new PMEvent());

		// An empty name is replaced with the unnamed placeholder before it goes into the title.
		if (mEvent.getName().length() == 0)
		{
			mEvent.setName(StringConstants.UNNAMEDLC);
		}
		setTitle(WINDOWTITLE + " - " + mEvent.getName());
		// Links the event back to this view; doClose clears the link again.
		mEvent.setParentView(this);

		// Both lists must exist before init builds the tables that read them.
		mEventStaff = new ArrayList<EventStaffInterface>(10);
		mEventExpenses = new ArrayList<EventExpenseInterface>(10);

		mIsDirty = false;

		// init creates every widget, including the budget, table and notes fields that the tab
		// panels create. initFromEvent can therefore only run after it. init also blocks until the
		// events handler reports it is initialized.
		init();
		pack();
		// With no event given, the widgets keep init's defaults; the fresh PMEvent is not loaded
		// into them.
		if (ei != null)
		{
			initFromEvent(ei);
		}

		// Print attributes are set only when none exist yet: a named job, ISO A4 paper and
		// portrait orientation.
		if (getDefaultPrintAttributes() == null)
		{
			PrintRequestAttributeSet	praSet = new HashPrintRequestAttributeSet();
			praSet.add(new JobName("Pyro Manager Print Job", Preferences.getUserLocale()));
			praSet.add(MediaSizeName.ISO_A4);
			praSet.add(OrientationRequested.PORTRAIT);
			setDefaultPrintAttributes(praSet);
		}

		// Fixes the window at 600 by 650, replacing the size that pack computed.
		setSize(600, 650);

	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		ActionListener
	//
	///////////////////////////////////////////////////////////////////////////

	public void actionPerformed(final ActionEvent ae)
	{
		// Each branch dispatches on the event source. The all-day box disables both time fields
		// while checked, and commitToEvent and isDirty then ignore their values.
		if (ae.getSource() == mAllDayChkBox)
		{
			mStartTimeTF.setEnabled(!mAllDayChkBox.isSelected());
			mEndTimeTF.setEnabled(!mAllDayChkBox.isSelected());
		}
		else if (ae.getSource() == mBtnAddType)
		{
			AddEventTypeDialog	ad = new AddEventTypeDialog(this);
			ad.setVisible(true);

			String	name = ad.getName();
			// The name is read right after setVisible returns; a null or empty name adds nothing.
			if ((name != null) && (name.length() > 0))
			{
				// Key 0 marks the type as new for the handler. This method does not add it to the
				// combo itself; eventTypeChanged rebuilds that list.
				PMEventType	et = new PMEventType(0, name);
				mConnection.getEventsHandler().commit(et);
			}
		}
		else if (ae.getSource() == mBtnAddEmployee)
		{
			EventStaffSelectorDialog	ad = new EventStaffSelectorDialog(this);
			ad.setVisible(true);
			List<EventStaffInterface>	temp = ad.getSelection();
			// A null selection leaves the staff list unchanged. Any other result replaces the
			// whole list rather than appending to it.
			if (temp != null)
			{
				mEventStaff.clear();
				mEventStaff.addAll(temp);
				mStaffTable.refresh();
				mIsDirty = true;
			}
		}
		else if (ae.getSource() == mBtnAddCost)
		{
			// Creates a blank expense with key 0 and appends it under the list's lock. The table
			// is then redrawn with the extra row.
			EventExpense	ee = new EventExpense(0);
			synchronized (mEventExpenses)
			{
				mEventExpenses.add(ee);
			}
			mCostsTable.refresh();
			mIsDirty = true;
		}
		else if (ae.getSource() == mBtnClose)
		{
			doClose();
		}
		else if (ae.getSource() == mBtnDelete)
		{
			EventInterface	evt = getEvent();
			if (evt != null)
			{
				// The confirmation text fills the format with the event name, and only Yes goes on
				// to delete.
				if (JOptionPane.showConfirmDialog(this,
												  se.quamedex.util.ui.StringBuilder.build(CONFDELEVENTFMT,
																					  evt.getName()),
												  CONFDELEVENTTITLE,
												  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					// The event is flagged deleted and committed, then the window closes.
					// shouldCloseWindow skips its save prompt for a deleted event.
					evt.setDeleted(true);
					getConnection().getEventsHandler().commit(evt);
					doClose();
				}
			}
		}
		else if (ae.getSource() == mBtnSelLoc)
		{
			SelectLocationDialog	sld = new SelectLocationDialog(mConnection.getLocationsHandler());
			sld.setVisible(true);
			LocationInterface		loc = sld.getSelection();
			// Nothing changes when no location is chosen or the same object is chosen again.
			// isDirty notices a change by comparing mLocation with the event's location.
			if ((loc != null) && (loc != mLocation))
			{
				mLocation = loc;
				mLocationLabel.setText(loc.getPath());
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		EventViewInterface
	//
	///////////////////////////////////////////////////////////////////////////

	public void commitToEvent(EventInterface ei)
	{
		// Writes the form onto ei, which can be a different object from mEvent, because doSave and
		// doSaveAs pass copies. The name is trimmed first.
		ei.setName(mNameTF.getText().trim());
		// Index 0 is the empty no-type entry, and a disabled combo means there are no types. Both
		// cases store a null type.
		if (mTypeCB.isEnabled() && (mTypeCB.getSelectedIndex() > 0))
		{
			ei.setType((EventTypeInterface) mTypeCB.getSelectedItem());
		}
		else
		{
			ei.setType(null);
		}
		ei.setStatus(mStatusCB.getSelectedIndex());
		ei.setLocation(mLocation);

		// Start Date/Time
		Date	altDate = new Date();
		// Start and end are each a date value plus, unless the event is all-day, a time value.
		// Each is then shifted from local time by subtracting the default zone's offset at that
		// instant, and initFromEvent adds the offset back.
		long	startDateMillis = 0, endDateMillis = 0;
		mStartDateTF.getDate(altDate);
		startDateMillis = altDate.getTime();
		if (!mAllDayChkBox.isSelected())
		{
			mStartTimeTF.getTime(altDate);
			startDateMillis += altDate.getTime();
		}
		mEndDateTF.getDate(altDate);
		endDateMillis = altDate.getTime();
		// For all-day events the end date gets 86,399,000 ms added instead of the time field,
		// which is 23 h 59 min 59 s.
		if (!mAllDayChkBox.isSelected())
		{
			mEndTimeTF.getTime(altDate);
			endDateMillis += altDate.getTime();
		}
		else
		{
			// Last second of the day.
			endDateMillis += 86399000L;
		}
		TimeZone	tz = TimeZone.getDefault();
		// Example: with an offset of +1 hour, a local sum of 36,000,000 ms (10:00 on day zero) is
		// stored as 32,400,000. initFromEvent adds the 3,600,000 back when it displays the value.
		startDateMillis -= (long) tz.getOffset(startDateMillis);
		endDateMillis -= (long) tz.getOffset(endDateMillis);

		ei.setDuration(startDateMillis, endDateMillis);

		ei.setAllDay(mAllDayChkBox.isSelected());
		// The view's list is locked first, then the event's. The event's list is cleared and
		// refilled with copy() of each entry rather than the entry itself, so later table edits go
		// to the view's objects.
		synchronized (mEventStaff)
		{
			synchronized (ei.getStaff())
			{
				ei.getStaff().clear();
				for (int i = 0; i < mEventStaff.size(); i++)
				{
					ei.getStaff().add(mEventStaff.get(i).copy());
				}
			}
		}
        // Uses the same nested locking and copying for expenses, in the same view-then-event lock
        // order.
        synchronized (mEventExpenses)
		{
        	synchronized (ei.getExpenses())
			{
        		ei.getExpenses().clear();
        		for (int i = 0; i < mEventExpenses.size(); i++)
        		{
        			ei.getExpenses().add(mEventExpenses.get(i).copy());
        		}
			}
		}

		/* Notes:*/
		ei.setNote(mNotesPane.getText());

		/* Budget: */
		ei.setBudget(mTotBudgetNTF.getValue());
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		DocumentListener
	//
	///////////////////////////////////////////////////////////////////////////

	public void changedUpdate(DocumentEvent de)
	{
		// Every change to the budget field's text recomputes the margin. The budget field is the
		// only document in this view registered with this listener.
		recalculateProfit();
	}

	public void insertUpdate(DocumentEvent de)
	{
		recalculateProfit();
	}

	public void removeUpdate(DocumentEvent de)
	{
		recalculateProfit();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	//		Class methods
	//
	///////////////////////////////////////////////////////////////////////////

	public void doClose()
	{
		// A declined close returns before anything is unlinked, so the window stays registered
		// with the handler.
		if (!shouldCloseWindow())
		{
			// Cancelled close action.
			return;
		}

		// Unlinks the event and stops handler notifications before the frame's own close runs.
		getEvent().setParentView(null);
		getConnection().getEventsHandler().removeEventsHandlerListener(this);

		super.doClose();
	}

	public ServerConnectionInterface getConnection()
	{
		return (mConnection);
	}

	public EventInterface getEvent()
	{
		return (mEvent);
	}

	public PMFrame getFrame()
	{
		return (this);
	}

	protected void init()
	{
		// Runs the base frame setup under the key eventview first. The content pane is then laid
		// out with SpringLayout, placing each row below the bottom of the previous row's bounds.
		super.init("eventview");

		SpringLayout	layout = new SpringLayout();
		JPanel			cp = (JPanel) getContentPane();
		cp.setLayout(layout);

		// Labels
		JLabel			namelabel = new JLabel(StringConstants.NAME + " :");
		JLabel			loclabel = new JLabel(StringConstants.LOCATION + " :");
		JLabel			typeLabel = new JLabel(StringConstants.TYPE + " :");
		JLabel			statusLabel = new JLabel(STATUS + " :");

		// One five-slot array is reused for every group passed to the layout helper. The count
		// argument gives how many leading slots each call passes, so leftover entries beyond it
		// are not part of that call.
		Component[]		theComps = new Component[5];
		theComps[0] = namelabel;
		theComps[1] = loclabel;
		theComps[2] = typeLabel;
		theComps[3] = statusLabel;
		for (int i = 0; i < 4; i++)
		{
			cp.add(theComps[i]);
		}
		// The four left-column labels share one width, so the fields to their right start in line.
		SpringLayoutHelper.makeSameWidth(layout, theComps, 4);

		JLabel	startsLabel = new JLabel(STARTS + " :");
		JLabel	endsLabel = new JLabel(ENDS + " :");
		theComps[0] = startsLabel;
		theComps[1] = endsLabel;
		cp.add(startsLabel);
		cp.add(endsLabel);
		// The starts and ends labels get a common width of their own.
		SpringLayoutHelper.makeSameWidth(layout, theComps, 2);

		// Name label and textfield
		SpringLayout.Constraints	con = layout.getConstraints(namelabel);
		con.setX(SpringLayoutHelper.HORZBORDERSPRING);
		con.setY(SpringLayoutHelper.VERTBORDERSPRING);
		mNameTF = new JTextField("");
		cp.add(mNameTF);
		theComps[0] = namelabel;
		theComps[1] = mNameTF;
		// The returned bounds feed the next row: its Y is getMaxY plus the vertical spacing.
		Rectangle	bounds = SpringLayoutHelper.layoutHorizontally(layout, theComps, 2, true);
		con = layout.getConstraints(mNameTF);
		// The name field stretches from just right of its label to the pane's right edge. Its east
		// spring has 50 as minimum, 250 as preferred and 20000 as maximum.
		con.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, 20000));
		layout.putConstraint(SpringLayout.WEST, mNameTF,
							 SpringLayoutHelper.HORZSPACESPRING,
							 SpringLayout.EAST, namelabel);
		layout.putConstraint(SpringLayout.EAST, mNameTF,
							 SpringLayoutHelper.HORZSPACESPRINGNEG,
							 SpringLayout.EAST, cp);

		// Location label, browse button and path display
		con = layout.getConstraints(loclabel);
		con.setX(SpringLayoutHelper.HORZBORDERSPRING);
		con.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
							Spring.constant((int) bounds.getMaxY())));
		// A single space keeps the label's height while no location is chosen.
		mLocationLabel = new JLabel(" ");
		mLocationLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		cp.add(mLocationLabel);
		mBtnSelLoc = new JButton(StringConstants.SELECT + "...");
		cp.add(mBtnSelLoc);
		mBtnSelLoc.addActionListener(this);
		theComps[0] = loclabel;
		theComps[1] = mLocationLabel;
		theComps[2] = mBtnSelLoc;
		bounds = SpringLayoutHelper.layoutHorizontally(layout, theComps, 3, true);
		con = layout.getConstraints(mLocationLabel);
		con.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, 20000));
		// The select button sits at the right border, and the path label fills the space between
		// the location label and the button.
		layout.putConstraint(SpringLayout.EAST, mBtnSelLoc,
							 SpringLayoutHelper.HORZBORDERSPRINGNEG,
							 SpringLayout.EAST, cp);
		layout.putConstraint(SpringLayout.WEST, mLocationLabel,
							 SpringLayoutHelper.HORZSPACESPRING,
							 SpringLayout.EAST, loclabel);
		layout.putConstraint(SpringLayout.EAST, mLocationLabel,
							 SpringLayoutHelper.HORZSPACESPRINGNEG,
							 SpringLayout.WEST, mBtnSelLoc);

		// Status and type combo-boxes
		theComps[0] = mStatusCB = new JComboBox();
		mStatusCB.addItem(TENTATIVE);
		mStatusCB.addItem(CONFIRMED);
		mStatusCB.addItem(CANCELED);
		theComps[1] = mTypeCB = new JComboBox();
		cp.add(mStatusCB);
		cp.add(mTypeCB);
		// The status and type combos get a common width.
		SpringLayoutHelper.makeSameWidth(layout, theComps, 2, 150);

		// Wait until the events handler has loaded its data.
		while (!getConnection().getEventsHandler().isInitialized())
		{
			try
			{
				// Polls every 250 ms on the calling thread. An interruption or any other exception
				// is swallowed and polling goes on.
				Thread.sleep(250);
			}
			catch (Exception e)
			{
			}
		}
		// Add all eventtypes to the combobox.
		int	typeCount = getConnection().getEventsHandler().getEventTypeCount();
		// The empty entry at index 0 stands for no type; commitToEvent and isDirty rely on that
		// position.
		mTypeCB.addItem("");
		for (int i = 0; i < typeCount; i++)
		{
			mTypeCB.addItem(getConnection().getEventsHandler().getEventTypeAt(i));
		}
		// With no types the combo is disabled, and commitToEvent then stores a null type.
		mTypeCB.setEnabled(typeCount > 0);
		// Listening starts only after the combo is filled; doClose removes the listener.
		getConnection().getEventsHandler().addEventsHandlerListener(this);

		con = layout.getConstraints(statusLabel);
		con.setX(SpringLayoutHelper.HORZBORDERSPRING);
		con.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
							Spring.constant((int) bounds.getMaxY())));
		mStartDateTF = new DateTextField();
		mStartTimeTF = new TimeTextField();
		cp.add(mStartDateTF);
		cp.add(mStartTimeTF);
		theComps[0] = statusLabel;
		theComps[1] = mStatusCB;
		theComps[2] = startsLabel;
		theComps[3] = mStartDateTF;
		theComps[4] = mStartTimeTF;
		// The status row also carries the start label, date field and time field, filling all five
		// slots of the array.
		bounds = SpringLayoutHelper.layoutHorizontally(layout, theComps, theComps.length, true);

		con = layout.getConstraints(typeLabel);
		con.setX(SpringLayoutHelper.HORZBORDERSPRING);
		con.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
							Spring.constant((int) bounds.getMaxY())));
		mEndDateTF = new DateTextField();
		mEndTimeTF = new TimeTextField();
		cp.add(mEndDateTF);
		cp.add(mEndTimeTF);
		theComps[0] = typeLabel;
		theComps[1] = mTypeCB;
		theComps[2] = endsLabel;
		theComps[3] = mEndDateTF;
		theComps[4] = mEndTimeTF;
		// The type row mirrors the status row with the end label, date field and time field.
		bounds = SpringLayoutHelper.layoutHorizontally(layout, theComps, 5, true);

		// Add type button
		mBtnAddType = new JButton(StringConstants.ADD + "...");
		cp.add(mBtnAddType);
		mBtnAddType.addActionListener(this);
		// The add-type button sits under the type combo, right-aligned with it. The all-day box
		// shares that row, right-aligned with the end time field.
		layout.putConstraint(SpringLayout.EAST, mBtnAddType, 0,
							 SpringLayout.EAST, mTypeCB);
		layout.putConstraint(SpringLayout.NORTH, mBtnAddType,
							 SpringLayoutHelper.VERTSPACESPRING,
							 SpringLayout.SOUTH, mTypeCB);

		mAllDayChkBox = new JCheckBox(ALLDAY);
		cp.add(mAllDayChkBox);
		mAllDayChkBox.addActionListener(this);
		layout.putConstraint(SpringLayout.EAST, mAllDayChkBox, 0,
							 SpringLayout.EAST, mEndTimeTF);
		layout.putConstraint(SpringLayout.NORTH, mAllDayChkBox, 0,
							 SpringLayout.NORTH, mBtnAddType);

		// Constructing the tab panels creates mTotBudgetNTF, the tables, their sum fields and
		// mNotesPane. These fields are null until this point.
		mTabPane = new JTabbedPane();
		mTabPane.add(GENERAL, new GeneralPanel(this));
		mTabPane.add(BUDGET, new BudgetPanel(this));
		mTabPane.add(EQUIPMENT, new EquipmentPanel(this));
		mTabPane.add(StringConstants.NOTES, new NotesPanel());
		cp.add(mTabPane);
		layout.getConstraints(mTabPane).setConstraint(SpringLayout.EAST,
													  Spring.constant(75, 250, 20000));
		layout.getConstraints(mTabPane).setConstraint(SpringLayout.SOUTH,
													  Spring.constant(75, 250, 20000));
		layout.putConstraint(SpringLayout.WEST, mTabPane,
							 SpringLayoutHelper.HORZBORDERSPRING,
							 SpringLayout.WEST, cp);
		layout.putConstraint(SpringLayout.NORTH, mTabPane,
							 SpringLayoutHelper.VERTSPACESPRING,
							 SpringLayout.SOUTH, mBtnAddType);
		layout.putConstraint(SpringLayout.EAST, mTabPane,
							 SpringLayoutHelper.HORZBORDERSPRINGNEG,
							 SpringLayout.EAST, cp);

		// The close and delete buttons sit on the bottom border: delete at the tab pane's left
		// edge, close at its right. The tab pane then fills the space down to them.
		mBtnClose = new JButton(StringConstants.CLOSE);
		mBtnClose.addActionListener(this);
		cp.add(mBtnClose);

		mBtnDelete = new JButton(DELETEEVENT + "...");
		mBtnDelete.addActionListener(this);
		cp.add(mBtnDelete);

		layout.putConstraint(SpringLayout.WEST, mBtnDelete, 0,
							 SpringLayout.WEST, mTabPane);
		layout.putConstraint(SpringLayout.SOUTH, mBtnDelete,
							 SpringLayoutHelper.VERTBORDERSPRINGNEG,
							 SpringLayout.SOUTH, cp);
		layout.putConstraint(SpringLayout.EAST, mBtnClose, 0,
							 SpringLayout.EAST, mTabPane);
		layout.putConstraint(SpringLayout.SOUTH, mBtnClose, 0,
							 SpringLayout.SOUTH, mBtnDelete);

		layout.putConstraint(SpringLayout.SOUTH, mTabPane,
							 SpringLayoutHelper.VERTSPACESPRINGNEG,
							 SpringLayout.NORTH, mBtnClose);

		// The pane's minimum and preferred width is the right edge of the end time field plus the
		// border, so the widest row fits. The height has 250 as minimum and 350 as preferred.
		int	width = layout.getConstraint(SpringLayout.EAST, mEndTimeTF).getValue() +
					SpringLayoutHelper.HORZBORDERSPRING.getValue();
		layout.getConstraints(cp).setConstraint(SpringLayout.EAST,
												Spring.constant(width, width, 20000));
		layout.getConstraints(cp).setConstraint(SpringLayout.SOUTH,
												Spring.constant(250, 350, 20000));
	}

	public void initFromEvent(final EventInterface theEvent)
	{
		// Widget updates must run on the Swing event thread. From any other thread, the call
		// reposts itself there with the same event and returns at once, so the widgets change
		// later.
		if (!SwingUtilities.isEventDispatchThread())
		{
			// We're on a different thread (not EventDispatchThread).
			// Schedule this method to be run on the EventDispatchThread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					initFromEvent(theEvent);
				}
			});
			return;
		}

		setTitle(WINDOWTITLE + " - " + theEvent.getName());
		mNameTF.setText(theEvent.getName());

		// Start
		TimeZone	tz = TimeZone.getDefault();
		// Stored times are shifted by the default zone's offset before display, undoing the
		// subtraction in commitToEvent. One Date object is reused for the end.
		long		then = theEvent.getStart();
		then += tz.getOffset(then);
		Date		temp = new Date(then);
		mStartDateTF.setDate(temp);
		mStartTimeTF.setTime(temp);

		// End
		then = theEvent.getEnd();
		then += tz.getOffset(then);
		temp.setTime(then);
		mEndDateTF.setDate(temp);
		mEndTimeTF.setTime(temp);

		// Location
		mLocation = theEvent.getLocation();
		// A null location shows a single space, as init does.
		if (mLocation != null)
		{
			mLocationLabel.setText(mLocation.getPath());
		}
		else
		{
			mLocationLabel.setText(" ");
		}
		mStatusCB.setSelectedIndex(theEvent.getStatus());

		// Type
		if (theEvent.getType() != null)
		{
			// setSelectedItem selects the combo entry equal to the type. If no entry is equal, the
			// selection stays as it was. A null type selects the empty entry.
			mTypeCB.setSelectedItem(theEvent.getType());
		}
		else
		{
			mTypeCB.setSelectedIndex(0);
		}

		// All day
		mAllDayChkBox.setSelected(theEvent.isAllDay());
		// Setting the box does not fire its action listener, so the time fields are enabled or
		// disabled here directly.
		mEndTimeTF.setEnabled(!theEvent.isAllDay());
		mStartTimeTF.setEnabled(!theEvent.isAllDay());

		// Budget
		mTotBudgetNTF.setValue(theEvent.getBudget());

		// Staff
		if (theEvent.getStaff() != null)
		{
			// A null staff list leaves the current working copies in place. Otherwise they are
			// replaced with copy() of each entry, so table edits go to the copies until
			// commitToEvent.
			mEventStaff.clear();
			mEventStaff.ensureCapacity(theEvent.getStaff().size());
			for (int i = 0; i < (theEvent.getStaff().size()); i++)
			{
				mEventStaff.add(((EventStaffInterface) theEvent.getStaff().get(i)).copy());
			}
		}

		// Costs
		if (theEvent.getExpenses() != null)
		{
			// Expenses are reloaded the same way, and a null list likewise keeps the current
			// copies.
			mEventExpenses.clear();
			mEventExpenses.ensureCapacity(theEvent.getExpenses().size());
			for (int i = 0; i < (theEvent.getExpenses().size()); i++)
			{
				mEventExpenses.add(((EventExpenseInterface) theEvent.getExpenses().get(i)).copy());
			}
		}

		// Notes
		mNotesPane.setText(theEvent.getNote());

		// The derived sum and margin fields follow the loaded budget, staff and costs.
		recalculateProfit();
	}

	public boolean isSaveEnabled()
	{
		return (isDirty());
	}

	public void doSave()
	{
		// Works on a copy made by PMEvent's copy constructor: the form is written onto the copy
		// and the copy is committed, so mEvent is not changed here. mIsDirty is cleared, but
		// isDirty still compares the fields with mEvent.
		PMEvent	temp = new PMEvent(getEvent());
		commitToEvent(temp);
		getConnection().getEventsHandler().commit(temp);
		mIsDirty = false;
	}

	public boolean isSaveAsEnabled()
	{
		return (true);
	}

	public void doSaveAs()
	{
		// The dialog starts with the current name, and its getName returns null unless Save was
		// pressed.
		SaveDialog	sd = new SaveDialog(this, getEvent().getName());
		sd.setVisible(true);
		String		name = sd.getName();
		if (name != null)
		{
			// A fresh event in the handler under a local key, which the server's key change turns
			// into the stored copy's key, so its echo updates the event the copy's view edits;
			// expense and staff keys above 0 are reset to 0 so the copy is stored as new records
			// and not as updates to the originals.
			EventInterface	temp = getConnection().getEventsHandler().get(0, true);
			commitToEvent(temp);
			List	l = temp.getExpenses();
			for (int i = 0; i < l.size(); i++)
			{
				EventExpenseInterface eei = (EventExpenseInterface) l.get(i);
				if (eei.getKey() > 0)
				{
					eei.setKey(0);
				}
			}
			l = temp.getStaff();
			for (int i = 0; i < l.size(); i++)
			{
				EventStaffInterface	esi = (EventStaffInterface) l.get(i);
				if (esi.getKey() > 0)
				{
					esi.setKey(0);
				}
			}
			temp.setName(name);
			// The handler is updated with the renamed copy before a view opens on it.
			getConnection().getEventsHandler().update(temp);
			EventView	temp2 = new EventView(getConnection(), temp);
			temp2.setVisible(true);
			// The new window opens on the copy and saves at once, so this window keeps showing the
			// original event.
			temp2.doSave();
		}
	}

	///////////////////////////////////////////////////////////////////
	//	EventsHandlerListener
	///////////////////////////////////////////////////////////////////

	public void eventChanged(EventInterface ei)
	{
		// Only notifications for this view's own event object reload the form. The reload
		// overwrites any unsaved widget edits.
		if (getEvent() == ei)
		{
			initFromEvent(ei);
		}
	}

	/**
	 * The type list is rebuilt from the handler with the leading empty entry, matching the layout
	 * init builds; the previous selection is restored.
	 */
	public void eventTypeChanged(EventTypeInterface eti)
	{
		int	typeCount = getConnection().getEventsHandler().getEventTypeCount();
		// The selection is saved before the rebuild. Afterwards setSelectedItem picks the entry
		// equal to it, or the empty entry added first stays selected if none matches.
		Object	selected = mTypeCB.getSelectedItem();
		mTypeCB.removeAllItems();
		mTypeCB.addItem("");
		for (int i = 0; i < typeCount; i++)
		{
			mTypeCB.addItem(getConnection().getEventsHandler().getEventTypeAt(i));
		}
		mTypeCB.setEnabled(typeCount > 0);
		mTypeCB.setSelectedItem(selected);
	}

	/**
	 * Costs are not exposed through this view.
	 *
	 * @return	Always null.
	 */
	public List getCosts()
	{
		return (null);
	}

	/**
	 * Get the staff scheduled to work by this event.
	 *
	 * @return	A list of the staff scheduled to work by this event.
	 */
	public List getStaff()
	{
		// Returns the live working list, not a copy, so callers see and change what the staff
		// table shows.
		return (mEventStaff);
	}

	/**
	 * Indicates if this view has unsaved changes.
	 *
	 * @return	true if the view is dirty, false if not.
	 */
	public boolean isDirty()
	{
		// mIsDirty covers table and dialog edits. The remaining checks compare each form field
		// with mEvent and return at the first difference.
		if (mIsDirty)
		{
			return (true);
		}

		EventInterface	evt = getEvent();
		if (evt == null)
		{
			return (false);
		}

		// Locations are compared by identity, so an equal but distinct location object counts as a
		// change.
		if (evt.getLocation() != mLocation)
		{
			return (true);
		}
		if (evt.getStatus() != mStatusCB.getSelectedIndex())
		{
			return (true);
		}
		// Budgets less than 0.01 apart count as equal: 100.004 against 100.00 is clean, while
		// 100.02 against 100.00 is dirty.
		if (Math.abs(evt.getBudget() - mTotBudgetNTF.getValue()) >= 0.01)
		{
			return (true);
		}
		if (evt.isAllDay() != mAllDayChkBox.isSelected())
		{
			return (true);
		}
		// A type change is also a move between "no type" (the empty entry) and a type.
		if ((evt.getType() != null) != (mTypeCB.getSelectedItem() instanceof EventTypeInterface) || evt.getType() != null &&
			evt.getType().getKey() != ((EventTypeInterface) mTypeCB.getSelectedItem()).getKey())
		{
			// Example: an event type with key 3 and the empty entry selected is caught by the
			// first test, while key 3 against a selected type with key 5 is caught by the second.
			// Types are matched by key, not by identity.
			return (true);
		}
		// Names are compared after trimming both sides, matching the trim in commitToEvent.
		if (evt.getName().trim().compareTo(mNameTF.getText().trim()) != 0)
		{
			return (true);
		}

		// Start and end are rebuilt exactly as commitToEvent does and compared to the millisecond,
		// so the two computations must stay in step.
		Date	altDate = new Date();
		long	startDateMillis = 0, endDateMillis = 0;
		mStartDateTF.getDate(altDate);
		startDateMillis = altDate.getTime();
		if (!mAllDayChkBox.isSelected())
		{
			mStartTimeTF.getTime(altDate);
			startDateMillis += altDate.getTime();
		}
		mEndDateTF.getDate(altDate);
		endDateMillis = altDate.getTime();
		if (!mAllDayChkBox.isSelected())
		{
			mEndTimeTF.getTime(altDate);
			endDateMillis += altDate.getTime();
		}
		else
		{
			// Last second of the day.
			endDateMillis += 86399000L;
		}
		TimeZone	tz = TimeZone.getDefault();
		startDateMillis -= (long) tz.getOffset(startDateMillis);
		endDateMillis -= (long) tz.getOffset(endDateMillis);

		if ((evt.getStart() != startDateMillis) || (evt.getEnd() != endDateMillis))
		{
			return (true);
		}

		// Notes are compared exactly, without trimming.
		if (evt.getNote().compareTo(mNotesPane.getText()) != 0)
		{
			return (true);
		}
		return (false);
	}

	/**
	 * This view takes no action on month changes.
	 */
	public void monthStateChanged(int month, int dom, int year)
	{
	}

	///////////////////////////////////////////////////////////////////
	//	Classmethods
	///////////////////////////////////////////////////////////////////

	private void recalculateProfit()
	{
		// Computes margin = budget - staff sum - sum of included expenses, and percent = margin /
		// budget * 100. Example: a budget of 10000, staff pay of 3000 and included costs of 2000
		// give 5000 and 50. Excluded expenses count toward neither sum.
		double	budget = mTotBudgetNTF.getValue();
		double	temp = 0;
		int		count = 0;

		// First the staff-sum:
		synchronized (mEventStaff)
		{
			count = mEventStaff.size();
			for (int i = 0; i < count; i++)
			{
				EventStaffInterface esi = mEventStaff.get(i);
				// Each staff entry adds both its allowance and its remuneration.
				temp += esi.getAllowance() + esi.getRemuneration();
			}
			mStaffSumNTF.setValue(temp);
		}

		// Calculate temp remaining after staff-budget.
		temp = budget - temp;

		// Now substract all included costs.
		synchronized (mEventExpenses)
		{
			count = mEventExpenses.size();
			double	exp = 0;
			for (int i = 0; i < count; i++)
			{
				EventExpenseInterface	eei = mEventExpenses.get(i);
				// Null entries and expenses not marked included are skipped, so the cost sum field
				// shows only included costs.
				if (eei != null && eei.isIncluded())
				{
					exp += eei.getTotal();
				}
			}
			mTotCostsNTF.setValue(exp);
			temp = temp - exp;
		}

		double	percent = 0;
		// Percent stays 0 for a zero or negative budget and is forced to 0 outside 0 to 100. For
		// example, a budget of 1000 and a margin of -200 show -200 with 0%.
		if (budget > 0)
		{
			percent = (temp / budget) * 100.0;
			if ((percent < 0) || (percent > 100))
			{
				percent = 0;
			}
		}
		mResultNTF.setValue(temp);
		mResultPercentNTF.setValue(percent);
	}

	///////////////////////////////////////////////////////////////////
	//	Protected/public methods
	///////////////////////////////////////////////////////////////////

	protected boolean shouldCloseWindow()
	{
		// Prompts only for a dirty view whose event is not deleted. Yes saves and closes, No
		// closes without saving, and Cancel keeps the window. Dismissing the prompt keeps the
		// window only while mCanAbortClose is true; otherwise it closes like No.
		if (isDirty() && !getEvent().isDeleted())
		{
			ResourceBundle	rb = ResourceBundle.getBundle("EventStrings",
														  Preferences.getUserLocale());
			String			title = rb.getString("askForSaveEvtB4CloseTitle");
			int				result = JOptionPane.showConfirmDialog(this,
																   rb.getString("askForSaveEvtB4CloseText"),
																   title,
																   mCanAbortClose ?
																   JOptionPane.YES_NO_CANCEL_OPTION :
																   JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.YES_OPTION)
			{
				doSave();
				return (true);
			}
			else if ((result == JOptionPane.CANCEL_OPTION) ||
					 ((result == JOptionPane.CLOSED_OPTION) && mCanAbortClose))
			{
				return (false);
			}
		}
		return (true);
	}

	public void windowClosing(WindowEvent we)
	{
		// A close from the window system cannot be cancelled. The flag removes the Cancel choice
		// and makes dismissing the prompt close anyway, and it is not reset afterwards.
		mCanAbortClose = false;
		if (getEvent() != null)
		{
			doClose();
		}
	}

	///////////////////////////////////////////////////////////////////
	//	Inner Classes
	///////////////////////////////////////////////////////////////////

	class BudgetPanel extends JPanel
	{
		/**
		 * Builds the budget tab: the budget field at the top, a vertical split of the staff and
		 * cost sections, and the margin row at the bottom. Listeners are attached after myinit,
		 * because the fields they go on exist only from then.
		 */
		private BudgetPanel(EventView ev)
		{
			super(new SpringLayout());
			myinit();

			mTotBudgetNTF.getDocument().addDocumentListener(ev);
			mBtnAddCost.addActionListener(ev);
			mBtnAddEmployee.addActionListener(ev);
		}

	    private void myinit()
	    {
			SpringLayout		layout = (SpringLayout) getLayout();
			JLabel				totBudgetLbl = new JLabel(BUDGET + " :");
			mTotBudgetNTF = new NumberTextField(new Double(0));
			mTotBudgetNTF.setDecimals(0, 2);
			mTotBudgetNTF.setHorizontalAlignment(NumberTextField.CENTER);
			add(totBudgetLbl);
			add(mTotBudgetNTF);
			SpringLayout.Constraints	cons = layout.getConstraints(totBudgetLbl);
			cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
			cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
			Component[]			theComps = new Component[4];
			theComps[0] = totBudgetLbl;
			theComps[1] = mTotBudgetNTF;
			Rectangle			bounds = SpringLayoutHelper.layoutHorizontally(layout,
																			   theComps,
																			   2,
																			   true);
			cons = layout.getConstraints(mTotBudgetNTF);
			cons.setWidth(Spring.constant(100));

			// The staff section is on top and costs below. The split pane stretches to the right
			// border and down to the margin row.
			JSplitPane			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
														   createStaffPanel(),
														   createCostsPanel());
			add(splitPane);
			cons = layout.getConstraints(splitPane);
			cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));
			cons.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));

			layout.putConstraint(SpringLayout.WEST, splitPane,
								 SpringLayoutHelper.HORZBORDERSPRING,
								 SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.NORTH, splitPane,
								 Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
											Spring.constant((int) bounds.getMaxY())),
								 SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.EAST, splitPane,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, this);

			// The margin row holds read-only result and percent fields in a small panel, sized to
			// its laid-out bounds and pinned to the tab's bottom-right corner.
			JLabel	marginLbl = new JLabel(MARGIN + " :");
			theComps[0] = marginLbl;

			mResultNTF = new NumberTextField(new Double(0));
			mResultNTF.setEditable(false);
			mResultNTF.setHorizontalAlignment(NumberTextField.CENTER);
			theComps[1] = mResultNTF;

			// Percent starts at 100 until the first recalculation replaces it.
			mResultPercentNTF = new NumberTextField(new Double(100));
			mResultPercentNTF.setEditable(false);
			mResultPercentNTF.setHorizontalAlignment(NumberTextField.CENTER);
			theComps[2] = mResultPercentNTF;

			JLabel	percentLbl = new JLabel("%");
			theComps[3] = percentLbl;

			SpringLayout	l = new SpringLayout();
			JPanel			p = new JPanel(l);
			for (int i = 0; i < theComps.length; i++)
			{
				p.add(theComps[i]);
			}
			l.getConstraints(theComps[1]).setWidth(Spring.constant(100));
			l.getConstraints(theComps[2]).setWidth(Spring.constant(50));
			bounds = SpringLayoutHelper.layoutHorizontally(l, theComps, theComps.length, true);
			l.getConstraints(p).setConstraint(SpringLayout.SOUTH,
											  Spring.constant((int) bounds.getMaxY()));
			l.getConstraints(p).setConstraint(SpringLayout.EAST,
											  Spring.constant((int) bounds.getMaxX()));
			add(p);
			layout.putConstraint(SpringLayout.EAST, p,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.SOUTH, p,
								 SpringLayoutHelper.VERTBORDERSPRINGNEG,
								 SpringLayout.SOUTH, this);
			layout.putConstraint(SpringLayout.SOUTH, splitPane,
								 SpringLayoutHelper.VERTSPACESPRINGNEG,
								 SpringLayout.NORTH, p);

	    }

	    /**
	     * Builds the costs section: a header with the cost sum field and an add button at the
	     * right, and the costs table in a scroll pane filling the rest.
	     */
	    private JPanel createCostsPanel()
	    {
	    	SpringLayout				layout = new SpringLayout();
	    	JPanel						newPanel = new JPanel(layout);
			SpringLayout				l = new SpringLayout();
			JPanel						headPanel = new JPanel(l);

			JLabel						costsLbl = new JLabel(COSTS + " :");
			JLabel						sumLabel = new JLabel(SUM + " :");
			mTotCostsNTF = new NumberTextField(new Double(0));
			mTotCostsNTF.setHorizontalAlignment(NumberTextField.CENTER);
			mTotCostsNTF.setEditable(false);
			mBtnAddCost = new JButton(StringConstants.ADD + "...");

			headPanel.add(costsLbl);
			headPanel.add(sumLabel);
			headPanel.add(mTotCostsNTF);
			headPanel.add(mBtnAddCost);
			l.getConstraints(mTotCostsNTF).setWidth(Spring.constant(80));
			Component[]					theComps = new Component[3+1];
			theComps[0] = costsLbl;
			theComps[1] = sumLabel;
			theComps[2] = mTotCostsNTF;
			theComps[3] = mBtnAddCost;
			Rectangle					bounds = SpringLayoutHelper.layoutHorizontally(l,
																					   theComps,
																					   theComps.length,
																					   true);
			// These constraints right-align the button, sum field and sum label after the helper's
			// left-to-right layout, leaving any gap after the costs label.
			l.putConstraint(SpringLayout.EAST, mBtnAddCost, 0, SpringLayout.EAST, headPanel);
			l.putConstraint(SpringLayout.EAST, mTotCostsNTF,
							SpringLayoutHelper.HORZSPACESPRINGNEG,
							SpringLayout.WEST, mBtnAddCost);
			l.putConstraint(SpringLayout.EAST, sumLabel,
							SpringLayoutHelper.HORZSPACESPRINGNEG,
							SpringLayout.WEST, mTotCostsNTF);

			newPanel.add(headPanel);
			SpringLayout.Constraints	cons = layout.getConstraints(headPanel);
			// The header's height is fixed to the height of the laid-out row.
			cons.setHeight(Spring.constant((int) bounds.getMaxY()));
			cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
			layout.putConstraint(SpringLayout.WEST, headPanel,
								 SpringLayoutHelper.HORZBORDERSPRING,
								 SpringLayout.WEST, newPanel);
			layout.putConstraint(SpringLayout.EAST, headPanel,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, newPanel);
			layout.putConstraint(SpringLayout.NORTH, headPanel,
								 SpringLayoutHelper.VERTBORDERSPRING,
								 SpringLayout.NORTH, newPanel);

			mCostsTable = new CostsTable();
			CustomScrollPane	sp = new CustomScrollPane(mCostsTable);
			sp.setBorder(BorderFactory.createLoweredBevelBorder());
			newPanel.add(sp);
			cons = layout.getConstraints(sp);
			cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, 20000));
			cons.setConstraint(SpringLayout.SOUTH, Spring.constant(30, 100, 20000));

			layout.putConstraint(SpringLayout.NORTH, sp,
								 SpringLayoutHelper.VERTSPACESPRING,
								 SpringLayout.SOUTH, headPanel);
			layout.putConstraint(SpringLayout.WEST, sp,
								 SpringLayoutHelper.HORZBORDERSPRING,
								 SpringLayout.WEST, newPanel);
			layout.putConstraint(SpringLayout.EAST, sp,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, newPanel);
			layout.putConstraint(SpringLayout.SOUTH, sp,
								 SpringLayoutHelper.VERTBORDERSPRINGNEG,
								 SpringLayout.SOUTH, newPanel);

	    	return (newPanel);
	    }

		/**
		 * Builds the staff section the same way as the costs section, with the staff sum field and
		 * add button. The section's height has 100 as minimum and 125 as preferred.
		 */
		private JPanel createStaffPanel()
	    {
	    	SpringLayout	layout = new SpringLayout();
	    	JPanel			newPanel = new JPanel(layout);
			SpringLayout	l = new SpringLayout();
			JPanel			headPanel = new JPanel(l);

			JLabel			staffLbl = new JLabel(STAFF + " :");
			JLabel			sumLabel = new JLabel(SUM + " :");
			headPanel.add(staffLbl);
			headPanel.add(sumLabel);

			mStaffSumNTF = new NumberTextField(new Double(0));
			mStaffSumNTF.setHorizontalAlignment(NumberTextField.CENTER);
			mStaffSumNTF.setEditable(false);
			headPanel.add(mStaffSumNTF);
			l.getConstraints(mStaffSumNTF).setWidth(Spring.constant(80));
			SpringLayout.Constraints	cons = l.getConstraints(sumLabel);

			mBtnAddEmployee = new JButton(StringConstants.ADD + "...");
			headPanel.add(mBtnAddEmployee);
			Component[]	theComps = new Component[3+1];
			theComps[0] = staffLbl;
			theComps[1] = sumLabel;
			theComps[2] = mStaffSumNTF;
			theComps[3] = mBtnAddEmployee;
			Rectangle	bounds = SpringLayoutHelper.layoutHorizontally(l,
																	   theComps,
																	   theComps.length,
																	   true);
			l.putConstraint(SpringLayout.EAST, mBtnAddEmployee, 0,
							SpringLayout.EAST, headPanel);
			l.putConstraint(SpringLayout.EAST, mStaffSumNTF,
							SpringLayoutHelper.HORZSPACESPRINGNEG,
							SpringLayout.WEST, mBtnAddEmployee);
			l.putConstraint(SpringLayout.EAST, sumLabel,
							SpringLayoutHelper.HORZSPACESPRINGNEG,
							SpringLayout.WEST, mStaffSumNTF);

			newPanel.add(headPanel);
			cons = layout.getConstraints(headPanel);
			cons.setHeight(Spring.constant((int) bounds.getMaxY()));
			cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
			layout.putConstraint(SpringLayout.WEST, headPanel,
								 SpringLayoutHelper.HORZBORDERSPRING,
								 SpringLayout.WEST, newPanel);
			layout.putConstraint(SpringLayout.NORTH, headPanel,
								 SpringLayoutHelper.VERTBORDERSPRING,
								 SpringLayout.NORTH, newPanel);
			layout.putConstraint(SpringLayout.EAST, headPanel,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, newPanel);

			mStaffTable = new StaffTable();
			CustomScrollPane	sp = new CustomScrollPane(mStaffTable);
			sp.setBorder(BorderFactory.createLoweredBevelBorder());
			newPanel.add(sp);
			cons = layout.getConstraints(sp);
			cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, 20000));
			cons.setConstraint(SpringLayout.SOUTH, Spring.constant(30, 100, 20000));

			layout.putConstraint(SpringLayout.NORTH, sp,
								 SpringLayoutHelper.VERTSPACESPRING,
								 SpringLayout.SOUTH, headPanel);
			layout.putConstraint(SpringLayout.WEST, sp,
								 SpringLayoutHelper.HORZBORDERSPRING,
								 SpringLayout.WEST, newPanel);
			layout.putConstraint(SpringLayout.EAST, sp,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, newPanel);
			layout.putConstraint(SpringLayout.SOUTH, sp,
								 SpringLayoutHelper.VERTBORDERSPRINGNEG,
								 SpringLayout.SOUTH, newPanel);

			layout.getConstraints(newPanel).setConstraint(SpringLayout.SOUTH,
														  Spring.constant(100, 125, Integer.MAX_VALUE));
			return (newPanel);
	    }
	}

	class EquipmentPanel extends JPanel
	{
		/**
		 * The equipment tab is a panel with a SpringLayout and no components.
		 */
		private EquipmentPanel(EventView ev)
		{
			super();
			myinit();
		}

		private void myinit()
		{
			SpringLayout		layout = new SpringLayout();
			setLayout(layout);
		}
	}

	class GeneralPanel extends JPanel
	{
		/**
		 * The general tab is a panel with a SpringLayout and no components.
		 */
		private GeneralPanel(EventView ev)
		{
			super();
			myinit();
		}

		private void myinit()
		{
			SpringLayout		layout = new SpringLayout();
			setLayout(layout);
		}
	}

	class NotesPanel extends JPanel
	{
		/**
		 * The notes tab creates mNotesPane inside a scroll pane that fills the tab within the
		 * borders.
		 */
		private NotesPanel()
		{
			super(new SpringLayout());

			myinit();
		}

		private void myinit()
		{
			mNotesPane = new JTextPane();
			CustomScrollPane	sp = new CustomScrollPane(mNotesPane);
			sp.setBorder(BorderFactory.createLoweredBevelBorder());
			add(sp);
			SpringLayout		layout = (SpringLayout) getLayout();
			SpringLayout.Constraints	cons = layout.getConstraints(sp);
			cons.setConstraint(SpringLayout.EAST, Spring.constant(75, 250, 20000));
			cons.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 200, 20000));
			cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
			cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
			layout.putConstraint(SpringLayout.EAST, sp,
								 SpringLayoutHelper.HORZBORDERSPRINGNEG,
								 SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.SOUTH, sp,
								 SpringLayoutHelper.VERTBORDERSPRINGNEG,
								 SpringLayout.SOUTH, this);
		}
	}

	class CostsTable extends PMAbstractTable
	{
		private IconRenderer	mTrashRenderer;

		/**
		 * Columns match CostsTableModel: 0 name, 1 amount, 2 price, 3 total, 4 note, 5 included, 6
		 * trash. The trash column is fixed at 16 pixels, and the numeric columns are capped at the
		 * wider of their title plus four characters or a sample number.
		 */
		private CostsTable()
		{
			setModel(new CostsTableModel());
			FontMetrics			fm = getFontMetrics(getFont());
			TableColumnModel	cm = getColumnModel();
			TableColumn			col = cm.getColumn(6);
			col.setMinWidth(16);
			col.setMaxWidth(16);
			col = cm.getColumn(1);
			col.setMaxWidth(Math.max(fm.stringWidth(AMT + "xxxx"),
									 fm.stringWidth("99999")));
			col = cm.getColumn(2);
			col.setMaxWidth(Math.max(fm.stringWidth(PRICE + "xxxx"),
									 fm.stringWidth("99999.99")));
			col = cm.getColumn(3);
			col.setMaxWidth(Math.max(fm.stringWidth(TOTAL + "xxxx"),
									 fm.stringWidth("99999.99")));
			col = cm.getColumn(5);
			col.setMaxWidth(fm.stringWidth(INCLUDED + "xxxx"));
		}

		/**
		 * Only the included column is boolean; any other column throws.
		 */
		public boolean getBooleanValue(int row, int col)
		{
			if (col != 5)
			{
				throw new IllegalArgumentException("col != 5");
			}
			return mEventExpenses.get(row).isIncluded();
		}

		public void setBooleanValue(int row, int col, boolean b)
		{
			if (col != 5)
			{
				throw new IllegalArgumentException("col != 5");
			}
			// Toggling inclusion changes the cost sum and the margin, so both are recomputed at
			// once.
			mEventExpenses.get(row).setIncluded(b);
			mIsDirty = true;
			recalculateProfit();
		}

		public int getCellAlignment(int row, int col)
		{
			if ((col == 0) || (col == 4))
			{
				return (super.getCellAlignment(row, col));
			}
			return (SwingConstants.CENTER);
		}

		public TableCellRenderer getCellRenderer(int row, int col)
		{
			// The trash icon renderer is created on first use. While the image resource is not
			// found it stays null, and null is returned for this column.
			if (col == 6)
			{
				if (mTrashRenderer == null)
				{
					URL	url = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");
					if (url != null)
					{
						mTrashRenderer = new IconRenderer(new ImageIcon(url));
					}
				}
				return (mTrashRenderer);
			}
			return (super.getCellRenderer(row, col));
		}

		public int getCellType(int row, int col)
		{
			// Cell types by column: text for name and note, decimal for amount and price, checkbox
			// for included. Total and trash fall back to the base type.
			if ((col == 0) || (col == 4))
			{
				return (CT_TEXT);
			}
			else if ((col == 1) || (col == 2))
			{
				return (CT_DECIMAL);
			}
			else if (col == 5)
			{
				return (CT_CHECKBOX);
			}
			return (super.getCellType(row, col));
		}

		public double getDoubleValue(int row, int col)
		{
			EventExpenseInterface	temp = mEventExpenses.get(row);
			// Column 1 gives the amount; any other column, including 2, gives the price.
			return ((col == 1) ? temp.getAmount() : temp.getPrice());
		}

		public void setDoubleValue(int row, int col, double num)
		{
			EventExpenseInterface	temp = mEventExpenses.get(row);
			if (col == 1)
			{
				temp.setAmount(num);
			}
			else if (col == 2)
			{
				temp.setPrice(num);
			}
			else
			{
				throw new IllegalArgumentException("col == " + col + " (should be 1 or 2!)");
			}
			// Amount or price changes alter the expense total, so the margin is recomputed and the
			// table redrawn to show the new total.
			mIsDirty = true;
			recalculateProfit();
			refresh();
		}

		public String getStringValue(int row, int col)
		{
			EventExpenseInterface	temp = mEventExpenses.get(row);
			if (col == 0)
			{
				return (temp.getName());
			}
			else if (col == 4)
			{
				return (temp.getNote());
			}
			throw new IllegalArgumentException("col != 0 && col != 4!");
		}

		public void setStringValue(int row, int col, String str)
		{
			EventExpenseInterface	temp = mEventExpenses.get(row);
			if (col == 0)
			{
				temp.setName(str);
			}
			else if (col == 4)
			{
				temp.setNote(str);
			}
			else
			{
				throw new IllegalArgumentException("col != 0 && col != 4!");
			}
			// Text edits do not affect any sum, so only the dirty flag is set.
			mIsDirty = true;
		}

		public boolean isCellEditable(int row, int col)
		{
			// Total is derived and the trash column acts through mouse clicks, so neither is
			// editable.
			return ((col != 3) && (col != 6));
		}

		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);
			if (e.isPopupTrigger())
			{
				return;
			}
			else if (e.getButton() == MouseEvent.BUTTON1)
			{
				// A left click on the trash column of a valid row removes that expense under the
				// list's lock, then updates the table and the margin. Other clicks only reach the
				// base handler.
				int	row = rowAtPoint(e.getPoint());
				if (row >= 0)
				{
					if (columnAtPoint(e.getPoint()) == 6)
					{
						synchronized (mEventExpenses)
						{
							mEventExpenses.remove(row);
						}
						mCostsTable.refresh();
						recalculateProfit();
						mIsDirty = true;
					}
				}
			}
		}
	}

	class CostsTableModel extends AbstractTableModel
	{
		private String[]		mColNames;

		/**
		 * Seven column titles; their positions are the column numbers that every CostsTable method
		 * tests.
		 */
		private CostsTableModel()
		{
			super();
			mColNames = new String[7];
			mColNames[0] = EXPENSE;
			mColNames[1] = AMT;
			mColNames[2] = PRICE;
			mColNames[3] = TOTAL;
			mColNames[4] = StringConstants.NOTE;
			mColNames[5] = INCLUDED;
			mColNames[6] = "";
		}

		public int getColumnCount()
		{
			return (mColNames.length);
		}

		public String getColumnName(int col)
		{
			return (mColNames[col]);
		}

		/**
		 * Reads the list size under its lock, and returns zero while the list does not exist yet.
		 */
		public int getRowCount()
		{
			if (mEventExpenses == null)
			{
				return 0;
			}
			else
			{
				synchronized (mEventExpenses)
				{
					return (mEventExpenses.size());
				}
			}
		}

		/**
		 * Amounts, prices and totals render through PRICEFORMAT. The included and trash columns,
		 * and a null entry, give an empty string.
		 */
		public Object getValueAt(int row, int col)
		{
			EventExpenseInterface	temp = null;
			synchronized (mEventExpenses)
			{
				temp = mEventExpenses.get(row);
			}
			if (temp == null)
			{
				return ("");
			}

			Object	obj = "";
			switch (col)
			{
				case 0:
					obj = temp.getName();
					break;
				case 1:
					obj = PRICEFORMAT.format(temp.getAmount());
					break;
				case 2:
					obj = PRICEFORMAT.format(temp.getPrice());
					break;
				case 3:
					obj = PRICEFORMAT.format(temp.getTotal());
					break;
				case 4:
					obj = temp.getNote();
					break;
				case 5:
				case 6:
					obj = "";
					break;
			}
			return (obj);
		}
	}

	class FireworksTable extends PMAbstractTable
	{
		/**
		 * Uses the four FireworksTableModel columns, with the last fixed at 16 pixels and the
		 * length and price columns capped to sample text widths.
		 */
		private FireworksTable()
		{
			setModel(new FireworksTableModel());
			TableColumnModel	cm = getColumnModel();
			TableColumn			col = cm.getColumn(3);
			col.setMinWidth(16);
			col.setMaxWidth(16);
			col = cm.getColumn(2);
			col.setMaxWidth(getFontMetrics(getFont()).stringWidth("999999.99"));
			col = cm.getColumn(1);
			col.setMaxWidth(getFontMetrics(getFont()).stringWidth("11:11:11"));
		}

		public int getCellAlignment(int row, int col)
		{
			if ((col > 0))
			{
				return (SwingConstants.CENTER);
			}
			return (super.getCellAlignment(row, col));
		}

		public String getToolTipText(int row, int col)
		{
			return ((String) getValueAt(row, col));
		}
	}

	class FireworksTableModel extends AbstractTableModel
	{
		private String[]	mColNames;

		private FireworksTableModel()
		{
			super();
			mColNames = new String[4];
			mColNames[0] = StringConstants.NAME;
			mColNames[1] = LENGTH;
			mColNames[2] = PRICE;
			mColNames[3] = "";
		}

		public int getColumnCount()
		{
			return (mColNames.length);
		}

		public String getColumnName(int col)
		{
			return (mColNames[col]);
		}

		public int getRowCount()
		{
			// Reports no rows, so a table on this model is always empty.
			return (0);
		}

		public Object getValueAt(int row, int col)
		{
			return ("");
		}
	}

	class StaffTable extends PMAbstractTable
	{
		private IconRenderer	mTrashRenderer;

		/**
		 * Columns: 0 name, 1 in charge, 2 remuneration, 3 allowance, 4 note, 5 trash. Remuneration
		 * and allowance share one cap, the wider of the two titles plus four characters.
		 */
		private StaffTable()
		{
			setModel(new StaffTableModel());
			TableColumnModel	cm = getColumnModel();
			TableColumn			col = cm.getColumn(5);
			col.setMinWidth(16);
			col.setMaxWidth(16);
			int	maxWidth = Math.max(getFontMetrics(getFont()).stringWidth(ALLOWANCE + "xxxx"),
									getFontMetrics(getFont()).
									stringWidth(REMUNERATION + "xxxx"));
			col = cm.getColumn(3);
			col.setMaxWidth(maxWidth);
			col = cm.getColumn(2);
			col.setMaxWidth(maxWidth);
			col = cm.getColumn(1);
			col.setMaxWidth(getFontMetrics(getFont()).stringWidth(RESPONSIBLE + "xxxx"));
		}

		public boolean getBooleanValue(int row, int col)
		{
			if (col != 1)
			{
				throw new IllegalArgumentException("getBooleanValue(" + row + ", " + col +
												   ")! Arg 2 should be 1!");
			}
			return (mEventStaff.get(row).inCharge());
		}

		public void setBooleanValue(int row, int col, boolean b)
		{
			if (col != 1)
			{
				throw new IllegalArgumentException("setBooleanValue(" + row + ", " + col + ", " + b +
												   ")! Arg 2 should be 1!");
			}
			EventStaffInterface	temp = mEventStaff.get(row);
			// Selecting a member clears every other flag first. Setting false, or selecting a
			// member who is already in charge, changes nothing, so the flag cannot be cleared
			// through this method.
			if (!temp.inCharge())
			{
				// Only one staff member can be in charge.
				for (int i = 0; i < mEventStaff.size(); i++)
				{
					mEventStaff.get(i).setInCharge(false);
				}
				temp.setInCharge(true);
				mStaffTable.refresh();
				mIsDirty = true;
			}
		}

		public String getStringValue(int row, int col)
		{
			// Only the note column is read as text. The name in column 0 comes from getValueAt
			// through the entry's toString.
			if (col != 4)
			{
				throw new UnsupportedOperationException("getStringValue(" + row + ", " + col +
														")! Arg 2 should be 4!");
			}
			return (mEventStaff.get(row).getNote());
		}

		public void setStringValue(int row, int col, String str)
		{
			if (col != 4)
			{
				throw new UnsupportedOperationException("setStringValue(" + row + ", " + col +
														", \"" + str +
														"\")! Arg 2 should be 4!");
			}
			mEventStaff.get(row).setNote(str);
			mIsDirty = true;
		}

		public int getCellAlignment(int row, int col)
		{
			if ((col > 0) && (col != 4))
			{
				return (SwingConstants.CENTER);
			}
			return (super.getCellAlignment(row, col));
		}

		public TableCellRenderer getCellRenderer(int row, int col)
		{
			if (col == 5)
			{
				if (mTrashRenderer == null)
				{
					URL	url = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");
					if (url != null)
					{
						ImageIcon	tempIcon = new ImageIcon(url);
						mTrashRenderer = new IconRenderer(tempIcon);
					}
				}
				return (mTrashRenderer);
			}
			return (super.getCellRenderer(row, col));
		}

		public int getCellType(int row, int col)
		{
			if (col == 1)
			{
				// Column 1 is a radio button, and setBooleanValue keeps at most one row in charge.
				return (CT_RADIOBTN);
			}
			else if ((col == 2) || (col == 3))
			{
				return (CT_DECIMAL);
			}
			return (super.getCellType(row, col));
		}

		public double getDoubleValue(int row, int col)
		{
			EventStaffInterface	temp = mEventStaff.get(row);
			if (col == 2)
			{
				return (temp.getRemuneration());
			}
			else if (col == 3)
			{
				return (temp.getAllowance());
			}
			throw new IllegalArgumentException("col == " + col + "! (should be 2 or 3!");
		}

		public void setDoubleValue(int row, int col, double num)
		{
			EventStaffInterface	temp = mEventStaff.get(row);
			if (col == 2)
			{
				temp.setRemuneration(num);
			}
			else if (col == 3)
			{
				temp.setAllowance(num);
			}
			else
			{
				throw new IllegalArgumentException("col == " + col + "! (should be 2 or 3!");
			}
			// Pay changes alter the staff sum, so the margin is recomputed and the table redrawn.
			mIsDirty = true;
			recalculateProfit();
			refresh();
		}

		public boolean isCellEditable(int row, int col)
		{
			// Columns 1 to 4 are editable; name and trash defer to the base table.
			if ((col >= 1) && (col <= 4))
			{
				return (true);
			}
			return (super.isCellEditable(row, col));
		}

		public void mouseClicked(MouseEvent e)
		{
			super.mouseClicked(e);
			if (e.isPopupTrigger())
			{
				return;
			}
			else if (e.getButton() == MouseEvent.BUTTON1)
			{
				int	row = rowAtPoint(e.getPoint());
				if (row >= 0)
				{
					// A left click on the trash column of a valid row removes that staff member,
					// then recomputes the margin and redraws.
					if (columnAtPoint(e.getPoint()) == 5)
					{
						mEventStaff.remove(row);
						recalculateProfit();
						mStaffTable.refresh();
						mIsDirty = true;
					}
				}
			}
		}
	}

	class StaffTableModel extends AbstractTableModel
	{
		private String[]	mColNames;

		/**
		 * Six column titles matching the StaffTable column numbers.
		 */
		private StaffTableModel()
		{
			super();
			mColNames = new String[6];
			mColNames[0] = StringConstants.NAME;
			mColNames[1] = RESPONSIBLE;
			mColNames[2] = REMUNERATION;
			mColNames[3] = ALLOWANCE;
			mColNames[4] = StringConstants.NOTE;
			mColNames[5] = "";
		}

		public int getColumnCount()
		{
			return (mColNames.length);
		}

		public String getColumnName(int col)
		{
			return (mColNames[col]);
		}

		public int getRowCount()
		{
			return ((mEventStaff != null) ? mEventStaff.size() : 0);
		}

		/**
		 * Name shows the entry's toString. The in-charge and trash cells, and a null entry, give
		 * an empty string.
		 */
		public Object getValueAt(int row, int col)
		{
			EventStaffInterface	temp = mEventStaff.get(row);
			if (temp == null)
			{
				return ("");
			}
			Object	obj = "";
			switch (col)
			{
				case 0:
					obj = temp.toString();
					break;
				case 2:
					obj = PRICEFORMAT.format(temp.getRemuneration());
					break;
				case 3:
					obj = PRICEFORMAT.format(temp.getAllowance());
					break;
				case 4:
					obj = temp.getNote();
					break;
				case 5:
				case 1:
					obj = "";
					break;
			}
			return (obj);
		}
	}

	/**
	 * A modal dialog asking for the name to save the event under. Save is enabled only while the
	 * trimmed name is non-empty.
	 */
	private class SaveDialog extends JDialog implements DocumentListener
	{
		private JLabel		mNameLabel;
		private JTextField	mNameTF;
		private JButton		mBtnSave;
		private JButton		mBtnCancel;
		private boolean		mWasCanceled;

		private SaveDialog(EventView ev)
		{
			this(ev, "");
		}

		/**
		 * Lays out the name row, then the Save and Cancel buttons beneath it, right-aligned with
		 * the name field.
		 */
		private SaveDialog(EventView ev, String name)
		{
			super(ev);
			setTitle(SAVEEVTTITLE);

			JPanel			cp = (JPanel) getContentPane();
			SpringLayout	layout = new SpringLayout();
			cp.setLayout(layout);

			mNameLabel = new JLabel(StringConstants.NAME);
			mNameTF = new JTextField();
			// The field is 250 pixels wide at its natural height.
			mNameTF.setPreferredSize(new Dimension(250, mNameTF.getPreferredSize().height));
			mNameTF.setText(name);
			mNameTF.getDocument().addDocumentListener(this);
			cp.add(mNameLabel);
			cp.add(mNameTF);
			Component[]		theComps = new Component[2];
			theComps[0] = mNameLabel;
			theComps[1] = mNameTF;
			SpringLayout.Constraints	cons = layout.getConstraints(mNameLabel);
			cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
			cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
			Rectangle		bounds = SpringLayoutHelper.layoutHorizontally(layout,
																		   theComps,
																		   theComps.length,
																		   true);
			mBtnSave = new JButton(new SaveAction());
			// Save starts enabled only for a non-empty initial name; validateInput keeps it in
			// step with later edits.
			mBtnSave.setEnabled(name.length() > 0);
			cp.add(mBtnSave);
			mBtnCancel = new JButton(new CancelAction());
			cp.add(mBtnCancel);
			theComps[0] = mBtnSave;
			theComps[1] = mBtnCancel;
			SpringLayoutHelper.makeSameWidth(layout, theComps, theComps.length);
			JButton	btnFirst, btnLast;
			// When the running-on-OSX flag is set, Cancel comes before Save; otherwise Save comes
			// first. The last button is right-aligned with the name field, and the first sits to
			// its left on the same row.
			if (Pyro_Manager.isRunningOnOSX)
			{
				btnFirst = mBtnCancel;
				btnLast = mBtnSave;
			}
			else
			{
				btnFirst = mBtnSave;
				btnLast = mBtnCancel;
			}
			cons = layout.getConstraints(btnLast);
			cons.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
								 Spring.constant((int) bounds.getMaxY())));
			layout.putConstraint(SpringLayout.EAST, btnLast, 0, SpringLayout.EAST, mNameTF);
			SpringLayout.Constraints	cons2 = layout.getConstraints(btnFirst);
			cons2.setY(cons.getY());
			layout.putConstraint(SpringLayout.EAST, btnFirst,
								 SpringLayoutHelper.HORZSPACESPRINGNEG,
								 SpringLayout.WEST, btnLast);

			// The pane's size is the buttons' bottom and right edges plus the border.
			layout.getConstraints(cp).setConstraint(SpringLayout.SOUTH,
													Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,
															   cons2.getConstraint(SpringLayout.SOUTH)));
			layout.getConstraints(cp).setConstraint(SpringLayout.EAST,
													Spring.sum(SpringLayoutHelper.HORZBORDERSPRING,
															   cons.getConstraint(SpringLayout.EAST)));

			pack();
			setResizable(false);
			setModal(true);
			position(ev);
			// Starts as cancelled, so every way of hiding the dialog except Save makes getName
			// return null.
			mWasCanceled = true;
		}

		/**
		 * Overrides Component.getName: returns the trimmed field text after Save, and null
		 * otherwise.
		 */
		public String getName()
		{
			return (!mWasCanceled ? mNameTF.getText().trim() : null);
		}

		// DocumentListener
		public void changedUpdate(DocumentEvent de)
		{
			validateInput();
		}

		public void insertUpdate(DocumentEvent de)
		{
			validateInput();
		}

		public void removeUpdate(DocumentEvent de)
		{
			validateInput();
		}

		/**
		 * Centres the dialog horizontally over the parent, with a third of the spare height above
		 * it. Example: a 600 by 650 parent at (100, 50) and a 300 by 100 dialog give margins of
		 * 150 and 183, so (250, 233). Only a position at or past the screen's right or bottom edge
		 * is pulled back so the dialog ends at that edge.
		 */
		private void position(EventView parent)
		{
			Dimension	d = getSize();
			int			thisWidth = (int) d.getWidth();
			int			thisHeight = (int) d.getHeight();

			int	xMargin, yMargin;
			parent.getSize(d);
			xMargin = (int) ((d.getWidth() - thisWidth) / 2.0);
			yMargin = (int) ((d.getHeight() - thisHeight) / 3.0);
			Point	location = parent.getLocation();
			int		posX = xMargin + (int) location.getX();
			int		posY = yMargin + (int) location.getY();

			// Keep the dialog on screen.
			Dimension	maxFrameSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (posX >= maxFrameSize.getWidth())
			{
				posX = (int) (maxFrameSize.getWidth() - thisWidth);
			}
			if (posY >= maxFrameSize.getHeight())
			{
				posY = (int) (maxFrameSize.getHeight() - thisHeight);
			}

			setBounds(posX, posY, thisWidth, thisHeight);
		}

		private void validateInput()
		{
			mBtnSave.setEnabled(mNameTF.getText().trim().length() > 0);
		}

		private class CancelAction extends BaseAction
		{
			private CancelAction()
			{
				super(StringConstants.CANCEL);
			}

			/**
			 * Hides the dialog, leaving mWasCanceled true.
			 */
			public void actionPerformed(ActionEvent ae)
			{
				setVisible(false);
			}
		}

		private class SaveAction extends BaseAction
		{
			private SaveAction()
			{
				super(StringConstants.SAVE);
			}

			/**
			 * Marks the dialog as saved before hiding it, so getName returns the text.
			 */
			public void actionPerformed(ActionEvent ae)
			{
				mWasCanceled = false;
				setVisible(false);
			}
		}
	}
}
