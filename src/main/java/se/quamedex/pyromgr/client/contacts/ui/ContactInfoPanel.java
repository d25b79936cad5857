/*
 * Shows one contact in a Swing panel: a bold header with the name and company numbers, a tab pane
 * with contact details, Customer, Employee and Supplier tabs and a Notes tab, plus Delete and Edit
 * buttons. The constructor builds every widget once through init and the create…Panel methods,
 * which store the value labels in fields. showContact later fills those fields from a
 * ContactInterface and inserts or removes the role tabs to match the contact's roles. refresh
 * repeats showContact for the stored contact. Button clicks go to actionPerformed, which edits the
 * current contact or marks it deleted and commits it through the browser's connection.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.URLLabel;

public class ContactInfoPanel extends JPanel implements ActionListener {
	
	/**
	 * Localised UI texts, read once for the user's locale from the ContactStrings bundle in the
	 * static block below.
	 */
	private static final String sCONTACTTITLE;
	private static final String sSUPPLIERTITLE;
	private static final String sCUSTOMERTITLE;
	private static final String sEMPLOYEETITLE;
	private static final String sDELETE;
	private static final String sDELETECONFIRMFMT;
	private static final String sDELETECONFIRMTITLE;
	private static final String sEDIT;
	private static final String sBIC;
	private static final String sIBAN;
	private static final String sORGNR;
	private static final String sVATNR;
	private static final String sTELEPHONE;
	private static final String sFAX;
	private static final String sEMAIL;
	private static final String sHOMEPAGE;
	private static final String sADDRESS;
	private static final String sADDRESS2;
	private static final String sCUSTOMERID;
	private static final String sDISCOUNT;
	private static final String sPAYDAYS;
	private static final String sEMPLOYEEID;
	private static final String sEMPLOYED;
	private static final String sNEXTOFKIN;
	private static final String sSUPPLIERID;
	private static final String sDELIVERYTIME;
	private static final String sDELIVMONTHS;
	private static final String sDELIVWEEKS;
	private static final String sDELIVDAYS;

	/**
	 * Shared formatter for the customer discount. The static block limits it to 0–2 fraction
	 * digits, so 10 prints as 10, 12.5 as 12.5 and 0.333 as 0.33, using the locale's separators.
	 */
	private static final NumberFormat sNumberFormat = NumberFormat.getNumberInstance(Preferences.getUserLocale());
	
	static {
		// Runs once per class load. ResourceBundle.getString throws MissingResourceException for
		// an absent key, so every key below must exist or the class fails to initialise.
		ResourceBundle bundle = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
		
		sCONTACTTITLE = bundle.getString("contactPanelTitle");
		sSUPPLIERTITLE = bundle.getString("supplierPanelTitle");
		sCUSTOMERTITLE = bundle.getString("customerPanelTitle");
		sEMPLOYEETITLE = bundle.getString("employeePanelTitle");
		sDELETE = bundle.getString("delete"); 
		sEDIT = bundle.getString("edit"); 
		sDELETECONFIRMFMT = bundle.getString("confdelcontact");
		sDELETECONFIRMTITLE = bundle.getString("confdelcontacttitle");

		sBIC = bundle.getString("bic"); 
		sIBAN = bundle.getString("iban"); 
		sORGNR = bundle.getString("orgnr"); 
		sVATNR = bundle.getString("vatnr");
		sTELEPHONE = bundle.getString("telephone"); 
		sFAX = bundle.getString("fax"); 
		sEMAIL = bundle.getString("email"); 
		sHOMEPAGE = bundle.getString("homepage"); 
		sADDRESS = bundle.getString("address"); 
		sADDRESS2 = bundle.getString("address2"); 
		sCUSTOMERID = bundle.getString("customerid"); 
		sDISCOUNT = bundle.getString("discount"); 
		sPAYDAYS = bundle.getString("paydays"); 
		sEMPLOYEEID = bundle.getString("employeeid"); 
		sEMPLOYED = bundle.getString("employed"); 
		sNEXTOFKIN = bundle.getString("nextofkin"); 
		sSUPPLIERID = bundle.getString("supplierid"); 
		sDELIVERYTIME = bundle.getString("deliverytime"); 
		sDELIVMONTHS = bundle.getString("months"); 
		sDELIVWEEKS = bundle.getString("weeks"); 
		sDELIVDAYS = bundle.getString("days"); 
		
		sNumberFormat.setMaximumFractionDigits(2);
		sNumberFormat.setMinimumFractionDigits(0);
		// At least one integer digit keeps 0.5 as 0.5 rather than .5.
		sNumberFormat.setMinimumIntegerDigits(1);
	}
	
	/**
	 * Fonts shared by all instances, derived lazily in init from the font of the first panel that
	 * gets built; value labels in every tab use sValueFont.
	 */
	private static Font sNameFont;
	private static Font sValueFont;
		
	/**
	 * Header labels and fixed captions; showContact rewrites the value labels among them.
	 */
	private JLabel
		mNameLabel,
		mLocationLabel,
		mCompanyInfoLabel,
		mIBANLabel,
		mIBANValue,
		mBICLabel,
		mBICValue,
		mTelLabel,
		mFaxLabel,
		mTelValue,
		mFaxValue,
		mEmailLabel,
		mWWWLabel;
	
	/**
	 * Clickable value labels, created as mail and web links in createContactPanel; showContact
	 * sets their text the same way as for plain labels.
	 */
	private URLLabel
		mEmailValue,
		mWWWValue;
	
	private JLabel
		mAddrLabel,
		mAddr2Label,
		mAddrValue,
		mAddr2Value,
		mCIDLabel,
		mCIDValue,
		mDiscountLabel,
		mDiscountValue,
		mPercentLabel,
		mPaydaysLabel,
		mPaydaysValue,
		mDaysLabel,
		mEIDLabel,
		mEIDValue,
		mEmployedLabel,
		mEmployedValue,
		mNOKLabel;

	/**
	 * Next-of-kin links for the employee tab, set to a contact or to null in showContact.
	 */
	private ContactLinkLabel
		mNOKValue,
		mNOK2Value;
			
	private JLabel
		mSIDLabel,
		mSIDValue,
		mDelivLabel,
		mDelivValue,
		mDelivUnit;

	/**
	 * Holds the Contact and Notes tabs permanently; the Customer, Employee and Supplier tabs are
	 * present only while the shown contact has that role.
	 */
	private JTabbedPane
		mTabPane;

	private JPanel
		mContactPanel,
		mSupplierPanel,
		mCustomerPanel,
		mEmployeePanel;

	private ContactInfoNotesPanel
		mNotesPanel;
	
	private JButton
		mBtnDelete,
		mBtnEdit;
		
	/**
	 * Contact last passed to showContact. It may be null, and it is what Delete, Edit and refresh
	 * act on.
	 */
	private ContactInterface
		mCurrentContact;

	private ContactsBrowserInterface
		mBrowser;
	
	/**
	 * Same object as this, used as the parent of the confirm dialog.
	 */
	private ContactInfoPanel
		mThis;
	
	// -------- CONSTRUCTOR -----------------------------------------------	
	
	public ContactInfoPanel (ContactsBrowserInterface browser) {
		
		mBrowser = browser;
		mThis = this;
		// Builds all widgets and their layout; the panel shows no contact until showContact is
		// called.
		init();
	}
	
	//----------ActionListener implementation-----------------------------------
	
	public void actionPerformed (ActionEvent ev) {
		
		// delete
		
		if (ev.getSource() == mBtnDelete) {
			
			// Nothing happens when no contact is shown.
			ContactInterface contact = getCurrentContact();
			
			if (contact != null) {
				
				// The confirmation text is built from the localised format and the contact's
				// toString.
				String msg = se.quamedex.util.ui.StringBuilder.build(sDELETECONFIRMFMT, contact.toString());
				
				if (JOptionPane.showConfirmDialog(mThis, msg, sDELETECONFIRMTITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) { 
					
					// Deletion is a flag set on the contact and then committed; this method does
					// not refresh the panel afterwards.
					contact.setDeleted(true);
					mBrowser.getConnection().getContactsHandler().commit(contact);
				}
			}
		}
		
		// edit
		
		else if (ev.getSource() == mBtnEdit) {
			
			// The dialog gets the current contact, which may be null. The commit runs right after
			// setVisible returns and uses whatever getContact then yields.
			AddContactDialog dlg = new AddContactDialog(mBrowser.getConnection(), getCurrentContact());
			
			dlg.setVisible(true);
			mBrowser.getConnection().getContactsHandler().commit(dlg.getContact());
		}
	}
	
	//----------public-----------------------------------------------------------
	
	public ContactsBrowserInterface getBrowser () {
		return mBrowser;
	}
	
	public ContactInterface getCurrentContact () {
		return mCurrentContact;
	}
	
	//----------private interface----------------------------------------------------------
	
	private void init () {
	
		// The panel itself uses SpringLayout: three header labels stacked at the top, the tab pane
		// below them, and the two buttons along the bottom edge.
		SpringLayout layout = new SpringLayout(); 
		
		setLayout(layout);
					
		Spring horzBorderSpring = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertBorderSpring = SpringLayoutHelper.VERTBORDERSPRING;
		Spring vertSpaceSpring = SpringLayoutHelper.VERTSPACESPRING;
		
		// Fonts are derived once from this panel's default font: a 16 pt bold name font and a bold
		// variant at the default size.
		if (sNameFont == null) {
			sNameFont = getFont().deriveFont(Font.BOLD, 16.0f);
			sValueFont = getFont().deriveFont(Font.BOLD);
		}
		
		// Labels
		
		mNameLabel = new JLabel (" ");
		// The label is created with a single space, not empty text, so its row keeps a line's
		// height before any contact is shown.
		mNameLabel.setFont(sNameFont);
		add(mNameLabel);
		
		mCompanyInfoLabel = new JLabel (" ");
		mCompanyInfoLabel.setFont(sValueFont);
		add(mCompanyInfoLabel);
		
		mLocationLabel = new JLabel (" ");
		mLocationLabel.setFont(sValueFont);
		add(mLocationLabel);
		
		// Gives each header label a minimum and preferred East of 150 and a maximum of 20000
		// before the putConstraint calls below tie its edges to the panel borders.
		layout.getConstraints(mNameLabel).setConstraint("East", Spring.constant(150, 150, 20000));
		layout.getConstraints(mCompanyInfoLabel).setConstraint("East", Spring.constant(150, 150, 20000));
		layout.getConstraints(mLocationLabel).setConstraint("East", Spring.constant(150, 150, 20000));
		
		// Each header label spans the panel width inside the border spring. Company info sits a
		// border spring below the name, and location sits a space spring below company info.
		layout.putConstraint("West", mNameLabel, horzBorderSpring, "West", this);
		layout.putConstraint("North", mNameLabel, vertBorderSpring, "North", this);
		layout.putConstraint("East", mNameLabel, Spring.minus(horzBorderSpring), "East", this);
		layout.putConstraint("West", mCompanyInfoLabel, horzBorderSpring, "West", this);
		layout.putConstraint("North", mCompanyInfoLabel, vertBorderSpring, "South", mNameLabel);
		layout.putConstraint("East", mCompanyInfoLabel, Spring.minus(horzBorderSpring), "East", this);
		layout.putConstraint("West", mLocationLabel, horzBorderSpring, "West", this);
		layout.putConstraint("North", mLocationLabel, vertSpaceSpring, "South", mCompanyInfoLabel);
		layout.putConstraint("East", mLocationLabel, Spring.minus(horzBorderSpring), "East", this);
				
		// Tabs
		
		mTabPane = new JTabbedPane();
		// Each create method also assigns the value-label fields it owns, so these calls must run
		// before showContact is first called.
		mContactPanel = createContactPanel();
		mCustomerPanel = createCustomerPanel();
		mSupplierPanel = createSupplierPanel();
		mEmployeePanel = createEmployeePanel();
		mNotesPanel = new ContactInfoNotesPanel(this);
		
		// The initial tab order is Contact, Customer, Employee, Supplier, Notes. showContact
		// relies on this order: it counts from index 1 when it re-inserts role tabs, and its
		// null-contact branch removes tabs at index 1 until only Contact and Notes remain.
		mTabPane.add(sCONTACTTITLE, mContactPanel);
		mTabPane.add(sCUSTOMERTITLE, mCustomerPanel);
		mTabPane.add(sEMPLOYEETITLE, mEmployeePanel);
		mTabPane.add(sSUPPLIERTITLE, mSupplierPanel);
		mTabPane.add(StringConstants.NOTES, mNotesPanel);
		
		add(mTabPane);
		
		SpringLayout.Constraints tabPaneConstraints = layout.getConstraints(mTabPane);
								
		// Minimum 75 and preferred 150 for both extents of the tab pane, before its edges are tied
		// to the header above and the buttons below.
		tabPaneConstraints.setConstraint("East", Spring.constant(75, 150, 20000));
		tabPaneConstraints.setConstraint("South", Spring.constant(75, 150, 20000));

		layout.putConstraint("North", mTabPane, vertSpaceSpring, "South", mLocationLabel);
		layout.putConstraint("West", mTabPane, horzBorderSpring, "West", this);
		layout.putConstraint("East", mTabPane, Spring.minus(horzBorderSpring), "East", this);
		
		// Buttons
		
		mBtnDelete = new JButton(sDELETE);
		mBtnEdit = new JButton(sEDIT);
		
		add(mBtnDelete);
		add(mBtnEdit);
		
		// Both buttons report to actionPerformed, which tells them apart by event source.
		mBtnDelete.addActionListener(this);
		mBtnEdit.addActionListener(this);
		
		Component[] buttons = {mBtnDelete, mBtnEdit};
		
		SpringLayoutHelper.makeSameWidth(layout, buttons, 2);
						
		// Delete sits at the bottom left and Edit at the bottom right on the same baseline. The
		// tab pane's South stops a space spring above Edit, so the tabs take all the height
		// between header and buttons.
		layout.putConstraint("West", mBtnDelete, horzBorderSpring, "West", this);
		layout.putConstraint("South", mBtnDelete, Spring.minus(vertBorderSpring), "South", this);
		layout.putConstraint("East", mBtnEdit, Spring.minus(horzBorderSpring), "East", this);
		layout.putConstraint("South", mBtnEdit, 0, "South", mBtnDelete);
		layout.putConstraint("South", mTabPane, Spring.minus(vertSpaceSpring), "North", mBtnEdit);
						
		// set minimum size
		
		SpringLayout.Constraints thisConstraints = layout.getConstraints(this);
				
		// Sizes the panel itself: the East and South of the container set its width and height,
		// here minimum 250, preferred 450 and maximum 20000 pixels each.
		thisConstraints.setConstraint("East", Spring.constant(250, 450, 20000));
		thisConstraints.setConstraint("South", Spring.constant(250, 450, 20000));
	}
	
	/**
	 * Redraws the stored contact; with no contact it clears the panel.
	 */
	public void refresh () {
		showContact(getCurrentContact());
	}
	
	/**
	 * Empty text is replaced by one space so a blank label keeps its height in the layout. A null
	 * label is ignored, while a null txt throws NullPointerException.
	 */
	private void setLabelText (final JLabel lab, final String txt) {		
		if (lab != null)
			lab.setText((txt.length() > 0) ? txt : " ");
	}
	
	/**
	 * Stores the contact and fills every value label and role tab from it; a null contact clears
	 * the labels and leaves only the Contact and Notes tabs. Tab changes run directly on the event
	 * dispatch thread and are otherwise handed over to it.
	 */
	public void showContact (ContactInterface contact) {
		
		mCurrentContact = contact;
		
		// Checked once; each tab insert or removal below chooses between a direct call and a
		// SwingUtilities hand-off from this flag.
		boolean runningInEDT = SwingUtilities.isEventDispatchThread();

		if (contact != null) {
			
			// Builds the header name. The string getters are dereferenced without null checks, so
			// they must return non-null values. Example: given name A, nickname B, surname C and
			// no company parent gives A "B" C.
			String name = contact.getName();
			
			if (contact.getNickName().length() > 0) 
				name += (" \"" + contact.getNickName() + "\"");
				
			if (contact.getSurName().length() > 0) 
				name += (" " + contact.getSurName());
			
			// For a person under a company parent, the company name and any title are appended: A
			// C with parent P and title T gives A C, P (T).
			if (!contact.isCompany() && ((contact.getParent() != null) && contact.getParent().isCompany())) {
				
				name  += (", " + contact.getParent().getName());
					
				if (contact.getCompanyTitle().length() > 0) 
					name += (" (" + contact.getCompanyTitle() + ")");
			}
			
			setLabelText(mNameLabel, name);
			// The location line is always blank here.
			setLabelText(mLocationLabel, " ");
			
			if (contact.isCompany()) {
				
				// Org and VAT numbers are tested trimmed but printed as stored. With both set, the
				// label reads orgnr caption: value, a space, vatnr caption: value; with neither
				// set, it is a single space.
				String orgNVAT = "";
					
				if ((contact.getOrgNr() != null) && (contact.getOrgNr().trim().length() > 0)) 
					orgNVAT = sORGNR + ": " + contact.getOrgNr();
					
				if ((contact.getVATNr() != null) && (contact.getVATNr().trim().length() > 0)) {
					
					if (orgNVAT.length() > 0) 
						orgNVAT += " ";
					
					orgNVAT += (sVATNR + ": " + contact.getVATNr());
				}
				
				if (orgNVAT.length() == 0) 
					orgNVAT = " ";
				
				setLabelText(mCompanyInfoLabel, orgNVAT);
			}
			else
				setLabelText(mCompanyInfoLabel, " ");
			
			// Joins phone, second phone and mobile with commas and skips blank ones: empty tel,
			// tel2 2 and mobile 3 give 2, 3.
			String tel = contact.getTel();
			
			if (tel.trim().length() > 0) {
				
				if (contact.getTel2().trim().length() > 0)
					tel += (", " + contact.getTel2());
			}
			else if (contact.getTel2().trim().length() > 0)
				tel = contact.getTel2();
			
			if (contact.getMob().trim().length() > 0) {
				
				if (tel.trim().length() > 0)
					tel += (", " + contact.getMob());
				else
					tel = contact.getMob();
			}
					
			setLabelText(mTelValue, tel);
			setLabelText(mFaxValue, contact.getFax());
			setLabelText(mEmailValue, contact.getEmail());
			setLabelText(mWWWValue, contact.getWWW());
			
			// Builds one address line: street, region and zip are separated by commas, and the
			// city follows the zip after a space. Street S, no region, zip Z and city C give S, Z
			// C; without the zip they give S, C.
			String addr = contact.getAddress();
			boolean anyAddr = addr.length() > 0;
			
			if (contact.getRegion().length() > 0) {
				
				if (anyAddr)
					addr += (", " + contact.getRegion());
				else
					addr = contact.getRegion();
				
				anyAddr = true;
			}
			
			if (contact.getZipCode().length() > 0) {
				
				if (anyAddr)
					addr += (", " + contact.getZipCode());
				else
					addr = contact.getZipCode();
				
				anyAddr = true;
			}
			
			if (contact.getCity().length() > 0) {
				
				if (anyAddr) {
					
					if (contact.getZipCode().length() > 0)
						addr += (" " + contact.getCity());
					else
						addr += (", " + contact.getCity());	
				}
				else
					addr = contact.getCity();
			}
			
			setLabelText(mAddrValue, addr);
			
			// Same assembly for the second set of address fields.
			String addr2 = contact.getAddress2();
			boolean anyAddr2 = addr2.length() > 0;
			
			if (contact.getRegion2().length() > 0) {
				
				if (anyAddr2)
					addr2 += (", " + contact.getRegion2());
				else
					addr2 = contact.getRegion2();
				
				anyAddr2 = true;
			}
			
			if (contact.getZipCode2().length() > 0) {
				
				if (anyAddr2)
					addr2 += (", " + contact.getZipCode2());
				else
					addr2 = contact.getZipCode2();
				
				anyAddr2 = true;
			}
				
			if (contact.getCity2().length() > 0) {
				
				if (anyAddr2) {
					
					if (contact.getZipCode2().length() > 0)
						addr2 += (" " + contact.getCity2());
					else
						addr2 += (", " + contact.getCity2());
				}
				else
					addr2 = contact.getCity2();
			}
				
			setLabelText(mAddr2Value, addr2);
								
			// Remembers the selected tab so it can be reselected once role tabs have been added or
			// removed.
			Component curTab = mTabPane.getSelectedComponent();
			// Insert position for the next role tab. 1 is just after Contact, and it advances
			// after each role the contact has, so the tabs come back in the order Customer,
			// Employee, Supplier.
			int tabIndex = 1;
			// Current positions, -1 when a tab is absent. They are adjusted by hand below as
			// earlier tabs come and go, because each insert or removal shifts the later tabs.
			int customerIndex = mTabPane.indexOfTab(sCUSTOMERTITLE);
			int employeeIndex = mTabPane.indexOfTab(sEMPLOYEETITLE);
			int supplierIndex = mTabPane.indexOfTab(sSUPPLIERTITLE);
			final JTabbedPane jtp = mTabPane;
			
			if (contact.isCustomer()) {
				
				if (customerIndex == -1) {
					
					// Off the event dispatch thread, the insert runs there through invokeAndWait.
					// The tab pane has therefore changed before the index arithmetic that follows,
					// and any failure is rethrown as a RuntimeException.
					final int fCustomerIndex = tabIndex;
					
					if (runningInEDT)
						jtp.insertTab(sCUSTOMERTITLE, null, mCustomerPanel, null, fCustomerIndex);
					else {
						try {
							SwingUtilities.invokeAndWait(new Runnable () {
								public void run () {
									jtp.insertTab(sCUSTOMERTITLE, null, mCustomerPanel, null, fCustomerIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					
					// Inserting Customer shifts existing Employee and Supplier tabs one place to
					// the right; absent tabs keep -1.
					if (employeeIndex > 0)
						employeeIndex++;
					if (supplierIndex > 0)
						supplierIndex++;
				}
				
				// Advances past the customer slot whether the tab was just inserted or already
				// present.
				tabIndex++;
				
				// The customer info object is used without a null check; the discount uses the
				// shared formatter.
				mCIDValue.setText(Integer.toString(contact.getCustomerInfo().getCustomerNumber()));
				mDiscountValue.setText(sNumberFormat.format(contact.getCustomerInfo().getDiscount()));
				mPaydaysValue.setText(Integer.toString(contact.getCustomerInfo().getPaydays()));
			}
			else {
				
				// Removing Customer shifts the later tabs left. The decrement below is
				// unconditional, so an absent tab goes from -1 to -2, which is why the later
				// checks test < 0 and >= 0 rather than -1.
				if (customerIndex >= 0) {
					
					if (runningInEDT)
						mTabPane.remove(customerIndex);
					else {
						final int fCustomerIndex = customerIndex;
						
						try {
							SwingUtilities.invokeAndWait(new Runnable () {
								public void run () {
									jtp.remove(fCustomerIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
						
					employeeIndex--;
					supplierIndex--;
				}
			}

			if (contact.isEmployee()) {
				
				if (employeeIndex < 0) {
					
					// Employee goes into the next free slot. Example: a contact with customer and
					// employee roles and neither tab shown gets Customer at 1 and Employee at 2.
					final int fEmployeeIndex = tabIndex;
					
					if (runningInEDT)
						jtp.insertTab(sEMPLOYEETITLE, null, mEmployeePanel, null, fEmployeeIndex);
					else {
						try {
							SwingUtilities.invokeAndWait(new Runnable () {
								public void run () {
									jtp.insertTab(sEMPLOYEETITLE, null, mEmployeePanel, null, fEmployeeIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
					
					if (supplierIndex > 0)
						supplierIndex++;
				}
				
				tabIndex++;
				
				// The employment date is an int packed as Y*10000 + M*100 + D; the next lines
				// split it back into year, month and day.
				mEIDValue.setText(Integer.toString(contact.getEmployeeInfo().getEmployeeNumber()));
				int emplDate = contact.getEmployeeInfo().getEmployed();
				// Multiplying by 0.0001 and truncating keeps the leading digits; % 10000 strips
				// the year before the month is taken, and % 100 leaves the day.
				int yy = (int) ((double) emplDate * 0.0001);
				int mm = (int) ((double) (emplDate % 10000) * 0.01);
				int dd = (emplDate % 100);
				Calendar cal = Calendar.getInstance(Preferences.getUserLocale());
				
				// Calendar months are zero-based, hence mm - 1. The time-of-day fields keep the
				// current time, which the LONG date format does not show.
				cal.set(yy, mm - 1, dd);
				
				DateFormat dateFmt = DateFormat.getDateInstance(DateFormat.LONG, Preferences.getUserLocale());
				
				mEmployedValue.setText(dateFmt.format(cal.getTime()));
				
				// A next-of-kin id of 0 means none and clears the link label by passing null;
				// otherwise the contact is fetched through the browser's connection.
				int nok = contact.getEmployeeInfo().getNextOfKin();
				ContactInterface nokContact = null;
				
				if (nok != 0)
					nokContact = mBrowser.getConnection().getContactsHandler().getContact(nok, false);
					
				mNOKValue.setContact(nokContact);

				nok = contact.getEmployeeInfo().getNextOfKin2();
				nokContact = null;
				
				if (nok != 0)
					nokContact = mBrowser.getConnection().getContactsHandler().getContact(nok, false);
					
				mNOK2Value.setContact(nokContact);
			}
			else {
				
				// Removing Employee shifts the Supplier tab left; an absent one just goes further
				// below zero.
				if (employeeIndex >= 0) {
					
					if (runningInEDT)
						mTabPane.remove(employeeIndex);
					else {
						final int fEmployeeIndex = employeeIndex;
						
						try {
							
							SwingUtilities.invokeAndWait(new Runnable () {
								public void run () {
									jtp.remove(fEmployeeIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
						
					supplierIndex--;
				}
			}
			
			if (contact.isSupplier()) {
				
				if (supplierIndex < 0) {
					
					final int fSupplierIndex = tabIndex;
					
					if (runningInEDT)
						jtp.insertTab(sSUPPLIERTITLE, null, mSupplierPanel, null, fSupplierIndex);
					else {
						try {
							
							// Off the event dispatch thread, this insertion is queued with
							// invokeLater and does not wait, so it may happen after this method
							// returns.
							SwingUtilities.invokeLater(new Runnable () {
								public void run () {
									jtp.insertTab(sSUPPLIERTITLE, null, mSupplierPanel, null, fSupplierIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}
				
				tabIndex++;
				
				mSIDValue.setText(Integer.toString(contact.getSupplierInfo().getSupplierNumber()));
				
				// Shipping days are shown in the largest unit that divides them exactly, with
				// 30-day months tried first: 60 gives 2 months, 210 gives 7 months, 14 gives 2
				// weeks, 10 gives 10 days, and 0 stays 0 days.
				int delivTime = contact.getSupplierInfo().getShipDays();
				
				if ((delivTime >= 30) && (delivTime % 30 == 0)) {
					
					delivTime = delivTime / 30;
					mDelivUnit.setText(sDELIVMONTHS);
				}
				else if ((delivTime >= 7) && (delivTime % 7 == 0)) {
					
					delivTime = delivTime / 7;
					mDelivUnit.setText(sDELIVWEEKS);
				}
				else
					mDelivUnit.setText(sDELIVDAYS);
					
				mDelivValue.setText(Integer.toString(delivTime));
				
				mBICValue.setText(contact.getSupplierInfo().getBIC());
				mIBANValue.setText(contact.getSupplierInfo().getIBAN());
			}
			else {
				
				if (supplierIndex >= 0) {
					
					if (runningInEDT)
						mTabPane.remove(supplierIndex);
					else {
						final int fSupplierIndex = supplierIndex;
						
						try {
							SwingUtilities.invokeAndWait(new Runnable () {
								public void run () {
									jtp.remove(fSupplierIndex);
								}
							});
						}
						catch (Exception ex) {
							throw new RuntimeException(ex);
						}
					}
				}
			}
			
			// Reselects the remembered tab if it survived; otherwise falls back to Contact.
			if (mTabPane.indexOfComponent(curTab) != -1)
				mTabPane.setSelectedComponent(curTab);
			else
				mTabPane.setSelectedComponent(mContactPanel);
		}
		else {
			
			// With no contact, every header and contact-tab value label is blanked.
			setLabelText(mNameLabel, " ");
			setLabelText(mLocationLabel, " ");
			setLabelText(mCompanyInfoLabel, " ");
			setLabelText(mTelValue, " ");
			setLabelText(mFaxValue, " ");
			setLabelText(mEmailValue, " ");
			setLabelText(mWWWValue, " ");
			setLabelText(mAddrValue, " ");
			setLabelText(mAddr2Value, " ");

			// Removes the tab at index 1 until two remain, which under the fixed order leaves
			// Contact and Notes. The count is read again after each removal.
			while (mTabPane.getTabCount() > 2) {
				
				if (runningInEDT)
					mTabPane.remove(1);
				else {
					
					try {
						SwingUtilities.invokeAndWait(new Runnable () {
							public void run () {
								mTabPane.remove(1);
							}
						});
					}
					catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		}

		// Runs in both branches, after mCurrentContact has been updated.
		mNotesPanel.refresh();
	}
	
	/**
	 * Builds the Contact tab as six caption/value rows stacked top-down: telephone, fax, email,
	 * homepage, address and second address. Each value label aligns its top with its caption and
	 * starts a space spring to its right; the six captions go through makeSameWidth together.
	 */
	private JPanel createContactPanel () {
		
		SpringLayout layout = new SpringLayout(); 
		JPanel panel = new JPanel(layout);
		Spring horzBorderSpring = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertBorderSpring = SpringLayoutHelper.VERTBORDERSPRING;
		Spring vertSpaceSpring = SpringLayoutHelper.VERTSPACESPRING;
		Spring horzSpaceSpring = SpringLayoutHelper.HORZSPACESPRING;
		
		mTelLabel = new JLabel(sTELEPHONE + " :");
		mFaxLabel = new JLabel(sFAX + " :");
		mAddrLabel = new JLabel(sADDRESS + " :");
		mAddr2Label = new JLabel(sADDRESS2 + " :");
		mEmailLabel = new JLabel(sEMAIL + " :");
		mWWWLabel = new JLabel(sHOMEPAGE + " :");
		
		panel.add(mTelLabel);
		panel.add(mFaxLabel);
		panel.add(mAddrLabel);
		panel.add(mAddr2Label);
		panel.add(mEmailLabel);
		panel.add(mWWWLabel);
		
		Component[] comps = {mTelLabel, mFaxLabel, mAddrLabel, mAddr2Label, mEmailLabel, mWWWLabel};
		
		SpringLayoutHelper.makeSameWidth(layout, comps, 6);
				
		// Values
		
		mTelValue = new JLabel (" ");
		mTelValue.setFont(sValueFont);
		panel.add(mTelValue);

		// The telephone row anchors the column at the border springs; each later caption sits a
		// space spring below the previous one.
		SpringLayout.Constraints mobLabelConstraints = layout.getConstraints(mTelLabel);	
		mobLabelConstraints.setX(horzBorderSpring);
		mobLabelConstraints.setY(vertBorderSpring);
			
		SpringLayout.Constraints mobValueConstraints = layout.getConstraints(mTelValue);
		mobValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mTelValue, 0, "North", mTelLabel);
		layout.putConstraint("West", mTelValue, horzSpaceSpring, "East", mTelLabel);
		layout.putConstraint("East", mTelValue, Spring.minus(horzBorderSpring), "East", this);
		
		mFaxValue = new JLabel (" ");
		mFaxValue.setFont(sValueFont);
		panel.add(mFaxValue);

		SpringLayout.Constraints faxLabelConstraints = layout.getConstraints(mFaxLabel);	
		faxLabelConstraints.setX(horzBorderSpring);
		layout.putConstraint("North", mFaxLabel, vertSpaceSpring, "South", mTelLabel);
			
		SpringLayout.Constraints faxValueConstraints = layout.getConstraints(mFaxValue);
		faxValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mFaxValue, 0, "North", mFaxLabel);
		layout.putConstraint("West", mFaxValue, horzSpaceSpring, "East", mFaxLabel);
		layout.putConstraint("East", mFaxValue, Spring.minus(horzBorderSpring), "East", this);
				
		// Email and homepage values are URLLabel links, created by the mail and HTTP factory
		// methods.
		mEmailValue = URLLabel.createMailLabel(" ");
		mEmailValue.setFont(sValueFont);
		panel.add(mEmailValue);

		SpringLayout.Constraints emailLabelConstraints = layout.getConstraints(mEmailLabel);	
		emailLabelConstraints.setX(horzBorderSpring);
		layout.putConstraint("North", mEmailLabel, vertSpaceSpring, "South", mFaxLabel);
			
		SpringLayout.Constraints emailValueConstraints = layout.getConstraints(mEmailValue);
		emailValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mEmailValue, 0, "North", mEmailLabel);
		layout.putConstraint("West", mEmailValue, horzSpaceSpring, "East", mEmailLabel);
		layout.putConstraint("East", mEmailValue, Spring.minus(horzBorderSpring), "East", this);
				
		mWWWValue = URLLabel.createHTTPLabel(" ");
		mWWWValue.setFont(sValueFont);
		panel.add(mWWWValue);

		SpringLayout.Constraints wwwLabelConstraints = layout.getConstraints(mWWWLabel);	
		wwwLabelConstraints.setX(horzBorderSpring);
		layout.putConstraint("North", mWWWLabel, vertSpaceSpring, "South", mEmailLabel);
			
		SpringLayout.Constraints wwwValueConstraints = layout.getConstraints(mWWWValue);
		wwwValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mWWWValue, 0, "North", mWWWLabel);
		layout.putConstraint("West", mWWWValue, horzSpaceSpring, "East", mWWWLabel);
		layout.putConstraint("East", mWWWValue, Spring.minus(horzBorderSpring), "East", this);
				
		mAddrValue = new JLabel (" ");
		mAddrValue.setFont(sValueFont);
		panel.add(mAddrValue);

		SpringLayout.Constraints addrLabelConstraints = layout.getConstraints(mAddrLabel);	
		addrLabelConstraints.setX(horzBorderSpring);
		layout.putConstraint("North", mAddrLabel, vertSpaceSpring, "South", mWWWLabel);
			
		SpringLayout.Constraints addrValueConstraints = layout.getConstraints(mAddrValue);
		addrValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mAddrValue, 0, "North", mAddrLabel);
		layout.putConstraint("West", mAddrValue, horzSpaceSpring, "East", mAddrLabel);
		layout.putConstraint("East", mAddrValue, Spring.minus(horzBorderSpring), "East", this);
				
		mAddr2Value = new JLabel (" ");
		mAddr2Value.setFont(sValueFont);
		panel.add(mAddr2Value);

		SpringLayout.Constraints addr2LabelConstraints = layout.getConstraints(mAddr2Label);	
		addr2LabelConstraints.setX(horzBorderSpring);
		layout.putConstraint("North", mAddr2Label, vertSpaceSpring, "South", mAddrLabel);
			
		SpringLayout.Constraints addr2ValueConstraints = layout.getConstraints(mAddr2Value);
		addr2ValueConstraints.setConstraint("East", Spring.constant(50, 100, 20000));
		layout.putConstraint("North", mAddr2Value, 0, "North", mAddr2Label);
		layout.putConstraint("West", mAddr2Value, horzSpaceSpring, "East", mAddr2Label);
		layout.putConstraint("East", mAddr2Value, Spring.minus(horzBorderSpring), "East", this);
				
		// The panel's own size follows the second address value's East and South, so the last row
		// sets its preferred extent.
		SpringLayout.Constraints panelConstraints = layout.getConstraints(panel);
		
		panelConstraints.setConstraint("East", addr2ValueConstraints.getConstraint("East"));
		panelConstraints.setConstraint("South", addr2ValueConstraints.getConstraint("South"));
		return panel;
	}
	
	/**
	 * Builds the Customer tab: customer number, discount with a percent sign, and payment days
	 * with a days caption. Each value sits in a centred, bevelled box 50 px wide.
	 */
	private JPanel createCustomerPanel () {
		
		SpringLayout layout = new SpringLayout(); 
		JPanel panel = new JPanel(layout);
		Spring horzBorderSpring = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertSpaceSpring = SpringLayoutHelper.VERTSPACESPRING;
		
		mCIDLabel = new JLabel(sCUSTOMERID + " :");
		mCIDValue = new JLabel(" ");
		mCIDValue.setHorizontalAlignment(SwingConstants.CENTER);
		mCIDValue.setBorder(BorderFactory.createLoweredBevelBorder());
		mDiscountLabel = new JLabel(sDISCOUNT + " :");
		mDiscountValue = new JLabel(" ");
		mDiscountValue.setHorizontalAlignment(SwingConstants.CENTER);
		mDiscountValue.setBorder(BorderFactory.createLoweredBevelBorder());
		mPercentLabel = new JLabel("%");
		mPaydaysLabel = new JLabel(sPAYDAYS + " :");
		mPaydaysValue = new JLabel(" ");
		mPaydaysValue.setHorizontalAlignment(SwingConstants.CENTER);
		mPaydaysValue.setBorder(BorderFactory.createLoweredBevelBorder());
		mDaysLabel = new JLabel(sDELIVDAYS);
		
		panel.add(mCIDLabel);
		panel.add(mCIDValue);
		panel.add(mDiscountLabel);
		panel.add(mDiscountValue);
		panel.add(mPercentLabel);
		panel.add(mPaydaysLabel);
		panel.add(mPaydaysValue);
		panel.add(mDaysLabel);
		
		// This array is reused as the row buffer for layoutHorizontally. Each call gets a count
		// equal to the entries refilled for that row, while later slots still hold earlier
		// components.
		Component[] comps = {mDiscountLabel, mPaydaysLabel, mCIDLabel};
		
		SpringLayoutHelper.makeSameWidth(layout, comps, 3);

		// One 50 px width spring is shared by all three value boxes.
		Spring valueWidth = Spring.constant(50);
		
		layout.getConstraints(mCIDValue).setWidth(valueWidth);
		layout.getConstraints(mDiscountValue).setWidth(valueWidth);
		layout.getConstraints(mPaydaysValue).setWidth(valueWidth);
		
		SpringLayout.Constraints cidLabelConstraints = layout.getConstraints(mCIDLabel);
		cidLabelConstraints.setX(horzBorderSpring);
		cidLabelConstraints.setY(SpringLayoutHelper.VERTBORDERSPRING);
	
		comps[0] = mCIDLabel;
		comps[1] = mCIDValue;
		
		// The returned rectangle is read once, and its bottom is frozen into a constant spring
		// that places the next row. The discount row sits three space springs below the ID row,
		// and the payment row one space spring below the discount row.
		Rectangle r0 = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);

		SpringLayout.Constraints discountLabelConstraints = layout.getConstraints(mDiscountLabel);
		discountLabelConstraints.setX(horzBorderSpring);
		discountLabelConstraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(vertSpaceSpring, 3), Spring.constant((int) r0.getMaxY())));

		comps[0] = mDiscountLabel;
		comps[1] = mDiscountValue;
		comps[2] = mPercentLabel;
		
		Rectangle r1 = SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);
		
		SpringLayout.Constraints paydaysLabelConstraints = layout.getConstraints(mPaydaysLabel);
		paydaysLabelConstraints.setX(horzBorderSpring);
		paydaysLabelConstraints.setY(Spring.sum(vertSpaceSpring, Spring.constant((int) r1.getMaxY())));

		comps[0] = mPaydaysLabel;		
		comps[1] = mPaydaysValue;
		comps[2] = mDaysLabel;
				
		SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);
			
		return panel;
	}

	/**
	 * Builds the Employee tab: the employee number in a 75 px label, the employment date, and two
	 * next-of-kin links side by side. Each row sits three space springs below the previous one.
	 */
	private JPanel createEmployeePanel () {
		
		SpringLayout layout = new SpringLayout(); 
		JPanel panel = new JPanel(layout);
		Spring horzBorderSpring = SpringLayoutHelper.HORZBORDERSPRING;
		Spring horzSpaceSpring = SpringLayoutHelper.HORZSPACESPRING;
		Spring vertSpaceSpring = SpringLayoutHelper.VERTSPACESPRING;
		
		mEIDLabel = new JLabel(sEMPLOYEEID + " :");
		mEIDValue = new JLabel(" ");
		mEmployedLabel = new JLabel(sEMPLOYED + " :");
		mEmployedValue = new JLabel(" ");
		mNOKLabel = new JLabel(sNEXTOFKIN + " :");
		mNOKValue = new ContactLinkLabel(null, this);
		mNOK2Value = new ContactLinkLabel(null, this);
		
		panel.add(mEIDLabel);
		panel.add(mEmployedLabel);
		panel.add(mEIDValue);
		panel.add(mEmployedValue);
		panel.add(mNOKLabel);
		panel.add(mNOKValue);
		panel.add(mNOK2Value);
		
		// The fourth slot starts null, and only three captions are passed for a shared width; the
		// array is then refilled row by row.
		Component[] comps = {mEIDLabel, mEmployedLabel, mNOKLabel, null};
		
		SpringLayoutHelper.makeSameWidth(layout, comps, 3);

		SpringLayout.Constraints eidLabelConstraints = layout.getConstraints(mEIDLabel);	
		eidLabelConstraints.setX(horzBorderSpring);
		eidLabelConstraints.setY(SpringLayoutHelper.VERTBORDERSPRING);
		
		comps[0] = mEIDLabel;
		comps[1] = mEIDValue;
		
		layout.getConstraints(mEIDValue).setWidth(Spring.constant(75));
		
		Rectangle r0 = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
		
		SpringLayout.Constraints emdSinceLabelConstraints = layout.getConstraints(mEmployedLabel);
		emdSinceLabelConstraints.setX(horzBorderSpring);
		emdSinceLabelConstraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(vertSpaceSpring, 3), Spring.constant((int) r0.getMaxY())));
		
		comps[0] = mEmployedLabel;
		comps[1] = mEmployedValue;
		
		Rectangle r1 = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
		
		SpringLayout.Constraints nokLabelConstraints = layout.getConstraints(mNOKLabel);
		nokLabelConstraints.setX(horzBorderSpring);
		nokLabelConstraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(vertSpaceSpring, 3), Spring.constant((int) r1.getMaxY())));
		
		comps[0] = mNOKLabel;
		comps[1] = mNOKValue;
		comps[2] = mNOK2Value;
		
		// The two links are chained to the right of the caption, each a horizontal space spring
		// after the component before it.
		layout.putConstraint("West", mNOKValue, horzSpaceSpring, "East", mNOKLabel);
		layout.putConstraint("West", mNOK2Value, horzSpaceSpring, "East", mNOKValue);
		
		SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);
		
		return panel;
	}

	/**
	 * Builds the Supplier tab: supplier number, delivery time with its unit label, IBAN and BIC.
	 * The number and delivery boxes are fixed at 75 px, and the four captions go through
	 * makeSameWidth together.
	 */
	private JPanel createSupplierPanel () {
		
		SpringLayout layout = new SpringLayout(); 
		JPanel panel = new JPanel(layout);
		Spring horzBorderSpring = SpringLayoutHelper.HORZBORDERSPRING;
		Spring vertSpaceSpring = SpringLayoutHelper.VERTSPACESPRING;
		
		mSIDLabel = new JLabel(sSUPPLIERID + " :");
		mSIDValue = new JLabel(" ");
		mSIDValue.setHorizontalAlignment(SwingConstants.CENTER);
		mSIDValue.setBorder(BorderFactory.createLoweredBevelBorder());

		mDelivLabel = new JLabel(sDELIVERYTIME + " :");
		mDelivValue = new JLabel(" ");
		mDelivValue.setHorizontalAlignment(SwingConstants.CENTER);
		mDelivValue.setBorder(BorderFactory.createLoweredBevelBorder());
		// Starts as days; showContact swaps in months or weeks when the ship days divide evenly.
		mDelivUnit = new JLabel(sDELIVDAYS);
		
		mIBANLabel = new JLabel(sIBAN + " :");
		mIBANValue = new JLabel(" ");
		mBICLabel = new JLabel(sBIC + " :");
		mBICValue = new JLabel(" ");
		
		panel.add(mSIDLabel);
		panel.add(mDelivLabel);
		panel.add(mBICLabel);
		panel.add(mIBANLabel);
		panel.add(mSIDValue);
		panel.add(mDelivValue);
		panel.add(mDelivUnit);
		panel.add(mIBANValue);
		panel.add(mBICValue);
		
		Component[] comps = {mSIDLabel, mDelivLabel, mIBANLabel, mBICLabel};
		
		SpringLayoutHelper.makeSameWidth(layout, comps, 4);
				
		SpringLayout.Constraints sidLabelConstraints = layout.getConstraints(mSIDLabel);
		sidLabelConstraints.setX(horzBorderSpring);
		sidLabelConstraints.setY(SpringLayoutHelper.VERTBORDERSPRING);
		
		comps[0] = mSIDLabel;
		comps[1] = mSIDValue;
		
		layout.getConstraints(mSIDValue).setWidth(Spring.constant(75));
		layout.getConstraints(mDelivValue).setWidth(Spring.constant(75));
		
		Rectangle r0 = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
		
		SpringLayout.Constraints delivLabelConstraints = layout.getConstraints(mDelivLabel);
		delivLabelConstraints.setX(horzBorderSpring);
		// The delivery and IBAN rows each start three space springs below the previous row's
		// frozen bottom; BIC follows IBAN after one.
		delivLabelConstraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(vertSpaceSpring, 3), Spring.constant((int) r0.getMaxY())));
		
		comps[0] = mDelivLabel;
		comps[1] = mDelivValue;
		comps[2] = mDelivUnit;
		
		Rectangle r1 = SpringLayoutHelper.layoutHorizontally(layout, comps, 3, true);
	
		SpringLayout.Constraints ibanLabelConstraints = layout.getConstraints(mIBANLabel);
		ibanLabelConstraints.setX(horzBorderSpring);
		ibanLabelConstraints.setY(Spring.sum(SpringLayoutHelper.mulSpring(vertSpaceSpring, 3), Spring.constant((int) r1.getMaxY())));
		
		comps[0] = mIBANLabel;
		comps[1] = mIBANValue;
		
		layout.putConstraint("East", mIBANValue, Spring.minus(horzBorderSpring), "East", this);
		
		Rectangle r2 = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
	
		SpringLayout.Constraints BICLabelConstraints = layout.getConstraints(mBICLabel);
		BICLabelConstraints.setX(horzBorderSpring);
		BICLabelConstraints.setY(Spring.sum(vertSpaceSpring, Spring.constant((int) r2.getMaxY())));
		
		comps[0] = mBICLabel;
		comps[1] = mBICValue;
		
		layout.putConstraint("East", mBICValue, Spring.minus(horzBorderSpring), "East", this);
		
		SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
		
		return panel;
	}
}
