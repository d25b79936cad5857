/*
 * Shows a window with a month calendar above a scrollable event bar panel, split vertically, for
 * browsing events supplied by an EventsHandlerInterface. The constructor registers the window as a
 * handler listener and builds the layout through init, which calls createSplitPanel and, through
 * it, the calendar and event bar builders; it then sizes and shows the frame. A calendar selection
 * either becomes a display range on the event bar panel or opens an AddEventDialog whose event is
 * handed to the handler. The calendar's per-month flag sets are created in getMonthState and
 * rewritten in monthStateChanged from an integer mask.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.BitSet;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.event.EventBrowserInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventTypeInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerListener;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.monthcal.MonthCalendar;
import se.quamedex.util.ui.monthcal.MonthCalendarListener;
import se.quamedex.util.ui.monthcal.MonthCalendarSource;

/**
 * Window for viewing events.
 */
public class EventBrowser extends PMFrame implements ActionListener, EventBrowserInterface, EventsHandlerListener,
		MonthCalendarListener, MonthCalendarSource {
	/**
	 * Localized strings, read from the EventStrings bundle for the user's locale once, when the
	 * class is loaded.
	 */
	private static final String TITLE;

	private static final String BACKWARDS;

	private static final String CURRENT;

	private static final String FORWARD;

	private static final String STAFF;

	static {
         ResourceBundle EventStrings = ResourceBundle.getBundle("EventStrings", Preferences.getUserLocale());
		TITLE = EventStrings.getString("eventBrowserTitle");
		BACKWARDS = EventStrings.getString("backwards");
		CURRENT = EventStrings.getString("today");
		FORWARD = EventStrings.getString("forward");
		STAFF = EventStrings.getString("staff");
	}

	/**
	 * Built by createCalendarPanel; monthStateChanged and the navigation actions also use it.
	 */
	private MonthCalendar mMonthCalendar;

	/**
	 * Created in createEventBarPanel; actionPerformed, monthCalendarSelection and refresh all use
	 * it, so they rely on init having run.
	 */
	private EventBarPanel mEventBarPanel;

	/**
	 * Created in createEventBarPanel with its initial state taken from the event bar panel;
	 * actionPerformed tells the two boxes apart by event source.
	 */
	private JCheckBox mLocationChkBox = null;

	private JCheckBox mStaffChkBox = null;

	private EventsHandlerInterface mEventsHandler;

	public EventBrowser(EventsHandlerInterface eventsHandler) {
		mEventsHandler = eventsHandler;
		mEventsHandler.addEventsHandlerListener(this);

		init();

		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));

		// Width follows the screen width: above 1280 gives 1280, above 1024 gives 1024, above 800
		// gives 800, and anything else gives 640. A 1100-pixel screen therefore gets 1024. Height
		// stays 480 in every case.
		Dimension screenSz = Toolkit.getDefaultToolkit().getScreenSize();
		int width = 640;
		int height = 480;
		if (screenSz.width > 1280) {
			width = 1280;
		} else if (screenSz.width > 1024) {
			width = 1024;
		} else if (screenSz.width > 800) {
			width = 800;
		}
		setSize(width, height);

		this.setVisible(true);
	}

	/**
	 * Copies the clicked checkbox's current state to the event bar panel; events from any other
	 * source are ignored.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == mStaffChkBox) {
			mEventBarPanel.setShowStaff(mStaffChkBox.isSelected());
		} else if (ae.getSource() == mLocationChkBox) {
			mEventBarPanel.setShowLocation(mLocationChkBox.isSelected());
		}
	}

	/**
	 * Passes "events" to PMFrame.init, then fills the content pane with the split panel alone.
	 */
	protected void init() {
		super.init("events");
		setTitle(TITLE);

		JPanel contentPanel = (JPanel) getContentPane();
		contentPanel.setLayout(new BorderLayout());

		contentPanel.add(createSplitPanel(), BorderLayout.CENTER);
	}

	/**
	 * Builds the upper half of the split: the MonthCalendar in the center with a row of back,
	 * today and forward buttons below it, all inside a SpringLayout panel with border insets.
	 */
	private JPanel createCalendarPanel() {
		SpringLayout sprlay = new SpringLayout();
		JPanel contentPanel = new JPanel(sprlay);

		SpringLayout.Constraints cnstr;

		cnstr = sprlay.getConstraints(contentPanel);

		// Spring.constant takes minimum, preferred and maximum, so this panel prefers 250 by 300
		// and may shrink to 200 by 250.
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(200, 250, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(250, 300, 20000));

		JPanel calPanel = new JPanel(new BorderLayout());

		SpringLayout btnSprLay = new SpringLayout();
		final JPanel bp = new JPanel(btnSprLay);
		// Directions -1, 0 and +1 choose the back, today and forward labels and calendar moves in
		// NavBtnAction.
		JButton btn = new JButton(new NavBtnAction(-1));
		bp.add(btn);
		btn = new JButton(new NavBtnAction(0));
		bp.add(btn);
		btn = new JButton(new NavBtnAction(+1));
		bp.add(btn);

		// Reads the three buttons back in insertion order, so makeSameWidth and layoutHorizontally
		// get them from left to right.
		Component buttons[] = new Component[3];
		for (int ii = 0; ii < 3; ii++) {
			buttons[ii] = bp.getComponent(ii);
		}
		SpringLayoutHelper.makeSameWidth(btnSprLay, buttons, 3);

		Rectangle btnBounds = SpringLayoutHelper.layoutHorizontally(btnSprLay, buttons, 3);
		cnstr = btnSprLay.getConstraints(bp);
		// The button panel's height is the vertical spacing plus the button row height returned by
		// layoutHorizontally.
		cnstr.setConstraint(SpringLayout.SOUTH,
			Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) btnBounds.getHeight())));

		final Component buttons2[] = buttons;
		final int btnw = (int) btnBounds.getWidth(); // used by the resize listener below
		// Keeps the navigation buttons centered when the panel is resized.
		bp.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ce) {
				SpringLayout sprlay = (SpringLayout) bp.getLayout();
				SpringLayout.Constraints cnstr;
				int width = bp.getWidth();

				// Centers the button row. A 400-pixel panel with a 240-pixel row puts the first
				// button at x 80; the rest are laid out after it again, and revalidate applies the
				// new constraints.
				int xPos = (width - btnw) / 2;
				cnstr = sprlay.getConstraints(buttons2[0]);
				cnstr.setX(Spring.constant(xPos));
				cnstr.setY(SpringLayoutHelper.VERTBORDERSPRING);

				SpringLayoutHelper.layoutHorizontally(sprlay, buttons2, 3, true);

				bp.revalidate();
			}
		});

		// The BorderLayout wrapper lets the button panel span the calendar panel's full width, and
		// the resize listener centers the buttons within that width.
		JPanel fillBtnPanelPanel = new JPanel(new BorderLayout());
		fillBtnPanelPanel.add(bp, BorderLayout.CENTER);
		calPanel.add(fillBtnPanelPanel, BorderLayout.SOUTH);

		// The browser is both the calendar's data source, passed to the constructor, and its
		// selection listener.
		mMonthCalendar = new MonthCalendar(this);
		mMonthCalendar.setBorder(BorderFactory.createLoweredBevelBorder());
		mMonthCalendar.addMonthCalendarListener(this);
		calPanel.add(mMonthCalendar, BorderLayout.CENTER);

		contentPanel.add(calPanel);

		// The calendar panel fills the content panel inside the border springs on all four sides.
		cnstr = sprlay.getConstraints(calPanel);
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(200, 300, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(200, 300, 20000));
		sprlay.putConstraint(SpringLayout.WEST, calPanel, SpringLayoutHelper.HORZBORDERSPRING,
			SpringLayout.WEST, contentPanel);
		sprlay.putConstraint(SpringLayout.NORTH, calPanel, SpringLayoutHelper.VERTBORDERSPRING,
			SpringLayout.NORTH, contentPanel);
		sprlay.putConstraint(SpringLayout.EAST, calPanel, SpringLayoutHelper.HORZBORDERSPRINGNEG,
			SpringLayout.EAST, contentPanel);
		sprlay.putConstraint(SpringLayout.SOUTH, calPanel, SpringLayoutHelper.VERTBORDERSPRINGNEG,
			SpringLayout.SOUTH, contentPanel);

		return contentPanel;
	}

	/**
	 * Builds the lower half: a "Show :" label with the staff and location checkboxes in one row,
	 * and the EventBarPanel in a scroll pane beneath them.
	 */
	private JPanel createEventBarPanel() {
		SpringLayout sprlay = new SpringLayout();
		JPanel contentPanel = new JPanel(sprlay);

		SpringLayout.Constraints cnstr;

		mEventBarPanel = new EventBarPanel(this);
		JScrollPane scrollPane = new JScrollPane(mEventBarPanel);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		contentPanel.add(scrollPane);

		Component component = new JLabel(StringConstants.SHOW + " :");
		contentPanel.add(component);
		Component leftmostComp = component;

		mStaffChkBox = new JCheckBox(STAFF, mEventBarPanel.isShowingStaff());
		mStaffChkBox.addActionListener(this);
		contentPanel.add(mStaffChkBox);

		mLocationChkBox = new JCheckBox(StringConstants.LOCATION, mEventBarPanel.isShowingLocation());
		mLocationChkBox.addActionListener(this);
		contentPanel.add(mLocationChkBox);

		// Only the label gets an explicit origin; layoutHorizontally places the checkboxes after
		// it and returns the bounds of the row.
		cnstr = sprlay.getConstraints(leftmostComp);
		cnstr.setX(SpringLayoutHelper.HORZBORDERSPRING);
		cnstr.setY(SpringLayoutHelper.VERTBORDERSPRING);
		Component comps[] = { leftmostComp, mStaffChkBox, mLocationChkBox };
		Rectangle bounds = SpringLayoutHelper.layoutHorizontally(sprlay, comps, comps.length, true);

		cnstr = sprlay.getConstraints(contentPanel);
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(100, 250, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 150, 20000));

		component = scrollPane;
		cnstr = sprlay.getConstraints(component);
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 250, 20000));
		sprlay.putConstraint(SpringLayout.WEST, component, SpringLayoutHelper.HORZBORDERSPRING,
			SpringLayout.WEST, contentPanel);
		// The scroll pane starts 6 pixels below the bottom of the checkbox row, so a row ending at
		// y 30 puts its top at 36.
		sprlay.putConstraint(SpringLayout.NORTH, component, Spring.constant(6 + (int) bounds.getMaxY()),
			SpringLayout.NORTH, contentPanel);
		sprlay.putConstraint(SpringLayout.EAST, component, SpringLayoutHelper.HORZBORDERSPRINGNEG,
			SpringLayout.EAST, contentPanel);
		sprlay.putConstraint(SpringLayout.SOUTH, component, SpringLayoutHelper.VERTBORDERSPRINGNEG,
			SpringLayout.SOUTH, contentPanel);

		return contentPanel;
	}

	/**
	 * Wraps a vertical JSplitPane, with the calendar on top and the event bar below, in a panel
	 * that keeps it inside the standard border springs.
	 */
	private JPanel createSplitPanel() {
		SpringLayout sprlay = new SpringLayout();
		JPanel contentPanel = new JPanel(sprlay);

		Component component;
		SpringLayout.Constraints cnstr;

		// Both builders run here, so the calendar, event bar and checkbox fields are set once this
		// line returns.
		component = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createCalendarPanel(), createEventBarPanel());
		contentPanel.add(component);
		cnstr = sprlay.getConstraints(component);
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(200, 300, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(200, 300, 20000));
		sprlay.putConstraint(SpringLayout.WEST, component, SpringLayoutHelper.HORZBORDERSPRING,
			SpringLayout.WEST, contentPanel);
		sprlay.putConstraint(SpringLayout.NORTH, component, SpringLayoutHelper.VERTBORDERSPRING,
			SpringLayout.NORTH, contentPanel);
		sprlay.putConstraint(SpringLayout.EAST, component, SpringLayoutHelper.HORZBORDERSPRINGNEG,
			SpringLayout.EAST, contentPanel);
		sprlay.putConstraint(SpringLayout.SOUTH, component, SpringLayoutHelper.VERTBORDERSPRINGNEG,
			SpringLayout.SOUTH, contentPanel);

		return contentPanel;
	}

	public void eventChanged(EventInterface ei) {
	}

	public void eventTypeChanged(EventTypeInterface eti) {
	}

	public EventsHandlerInterface getEventsHandler() {
		return mEventsHandler;
	}

	/**
	 * Stores a new empty 32-bit set in the calendar for that month, asks the handler for the
	 * month's state, and returns the set. When monthStateChanged is called for the same month, it
	 * rewrites the set stored in the calendar.
	 */
	public BitSet getMonthState(MonthCalendar calendar, int year, int month) {
		BitSet data = null;

		data = new BitSet(32);

		calendar.setMonthState(year, month, data);
		getEventsHandler().getMonthState(year, month);

		return data;
	}

	public boolean isNewEnabled() {
		return false;
	}

	/**
	 * Opens an AddEventDialog on the handler's connection. Once setVisible returns, whatever
	 * getEvent gives is passed to the handler's add.
	 */
	public void doNew() {
		AddEventDialog dlg = new AddEventDialog(this, mEventsHandler.getConnection());
		dlg.setVisible(true);

		mEventsHandler.add(dlg.getEvent());
	}

	/**
	 * Select type 2 opens the add dialog preset to the chosen date; any other type shows that
	 * single day in the event bar.
	 */
	public void monthCalendarSelection(Date date, int selectType) {
		if (selectType == 2) { // create selection
			AddEventDialog dlg = new AddEventDialog(this, mEventsHandler.getConnection());
			dlg.setDate(date);
			dlg.setVisible(true);

			mEventsHandler.add(dlg.getEvent());

		} else {
			monthCalendarSelection(date, null);
		}
	}

	/**
	 * Pushes the end of the range one day (86,400,000 ms) past dateTo, so the range covers the
	 * whole last day. With no dateTo the range is exactly one day from dateFrom. A passed dateTo
	 * object is changed in place.
	 */
	public void monthCalendarSelection(Date dateFrom, Date dateTo) {
		if (dateTo == null) {
			dateTo = new Date(dateFrom.getTime() + (60 * 60 * 24 * 1000));
		} else {
			dateTo.setTime(dateTo.getTime() + (60 * 60 * 24 * 1000));
		}

		mEventBarPanel.setDisplayRange(dateFrom.getTime(), dateTo.getTime());
	}

	/**
	 * <tt>monthStateChanged()</tt> updates the month calendar's
	 * indicators for a month from the given row mask.
	 */
	public void monthStateChanged(int year, int month, int rowMask) {
		BitSet data = null;

		// Reuses the calendar's stored set for the month when one exists; either way the set is
		// written back through setMonthState.
		if (mMonthCalendar.hasMonthState(year, month)) {
			data = mMonthCalendar.getMonthState(year, month);
		} else {
			data = new BitSet(32);
		}

		// A worked case: rowMask 10 (binary 1010) sets bits 0, 1 and 3 and clears bits 2 and 4 to
		// 31. Bit 0 of rowMask itself is never copied. Because each bit from 1 to 31 is written
		// explicitly, stale flags in a reused set are overwritten. A zero mask clears every bit.
		if (rowMask != 0) {
			data.set(0, true);

			// Bit 0 is set whenever any row is flagged, and bits 1 to 31 copy the matching bits of
			// rowMask, one per day of the month.
			for (int r = 1; r < 32; r++) {
				int c = rowMask >> r & 1;

				if (c == 1) {
					data.set(r, true);
				} else {
					data.set(r, false);
				}
			}
		} else {
			data.clear();
		}

		mMonthCalendar.setMonthState(year, month, data);
	}

	public void refresh() {
		mEventBarPanel.refresh();
	}

	/**
	 * Button action whose direction, fixed at construction, sets both the label and the calendar
	 * call: a negative value calls back, zero calls center, and a positive value calls forward.
	 */
	class NavBtnAction extends BaseAction {
		private int mDirection = 0;

		NavBtnAction(int direction) {
			super("");

			if (direction < 0) {
				putValue(NAME, BACKWARDS);
			} else if (direction == 0) {
				putValue(NAME, CURRENT);
			} else {
				putValue(NAME, FORWARD);
			}
			mDirection = direction;
		}

		/**
		 * Listener for the various change buttons.
		 */
		public void actionPerformed(ActionEvent pae) {
			if (mDirection < 0) {
				mMonthCalendar.back();
			} else if (mDirection == 0) {
				mMonthCalendar.center();
			} else {
				mMonthCalendar.forward();
			}
		}
	}
}
