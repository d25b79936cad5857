package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

/**
 * The Add Contact dialog is a multiple card panel (the card panel has
 * separate panels for each contact field) with Previous and Continue
 * buttons.
 */
public final class AddContactDialog extends JDialog {

	private static final String CONTINUE;
	private static final String PREVIOUS;
	private static final String ADDTITLE;
	private static final String EDITTITLE;

	/**
	 * The server connection interface, passed along to the add contact card
	 * panel.
	 */
	private ServerConnectionInterface mConnection;

	/**
	 * Set when the dialog is closed with the Cancel button.
	 */
	private boolean mWasCanceled = false;

	/**
	 * The Next/Continue button.
	 */
	private JButton mBtnNext;

	private JButton mBtnCancel;
	private JButton mBtnPrev;

	/**
	 * The timer is used to enable and disable the Next/Continue button,
	 * depending on whether the current card's input is valid.
	 */
	private Timer mBtnTimer;

	/**
	 * The Add Contact Card Panel, representing the current card
	 */
	private AddContactCardPanel mCardPanel;

	private NextAction mNextAction;

	static {
		ResourceBundle rb = ResourceBundle.getBundle("ContactStrings",
				Preferences.getUserLocale());
		ADDTITLE = rb.getString("addDlogTitle");
		EDITTITLE = rb.getString("editDlogTitle");

		rb = ResourceBundle
				.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		CONTINUE = rb.getString("Continue");
		PREVIOUS = rb.getString("Previous");
	}

	public AddContactDialog(ServerConnectionInterface sci) {
		this(sci, null);
	}

	public AddContactDialog(ServerConnectionInterface sci, ContactInterface ci) {
		super();
		// A non-null contact means an existing contact is being edited, and the edit title is
		// used. A null contact means a new contact is being added.
		setTitle(ci != null ? EDITTITLE : ADDTITLE);
		mConnection = sci;
		init(ci);

		Dimension dim = getSize();
		int w = (int) dim.getWidth();
		int h = (int) dim.getHeight();
		dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is centered horizontally and placed one third of the way down the screen.
		setBounds(((int) dim.getWidth() - w) / 2, ((int) dim.getHeight() - h) / 3, w, h);
		setModal(true);
		setResizable(false);
	}

