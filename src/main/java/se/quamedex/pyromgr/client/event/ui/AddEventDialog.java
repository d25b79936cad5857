/*
 * Modal dialog that collects a new event's name, type, location, status and start and end
 * date/time, and turns them into a PMEvent. The caller shows it with setVisible(true), which
 * blocks while the dialog is modal, then calls getEvent, which returns null unless OK was pressed.
 * While the dialog is open it listens to the connection's events handler so the type list stays
 * current. It also keeps start no later than end through the change listeners. The OK button is
 * enabled only while the name is non-blank.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.PMEventType;
import se.quamedex.pyromgr.client.event.EventTypeInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerListener;
import se.quamedex.pyromgr.client.event.PMEvent;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.ui.SelectLocationDialog;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.DateTextField;
import se.quamedex.util.ui.TimeTextField;

/**
 * Dialog for requesting an event.
 * 
 */
public class AddEventDialog extends JDialog implements ActionListener,
		ChangeListener, DocumentListener, EventsHandlerListener {

	/* Localizable Strings */
	private static final String ADDTITLE;
	private static final String TENTATIVE;
	private static final String CONFIRMED;
	private static final String CANCELED;
	private static final String ALLDAY;
	private static final String STARTS;
	private static final String ENDS;
	private static final String STATUS;

	/* Widgets */
	private JTextField mNameTF;
	private JLabel mLocationValue;
	private JComboBox mTypeCB;
	private JComboBox mStatusCB;
	/**
	 * Chosen through SelectLocationDialog; stays null until a location is picked, and getEvent
	 * passes it to the event as it is.
	 */
	private LocationInterface mLocation;
	private JCheckBox mAllDayChkBox;
	private DateTextField mStartDateTF;
	private DateTextField mEndDateTF;
	private TimeTextField mStartTimeTF;
	private TimeTextField mEndTimeTF;

	/* Buttons */
	private JButton mBtnAddType;
	private JButton mBtnSelLoc;
	private JButton mBtnCancel;
	private JButton mBtnOK;

	/** State of dialog. */
	private ServerConnectionInterface mConnection;
	/**
	 * Set by the OK and Cancel buttons and cleared each time the dialog is shown; getEvent reads
	 * them to decide whether to build an event.
	 */
	private boolean mWasCanceled;
	private boolean mWasOK;

	/**
	 * Creates the dialog and places it over the main frame.
	 */
	public AddEventDialog(PMFrame mainFrame,
			ServerConnectionInterface connection) {
		// A parentless JDialog is created, so the main frame is used only to compute the position
		// below.
		super();

		setTitle(ADDTITLE);
		mConnection = connection;

		// Widgets must exist before pack so the SpringLayout constraints set in init decide the
		// preferred size used for centering.
		init();
		pack();
		setResizable(false);
		setModal(true);

		/* Show for main window. */
		Rectangle mainFrameBounds = null;
		if (mainFrame != null)
			mainFrameBounds = mainFrame.getBounds();

		/* Move dialog. */
		Dimension screenDimension = Toolkit.getDefaultToolkit()
				.getScreenSize();
		int screenWidth = (int) screenDimension.getWidth();
		int screenHeight = (int) screenDimension.getHeight();
		Rectangle rect = getBounds();
		int x;
		int y;
		if (mainFrameBounds != null) {
			// Centres horizontally over the frame and places the dialog a third of the way down.
			// For example, a frame at (100,100) sized 800x600 and a 400x300 dialog give x = 100 +
			// 400/2 = 300 and y = 100 + 300/3 = 200.
			x = (int) (mainFrameBounds.getMinX() + (mainFrameBounds.getWidth() - rect
					.getWidth()) / 2.0);
			y = (int) (mainFrameBounds.getMinY() + (mainFrameBounds.getHeight() - rect
					.getHeight()) / 3.0);
		} else {
			x = (int) (screenWidth - rect.getWidth()) / 2;
			y = (int) (screenHeight - rect.getHeight()) / 3;
		}

		// Pulls the dialog back so it does not extend past the right or bottom edge of the screen.
		if (x > screenWidth - rect.getWidth())
			x = (int) (screenWidth - rect.getWidth());

		if (y > screenHeight - rect.getHeight())
			y = (int) (screenHeight - rect.getHeight());

		setBounds(x, y, (int) rect.getWidth(), (int) rect.getHeight());
	}

	/**
	 * Handles button presses and the all-day checkbox.
	 * 
	 * @param e
	 *            Event being sent.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mBtnCancel) {
			mWasCanceled = true;
			setVisible(false);
		} else if (e.getSource() == mBtnOK) {
			mWasOK = true;
			setVisible(false);
		} else if (e.getSource() == mAllDayChkBox) {
			// Time fields are usable only when the all-day box is unchecked, matching their
			// disabled start state set in init.
			boolean state = !mAllDayChkBox.isSelected();
			mStartTimeTF.setEnabled(state);
			mEndTimeTF.setEnabled(state);
		} else if (e.getSource() == mBtnAddType) {
			// The new type is only committed to the events handler here; the combo box is not
			// touched and is refilled in eventTypeChanged.
			AddEventTypeDialog addDlg = new AddEventTypeDialog(this);
			addDlg.setVisible(true);
			String newTypeName = addDlg.getName();
			if ((newTypeName != null) && (newTypeName.length() > 0)) {
				PMEventType newType = new PMEventType(0, newTypeName);
				mConnection.getEventsHandler().commit(newType);
			}
		} else if (e.getSource() == mBtnSelLoc) {
			// A null selection, such as a cancelled location dialog, leaves the previous location
			// and label text unchanged.
			SelectLocationDialog selLocDlg = new SelectLocationDialog(
					mConnection.getLocationsHandler());
			selLocDlg.setVisible(true);
			LocationInterface selectionResult = selLocDlg.getSelection();
			if (selectionResult != null) {
				mLocation = selectionResult;
				mLocationValue.setText(selectionResult.getPath());
			}
		}
	}

	/**
	 * Get event as specified.
	 * 
	 * @return New event object, or null if the dialog was canceled.
	 */
	public EventInterface getEvent() {
		// Null both after Cancel and when the dialog was closed by other means, since only OK sets
		// mWasOK.
		if ((mWasCanceled) || (!mWasOK))
			return null;

		/* Assemble event. */
		PMEvent newEvent;
		Date startDate = mStartDateTF.getDate();
		Date endDate = mEndDateTF.getDate();
		boolean allDay = mAllDayChkBox.isSelected();

		/* Add times to dates. */
		long s, e;
		// Both ends start from the date fields' millisecond values; timed events add each time
		// field's value on top. For all-day events the end is pushed to 86399000 ms (one second
		// short of 24 hours) after the end date, so a one-day event ending on day D ends at D plus
		// 23:59:59.
		s = startDate.getTime();
		e = endDate.getTime();
		if (!allDay) {
			Date time = mStartTimeTF.getTime(startDate);
			s += time.getTime();
			time = mEndTimeTF.getTime(endDate);
			e += time.getTime();
			/* If start and end are the same, add an hour */
			if (s == e) {
				e = s + 3600000;
			}
		} else {
			/* Set end date to end of day */
			e += 86399000;
		}

		/* Convert to GMT. */
		TimeZone tz = TimeZone.getDefault();
		// Subtracts the local zone offset in effect at each instant, the inverse of the shift
		// applied in setDate. For example, with an offset of 3600000 ms, a value of 36000000
		// becomes 32400000.
		s = s - tz.getOffset(s);
		e = e - tz.getOffset(e);

		/* Create event */
		newEvent = new PMEvent(0, mNameTF.getText().trim(), s, e, allDay);
		newEvent.setLocation(mLocation);
		// The status is stored as the combo index, so the order items are added in init
		// (tentative, confirmed, canceled) gives 0, 1 and 2.
		newEvent.setStatus(mStatusCB.getSelectedIndex());
		EventTypeInterface selectedItem = (EventTypeInterface) mTypeCB
				.getSelectedItem();
		if (selectedItem != null) {
			newEvent.setType(selectedItem);
		}

		return newEvent;
	}

	/**
	 * Build the dialog's widgets and layout.
	 */
	private void init() {
		JPanel jcontentPane = (JPanel) getContentPane();
		SpringLayout layout = new SpringLayout();
		jcontentPane.setLayout(layout);

		/* Set up spring structure for button placement. */
		Spring horizOffset = SpringLayoutHelper.HORZBORDERSPRING;
		Spring horizSpacing = SpringLayoutHelper.HORZSPACESPRING;
		Spring vertOffset = SpringLayoutHelper.VERTSPACESPRING;
		Spring testSpring;
		Rectangle top, bottom;
		bottom = null;

		/* Create labels. */
		JLabel nameLabel = new JLabel(StringConstants.NAME + " :");
		JLabel typeLabel = new JLabel(StringConstants.TYPE + " :");
		JLabel locationLabel = new JLabel(StringConstants.LOCATION + " :");
		JLabel startsLabel = new JLabel(STARTS + " :");
		JLabel endsLabel = new JLabel(ENDS + " :");
		JLabel statusLabel = new JLabel(STATUS + " :");

		/* Treat the labels as a group, and give them the same width. */
		Component[] labels = { nameLabel, typeLabel, locationLabel, startsLabel,
				endsLabel, statusLabel };
		int i;

		/* Add.. */
		for (i = 0; i < labels.length; i++)
			jcontentPane.add(labels[i]);
		// labels is then reused as a scratch array for each group of components laid out below;
		// only its first n entries matter for each helper call.
		SpringLayoutHelper.makeSameWidth(layout, labels, labels.length);

		/* Create buttons, and give them the same width. */
		mBtnAddType = new JButton(StringConstants.ADD + " ...");
		// The first four slots are overwritten with the four buttons so they share one width.
		labels[0] = mBtnAddType;
		mBtnAddType.addActionListener(this);
		jcontentPane.add(mBtnAddType);
		mBtnSelLoc = new JButton(StringConstants.SELECT + " ...");
		labels[1] = mBtnSelLoc;
		mBtnSelLoc.addActionListener(this);
		jcontentPane.add(mBtnSelLoc);
		mBtnOK = new JButton(StringConstants.OK);
		labels[2] = mBtnOK;
		// Stays disabled until validateInput sees a non-blank name.
		mBtnOK.setEnabled(false);
		mBtnOK.addActionListener(this);
		jcontentPane.add(mBtnOK);
		mBtnCancel = new JButton(StringConstants.CANCEL);
		labels[3] = mBtnCancel;
		mBtnCancel.addActionListener(this);
		jcontentPane.add(mBtnCancel);
		SpringLayoutHelper.makeSameWidth(layout, labels, 4);

		/* Adjust positions */
		SpringLayout.Constraints cons = layout.getConstraints(typeLabel);
		cons.setX(horizOffset);
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

		/* Add type combobox. */
		mTypeCB = new JComboBox();
		jcontentPane.add(mTypeCB);
		cons = layout.getConstraints(mTypeCB);
		// The type combo box has a fixed 150-pixel width; the status combo box later aligns to
		// both of its edges.
		cons.setWidth(Spring.constant(150));

		/* Wait until the events handler is ready, then fill with contents. */
		while (!mConnection.getEventsHandler().isInitialized()) {
			// Polls every 250 ms and ignores any exception, so construction blocks on the calling
			// thread until the events handler reports it is initialized.
			try {
				Thread.sleep(250);
			} catch (Exception e) {
			}
		}
		int max = mConnection.getEventsHandler().getEventTypeCount();
		for (int counter = 0; counter < max; counter++)
			mTypeCB
					.addItem(mConnection.getEventsHandler().getEventTypeAt(
							counter));
		// An empty type list leaves the combo box disabled, and getEvent then sets no type.
		mTypeCB.setEnabled(max > 0);
		// Registered once here; setVisible(false) removes it.
		mConnection.getEventsHandler().addEventsHandlerListener(this);

		/* Adjust positions */
		labels[0] = typeLabel;
		labels[1] = mTypeCB;
		labels[2] = mBtnAddType;
		// Each row's bounding rectangle is kept in top, and its bottom edge plus a spacing spring
		// gives the Y of the next row.
		top = SpringLayoutHelper.layoutHorizontally(layout, labels, 3, true);

		/* Adjust add type button. */
		layout.putConstraint(SpringLayout.WEST, mBtnAddType, horizSpacing,
				SpringLayout.EAST, mTypeCB);

		/* Create TextField for name. */
		cons = layout.getConstraints(nameLabel);
		cons.setX(horizOffset);
		// The name row sits below the type row even though name is listed first among the labels.
		cons.setY(Spring.sum(vertOffset, Spring.constant((int) top.getMaxY())));

		mNameTF = new JTextField("");
		mNameTF.getDocument().addDocumentListener(this);
		jcontentPane.add(mNameTF);
		cons = layout.getConstraints(mNameTF);
		/* Constrain width of textfield */
		cons.setConstraint("East",
				Spring.constant(50, 250, 20000));

		/* Adjust positions */
		labels[0] = nameLabel;
		labels[1] = mNameTF;
		top = SpringLayoutHelper.layoutHorizontally(layout, labels, 2, true);

		/* Adjust name TextField. */
		layout.putConstraint(SpringLayout.WEST, mNameTF, horizSpacing,
				SpringLayout.EAST, nameLabel);
		layout.putConstraint(SpringLayout.EAST, mNameTF, 0, SpringLayout.EAST,
				mBtnAddType);

		/* Create label for location. */
		cons = layout.getConstraints(locationLabel);
		cons.setX(horizOffset);
		cons.setY(Spring.sum(vertOffset, Spring.constant((int) top.getMaxY())));

		cons = layout.getConstraints(locationLabel);
		cons.setX(horizOffset);
		cons.setY(Spring.sum(vertOffset, Spring.constant((int) top.getMaxY())));

		mLocationValue = new JLabel(" ");
		mLocationValue.setBorder(BorderFactory.createLoweredBevelBorder());
		jcontentPane.add(mLocationValue);

		/* Adjust positions */
		labels[0] = locationLabel;
		labels[1] = mLocationValue;
		top = SpringLayoutHelper.layoutHorizontally(layout, labels, 2, true);

		cons = layout.getConstraints(mLocationValue);
		/* Constrain width of textfield */
		cons.setConstraint("East", Spring
				.constant(50, 250, 20000));

		/* Adjust location label. */
		layout.putConstraint(SpringLayout.WEST, mLocationValue, horizSpacing,
				SpringLayout.EAST, locationLabel);
		layout.putConstraint(SpringLayout.EAST, mLocationValue, 0,
				SpringLayout.EAST, mNameTF);

		/* Adjust select location button. */
		cons = layout.getConstraints(mBtnSelLoc);
		cons.setY(Spring.sum(vertOffset, Spring.constant((int) top.getMaxY())));
		layout.putConstraint(SpringLayout.EAST, mBtnSelLoc, 0,
				SpringLayout.EAST, mLocationValue);

		/* Create combo box for status. */
		cons = layout.getConstraints(statusLabel);
		cons.setX(horizOffset);
		// A double spacing gap separates the status row from the select-location button.
		testSpring = SpringLayoutHelper.mulSpring(vertOffset, 2);
		cons.setY(Spring.sum(testSpring, layout.getConstraint("South",
				mBtnSelLoc)));

		mStatusCB = new JComboBox();
		mStatusCB.addItem(TENTATIVE);
		mStatusCB.addItem(CONFIRMED);
		mStatusCB.addItem(CANCELED);
		jcontentPane.add(mStatusCB);
		// Confirmed is the default, so getEvent yields status index 1 unless the user changes it.
		mStatusCB.setSelectedItem(CONFIRMED);
		cons = layout.getConstraints(mStatusCB);
		/* Constrain width of combobox */
		cons.setConstraint("East",
				Spring.constant(50, 250, 20000));

		/* Adjust positions */
		labels[0] = statusLabel;
		labels[1] = mStatusCB;
		top = SpringLayoutHelper.layoutHorizontally(layout, labels, 2, true);

		/* Align status combobox with type combobox. */
		layout.putConstraint(SpringLayout.WEST, mStatusCB, 0,
				SpringLayout.WEST, mTypeCB);
		layout.putConstraint(SpringLayout.EAST, mStatusCB, 0,
				SpringLayout.EAST, mTypeCB);

		/* Create widgets for starts. */
		cons = layout.getConstraints(startsLabel);
		cons.setX(horizOffset);
		testSpring = SpringLayoutHelper.mulSpring(vertOffset, 2);
		cons.setY(Spring.sum(testSpring, Spring.constant((int) top.getMaxY())));

		/* Create components. */
		mStartDateTF = new DateTextField();
		mStartDateTF.addChangeListener(this);

		mStartTimeTF = new TimeTextField();
		// Disabled because the all-day box starts selected; actionPerformed toggles both time
		// fields together.
		mStartTimeTF.setEnabled(false);
		mStartTimeTF.addChangeListener(this);

		mAllDayChkBox = new JCheckBox(ALLDAY);
		mAllDayChkBox.setSelected(true);
		mAllDayChkBox.addActionListener(this);

		/* Add widgets. */
		jcontentPane.add(mStartDateTF);
		jcontentPane.add(mStartTimeTF);
		jcontentPane.add(mAllDayChkBox);

		/* Adjust positions */
		labels[0] = startsLabel;
		labels[1] = mStartDateTF;
		labels[2] = mStartTimeTF;
		labels[3] = mAllDayChkBox;
		top = SpringLayoutHelper.layoutHorizontally(layout, labels, 4, true);

		/* Create widgets for ends. */
		cons = layout.getConstraints(endsLabel);
		cons.setX(horizOffset);
		cons.setY(Spring.sum(vertOffset, Spring.constant((int) top.getMaxY())));

		/* Create components. */
		mEndDateTF = new DateTextField();
		mEndDateTF.addChangeListener(this);

		mEndTimeTF = new TimeTextField();
		mEndTimeTF.setEnabled(false);
		mEndTimeTF.addChangeListener(this);

		/* Add widgets. */
		jcontentPane.add(mEndDateTF);
		jcontentPane.add(mEndTimeTF);

		/* Adjust positions */
		labels[0] = endsLabel;
		labels[1] = mEndDateTF;
		labels[2] = mEndTimeTF;
		bottom = SpringLayoutHelper.layoutHorizontally(layout, labels, 3, true);

		/* Check to see which button to start with. */
		JButton firstButton = mBtnOK;
		JButton lastButton = mBtnCancel;

		// On OS X the Cancel and OK buttons swap places so that OK ends up rightmost.
		if (Pyro_Manager.isRunningOnOSX) {
			firstButton = mBtnCancel;
			lastButton = mBtnOK;
		}

		/* Adjust position. */
		cons = layout.getConstraints(lastButton);
		testSpring = SpringLayoutHelper.mulSpring(vertOffset, 2);
		cons
				.setY(Spring.sum(testSpring, Spring.constant((int) bottom
						.getMaxY())));
		layout.putConstraint(SpringLayout.EAST, lastButton, 0,
				SpringLayout.EAST, mNameTF);
		layout.putConstraint(SpringLayout.EAST, firstButton,
				SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST,
				lastButton);
		layout.putConstraint(SpringLayout.SOUTH, firstButton, 0,
				SpringLayout.SOUTH, lastButton);

		/* Adjust dialog size. */
		cons = layout.getConstraints(jcontentPane);
		// Tying the content pane's east and south edges to the widgets lets pack compute the
		// dialog size from the layout.
		layout.putConstraint(SpringLayout.EAST, jcontentPane, horizOffset,
				SpringLayout.EAST, mNameTF);
		layout.putConstraint(SpringLayout.SOUTH, jcontentPane,
				SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH,
				lastButton);
	}

	/**
	 * Every edit of the name field re-runs the OK button check.
	 */
	public void changedUpdate(DocumentEvent e) {
		validateInput();
	}

	public void insertUpdate(DocumentEvent e) {
		validateInput();
	}

	public void removeUpdate(DocumentEvent e) {
		validateInput();
	}

	/** @see EventsHandlerListener#eventChanged(EventInterface) */
	public void eventChanged(EventInterface event) {
	}

	/** @see EventsHandlerListener#eventTypeChanged(EventTypeInterface) */
	public void eventTypeChanged(EventTypeInterface evtType) {
		// Synchronizes on the combo while it is emptied and refilled, keeping the chosen type.
		synchronized (mTypeCB) {
			// Runs under the combo box's lock while it is emptied and refilled. The earlier
			// selection is restored only if it is still among the new items; otherwise the combo
			// box keeps whichever item it selected while being filled.
			Object selected = mTypeCB.getSelectedItem();
			mTypeCB.removeAllItems();

			/* Fill with contents. */
			Object element;
			int max = mConnection.getEventsHandler().getEventTypeCount();
			for (int counter = 0; counter < max; counter++) {
				element = mConnection.getEventsHandler().getEventTypeAt(counter);
				// Filling stops at the first null type, so later entries after a gap are not
				// added.
				if (element == null)
					break;
				mTypeCB.addItem(element);
			}
			mTypeCB.setEnabled(max > 0);
			if (selected != null)
				mTypeCB.setSelectedItem(selected);
			this.repaint();
		}
	}

	/** @see EventsHandlerListener#monthStateChanged(int, int, int) */
	public void monthStateChanged(int year, int month, int state) {
	}

	/**
	 * Set date fields.
	 * 
	 * @param newDate
	 *            Date.
	 */
	public void setDate(Date newDate) {
		// The shift uses the local offset, the inverse of the GMT conversion in getEvent, and
		// changes the passed Date object itself, so the caller sees the shifted value. Both date
		// fields get the same date, giving a one-day span by default.
		DateFormat df = DateFormat.getDateTimeInstance();

		System.out.println("AddEventDialog: Setting date " + df.format(newDate)
				+ " ... ");

		/* Shift by the local time zone offset. */
		newDate.setTime(newDate.getTime()
				+ TimeZone.getDefault().getOffset(newDate.getTime()));

		System.out.println("AddEventDialog: Adjusting date to "
				+ df.format(newDate) + " ... ");

		mStartDateTF.setDate(newDate);
		mEndDateTF.setDate(newDate);
	}

	/**
	 * Show or hide the dialog.
	 * 
	 * @param newState
	 *            New state.
	 */
	public void setVisible(boolean newState) {
		// Hiding removes the events-handler listener; showing clears the OK and Cancel flags so an
		// earlier result is not reused.
		if (!newState) {
			/* Unregister callback. */
			mConnection.getEventsHandler().removeEventsHandlerListener(this);
		}

		else {
			/* Reset state. */
			mWasOK = false;
			mWasCanceled = false;
		}

		super.setVisible(newState);
	}

	/**
	 * State changed. Adjust time.
	 * 
	 * @param e
	 *            ChangeEvent being sent.
	 */
	public void stateChanged(ChangeEvent e) {
		/* Check for start date or time. */
		if ((e.getSource() == mStartDateTF) || (e.getSource() == mStartTimeTF)) {
			// Moving the start keeps the end from coming before it: a later start date drags the
			// end date and end time along, and on the same day a later start time pushes the end
			// time forward. For example, if the start moves to the 12th while the end is the 10th,
			// the end becomes the 12th.
			Date startDate = mStartDateTF.getDate();
			Date endDate = mEndDateTF.getDate();

			if (startDate.after(endDate)) {
				mEndDateTF.setDate(startDate);
				Date time = mStartTimeTF.getTime(startDate);
				mEndTimeTF.setTime(time);
			} else if (startDate.equals(endDate)) {
				Date startTime = mStartTimeTF.getTime(startDate);
				Date endTime = mEndTimeTF.getTime(endDate);

				if (startTime.after(endTime)) {
					mEndTimeTF.setTime(startTime);
				}
			}
		}

		/* Check for end date or time. */
		else if ((e.getSource() == mEndDateTF) || (e.getSource() == mEndTimeTF)) {
			// The mirror case: moving the end earlier than the start pulls the start date, or on
			// the same day the start time, back to match.
			Date startDate = mStartDateTF.getDate();
			Date endDate = mEndDateTF.getDate();

			if (startDate.after(endDate)) {
				mStartDateTF.setDate(endDate);
				Date time = mEndTimeTF.getTime(startDate);
				mStartTimeTF.setTime(time);
			} else if (startDate.equals(endDate)) {
				Date startTime = mStartTimeTF.getTime(startDate);
				Date endTime = mEndTimeTF.getTime(endDate);

				if (startTime.after(endTime)) {
					mStartTimeTF.setTime(endTime);
				}
			}
		}
	}

	/**
	 * Validate input.
	 */
	private void validateInput() {
		// Whitespace-only names count as empty, matching the trim done in getEvent.
		if (mNameTF.getText().trim().length() > 0)
			mBtnOK.setEnabled(true);
		else
			mBtnOK.setEnabled(false);
	}

	static {
		/* Get a bundle for this locale. */
		ResourceBundle rb = ResourceBundle.getBundle("EventStrings",
				Preferences.getUserLocale());

		// Strings come from the EventStrings bundle for the user's preferred locale, loaded once
		// when the class initializes; a missing key throws MissingResourceException and class
		// initialization fails.
		ADDTITLE = rb.getString("adddlogtitle");
		TENTATIVE = rb.getString("tentative");
		CONFIRMED = rb.getString("confirmed");
		CANCELED = rb.getString("canceled");
		ALLDAY = rb.getString("allday");
		STARTS = rb.getString("starts");
		ENDS = rb.getString("ends");
		STATUS = rb.getString("status");
	}
}
