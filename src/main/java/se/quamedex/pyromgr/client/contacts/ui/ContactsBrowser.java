package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;
import se.quamedex.pyromgr.client.contacts.ContactGroupListener;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactSelectionListener;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * Contacts window: a group tree on the left, and on the right a contact list above an info panel.
 * It listens to the search field, to group selection in the tree and to contact selection in the
 * list.
 */
public final class ContactsBrowser extends PMFrame implements ContactsBrowserInterface, ContactGroupListener, ContactSelectionListener, DocumentListener
{
	private static final String TITLE;
	private static final String SEARCHFOR;

	static
	{
		// Strings are loaded once per class load, in the user's locale. A missing bundle or key
		// fails class initialisation, so no browser can be built.
		ResourceBundle rb = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());

		TITLE = rb.getString("contactsTitle");
		SEARCHFOR = rb.getString("contactsFilterLabel");
	}

	private JTextField mSearchField;

	private ContactsTree mTree;

	private ContactsTable mTable;

	private ContactInfoPanel mInfoPanel;

	private ServerConnectionInterface mConnection;
	private ContactGroupInterface mCurGroup;

	/**
	 * Sets the menu bar and size first, so that init() lays out inside a frame of 750 x 550 before
	 * it is shown.
	 */
	public ContactsBrowser(ServerConnectionInterface con)
	{
		mConnection = con;

		int width = 750;
		int height = 550;

		// The menu factory receives this frame before init() runs, so it must not rely on the
		// panels or fields that init() creates.
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));
		setSize(width, height);

		// init() must run before any listener fires, because parseSearchField and contactSelected
		// dereference the fields it creates.
		init();

		setVisible(true);
	}

	// Implements DocumentListener
	public void changedUpdate(DocumentEvent e)
	{
		// Every document change, including the truncating setText below, triggers a new ID list
		// request.
		parseSearchField();
	}

	// Implements DocumentListener
	public void insertUpdate(DocumentEvent e)
	{
		parseSearchField();
	}

	// Implements DocumentListener
	public void removeUpdate(DocumentEvent e)
	{
		parseSearchField();
	}

	// Implements ContactsBrowserInterface
	public ContactInterface getCurrentContact()
	{
		return mInfoPanel.getCurrentContact();
	}

	// Implements ContactsBrowserInterface
	public void setCurrentContact(ContactInterface ci)
	{
		mInfoPanel.showContact(ci);
	}

	/**
	 * Picks the ID list query from the trimmed filter text and the current group. A null mCurGroup
	 * means top level. A system group that matches none of the four known groups leaves the table
	 * unchanged.
	 */
	private void parseSearchField()
	{
		String filter = mSearchField.getText().trim();
		int charCount = filter.length();

		// If we have entered a search phrase, ...
		if (charCount > 0)
		{
			// The filter is limited to 30 characters. For example, 35 typed characters send the
			// first 30 and the field is then shortened to match.
			if (charCount > 30)
			{
				filter = filter.substring(0, 30);
				final String txt = filter;
				final JTextField tf = mSearchField;

				// Has to run in EDT
				SwingUtilities.invokeLater(
					new Runnable()
					{
						public void run()
						{
							tf.setText(txt);
						}
					}
				);

				Toolkit.getDefaultToolkit().beep();
			}

			// ... and if we are browsing top level, ...
			if (mCurGroup == null)
			{
				// ... filter contacts based on the string using general search. 
				
				mConnection.getContactsHandler().getContactIDList(0, filter, 0, mTable);
			}

			// ... else, ...
			else
			{
				// ... if the selected group is a user group, ...
				if (!(mCurGroup.isSystemGroup()))
				{
					// ... filter contacts based on the string and group. 
					mConnection.getContactsHandler().getContactIDList(0, filter, mCurGroup.getKey(), mTable);
				}

				// ... else, if the selected group is a system group, ...
				else
				{
					// System groups are compared by identity with the handler's group instances,
					// not by key.
					ContactsHandlerInterface ch = getConnection().getContactsHandler();

					// ... if selected group is the customers group, ...
					if (mCurGroup == ch.getCustomersGroup())
					{
						// ... filter customer contacts based on string. 
						getConnection().getContactsHandler().getCustomerIDList(0, filter, mTable);
					}

					// ... else, if selected group is the employees group, ...
					else if (mCurGroup == ch.getEmployeesGroup())
					{
						// ... filter employee contacts based on string. 
						getConnection().getContactsHandler().getEmployeeIDList(0, filter, mTable);
					}

					// ... else, if selected group is the suppliers group, ...
					else if (mCurGroup == ch.getSuppliersGroup())
					{
						// ... filter supplier contacts based on string. 
						getConnection().getContactsHandler().getSupplierIDList(0, filter, mTable);
					}

					// ... else, if selected group is the others group, ...
					else if (mCurGroup == ch.getOthersGroup())
					{
						// ... filter other (non-reference based) contacts based on string. 
						getConnection().getContactsHandler().getNoCESDataIDList(0, filter, mTable);
					}
				}
			}
		}

		// ... otherwise, if we have NOT entered a search phrase, ...
		else
		{
			// ... if we are browsing top level, ...
			if (mCurGroup == null)
			{
				// ... reset the table's ID list.
				mTable.setIDList(0, null);
			}

			// ... else, ...
			else
			{
				// ... if the selected group is a user group, ...
				if (!(mCurGroup.isSystemGroup()))
				{
					// ... filter contacts based on the group. 
					mConnection.getContactsHandler().getContactIDList(0, "", mCurGroup.getKey(), mTable);
				}

				// ... else, if the selected group is a system group, ...
				else
				{
					ContactsHandlerInterface ch = getConnection().getContactsHandler();

					// ... if selected group is the customers group, ...
					if (mCurGroup == ch.getCustomersGroup())
					{
						// ... filter customer contacts. 
						getConnection().getContactsHandler().getCustomerIDList(0, "", mTable);
					}

					// ... else, if selected group is the employees group, ...
					else if (mCurGroup == ch.getEmployeesGroup())
					{
						// ... filter employee contacts. 
						getConnection().getContactsHandler().getEmployeeIDList(0, "", mTable);
					}

					// ... else, if selected group is the suppliers group, ...
					else if (mCurGroup == ch.getSuppliersGroup())
					{
						// ... filter supplier contacts. 
						getConnection().getContactsHandler().getSupplierIDList(0, "", mTable);
					}

					// ... else, if selected group is the others group, ...
					else if (mCurGroup == ch.getOthersGroup())
					{
						// ... filter other (non-reference based) contacts. 
						getConnection().getContactsHandler().getNoCESDataIDList(0, "", mTable);
					}
				}
			}
		}
	}

	// Implements ContactGroupListener	
	public void contactGroupSelected(ContactGroupInterface cg, int numClicks)
	{
		// The handler's main group is treated as no group (null), so it behaves like top level.
		ContactsHandlerInterface ch = getConnection().getContactsHandler();

		// HACK TO GET THE SPECIAL "MAIN" CONTACT GROUP TO WORK LIKE THE REAL THING.
		ContactGroupInterface group = (cg != ch.getMainContactGroup()) ? cg : null;
		// HACK END

		if (mCurGroup != group)
		{
			if (mCurGroup != null)
			{
				mCurGroup.removeContactGroupListener(this);
			}

			if (group != null)
			{
				group.addContactGroupListener(this);
			}
		}

		mCurGroup = group;

		String filter = mSearchField.getText().trim();

		// This tests cg, not the mapped group. If cg is the main group, mCurGroup is null and key
		// 0 is passed, which gives a top-level query.
		if (!cg.isSystemGroup())
		{
			// ... filter contacts based on the string and group. 

			getConnection().getContactsHandler().getContactIDList(0, filter, (mCurGroup != null) ? cg.getKey() : 0, mTable);
		}
		else
		{
			// ... if selected group is the customers group, ...
			if (cg == ch.getCustomersGroup())
			{
				// ... filter customer contacts based on string. 
				getConnection().getContactsHandler().getCustomerIDList(0, filter, mTable);
			}

			// ... else, if selected group is the employees group, ...
			else if (cg == ch.getEmployeesGroup())
			{
				// ... filter employee contacts based on string. 
				getConnection().getContactsHandler().getEmployeeIDList(0, filter, mTable);
			}

			// ... else, if selected group is the suppliers group, ...
			else if (cg == ch.getSuppliersGroup())
			{
				// ... filter supplier contacts based on string. 
				getConnection().getContactsHandler().getSupplierIDList(0, filter, mTable);
			}

			// ... else, if selected group is the others group, ...
			else if (cg == ch.getOthersGroup())
			{
				// ... filter other (non-reference based) contacts based on string. 
				getConnection().getContactsHandler().getNoCESDataIDList(0, filter, mTable);
			}
		}
	}

	// Implements ContactGroupListener	
	public void nameChanged(ContactGroupInterface cg, String newName)
	{
	}

	// Implements ContactGroupListener	
	public void noteChanged(ContactGroupInterface cg, String newNote)
	{
	}

	// Implements ContactGroupListener	
	public void referenceAdded(ContactGroupInterface cg, ContactInterface ci)
	{
		// A change in the group's members refreshes the list only when that group is on display.
		// It reuses the selection path, which keeps the current filter.
		if (mCurGroup == cg)
		{
			contactGroupSelected(cg, 1);
		}
	}

	// Implements ContactGroupListener	
	public void referenceDeleted(ContactGroupInterface cg, ContactInterface ci)
	{
		if (mCurGroup == cg)
		{
			contactGroupSelected(cg, 1);
		}
	}

	// Implements ContactGroupListener	
	public void subGroupAdded(ContactGroupInterface cg, ContactGroupInterface subcg)
	{
	}

	// Implements ContactGroupListener	
	public void subGroupDeleted(ContactGroupInterface cg, ContactGroupInterface subcg)
	{
	}
	
	// Implements ContactSelectionListener
	public void contactSelected(ContactInterface ci, int numClicks)
	{
		// The info panel is updated on every click. A double click also opens the edit dialog.
		mInfoPanel.showContact(ci);

		if (numClicks == 2)
		{
			// The dialog's contact is committed right after setVisible returns, so this depends on
			// the dialog being modal. Otherwise the contact would be committed before editing.
			AddContactDialog acd = new AddContactDialog(getConnection(), ci);
			acd.setVisible(true);

			getConnection().getContactsHandler().commit(acd.getContact());
		}
	}

	// Implements ContactsBrowserInterface
	public ServerConnectionInterface getConnection()
	{
		return mConnection;
	}

	protected void init()
	{
		super.init("contacts");

		setTitle(TITLE);

		// Assumes the content pane is a JPanel. Any other type throws ClassCastException.
		JPanel mainPanel = (JPanel)getContentPane();
		mainPanel.setLayout(new BorderLayout());

		mainPanel.add(createSplitPanel(), BorderLayout.CENTER);
	}

	public boolean isNewEnabled()
	{
		return true;
	}

	public void doNew()
	{
		AddContactDialog acd = new AddContactDialog(getConnection());
		acd.setVisible(true);

		getConnection().getContactsHandler().commit(acd.getContact());
	}

	private JPanel createInfoPanel()
	{
		mInfoPanel = new ContactInfoPanel(this);
		mInfoPanel.setBorder(BorderFactory.createRaisedBevelBorder());

		return mInfoPanel;
	}

	private JPanel createListPanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel mainPanel = new JPanel(sl);

		Spring horzBorder = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertBorder = SpringLayoutHelper.VERTBORDERSPRING;
		Spring vertSpace = SpringLayoutHelper.VERTSPACESPRING;

		Rectangle r;

		// Sets the list panel's own size: at least 150, preferably 200, and a maximum large enough
		// to be effectively unbounded, so it can grow with the window.
		sl.getConstraints(mainPanel).setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 20000));
		sl.getConstraints(mainPanel).setConstraint(SpringLayout.SOUTH, Spring.constant(150, 200, 20000));

		// Create and position the filter panel.

		// Create the filter panel layout.
		SpringLayout filterpanelSL = new SpringLayout();
		JPanel filterPanel = new JPanel(filterpanelSL);
		
		// Add the search text input field and label to the panel
		mSearchField = new JTextField("");
		// mSearchField must exist and have this listener before the table is created. The table's
		// first ID list callback may reach parseSearchField.
		mSearchField.getDocument().addDocumentListener(this);
		filterPanel.add(mSearchField);

		JLabel label = new JLabel(SEARCHFOR + " :");
		filterPanel.add(label);

		// Lay them out
		filterpanelSL.getConstraints(mSearchField).setWidth(Spring.constant(250));
		// The label and field are placed in a row with a gap of 2. The returned bounds then size
		// the filter panel, so the panel fits its contents exactly.
		r = SpringLayoutHelper.layoutHorizontally(filterpanelSL, new Component[]{label, mSearchField}, 2, true);

		// Set the dimension of the panel
		SpringLayout.Constraints cons = filterpanelSL.getConstraints(filterPanel);
		cons.setConstraint(SpringLayout.EAST, Spring.constant((int)r.getMaxX()));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant((int)r.getMaxY()));

		// Anchor the panel to the bottom right corner.
		mainPanel.add(filterPanel);
		sl.putConstraint(SpringLayout.EAST, filterPanel, Spring.minus(horzBorder), SpringLayout.EAST, mainPanel);
		sl.putConstraint(SpringLayout.SOUTH, filterPanel, Spring.minus(vertBorder), SpringLayout.SOUTH, mainPanel);

		// Create the table
		mTable = new ContactsTable(this);
		mTable.addContactSelectionListener(this);

		CustomScrollPane ctscrollPane = new CustomScrollPane(mTable);
		ctscrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		// Anchor the table to the top left corner and above the filter panel
		mainPanel.add(ctscrollPane);

		// Set the dimensions and location			
		cons = sl.getConstraints(ctscrollPane);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 250));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(150, 250, 20000));

		sl.putConstraint(SpringLayout.WEST, ctscrollPane, horzBorder, SpringLayout.WEST, mainPanel);
		sl.putConstraint(SpringLayout.NORTH, ctscrollPane, vertBorder, SpringLayout.NORTH, mainPanel);
		sl.putConstraint(SpringLayout.EAST, ctscrollPane, Spring.minus(horzBorder), SpringLayout.EAST, mainPanel);
		// The table's bottom edge is tied to the top of the filter panel, so the table takes all
		// the height the filter row leaves.
		sl.putConstraint(SpringLayout.SOUTH, ctscrollPane, Spring.minus(vertSpace), SpringLayout.NORTH, filterPanel);

		return mainPanel;
	}

	private JPanel createListSplitPanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel mainPanel = new JPanel(sl);

		// createListPanel runs before createInfoPanel, so mTable exists before mInfoPanel.
		JSplitPane splitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, createListPanel(), createInfoPanel());
		mainPanel.add(splitPanel);
		SpringLayout.Constraints cons = sl.getConstraints(splitPanel);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(200, 300, 400));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(200, 300, 20000));

		sl.putConstraint(SpringLayout.WEST, splitPanel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, mainPanel);
		sl.putConstraint(SpringLayout.NORTH, splitPanel, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, mainPanel);
		sl.putConstraint(SpringLayout.EAST, splitPanel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, mainPanel);
		sl.putConstraint(SpringLayout.SOUTH, splitPanel, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, mainPanel);

		cons = sl.getConstraints(mainPanel);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 400));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(100, 200, 20000));

		return mainPanel;
	}

	private JPanel createSplitPanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel mainPanel = new JPanel(sl);

		// The tree panel is built before the list side, so mTree exists before the table and info
		// panel.
		JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createTreePanel(), createListSplitPanel());
		mainPanel.add(splitPanel);
		SpringLayout.Constraints cons = sl.getConstraints(splitPanel);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(200, 300, 20000));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(200, 300, 20000));

		sl.putConstraint(SpringLayout.WEST, splitPanel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, mainPanel);
		sl.putConstraint(SpringLayout.NORTH, splitPanel, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, mainPanel);
		sl.putConstraint(SpringLayout.EAST, splitPanel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, mainPanel);
		sl.putConstraint(SpringLayout.SOUTH, splitPanel, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, mainPanel);

		return mainPanel;
	}

	private JPanel createTreePanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel mainPanel = new JPanel(sl);

		Spring horzBorder = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertBorder = SpringLayoutHelper.VERTBORDERSPRING;

		sl.getConstraints(mainPanel).setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 250));

		// Create the groups tree
		mTree = new ContactsTree(this);
		mTree.addContactSelectionListener(this);

		CustomScrollPane cgtscrollPane = new CustomScrollPane(mTree);
		cgtscrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		// Anchor the tree to the top left corner
		mainPanel.add(cgtscrollPane);
		SpringLayout.Constraints cons = sl.getConstraints(cgtscrollPane);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 250));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(150, 150, 20000));
		// The tree's top is fixed at the border offset. Its bottom is tied to the panel's south
		// edge, so it stretches with the window.
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

		sl.putConstraint(SpringLayout.WEST, cgtscrollPane, horzBorder, SpringLayout.WEST, mainPanel);
		sl.putConstraint(SpringLayout.EAST, cgtscrollPane, Spring.minus(horzBorder), SpringLayout.EAST, mainPanel);
		sl.putConstraint(SpringLayout.SOUTH, cgtscrollPane, Spring.minus(vertBorder), SpringLayout.SOUTH, mainPanel);

		cons = sl.getConstraints(mainPanel);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(150, 200, 400));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(100, 200, 20000));

		return mainPanel;
	}

	/**
	 * The info panel redisplays its own current contact, so the contact's shown data is reloaded
	 * without changing the selection.
	 */
	public void refresh()
	{
		mTable.refresh();
		mTree.refresh();
		mInfoPanel.showContact(mInfoPanel.getCurrentContact());
	}
}