	private void init(ContactInterface ci) {
		JPanel contentPanel = (JPanel) getContentPane();
		SpringLayout layout = new SpringLayout();
		contentPanel.setLayout(layout);

		/*
		 * Create and add the card panel. We layout the card panel first to make
		 * the entire panel as wide as the card panel, and then lay out the
		 * buttons to fit nicely in that space.
		 */
		mCardPanel = new AddContactCardPanel(mConnection, ci);
		// cpCon keeps the card panel's constraints so its width can be compared with the button
		// panel's width below.
		SpringLayout.Constraints cpCon = null;
		contentPanel.add(mCardPanel);
		SpringLayout.Constraints cons = layout.getConstraints(mCardPanel);
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
		cpCon = cons;

		/*
		 * Create a panel with the buttons.
		 */
		SpringLayout slBtns = new SpringLayout();
		JPanel pnlBtns = new JPanel(slBtns);

		mBtnCancel = new JButton(new CancelAction());
		mNextAction = new NextAction();
		mBtnNext = new JButton(mNextAction);
		mBtnPrev = new JButton(new PrevAction());
		// No previous card exists at the start. After that, the timer and the actions keep this
		// button in line with isPrevPanelEnabled().
		mBtnPrev.setEnabled(false);
		pnlBtns.add(mBtnCancel);
		pnlBtns.add(mBtnNext);
		pnlBtns.add(mBtnPrev);
		contentPanel.add(pnlBtns);

		/*
		 * Place buttons - standard: prev, next, cancel; mac: cancel, prev,
		 * next
		 */
		Component[] layoutBtns = new Component[3];
		if (!Pyro_Manager.isRunningOnOSX) {
			layoutBtns[0] = mBtnPrev;
			layoutBtns[1] = mBtnNext;
			layoutBtns[2] = mBtnCancel;
		} else {
			layoutBtns[0] = mBtnCancel;
			layoutBtns[1] = mBtnPrev;
			layoutBtns[2] = mBtnNext;
		}
		// The buttons are first given the same width and then placed left to right in platform
		// order. The right edge of the last button (index 2) defines the size of the button panel.
		SpringLayoutHelper.makeSameWidth(slBtns, layoutBtns, 3);
		SpringLayoutHelper.layoutHorizontally(slBtns, layoutBtns, 3, true);

		SpringLayout.Constraints pnlConstraints = slBtns.getConstraints(pnlBtns);
		pnlConstraints.setConstraint(SpringLayout.EAST,
				slBtns.getConstraints(layoutBtns[2]).getConstraint(SpringLayout.EAST));
		pnlConstraints.setConstraint(SpringLayout.SOUTH,
				slBtns.getConstraints(layoutBtns[2]).getConstraint(SpringLayout.SOUTH));

		/*
		 * Place the buttons below the card panel.
		 */
		layout.putConstraint(SpringLayout.NORTH, pnlBtns,
				SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mCardPanel);

		/*
		 * If the card panel is narrower than the buttons, center the card panel
		 * above the buttons; otherwise, pin the buttons to the right side of the
		 * card panel.
		 */
		if (cpCon.getWidth().getValue() < pnlConstraints.getWidth().getValue()) {
			Spring widthSpring = Spring.sum(pnlConstraints.getWidth(), Spring.minus(cpCon
					.getWidth()));
			cpCon.setX(Spring.sum(cpCon.getX(), Spring.constant(widthSpring.getValue() / 2)));
			pnlConstraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		} else {
			layout.putConstraint(SpringLayout.EAST, pnlBtns, 0, SpringLayout.EAST, mCardPanel);
		}

		/*
		 * Anchor the right and bottom edges of the container to the buttons.
		 */
		layout.putConstraint(SpringLayout.EAST, contentPanel,
				SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, pnlBtns);
		layout.putConstraint(SpringLayout.SOUTH, contentPanel,
				SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, pnlBtns);

		// pack() has to run before the constructor reads getSize(), because that size is used to
		// position the window.
		pack();

		/*
		 * Create a timer to enable and disable the Next button. The timer fires
		 * every 500 ms; if the current card has valid contents, the Next button
		 * is enabled.
		 */
		mBtnTimer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Invalid input on the current card disables both Next and Previous, so the user
				// cannot leave a card while it is invalid, not even backwards.
				if (!mCardPanel.validateContents()) {
					mBtnNext.setEnabled(false);
					mBtnPrev.setEnabled(false);
				} else {
					// The check avoids calling setEnabled on every 500 ms tick while the button is
					// already enabled.
					if (!mBtnNext.isEnabled()) mBtnNext.setEnabled(true);
					mBtnPrev.setEnabled(mCardPanel.isPrevPanelEnabled());
				}
			}
		});
		mBtnTimer.start();
	}

	/**
	 * Returns a ContactInterface containing the information entered by the
	 * user, or null if the dialog is canceled.
	 */
	public ContactInterface getContact() {
		// The method returns null only after Cancel. Closing through the final OK returns whatever
		// the card panel holds.
		return mWasCanceled ? null : mCardPanel.getContact();
	}

	/**
	 * Besides calling the superclass's setVisible method, this method resets
	 * the canceled flag when the dialog is made visible and stops the
	 * button-enabling timer.
	 */
	@Override
	public void setVisible(boolean flag) {
		// The canceled flag is cleared only when the dialog is shown, so getContact() after a
		// close reports how that particular showing ended.
		if (flag) mWasCanceled = false;
		super.setVisible(flag);
		// Because the dialog is modal, super.setVisible(true) blocks until the dialog is hidden,
		// so the timer is stopped only after the user has closed it. Once stopped it is set to
		// null and never restarted, so a second showing of the same dialog gets no automatic
		// Next/Previous enabling.
		if (flag && mBtnTimer != null) {
			mBtnTimer.stop();
			mBtnTimer = null;
		}
	}

	/**
	 * The CancelAction sets the mWasCanceled flag and hides the dialog.
	 */
	class CancelAction extends BaseAction {
		protected CancelAction() {
			super(StringConstants.CANCEL);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			mWasCanceled = true;
			setVisible(false);
		}
	}

	/**
	 * The NextAction advances to the next card if needed; otherwise, it hides
	 * the dialog.
	 */
	class NextAction extends BaseAction {
		protected NextAction() {
			super(CONTINUE);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			if (mCardPanel.isNextPanelEnabled()) {
				mCardPanel.showNextPanel();
				mBtnPrev.setEnabled(mCardPanel.isPrevPanelEnabled());
				// When no card follows, the button is relabelled OK, and the next click goes to
				// the else branch and closes the dialog without setting the canceled flag.
				if (!mCardPanel.isNextPanelEnabled()) {
					this.putValue(Action.NAME, StringConstants.OK);
				}
			} else {
				setVisible(false);
			}
		}
	}

	/**
	 * Go to the previous step. If we're on the last step, change the Continue
	 * button back to "Continue"
	 */
	class PrevAction extends BaseAction {
		protected PrevAction() {
			super(PREVIOUS);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The last-card state has to be read before showPrevPanel moves away, because
			// afterwards isNextPanelEnabled reflects the new card.
			boolean wasLast = !mCardPanel.isNextPanelEnabled();
			mCardPanel.showPrevPanel();
			mBtnPrev.setEnabled(mCardPanel.isPrevPanelEnabled());
			if (wasLast) {
				// This undoes the rename to OK that NextAction makes when the last card is
				// reached.
				mNextAction.putValue(Action.NAME, CONTINUE);
			}
		}
	}
}
