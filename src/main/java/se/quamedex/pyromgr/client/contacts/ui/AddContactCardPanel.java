/*
 * Builds a multi-step Swing form for entering or editing one contact, with its cards stacked in a
 * CardLayout. The first card chooses person or company and the roles; address and contact-info
 * cards follow, then optional customer, employee and supplier cards. The inner panel classes
 * create the shared components and store them in the outer class's fields, so init() must run
 * before any of those fields is read. The constructor then copies an existing contact's values
 * into the fields. Navigation keeps mCurState in step with the visible card and skips role cards
 * whose checkbox is clear. getContact() writes every field back into a ContactInterface and
 * returns it.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.Contact;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.NumberTextField;

/**
 * Card panel used to create or edit a contact card, one panel at a time.
 * <code>getContact()</code> returns the constructed <code>Contact</code>
 * object.
 */
public class AddContactCardPanel extends JPanel 
  implements ActionListener
{
  //Resource strings.
  private static final String COMPANY;
  private static final String PERSON;
  private static final String CUSTOMER;
  private static final String EMPLOYEE;
  private static final String SUPPLIER;
  private static final String FIRSTNAME;
  private static final String SURNAME;
  private static final String NICKNAME;
  private static final String ORGNR;
  private static final String VATNR;
  private static final String JOBTITLE;
  private static final String ADDRESSINFO;
  private static final String LOCATION;
  private static final String SELECT;
  private static final String ADDRESS;
  private static final String ADDRESS2;
  private static final String HOMEPAGE;
  private static final String CONTACTINFO;
  private static final String TELEPHONE;
  private static final String MOBILE;
  private static final String FAX;
  private static final String EMAIL;
  private static final String CUSTOMERINFO;
  private static final String CUSTOMERID;
  private static final String DISCOUNT;
  private static final String PAYDAYS;
  private static final String EMPLOYEEINFO;
  private static final String EMPLOYEEID;
  private static final String EMPLOYED;
  private static final String NEXTOFKIN;
  private static final String SUPPLIERINFO;
  private static final String SUPPLIERID;
  private static final String DELIVERYTIME;
  private static final String DELIVMONTHS;
  private static final String DELIVWEEKS;
  private static final String DELIVDAYS;
  private static final String IBAN;
  private static final String BIC;

  static {
    //Get resources.
    ResourceBundle _cntcStrings = 
      ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
    // Each label text is looked up once, when the class is initialized, from the ContactStrings
    // bundle for the user's locale. A missing key makes getString throw MissingResourceException,
    // which aborts class initialization, so no instance can then be built.
    COMPANY = _cntcStrings.getString("company");
    PERSON = _cntcStrings.getString("person");
    CUSTOMER = _cntcStrings.getString("customer");
    EMPLOYEE = _cntcStrings.getString("employee");
    SUPPLIER = _cntcStrings.getString("supplier");
    FIRSTNAME = _cntcStrings.getString("firstname");
    SURNAME = _cntcStrings.getString("surname");
    NICKNAME = _cntcStrings.getString("nickname");
    ORGNR = _cntcStrings.getString("orgnr");
    VATNR = _cntcStrings.getString("vatnr");
    JOBTITLE = _cntcStrings.getString("jobtitle");
    ADDRESSINFO = _cntcStrings.getString("addressInfo");
    LOCATION = _cntcStrings.getString("location");
    SELECT = _cntcStrings.getString("select");
    ADDRESS = _cntcStrings.getString("address");
    ADDRESS2 = _cntcStrings.getString("address2");
    HOMEPAGE = _cntcStrings.getString("homepage");
    CONTACTINFO = _cntcStrings.getString("contactInfo");
    TELEPHONE = _cntcStrings.getString("telephone");
    MOBILE = _cntcStrings.getString("mobile");
    FAX = _cntcStrings.getString("fax");
    EMAIL = _cntcStrings.getString("email");
    CUSTOMERINFO = _cntcStrings.getString("customerInfo");
    CUSTOMERID = _cntcStrings.getString("customerid");
    DISCOUNT = _cntcStrings.getString("discount");
    PAYDAYS = _cntcStrings.getString("paydays");
    EMPLOYEEINFO = _cntcStrings.getString("employeeInfo");
    EMPLOYEEID = _cntcStrings.getString("employeeid");
    EMPLOYED = _cntcStrings.getString("employed");
    NEXTOFKIN = _cntcStrings.getString("nextofkin");
    SUPPLIERINFO = _cntcStrings.getString("supplierInfo");
    SUPPLIERID = _cntcStrings.getString("supplierid");
    DELIVERYTIME = _cntcStrings.getString("deliverytime");
    DELIVMONTHS = _cntcStrings.getString("months");
    DELIVWEEKS = _cntcStrings.getString("weeks");
    DELIVDAYS = _cntcStrings.getString("days");
    IBAN = _cntcStrings.getString("iban");
    BIC = _cntcStrings.getString("bic");
  }

  /**
   * Card names given to add() in init(). Navigation moves with CardLayout.next and previous rather
   * than by name, so the order of the add() calls decides which card each state shows.
   */
  private static final String ADDRPANEL = "Addresses";
  private static final String CNTCPANEL = "Contact Info";
  private static final String CUSTPANEL = "Customer Data";
  private static final String EMPLPANEL = "Employee Data";
  private static final String STARTPANEL = "Start";
  private static final String SUPLRPANEL = "Supplier Data";

  /**
   * Minimum preferred width in pixels that every card asks for through requiredDimension. The
   * start and employee cards ask for more when their widest field reaches past it.
   */
  private static final int PANELWIDTH = 350;

  /**
   * Card positions, numbered in the order init() adds the cards. showNextPanel and showPrevPanel
   * change this number by one for each CardLayout step, so reordering the add() calls without
   * renumbering would make the state and the visible card disagree. CUSTSTATE to SUPLRSTATE are
   * the optional role cards.
   */
  private static final int STARTSTATE = 1;
  private static final int ADDRSTATE = 2;
  private static final int CNTCTSTATE = 3;
  private static final int CUSTSTATE = 4;
  private static final int EMPLSTATE = 5;
  private static final int SUPLRSTATE = 6;

  //Currently visible panel.
  private int mCurState;

  //Components of "Start" panel.
  private JRadioButton   mRBtnCompany;
  private JRadioButton   mRBtnPerson;
  private JLabel         mNameLabel;
  private JLabel         mSurnameLabel;
  private JLabel         mNickNameLabel;
  private JLabel         mCNameLabel;
  private JTextField     mNameTF;
  private JTextField     mSurnameTF;
  private JTextField     mNickNameTF;
  private JTextField     mCNameTF;
  private JLabel         mOrgNrLabel;
  private JLabel         mVATNrLabel;
  private JTextField     mOrgNrTF;
  private JTextField     mVATNrTF;
  /**
   * mCompanyChkBox links a person to a parent company picked in mCompaniesCB, which lists only
   * contacts that are companies. mPositionTF holds the person's title within that company and is
   * read only while the link is checked.
   */
  private JCheckBox      mCompanyChkBox;
  private JComboBox      mCompaniesCB;
  private JLabel         mPositionLabel;
  private JTextField     mPositionTF;
  /**
   * Role checkboxes. They decide which optional cards navigation visits and whether getContact
   * writes or switches off each role.
   */
  private JCheckBox      mCustomerChkBox;
  private JCheckBox      mEmployeeChkBox;
  private JCheckBox      mSupplierChkBox;

  //Components of "Address" panel.
  private JLabel         mLocLabel;
  /**
   * mLocValue is a bordered label that displays the location. mBtnSelLoc is created disabled in
   * AddrPanel.
   */
  private JLabel         mLocValue;
  private JButton        mBtnSelLoc;
  private JLabel         mAddrLabel;
  private JLabel         mAddr2Label;
  private JLabel         mWWWLabel;
  private JTextField     mAddrTF;
  /**
   * Each address block has street, region, zip code and city fields. The fields with a 2 suffix
   * form the second block.
   */
  private JTextField     mRgnTF;
  private JTextField     mZipTF;
  private JTextField     mCityTF;
  private JTextField     mAddr2TF;
  private JTextField     mRgn2TF;
  private JTextField     mZip2TF;
  private JTextField     mCity2TF;
  private JTextField     mWWWTF;

  //Components of "Contact info" panel.
  private JLabel         mTelLabel;
  private JLabel         mMobLabel;
  private JLabel         mFaxLabel;
  private JTextField     mTelTF;
  /**
   * Second telephone number, shown under the first one and without a label of its own.
   */
  private JTextField     mTel2TF;
  private JTextField     mFaxTF;
  private JTextField     mMobTF;
  private JLabel         mEmailLabel;
  private JTextField     mEmailTF;

  //Components of "Customer" panel.
  private JLabel         mCIDLabel;
  private JLabel         mDiscountLabel;
  private JLabel         mPaydaysLabel;
  /**
   * getContact casts the values of the ID and payday fields to int and hands the discount value
   * over without a cast.
   */
  private NumberTextField mCIDTF;
  private NumberTextField mDiscountTF;
  private NumberTextField mPaydaysTF;
  private JLabel         mPercentLabel;
  private JLabel         mDaysLabel;

  //Components of "Employee" panel.
  private JLabel         mEIDLabel;
  private JLabel         mEmployedLabel;
  private JLabel         mNOKLabel;
  private NumberTextField mEIDTF;
  /**
   * The employment date is edited in three parts. mDateCB holds days 1 to 31 at indices 0 to 30,
   * mMonthCB holds the twelve months at indices 0 to 11, which matches Calendar's zero-based
   * months, and mYearTF holds the year.
   */
  private JComboBox      mDateCB;
  private JComboBox      mMonthCB;
  /**
   * Two next-of-kin slots, each a contact combo switched on by its own checkbox. getContact reads
   * a combo only while its checkbox is selected.
   */
  private JComboBox      mNOKCB;
  private JComboBox      mNOK2CB;
  private NumberTextField mYearTF;
  private JCheckBox      mNOKChkBox;
  private JCheckBox      mNOK2ChkBox;

  //Components of "Supplier" panel.
  private JLabel         mSIDLabel;
  private JLabel         mDelivLabel;
  private JLabel         mIBANLabel;
  private JLabel         mBICLabel;
  private JTextField     mIBANTF;
  private JTextField     mBICTF;
  private NumberTextField mSIDTF;
  /**
   * Delivery time is entered as a count in mDelivTF plus a unit in mDelivCB, where indices 0, 1
   * and 2 mean days, weeks and months of 30 days.
   */
  private NumberTextField mDelivTF;
  private JComboBox      mDelivCB;

  /**
   * mConnection supplies the contacts handler that fills the company and next-of-kin combos.
   * mContact is the contact being edited; for a new contact it stays null until getContact()
   * creates one.
   */
  private ServerConnectionInterface mConnection;
  private ContactInterface          mContact;

  /**
   * Constructs an instance which can be used to edit contact.
   * @param conn The <code>ServerConnectionInterface</code> used as source for data.
   * @param contact The <code>Contact</code> to edit or <code>null</code> if
   * a new <code>Contact</code> should be created.
   */
  public AddContactCardPanel(ServerConnectionInterface conn,
                             ContactInterface contact)
  {
    // The connection is stored before init() because StartPanel, built inside init(), reads
    // mConnection to fill the companies combo. init() must also come before every field access
    // below, since the inner panels create those components.
    mConnection = conn;
    mContact = contact;
    init();
    if (mContact != null) {
      if (contact.isCompany()) {
        mRBtnCompany.setSelected(true);
        // The synthetic event reuses actionPerformed to show the company fields and hide the
        // person fields. actionPerformed only checks the event source, so an id of 0 and a null
        // command are enough.
        actionPerformed(new ActionEvent(mRBtnCompany, 0, null));
        mCNameTF.setText(contact.getName());
        mNameTF.setText("");
        mSurnameTF.setText("");
        mNickNameTF.setText("");
        mOrgNrTF.setText(contact.getOrgNr());
        mVATNrTF.setText(contact.getVATNr());
        // A company has no parent company, so after the visibility switch the link checkbox is
        // cleared and its combo disabled.
        mCompanyChkBox.setSelected(false);
        mCompaniesCB.setEnabled(false);
        mPositionTF.setText("");
      } else {
        mRBtnPerson.setSelected(true);
        // For a person, actionPerformed enables mPositionTF whatever the link state, so the lines
        // below set the combo and title field enablement again from whether the contact has a
        // parent.
        actionPerformed(new ActionEvent(mRBtnPerson, 0, null));
        mNameTF.setText(mContact.getName());
        mSurnameTF.setText(contact.getSurName());
        mNickNameTF.setText(contact.getNickName());
        mCNameTF.setText("");
        mOrgNrTF.setText("");
        mVATNrTF.setText("");
        mCompanyChkBox.setSelected(contact.getParent() != null);
        mCompaniesCB.setEnabled(mCompanyChkBox.isSelected());
        mCompaniesCB.setSelectedItem(contact.getParent());
        mPositionTF.setEnabled(mCompanyChkBox.isSelected());      
        mPositionTF.setText(contact.getCompanyTitle());
      }
      // Address, website and contact fields are copied in the same way for persons and companies.
      mAddrTF.setText(contact.getAddress());
      mRgnTF.setText(contact.getRegion());
      mZipTF.setText(contact.getZipCode());
      mCityTF.setText(contact.getCity());
      mAddr2TF.setText(contact.getAddress2());
      mRgn2TF.setText(contact.getRegion2());
      mZip2TF.setText(contact.getZipCode2());
      mCity2TF.setText(contact.getCity2());
      mWWWTF.setText(contact.getWWW());
      mTelTF.setText(contact.getTel());
      mTel2TF.setText(contact.getTel2());
      mMobTF.setText(contact.getMob());
      mFaxTF.setText(contact.getFax());
      mEmailTF.setText(contact.getEmail());
      // The handler is asked here without the initialization wait that StartPanel performs,
      // because StartPanel has already waited inside init().
      ContactsHandlerInterface _cntcsHndlr = mConnection.getContactsHandler();
      int _nofContacts = _cntcsHndlr.getNumContacts();
      // Both next-of-kin combos are cleared and then refilled with every non-null contact from the
      // handler, in handler order, companies included. The two lists are identical.
      mNOKCB.removeAllItems();
      mNOK2CB.removeAllItems();
      for(int i = 0; i < _nofContacts; i++) {
        ContactInterface _contact = _cntcsHndlr.getContactAt(i);
        if (_contact != null) {
          mNOKCB.addItem(_contact);
          mNOK2CB.addItem(_contact);
        }
      }
      // The next-of-kin combos start disabled for every contact. Only the employee branch below
      // can enable them, and only for a stored next of kin that is still found.
      mNOKCB.setEnabled(false);
      mNOK2CB.setEnabled(false);
      // Customer values are loaded only when the contact already is a customer. Otherwise the
      // fields keep the defaults set in CustomerPanel: ID 0, discount 0 and 30 pay days.
      if (mContact.isCustomer()){
        mCustomerChkBox.setSelected(true);
        mCIDTF.setText(Integer.toString(mContact.getCustomerInfo().getCustomerNumber()));
        mDiscountTF.setValue(mContact.getCustomerInfo().getDiscount());
        mPaydaysTF.setText(Integer.toString(mContact.getCustomerInfo().getPaydays()));
      }
      if (mContact.isEmployee()) {
        mEmployeeChkBox.setSelected(true);
        mEIDTF.setValue(mContact.getEmployeeInfo().getEmployeeNumber());
        int _date = mContact.getEmployeeInfo().getEmployed();
        // The employment date is stored as one int of the form yyyymmdd. Example: 20150317 gives
        // year (int)2015.0317 = 2015, month 317 * 0.01 = 3.17, truncated to 3, and day 20150317 %
        // 100 = 17.
        int _year = (int)(_date * 0.0001);
        int _month = (int)((_date % 10000) * 0.01);
        int _day = (_date % 100);
        mYearTF.setValue(_year);
        // Combo indices are zero-based, so month 3 selects index 2 (March) and day 17 selects
        // index 16. A stored month or day of 0 gives index -1, which JComboBox treats as no
        // selection.
        mMonthCB.setSelectedIndex(_month - 1);
        mDateCB.setSelectedIndex(_day - 1);
        int _noKey = mContact.getEmployeeInfo().getNextOfKin();
        // A key of 0 means no next of kin is set. The combo and its checkbox are enabled only when
        // a key is present and its contact is found (a deleted next of kin counts as none).
        if (_noKey != 0) {
          ContactInterface    _no = _cntcsHndlr.getContact(_noKey, false);
          if (_no != null) {
            mNOKCB.setSelectedItem(_no);
          } else {
            _noKey = 0;
          }
        }
        mNOKCB.setEnabled(_noKey != 0);
        mNOKChkBox.setSelected(_noKey != 0);
        // The second next-of-kin slot follows the same rule as the first, with its own combo and
        // checkbox.
        int _no2Key = mContact.getEmployeeInfo().getNextOfKin2();
        if (_no2Key != 0) {
          ContactInterface    _no2 = _cntcsHndlr.getContact(_no2Key, false);
          if (_no2 != null) {
            mNOK2CB.setSelectedItem(_no2);
          } else {
            _no2Key = 0;
          }
        }
        mNOK2CB.setEnabled(_no2Key != 0);
        mNOK2ChkBox.setSelected(_no2Key != 0);
      }
      // Supplier fields are loaded only for an existing supplier. Otherwise the delivery count
      // stays 0 with days as the unit.
      if (mContact.isSupplier()) {
        mSupplierChkBox.setSelected(true);
        mSIDTF.setValue(mContact.getSupplierInfo().getSupplierNumber());
        
        // Shipping days are turned back into the largest unit that divides them. A multiple of 30,
        // from 30 up, is shown in months; otherwise a multiple of 7, from 14 up, is shown in
        // weeks; otherwise the value is shown in days. Examples: 60 becomes 2 months (index 2),
        // 210 becomes 7 months rather than 30 weeks, 21 becomes 3 weeks (index 1), 7 stays 7 days
        // because it is below 14, and 0 stays 0 days.
        int _days = mContact.getSupplierInfo().getShipDays();
        int _index = 0;
        //Is this a period of full months?
        if ((_days >= 30) && ((_days % 30) == 0)) { //Full months.
          _days = _days / 30;
          _index = 2;
        } else if ((_days >= 14) && ((_days % 7) == 0)) { //Full weeks.
          _days = _days / 7;
          _index = 1;
        }

        // Count and unit are set together, so getContact's multiplication by 1, 7 or 30 gives back
        // the same number of days.
        mDelivTF.setValue(_days);
        mDelivCB.setSelectedIndex(_index);
        mBICTF.setText(mContact.getSupplierInfo().getBIC());
        mIBANTF.setText(mContact.getSupplierInfo().getIBAN());
      }
    }

    // Every instance starts on the start card, whichever contact was loaded, which matches the
    // first card CardLayout shows after init().
    mCurState = STARTSTATE;
  }

  /**
   * Part of ActionListener interface. Method shared with all involved components.
   */
  public void actionPerformed(ActionEvent e)
  {
    // setVisible says whether the person/company switch at the end should run. enable is true for
    // a person and false for a company, and it drives both the visibility and the enablement of
    // the two field sets.
    boolean enable = false;
    boolean setVisible = false;
    if (e.getSource() == mRBtnCompany) {
      setVisible = true;
      enable = false;
    } else if (e.getSource() == mRBtnPerson) {
      setVisible = true;
      enable = true;
    } else if (e.getSource() == mCompanyChkBox) {
      // The companies combo and the title field are usable only while a person is linked to a
      // company.
      mCompaniesCB.setEnabled(mCompanyChkBox.isSelected());
      mPositionTF.setEnabled(mCompanyChkBox.isSelected());
    } else if ((e.getSource() == mBtnSelLoc) ||
               (e.getSource() == mDateCB) ||
               (e.getSource() == mMonthCB)) {
      // When a day or month is picked, the day is checked against the length of the month in the
      // year currently typed.
      if ((e.getSource() == mDateCB) ||
          (e.getSource() == mMonthCB)) {
          Calendar _cal = Calendar.getInstance(Preferences.getUserLocale());
          // Day 1 is set so that setting the month can never roll over into the next month, and
          // getActualMaximum then gives that month's length. The combo index is used directly as
          // Calendar's zero-based month.
          _cal.set((int)mYearTF.getValue(), mMonthCB.getSelectedIndex(), 1);
          int _numDays = _cal.getActualMaximum(Calendar.DATE);
          // Example: year 2023, February (index 1) and day index 30 (the 31st). The month has 28
          // days and 30 >= 28, so a beep sounds and index 27 (the 28th) is selected. That
          // selection fires this method again, and it now passes the check, so the re-entry stops
          // after one step.
          if (mDateCB.getSelectedIndex() >= _numDays) {
            Toolkit.getDefaultToolkit().beep();
            mDateCB.setSelectedIndex(_numDays - 1);
          }
      }
    } else if (e.getSource() == mNOKChkBox) {
      // Each next-of-kin checkbox only enables or disables its own combo; the combo's selection is
      // kept so that re-checking restores it.
      mNOKCB.setEnabled(mNOKChkBox.isSelected());
    } else if (e.getSource() == mNOK2ChkBox) {
      mNOK2CB.setEnabled(mNOK2ChkBox.isSelected());
    }

    // Person and company fields use the same rows on the start card, so exactly one set is visible
    // at a time. Hidden fields are also disabled, so they cannot take focus.
    if (setVisible) {
      mNameLabel.setVisible(enable);
      mNameTF.setEnabled(enable);
      mNameTF.setVisible(enable);
      mSurnameLabel.setVisible(enable);
      mSurnameTF.setEnabled(enable);
      mSurnameTF.setVisible(enable);
      mNickNameLabel.setVisible(enable);
      mNickNameTF.setEnabled(enable);
      mNickNameTF.setVisible(enable);
      mCompaniesCB.setVisible(enable);
      mCompanyChkBox.setVisible(enable);
      mPositionLabel.setVisible(enable);
      mPositionTF.setEnabled(enable);
      mPositionTF.setVisible(enable);
      mCNameLabel.setVisible(!enable);
      mCNameTF.setEnabled(!enable);
      mCNameTF.setVisible(!enable);
      mOrgNrLabel.setVisible(!enable);
      mOrgNrTF.setEnabled(!enable);
      mOrgNrTF.setVisible(!enable);
      mVATNrLabel.setVisible(!enable);
      mVATNrTF.setEnabled(!enable);
      mVATNrTF.setVisible(!enable);
      // Focus goes to the first name field of the set just shown, and its text is selected so that
      // typing replaces it.
      if (enable) {
        mNameTF.requestFocus();
        mNameTF.selectAll();
      } else {
        mCNameTF.requestFocus();
        mCNameTF.selectAll();
      }
    }
  }

  /**
   * Writes every field of the form into one contact and returns it. On the first call for a new
   * contact, a Contact with key 0 is created; later calls, and every call when editing, overwrite
   * and return that same object.
   */
  public ContactInterface getContact()
  {
    if (mContact == null) {
      mContact = new Contact(0);
    }

    // Every text value is trimmed before it is stored, so a field holding only spaces is stored as
    // an empty string.
    mContact.setAddress(mAddrTF.getText().trim());
    mContact.setRegion(mRgnTF.getText().trim());
    mContact.setZipCode(mZipTF.getText().trim());
    mContact.setCity(mCityTF.getText().trim());
    mContact.setAddress2(mAddr2TF.getText().trim());
    mContact.setRegion2(mRgn2TF.getText().trim());
    mContact.setZipCode2(mZip2TF.getText().trim());
    mContact.setCity2(mCity2TF.getText().trim());

    // For a company only the name, organisation number and VAT number are written from the start
    // card, and any parent link is cleared.
    if (mRBtnCompany.isSelected()) {
      mContact.setCompany(true);
      mContact.setParent(null);
      mContact.setName(mCNameTF.getText().trim());
      mContact.setOrgNr(mOrgNrTF.getText().trim());
      mContact.setVATNr(mVATNrTF.getText().trim());
    } else {
      mContact.setCompany(false);
      mContact.setName(mNameTF.getText().trim());
      mContact.setSurName(mSurnameTF.getText().trim());
      mContact.setNickName(mNickNameTF.getText().trim());
      // A person linked to a company takes the combo's selected company as parent, together with
      // the title. Clearing the checkbox removes the link and empties the title.
      if (mCompanyChkBox.isSelected()) {
        mContact.setParent((ContactInterface)mCompaniesCB.getSelectedItem());
        mContact.setCompanyTitle(mPositionTF.getText().trim());
      } else {
        mContact.setParent(null);
        mContact.setCompanyTitle("");
      }
    }

    mContact.setEmail(mEmailTF.getText().trim());
    mContact.setWWW(mWWWTF.getText().trim());

    mContact.setTel(mTelTF.getText().trim());
    mContact.setTel2(mTel2TF.getText().trim());
    mContact.setMob(mMobTF.getText().trim());
    mContact.setFax(mFaxTF.getText().trim());

    // A checked role has its info object updated in place. An unchecked role is switched off with
    // its setter, and its info values are not written.
    if (mCustomerChkBox.isSelected()) {
      mContact.getCustomerInfo().setCustomerNumber((int)mCIDTF.getValue());
      mContact.getCustomerInfo().setDiscount(mDiscountTF.getValue());
      mContact.getCustomerInfo().setPaydays((int)mPaydaysTF.getValue());
    } else {
      mContact.setCustomer(false);
    }

    if (mEmployeeChkBox.isSelected()) {
      mContact.getEmployeeInfo().setEmployeeNumber((int)mEIDTF.getValue());
      // Example: year 2015, March (index 2) and day index 16 give 2015 * 10000 + 3 * 100 + 17 =
      // 20150317, the same yyyymmdd form that the constructor decodes.
      int _date = ((int)mYearTF.getValue() * 10000) +
                  ((mMonthCB.getSelectedIndex() + 1) * 100) +
                  (mDateCB.getSelectedIndex() + 1);
      mContact.getEmployeeInfo().setEmployed(_date);
      // With the checkbox on but no contact selected, the stored key is left as it was. With the
      // checkbox off, the key is reset to 0, which means no next of kin.
      if (mNOKChkBox.isSelected()) {
        ContactInterface no = (ContactInterface)mNOKCB.getSelectedItem();
        if (no != null) {
          mContact.getEmployeeInfo().setNextOfKin(no.getKey());
        }
      } else {
        mContact.getEmployeeInfo().setNextOfKin(0);
      }
      if (mNOK2ChkBox.isSelected()) {
        ContactInterface no2 = (ContactInterface)mNOK2CB.getSelectedItem();
        if (no2 != null) {
          mContact.getEmployeeInfo().setNextOfKin2(no2.getKey());
        }
      } else {
        mContact.getEmployeeInfo().setNextOfKin2(0);
      }
    } else {
      mContact.setEmployee(false);
    }

    if (mSupplierChkBox.isSelected()) {
      mContact.getSupplierInfo().setSupplierNumber((int)mSIDTF.getValue());
      mContact.getSupplierInfo().setBIC(mBICTF.getText().trim());
      mContact.getSupplierInfo().setIBAN(mIBANTF.getText().trim());
      // The count is turned into days according to the unit. Examples: 3 weeks gives 21 days and 2
      // months gives 60 days, while index 0 (days) keeps the count as entered.
      int _days = (int)mDelivTF.getValue();
      if (mDelivCB.getSelectedIndex() == 1) { //Weeks.
        _days *= 7;
      } else if (mDelivCB.getSelectedIndex() == 2) { //Months (30 days).
        _days *= 30;
      }
      mContact.getSupplierInfo().setShipDays(_days);
    } else {
      mContact.setSupplier(false);
    }

    // The returned object is the one held in mContact, so a second call returns the same instance
    // with the current field values.
    return mContact;
  }


  /**
   * Adds the cards in the order of the state constants, the start card first. Each panel
   * constructor creates its components into this object's fields and calls requiredDimension, so
   * after init the preferred size covers the largest card.
   */
  private void  init()
  {
    setLayout(new CardLayout());
    add(new StartPanel(this), STARTPANEL);
    add(new AddrPanel(this), ADDRPANEL);
    add(new ContactPanel(this), CNTCPANEL);
    add(new CustomerPanel(this), CUSTPANEL);
    add(new EmployeePanel(this), EMPLPANEL);
    add(new SupplierPanel(this), SUPLRPANEL);
  }

  /**
   * Makes the preferred size at least the given minimum in each direction and never shrinks it.
   * Example: a preferred size of 300 x 200 with a request of 350 x 150 becomes 350 x 200, while a
   * request of 250 x 100 changes nothing.
   */
  private void requiredDimension(int minimumWidth, int minimumHeight)
  {
    Dimension _prefDim = getPreferredSize();
    if ((_prefDim.width < minimumWidth) ||
        (_prefDim.height < minimumHeight)) {        
      _prefDim.setSize(Math.max(_prefDim.width, minimumWidth),
                       Math.max(_prefDim.height, minimumHeight));
      setPreferredSize(_prefDim);
    }
  }

  /**
   * Tells whether a panel follows the current one.
   *
   * @return <code>false</code> if current panel is the last one. Otherwise
   * <code>true</code> is returned. 
   */
  boolean isNextPanelEnabled()
  {
    // The start and address cards always lead on. From the contact card a next card exists only if
    // some role is checked, from the customer card only if employee or supplier is checked, and
    // from the employee card only if supplier is checked. The supplier card is always last.
    if (mCurState < CNTCTSTATE) {
      return true;
    } else if (mCurState == CNTCTSTATE) {
      return mCustomerChkBox.isSelected() ||
             mEmployeeChkBox.isSelected() ||
             mSupplierChkBox.isSelected();
    } else if (mCurState == CUSTSTATE) {
      return mEmployeeChkBox.isSelected() ||
             mSupplierChkBox.isSelected();
    } else if (mCurState == EMPLSTATE) {
      return mSupplierChkBox.isSelected();
    } else {
      return false;
    }
  }

  /**
   * Moves one card forward and then, while it stands on an unchecked customer or employee card,
   * calls itself again to skip that card. Callers should check isNextPanelEnabled first, because
   * calling this on the last reachable card throws UnsupportedOperationException.
   */
  void showNextPanel()
  {
    if (!isNextPanelEnabled()) {
      throw new UnsupportedOperationException();
    }
    CardLayout cl = (CardLayout)getLayout();
    cl.next(this);
    mCurState++;
    // The skipping always ends, because the check at entry guarantees a later checked card.
    // Example: on the contact card with only supplier checked, the state moves to 4 and skips to
    // 5, then skips to 6 and stops on the supplier card. The supplier card needs no case, since it
    // is reached only when supplier is checked.
    switch (mCurState) {
      case CUSTSTATE : if (!mCustomerChkBox.isSelected()) {
                         showNextPanel();
                       }
                       break;
      case EMPLSTATE : if (!mEmployeeChkBox.isSelected()) {
                         showNextPanel();
                       }
                       break;
    }
  }

  /**
   * Every card except the start card has one before it.
   */
  boolean isPrevPanelEnabled()
  { return (mCurState != STARTSTATE); }

  /**
   * Mirrors showNextPanel. Stepping back onto an unchecked customer or employee card calls this
   * again, and the contact card is never skipped, so the recursion stops there at the latest.
   * Example: from the supplier card with only supplier checked, 6 goes to 5, skips to 4 and skips
   * to 3.
   */
  void showPrevPanel()
  {
    if (!isPrevPanelEnabled()) {
      throw new UnsupportedOperationException();
    }
    CardLayout cl = (CardLayout)getLayout();
    cl.previous(this);
    mCurState--;
    if ((mCurState == CUSTSTATE) && !mCustomerChkBox.isSelected()) {
      showPrevPanel();
    } else if ((mCurState == EMPLSTATE) && !mEmployeeChkBox.isSelected()) {
      showPrevPanel();
    }
  }

  /**
   * Returns whether the form holds enough to be saved. Nothing is written to the contact;
   * getContact does that separately.
   */
  boolean validateContents()
  {
    // The year text must be exactly four characters after trimming, and this is checked whatever
    // roles are selected. The name field of the chosen kind must then be non-empty. Example: a
    // year of 2015 with a blank company name fails for a company even if the person name is filled
    // in.
    if (mYearTF.getText().trim().length() != 4) {
      return false;
    }

    if (mRBtnCompany.isSelected()) {
      return mCNameTF.getText().trim().length() > 0;
    } else {
      return mNameTF.getText().trim().length() > 0;
    }
  }


  /**
   * Start card with SpringLayout. Each component is created only while its field is still null,
   * and all created components are stored in the outer class's fields, where the constructor,
   * actionPerformed and getContact read them.
   */
  class StartPanel extends JPanel
  {
    protected StartPanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);

      Spring   _hBorder = SpringLayoutHelper.HORZBORDERSPRING;
      Spring   _hSpace = SpringLayoutHelper.HORZSPACESPRING;
      Spring   _vSpace = SpringLayoutHelper.VERTSPACESPRING;

      //Create components.
      if ((mRBtnCompany == null)) {
        // The observer is the outer panel, whose actionPerformed switches between the person and
        // company fields.
        mRBtnCompany = new JRadioButton(COMPANY, false);
        mRBtnCompany.addActionListener(observer);
      }
      if ((mRBtnPerson == null)) {
        // The person button starts selected, so the card first shows the person fields. Grouping
        // makes the two buttons exclude each other.
        mRBtnPerson = new JRadioButton(PERSON, true);
        mRBtnPerson.addActionListener(observer);
        //Group the radio buttons.
        ButtonGroup group = new ButtonGroup();
        group.add(mRBtnCompany);
        group.add(mRBtnPerson);
      }
      //Add them to the panel.
      add(mRBtnCompany);
      add(mRBtnPerson);
      //Use constraints to move the radio buttons to the north-west corner.
      SpringLayout.Constraints _rbPersCont = _lt.getConstraints(mRBtnPerson);
      _rbPersCont.setX(_hBorder);
      _rbPersCont.setY(SpringLayoutHelper.VERTBORDERSPRING);
      // One six-slot array is reused for every helper call below, and each call is given a count
      // that matches the entries just filled.
      Component[] components = new Component[6];
      components[0] = mRBtnPerson;
      components[1] = mRBtnCompany;
      SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);

      //NAME
      if (mNameLabel == null) {
        mNameLabel = new JLabel(FIRSTNAME + " :");
      }
      add(mNameLabel);
      if (mNameTF == null) {
        mNameTF = new JTextField("");
      }
      add(mNameTF);

      //SURNAME
      if (mSurnameLabel == null) {
        mSurnameLabel = new JLabel(SURNAME + " :");
      }
      add(mSurnameLabel);
      if (mSurnameTF == null) {
        mSurnameTF = new JTextField("");
      }
      add(mSurnameTF);

      //NICKNAME
      if (mNickNameLabel == null) {
        mNickNameLabel = new JLabel(NICKNAME + " :");
      }
      add(mNickNameLabel);
      if (mNickNameTF == null) {
        mNickNameTF = new JTextField("");
      }
      add(mNickNameTF);

      //COMPANY NAME
      if (mCNameLabel == null) {
        // The company name label uses the shared NAME text rather than a string from
        // ContactStrings.
        mCNameLabel = new JLabel(StringConstants.NAME + " :");
      }
      add(mCNameLabel);
      if (mCNameTF == null) {
        mCNameTF = new JTextField("");
      }
      add(mCNameTF);

      //ORGNR
      if (mOrgNrLabel == null) {
        mOrgNrLabel = new JLabel(ORGNR + " :");
      }
      add(mOrgNrLabel);
      if (mOrgNrTF == null) {
        mOrgNrTF = new JTextField("");
      }
      add(mOrgNrTF);

      //VATNR
      if (mVATNrLabel == null) {
        mVATNrLabel = new JLabel(VATNR + " :");
      }
      add(mVATNrLabel);
      if (mVATNrTF == null) {
        mVATNrTF = new JTextField("");
      }
      add(mVATNrTF);

      //COMPANY
      if (mCompanyChkBox == null) {
        mCompanyChkBox = new JCheckBox(COMPANY + ":");
        mCompanyChkBox.addActionListener(observer);
      }
      add(mCompanyChkBox);
      if (mCompaniesCB == null) {
        mCompaniesCB = new JComboBox();
        //Get the current contacts handler.
        ContactsHandlerInterface _cntcsHndlr = mConnection.getContactsHandler();
        // The companies combo is filled once from the handler. The loop below blocks this thread,
        // polling every 100 ms until the handler reports it is initialized. It then adds every
        // non-null contact that is a company, in handler order. When no company exists, both the
        // combo and the link checkbox are disabled, so a person cannot be linked.
        if (_cntcsHndlr != null) {
//Wait for the contacts handler to finish initializing.
while(!_cntcsHndlr.isInitialized()) {try{Thread.sleep(100);}catch(InterruptedException ignored){}}
          //Add all companies to the combo box.
          int _nofContacts = _cntcsHndlr.getNumContacts();
          for(int i = 0; i < _nofContacts; i++) {
            ContactInterface _contact = _cntcsHndlr.getContactAt(i);
            if ((_contact != null) && _contact.isCompany()) {
              mCompaniesCB.addItem(_contact);
            }
          }
          if (mCompaniesCB.getItemCount() == 0) {
            //No companies available.
            mCompaniesCB.setEnabled(false);
            mCompanyChkBox.setEnabled(false);
          }
        }
      }
      add(mCompaniesCB);

      //POSITION
      if (mPositionLabel == null) {
        mPositionLabel = new JLabel(JOBTITLE + " :");
      }
      add(mPositionLabel);
      if (mPositionTF == null) {
        mPositionTF = new JTextField("");
      }
      add(mPositionTF);

      //Give the labels the same width.
      components[0] = mNameLabel;
      components[1] = mSurnameLabel;
      components[2] = mCNameLabel;
      components[3] = mOrgNrLabel;
      components[4] = mVATNrLabel;
      components[5] = mNickNameLabel;
      // The six first-column labels get one width so their fields line up. The link checkbox and
      // the title label are matched separately because they sit in an indented column.
      SpringLayoutHelper.makeSameWidth(_lt, components, 6);
      components[0] = mCompanyChkBox;
      components[1] = mPositionLabel;
      SpringLayoutHelper.makeSameWidth(_lt, components, 2);

      //NAME related components.
      Rectangle                 _bounds;
      // The first name row sits two vertical spaces below the radio buttons. The company name row
      // further down uses the same Y, so the two field sets overlap and actionPerformed shows only
      // one of them.
      SpringLayout.Constraints  _c = _lt.getConstraints(mNameLabel);
      _c.setX(_hBorder);
      _c.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 2),
                         _lt.getConstraint(SpringLayout.SOUTH, mRBtnPerson)));
      components[0] = mNameLabel;
      components[1] = mNameTF;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mNameTF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 200, 200 * 100));
      // The field's west edge is tied to one horizontal space right of its label and its east edge
      // to the border width inside the panel's east edge, so the field widens with the panel. The
      // same pattern repeats for each labelled row below.
      _lt.putConstraint(SpringLayout.WEST, mNameTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mNameLabel);
      _lt.putConstraint(SpringLayout.EAST, mNameTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);

      //COMPANY NAME related components.
      SpringLayout.Constraints  _cnc = _lt.getConstraints(mCNameLabel);
      _cnc.setX(_hBorder);
      _cnc.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 2),
                _lt.getConstraint(SpringLayout.SOUTH, mRBtnPerson)));
      components[0] = mCNameLabel;
      components[1] = mCNameTF;
      Rectangle  _cnBounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mCNameTF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mCNameTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mCNameLabel);
      _lt.putConstraint(SpringLayout.EAST, mCNameTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      //SURNAME related components.
      _c = _lt.getConstraints(mSurnameLabel);
      _c.setX(_hBorder);
      // Each following row is placed one vertical space below the bottom of the rectangle returned
      // by the previous layoutHorizontally call. That bottom is turned into a fixed pixel constant
      // at build time and does not follow later size changes.
      _c.setY(Spring.sum(_vSpace, 
                         Spring.constant((int)_bounds.getMaxY())));
      components[0] = mSurnameLabel;
      components[1] = mSurnameTF;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mSurnameTF).setConstraint(SpringLayout.EAST,
                                                   Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mSurnameTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mSurnameLabel);
      _lt.putConstraint(SpringLayout.EAST, mSurnameTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      //NICKNAME related components.
      _c = _lt.getConstraints(mNickNameLabel);
      _c.setX(_hBorder);
      _c.setY(Spring.sum(_vSpace, 
                         Spring.constant((int)_bounds.getMaxY())));
      components[0] = mNickNameLabel;
      components[1] = mNickNameTF;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mNickNameTF).setConstraint(SpringLayout.EAST,
                                                    Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mNickNameTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mNickNameLabel);
      _lt.putConstraint(SpringLayout.EAST, mNickNameTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      //ORGNR related components.
      SpringLayout.Constraints  _oc = _lt.getConstraints(mOrgNrLabel);
      _oc.setX(_hBorder);
      // The company rows chain from the company name row: the organisation number below it and the
      // VAT number below that.
      _oc.setY(Spring.sum(_vSpace, Spring.constant((int)_cnBounds.getMaxY())));
      components[0] = mOrgNrLabel;
      components[1] = mOrgNrTF;
      Rectangle  _orgNrBounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mOrgNrTF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mOrgNrTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mOrgNrLabel);
      _lt.putConstraint(SpringLayout.EAST, mOrgNrTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      //VATNR related components.
      SpringLayout.Constraints  _vc = _lt.getConstraints(mVATNrLabel);
      _vc.setX(_hBorder);
      _vc.setY(Spring.sum(_vSpace, Spring.constant((int)_orgNrBounds.getMaxY())));
      components[0] = mVATNrLabel;
      components[1] = mVATNrTF;
      Rectangle  _vatNrBounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mVATNrTF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mVATNrTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mVATNrLabel);
      _lt.putConstraint(SpringLayout.EAST, mVATNrTF, 
                        SpringLayoutHelper.HORZBORDERSPRINGNEG,
                        SpringLayout.EAST, this);

      //COMPANY related components.
      SpringLayout.Constraints  _cc = _lt.getConstraints(mCompanyChkBox);
      SpringLayout.Constraints  _sc = _lt.getConstraints(mSurnameTF);
      // The link checkbox is aligned with the surname field's left edge, one space below the
      // nickname row (the last _bounds), so it sits indented under the person fields.
      _cc.setX(_sc.getX());
      _cc.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                          Spring.constant((int)_bounds.getMaxY())));
      components[0] = mCompanyChkBox;
      components[1] = mCompaniesCB;
      Rectangle  _compBounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mCompaniesCB).setConstraint(SpringLayout.EAST,
                                                     Spring.constant(50, 200, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mCompaniesCB,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mCompanyChkBox);
      _lt.putConstraint(SpringLayout.EAST, mCompaniesCB, 
                        SpringLayoutHelper.HORZBORDERSPRINGNEG,
                        SpringLayout.EAST, this);

      //POSITION related components.
      SpringLayout.Constraints  _plc = _lt.getConstraints(mPositionLabel);
      SpringLayout.Constraints  _cae = _lt.getConstraints(mCompanyChkBox);
      // The title label lines up under the link checkbox, one space below the companies combo row.
      _plc.setX(_cae.getX());
      _plc.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                          Spring.constant((int)_compBounds.getMaxY())));
      components[0] = mPositionLabel;
      components[1] = mPositionTF;
      Rectangle  _posBounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mPositionTF).setConstraint(SpringLayout.EAST,
                                                    Spring.constant(50, 200, 200 * 100));
      // The title field takes exactly the companies combo's left and right edges.
      _lt.putConstraint(SpringLayout.WEST, mPositionTF,
                        0, SpringLayout.WEST, mCompaniesCB);
      _lt.putConstraint(SpringLayout.EAST, mPositionTF, 
                        0, SpringLayout.EAST, mCompaniesCB);
      
      // The role checkboxes are created here without a null check and start cleared. None of them
      // gets an action listener, because the navigation methods read their state directly.
      mCustomerChkBox = new JCheckBox(CUSTOMER, false);
      mEmployeeChkBox = new JCheckBox(EMPLOYEE, false);
      mSupplierChkBox = new JCheckBox(SUPPLIER, false);
      add(mCustomerChkBox);
      add(mEmployeeChkBox);
      add(mSupplierChkBox);
      SpringLayout.Constraints  _cuc = _lt.getConstraints(mCustomerChkBox);
      SpringLayout.Constraints  _nac = _lt.getConstraints(mNameTF);
      components[0] = mCustomerChkBox;
      components[1] = mEmployeeChkBox;
      components[2] = mSupplierChkBox;
      SpringLayoutHelper.makeSameWidth(_lt, components, 3);
      // The role checkboxes are indented five horizontal spaces past the name field's left edge.
      // They sit two vertical spaces below the lower of the title row and the VAT row, so they
      // clear both the person layout and the company layout. Employee and supplier follow one
      // space apart.
      _cuc.setX(Spring.sum(_nac.getX(),
                           SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 5)));
      _cuc.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2),
                           Spring.constant((int)Math.max(_posBounds.getMaxY(), _vatNrBounds.getMaxY()))));
      SpringLayout.Constraints  _ec = _lt.getConstraints(mEmployeeChkBox);
      _ec.setX(_cuc.getX());
      _ec.setY(Spring.sum(_cuc.getConstraint(SpringLayout.SOUTH),
                                    SpringLayoutHelper.VERTSPACESPRING));
      SpringLayout.Constraints  _sec = _lt.getConstraints(mSupplierChkBox);
      _sec.setX(_ec.getX());
      _sec.setY(Spring.sum(_ec.getConstraint(SpringLayout.SOUTH),
                                        SpringLayoutHelper.VERTSPACESPRING));

      _lt.getConstraints(mRBtnCompany);
      // The height is the supplier checkbox's bottom edge plus 6 pixels. The width is the larger
      // of PANELWIDTH and the companies combo's right edge plus the border.
      int height = _sec.getConstraint(SpringLayout.SOUTH).getValue() + 6;
      AddContactCardPanel.this.requiredDimension(Math.max(PANELWIDTH ,
                                               _lt.getConstraint(SpringLayout.EAST, mCompaniesCB).getValue() 
                                                 + _hBorder.getValue()),    
                                     height);
      //Disable company combo box.
      mCompaniesCB.setEnabled(mCompanyChkBox.isSelected());

      //Disable company name components.
      mCNameLabel.setVisible(false);
      // Because the person button starts selected, the company fields start hidden and disabled,
      // the same state actionPerformed sets for a person.
      mCNameTF.setEnabled(false);
      mCNameTF.setVisible(false);
      mOrgNrLabel.setVisible(false);
      mOrgNrTF.setEnabled(false);
      mOrgNrTF.setVisible(false);
      mVATNrLabel.setVisible(false);
      mVATNrTF.setEnabled(false);
      mVATNrTF.setVisible(false);
    }
  }

  /**
   * Address card: a location row, two address blocks and a website row, all stored in the outer
   * class's fields.
   */
  class AddrPanel extends JPanel
  {
    protected AddrPanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);
      //Create components.
      if (mLocLabel == null) {
        mLocLabel = new JLabel(LOCATION + " :");
      }
      if (mAddrLabel == null) {
        mAddrLabel = new JLabel(ADDRESS + " :");
      }
      if (mAddr2Label == null) {
        mAddr2Label = new JLabel(ADDRESS2 + " :");
      }
      if (mWWWLabel == null) {
        mWWWLabel = new JLabel(HOMEPAGE + " :");
      }
      //Add them to the panel.
      add(mLocLabel);
      add(mAddrLabel);
      add(mAddr2Label);
      add(mWWWLabel);
      //Give the labels the same width.
      Component[] components = new Component[]{mLocLabel, mAddrLabel, mAddr2Label, mWWWLabel};
      // The four labels get one width so that all fields start in the same column.
      SpringLayoutHelper.makeSameWidth(_lt, components, 4);
      if (mLocValue == null) {
        mLocValue = new JLabel(" ");
        mLocValue.setBorder(BorderFactory.createLoweredBevelBorder());
      }
      add(mLocValue);
      if (mBtnSelLoc == null) {
        mBtnSelLoc = new JButton(SELECT + "...");
        mBtnSelLoc.addActionListener(observer);
        mBtnSelLoc.setEnabled(false);
      }
      add(mBtnSelLoc);

      SpringLayout.Constraints  _c = _lt.getConstraints(mLocLabel);
      _c.setX(SpringLayoutHelper.HORZBORDERSPRING);
      _c.setY(SpringLayoutHelper.VERTBORDERSPRING);
      components = new Component[]{mLocLabel, mLocValue, mBtnSelLoc};
      // The location row holds the label, the bordered value and the select button. The button is
      // pinned to the right border, and the value label stretches between the label and the
      // button.
      Rectangle _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 3, true);
      _lt.putConstraint(SpringLayout.EAST, mBtnSelLoc,
                        SpringLayoutHelper.HORZBORDERSPRINGNEG,
                        SpringLayout.EAST, this);
      _lt.getConstraints(mLocValue).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 250, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mLocValue,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mLocLabel);
      _lt.putConstraint(SpringLayout.EAST, mLocValue,
                        SpringLayoutHelper.HORZSPACESPRINGNEG,
                        SpringLayout.WEST, mBtnSelLoc);

      if (mAddrTF == null) {
        mAddrTF = new JTextField("");
      }
      if (mRgnTF == null) {
        mRgnTF = new JTextField("");
      }
      if (mZipTF == null) {
        mZipTF = new JTextField("");
      }
      if (mCityTF == null) {
        mCityTF = new JTextField("");
      }
      if (mAddr2TF == null) {
        mAddr2TF = new JTextField("");
      }
      if (mRgn2TF == null) {
        mRgn2TF = new JTextField("");
      }
      if (mZip2TF == null) {
        mZip2TF = new JTextField("");
      }
      if (mCity2TF == null) {
        mCity2TF = new JTextField("");
      }
      add(mAddrTF);
      add(mRgnTF);
      add(mZipTF);
      add(mCityTF);
      add(mAddr2TF);
      add(mRgn2TF);
      add(mZip2TF);
      add(mCity2TF);
      SpringLayout.Constraints  _ac = _lt.getConstraints(mAddrLabel);
      _ac.setX(SpringLayoutHelper.HORZBORDERSPRING);    
      Spring _vsp = SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2);
      // The first address block starts two vertical spaces below the location row.
      _ac.setY(Spring.sum(_vsp, Spring.constant((int)_bounds.getMaxY())));    

      components = new Component[]{mAddrLabel, mAddrTF};
      SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mAddrTF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mRgnTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100));
      // The zip field gets a fixed east spring while its west edge follows the address field. The
      // city field sits right of the zip on the same row and ends at the address field's right
      // edge, so it takes the remaining width.
      _lt.getConstraints(mZipTF).setConstraint(SpringLayout.EAST, Spring.constant(150));
      _lt.getConstraints(mCityTF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 250, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mAddrTF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mAddrLabel);
      _lt.putConstraint(SpringLayout.EAST, mAddrTF,
                        SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
      _lt.putConstraint(SpringLayout.WEST, mRgnTF, 0, SpringLayout.WEST, mAddrTF);
      _lt.putConstraint(SpringLayout.EAST, mRgnTF, 0, SpringLayout.EAST, mAddrTF);
      _lt.putConstraint(SpringLayout.NORTH, mRgnTF,
                        SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mAddrTF);
      _lt.putConstraint(SpringLayout.WEST, mZipTF, 0, SpringLayout.WEST, mAddrTF);
      _lt.putConstraint(SpringLayout.NORTH, mZipTF,
                        SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mRgnTF);
      _lt.putConstraint(SpringLayout.WEST, mCityTF,
                        SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mZipTF);
      _lt.putConstraint(SpringLayout.EAST, mCityTF, 0, SpringLayout.EAST, mAddrTF);
      _lt.putConstraint(SpringLayout.NORTH, mCityTF, 0, SpringLayout.NORTH, mZipTF);

      _ac = _lt.getConstraints(mAddr2Label);
      _ac.setX(SpringLayoutHelper.HORZBORDERSPRING);    
      _vsp = SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2);
      // The second block repeats the first layout, two vertical spaces below the first block's zip
      // row.
      _ac.setY(Spring.sum(_vsp, _lt.getConstraint(SpringLayout.SOUTH, mZipTF)));      
      components = new Component[]{mAddr2Label, mAddr2TF};
      SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.getConstraints(mAddr2TF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mRgn2TF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mZip2TF).setConstraint(SpringLayout.EAST, Spring.constant(150));
      _lt.getConstraints(mCity2TF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 250, 200 * 100));
      _lt.putConstraint(SpringLayout.WEST, mAddr2TF,
                        SpringLayoutHelper.HORZSPACESPRING,
                        SpringLayout.EAST, mAddr2Label);
      _lt.putConstraint(SpringLayout.EAST, mAddr2TF,
                        SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
      _lt.putConstraint(SpringLayout.WEST, mRgn2TF, 0, SpringLayout.WEST, mAddr2TF);
      _lt.putConstraint(SpringLayout.EAST, mRgn2TF, 0, SpringLayout.EAST, mAddr2TF);
      _lt.putConstraint(SpringLayout.NORTH, mRgn2TF,
                        SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mAddr2TF);
      _lt.putConstraint(SpringLayout.WEST, mZip2TF, 0, SpringLayout.WEST, mAddr2TF);
      _lt.putConstraint(SpringLayout.NORTH, mZip2TF,
                        SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mRgn2TF);
      _lt.putConstraint(SpringLayout.WEST, mCity2TF,
                        SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mZip2TF);
      _lt.putConstraint(SpringLayout.EAST, mCity2TF, 0, SpringLayout.EAST, mAddr2TF);
      _lt.putConstraint(SpringLayout.NORTH, mCity2TF, 0, SpringLayout.NORTH, mZip2TF);

      if (mWWWTF == null) {
        mWWWTF = new JTextField("");
      }
      add(mWWWTF);
      _ac = _lt.getConstraints(mWWWLabel);
      _ac.setX(SpringLayoutHelper.HORZBORDERSPRING);    
      _vsp = SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 2);
      // The website row sits two spaces below the second block, and its field takes the first
      // address field's left and right edges.
      _ac.setY(Spring.sum(_vsp, _lt.getConstraint(SpringLayout.SOUTH, mZip2TF)));
      components = new Component[]{mWWWLabel, mWWWTF};
      _lt.getConstraints(mWWWTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100)); 
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      _lt.putConstraint(SpringLayout.WEST, mWWWTF, 0, SpringLayout.WEST, mAddrTF);
      _lt.putConstraint(SpringLayout.EAST, mWWWTF, 0, SpringLayout.EAST, mAddrTF);

      // The card asks for PANELWIDTH and the website row's bottom plus 50 pixels.
      AddContactCardPanel.this.requiredDimension(PANELWIDTH, (int)(_bounds.getMaxY() + 50));
      setBorder(BorderFactory.createTitledBorder(" " + ADDRESSINFO + " : "));
    }
  }

  /**
   * Contact-info card with telephone, second telephone, mobile, fax and e-mail rows, each field
   * stretching to the right border.
   */
  class ContactPanel extends JPanel
  {
    public ContactPanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);

      Spring   _hBorder = SpringLayoutHelper.HORZBORDERSPRING;
      Spring   _hSpace = SpringLayoutHelper.HORZSPACESPRING;
      Spring   _vSpace = SpringLayoutHelper.VERTSPACESPRING;
      SpringLayout.Constraints _c;

      if (mTelLabel == null) {
        mTelLabel = new JLabel(TELEPHONE + " :");
      }
      if (mTelTF == null) {
        mTelTF = new JTextField("");
      }
      if (mTel2TF == null) {
        mTel2TF = new JTextField("");
      }

      if (mMobLabel == null) {
        mMobLabel = new JLabel(MOBILE + " :");
      }
      if (mMobTF == null) {
        mMobTF = new JTextField("");
      }

      if (mFaxLabel == null) {
        mFaxLabel = new JLabel(FAX + " :");
      }
      if (mFaxTF == null) {
        mFaxTF = new JTextField("");
      }

      if (mEmailLabel == null) {
        mEmailLabel = new JLabel(EMAIL + " :");
      }
      if (mEmailTF == null) {
        mEmailTF = new JTextField("");
      }

      //Add components.
      add(mTelLabel);
      add(mMobLabel);
      add(mFaxLabel);
      add(mEmailLabel);
      add(mTelTF);
      add(mTel2TF);
      add(mMobTF);
      add(mFaxTF);
      add(mEmailTF);
      //Give the labels the same width.
      Component[] components = new Component[]{mTelLabel, mMobLabel, mFaxLabel, mEmailLabel};
      SpringLayoutHelper.makeSameWidth(_lt, components, 4);

      //TELEPHONE related components.
      SpringLayout.Constraints  _telC = _lt.getConstraints(mTelLabel);
      _telC.setX(_hBorder);
      _telC.setY(SpringLayoutHelper.VERTBORDERSPRING);
      // components[0] still holds mTelLabel from the array initializer, so only the field slot is
      // replaced for the first row.
      components[1] = mTelTF;
      _lt.getConstraints(mTelTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mTel2TF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mMobTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mFaxTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mEmailTF).setConstraint(SpringLayout.EAST,
                                                 Spring.constant(50, 250, 200 * 100));
      _lt.putConstraint(SpringLayout.EAST, mTelTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      Rectangle _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      // The second telephone field sits one space under the first and takes the same left and
      // right edges.
      _lt.getConstraints(mTel2TF).setY(Spring.sum(_vSpace, Spring.constant((int)_bounds.getMaxY())));
      _lt.putConstraint(SpringLayout.WEST, mTel2TF, 0, SpringLayout.WEST, mTelTF);
      _lt.putConstraint(SpringLayout.EAST, mTel2TF, 0, SpringLayout.EAST, mTelTF);
      //MOBILE related components.
      _c = _lt.getConstraints(mMobLabel);
      _c.setX(_hBorder);
      _c.setY(Spring.sum(_vSpace, _lt.getConstraint(SpringLayout.SOUTH, mTel2TF))); 
      components[0] = mMobLabel;
      components[1] = mMobTF;
      _lt.putConstraint(SpringLayout.EAST, mMobTF, 
                        Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //FAX related components.
      SpringLayout.Constraints  _faxC = _lt.getConstraints(mFaxLabel);
      _faxC.setX(_hBorder);
      // The fax and e-mail rows are set three vertical spaces below the row above them, which
      // separates them from the telephone group.
      _faxC.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3), Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mFaxLabel;
      components[1] = mFaxTF;
      _lt.putConstraint(SpringLayout.EAST, mFaxTF, Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //EMAIL related components.
      SpringLayout.Constraints  _emailC = _lt.getConstraints(mEmailLabel);
      _emailC.setX(_hBorder);
      _emailC.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3), Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mEmailLabel;
      components[1] = mEmailTF;
      _lt.putConstraint(SpringLayout.EAST, mEmailTF,
                        Spring.minus(_hBorder), SpringLayout.EAST, this);
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);

      // The card's height is the bottom of the e-mail row.
      AddContactCardPanel.this.requiredDimension(PANELWIDTH, (int)_bounds.getMaxY());
      setBorder(BorderFactory.createTitledBorder(" " + CONTACTINFO + " : "));
    }
  }

  /**
   * Customer card with customer number, discount in percent and payment days.
   */
  class CustomerPanel extends JPanel
  {
    public CustomerPanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);

      Spring   _hBorder = SpringLayoutHelper.HORZBORDERSPRING;
      Spring   _hSpace = SpringLayoutHelper.HORZSPACESPRING;
      Spring   _vSpace = SpringLayoutHelper.VERTSPACESPRING;

      if (mCIDLabel == null) {
        mCIDLabel = new JLabel(CUSTOMERID + " :");
      }
      if (mCIDTF == null) {
        // The type of the initial value picks the kind of number: Integer for the customer number
        // and pay days, Double for the discount. The discount's setRange is given 0 to 100.
        mCIDTF = new NumberTextField(new Integer(0));
        mCIDTF.setHorizontalAlignment(JTextField.CENTER);
      }
      if (mDiscountLabel == null) {
        mDiscountLabel = new JLabel(DISCOUNT + " :");
      }
      if (mDiscountTF == null) {
        mDiscountTF = new NumberTextField(new Double(0));
        mDiscountTF.setHorizontalAlignment(JTextField.CENTER);
        mDiscountTF.setRange(0, 100);
      }
      if (mPercentLabel == null) {
        mPercentLabel = new JLabel("%");
      }
      if (mPaydaysLabel == null) {
        mPaydaysLabel = new JLabel(PAYDAYS + " :");
      }
      if (mPaydaysTF == null) {
        // Pay days default to 30, and getContact stores whatever this field holds when the
        // customer role is checked.
        mPaydaysTF = new NumberTextField(new Integer(30));
        mPaydaysTF.setHorizontalAlignment(JTextField.CENTER);
      }
      if (mDaysLabel == null) {
        mDaysLabel = new JLabel(DELIVDAYS);
      }

      //Add components.
      add(mCIDLabel);
      add(mCIDTF);
      add(mDiscountLabel);
      add(mDiscountTF);
      add(mPercentLabel);
      add(mPaydaysLabel);
      add(mPaydaysTF);
      add(mDaysLabel);
      //Give the labels the same width.
      Component[] components = new Component[]{mDiscountLabel, mPaydaysLabel, mCIDLabel};
      SpringLayoutHelper.makeSameWidth(_lt, components, 3);

      //CID related components.
      SpringLayout.Constraints  _cidC = _lt.getConstraints(mCIDLabel);
      _cidC.setX(_hBorder);
      _cidC.setY(SpringLayoutHelper.VERTBORDERSPRING);
      // The three number fields get a fixed width of 75 pixels instead of stretching.
      _lt.getConstraints(mCIDTF).setWidth(Spring.constant(75));
      _lt.getConstraints(mDiscountTF).setWidth(Spring.constant(75));
      _lt.getConstraints(mPaydaysTF).setWidth(Spring.constant(75));
      components[0] = mCIDLabel;
      components[1] = mCIDTF;
      Rectangle _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //DISCOUNT related components.
      SpringLayout.Constraints  _disComps = _lt.getConstraints(mDiscountLabel);
      _disComps.setX(_hBorder);
      // The discount row, with its percent label after the field, sits three spaces below the
      // customer number. The pay days row, with its days label, sits one space below the discount
      // row.
      _disComps.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3),
                                Spring.constant((int)_bounds.getMaxY())));
      components[0] = mDiscountLabel;
      components[1] = mDiscountTF;
      components[2] = mPercentLabel;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 3, true);
      //PAYDAYS related components.
      SpringLayout.Constraints  _paydaysC = _lt.getConstraints(mPaydaysLabel);
      _paydaysC.setX(_hBorder);
      _paydaysC.setY(Spring.sum(_vSpace,
                                Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mPaydaysLabel;
      components[1] = mPaydaysTF;
      components[2] = mDaysLabel;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 3, true);

      // The card's height is the bottom of the pay days row.
      AddContactCardPanel.this.requiredDimension(PANELWIDTH, (int)_bounds.getMaxY());
      setBorder(BorderFactory.createTitledBorder(" " + CUSTOMERINFO + " : "));
    }
  }

  /**
   * Employee card. As a DocumentListener on the year field, it checks the selected day again while
   * the year is typed.
   */
  class EmployeePanel extends JPanel implements DocumentListener
  {
    public EmployeePanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);

      Spring   _hBorder = SpringLayoutHelper.HORZBORDERSPRING;
      Spring   _vSpace = SpringLayoutHelper.VERTSPACESPRING;

      if (mEIDLabel == null) {
        mEIDLabel = new JLabel(EMPLOYEEID + " :");
      }
      if (mEIDTF == null) {
        mEIDTF = new NumberTextField(new Integer(0));
        mEIDTF.setHorizontalAlignment(JTextField.CENTER);
      }
      if (mEmployedLabel == null) {
        mEmployedLabel = new JLabel(EMPLOYED + " :");
      }
      if (mDateCB == null) {
        mDateCB = new JComboBox();
        // The days 1 to 31 are added in order, so the index of a day is always the day minus one.
        for (int i=1; i<32; i++) {
          mDateCB.addItem(Integer.toString(i));
        }
        mDateCB.addActionListener(observer);
      }
      if (mMonthCB == null) {
        mMonthCB = new JComboBox();
        // The month names come from the MonthCalendarStrings bundle in calendar order, so each
        // index matches Calendar's zero-based month.
        ResourceBundle _monthStrings = 
          ResourceBundle.getBundle("MonthCalendarStrings", Preferences.getUserLocale());
        mMonthCB.addItem(_monthStrings.getString("January"));
        mMonthCB.addItem(_monthStrings.getString("February"));
        mMonthCB.addItem(_monthStrings.getString("March"));
        mMonthCB.addItem(_monthStrings.getString("April"));
        mMonthCB.addItem(_monthStrings.getString("May"));
        mMonthCB.addItem(_monthStrings.getString("June"));
        mMonthCB.addItem(_monthStrings.getString("July"));
        mMonthCB.addItem(_monthStrings.getString("August"));
        mMonthCB.addItem(_monthStrings.getString("September"));
        mMonthCB.addItem(_monthStrings.getString("October"));
        mMonthCB.addItem(_monthStrings.getString("November"));
        mMonthCB.addItem(_monthStrings.getString("December"));
        mMonthCB.addActionListener(observer);
      }
      Calendar _cal = Calendar.getInstance(Preferences.getUserLocale());
      if (mYearTF == null) {
        // The year defaults to the current year, and setRange is given 0 to 9999. Every edit of
        // its text runs validateDate through this panel's listener methods.
        mYearTF = new NumberTextField(new Integer(_cal.get(Calendar.YEAR)));
        mYearTF.setRange(0, 9999);
        mYearTF.setHorizontalAlignment(JTextField.CENTER);
        mYearTF.getDocument().addDocumentListener(this);
      }
      // The date combos are set to today each time this constructor runs. For an existing
      // employee, the outer constructor overwrites them afterwards.
      mMonthCB.setSelectedIndex(_cal.get(Calendar.MONTH));
      mDateCB.setSelectedIndex(_cal.get(Calendar.DAY_OF_MONTH) - 1);

      if (mNOKLabel == null) {
        mNOKLabel = new JLabel(NEXTOFKIN + " :");
      }
      if (mNOKCB == null) {
        // The next-of-kin combos are created empty. Only the outer constructor fills them, and
        // only when a contact is being edited.
        mNOKCB = new JComboBox();
      }
      if (mNOKChkBox == null) {
        mNOKChkBox = new JCheckBox("");
        mNOKChkBox.addActionListener(observer);
      }
      if (mNOK2CB == null) {
        mNOK2CB = new JComboBox();
      }
      if (mNOK2ChkBox == null) {
        mNOK2ChkBox = new JCheckBox("");
        mNOK2ChkBox.addActionListener(observer);
      }

      //Add components.
      add(mEIDLabel);
      add(mEmployedLabel);
      add(mNOKLabel);
      add(mEIDTF);
      add(mDateCB);
      add(mMonthCB);
      add(mYearTF);
      add(mNOKChkBox);
      add(mNOKCB);
      add(mNOK2ChkBox);
      add(mNOK2CB);
      //Give the labels the same width.
      Component[] components = new Component[4];
      // Only the first three slots, the three labels, are made the same width. The date row
      // further down uses all four slots.
      components[0] = mEIDLabel;
      components[1] = mEmployedLabel;
      components[2] = mNOKLabel;
      SpringLayoutHelper.makeSameWidth(_lt, components, 3);

      //EID related components.
      SpringLayout.Constraints  _eidC = _lt.getConstraints(mEIDLabel);
      _eidC.setX(_hBorder);
      _eidC.setY(SpringLayoutHelper.VERTBORDERSPRING);
      components[0] = mEIDLabel;
      components[1] = mEIDTF;
      _lt.getConstraints(mEIDTF).setWidth(Spring.constant(75));
      // The employee number and year fields get fixed widths of 75 and 50 pixels.
      _lt.getConstraints(mYearTF).setWidth(Spring.constant(50));
      Rectangle _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //EMPLOYED related components.
      SpringLayout.Constraints  _empComps = _lt.getConstraints(mEmployedLabel);
      _empComps.setX(_hBorder);
      _empComps.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3),
                                Spring.constant((int)_bounds.getMaxY())));
      components[0] = mEmployedLabel;
      components[1] = mDateCB;
      components[2] = mMonthCB;
      components[3] = mYearTF;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 4, true);
      //NEXT OF KIN related components.
      SpringLayout.Constraints  _nokC = _lt.getConstraints(mNOKLabel);
      _nokC.setX(_hBorder);
      _nokC.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3),
                            Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mNOKLabel;
      components[1] = mNOKChkBox;
      components[2] = mNOKCB;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 3, true);
      //NEXT OF KIN 2 related components.
      SpringLayout.Constraints  _nok2C = _lt.getConstraints(mNOK2ChkBox);
      // The second next-of-kin row has no label. Its checkbox is aligned under the first checkbox,
      // one space below the first row.
      _nok2C.setX(_lt.getConstraints(mNOKChkBox).getX());
      _nok2C.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                             Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mNOK2ChkBox;
      components[1] = mNOK2CB;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);

      // The width covers the year field's right edge plus the border when that exceeds PANELWIDTH.
      AddContactCardPanel.this.requiredDimension(Math.max(PANELWIDTH,
                                                          _lt.getConstraint(SpringLayout.EAST, mYearTF).getValue()
                                                            + _hBorder.getValue()),
                        (int)_bounds.getMaxY());
      setBorder(BorderFactory.createTitledBorder(" " + EMPLOYEEINFO + " : "));
    }

    /**
     * Every document change, including the insertion or removal of a single character, runs the
     * date check.
     */
    public void changedUpdate(DocumentEvent e)
    { validateDate(); }

    public void insertUpdate(DocumentEvent e)
    { validateDate(); }

    public void removeUpdate(DocumentEvent e)
    { validateDate(); }

    private void validateDate()
    {
      // Years below 1000 are skipped, so the check does not run on a partly typed year such as 20.
      // Example: editing the year from 2024 to 2023 with 29 February selected passes through 202,
      // which is skipped. 2023's February has 28 days and index 28 >= 28, so a beep sounds and the
      // 28th is selected.
      int _year = (int)mYearTF.getValue();
      if (_year < 1000) {
        return;
      }
      Calendar _cal = Calendar.getInstance(Preferences.getUserLocale());
      // Day 1 keeps the month from rolling over, so getActualMaximum gives the length of the
      // chosen month in that year.
      _cal.set(_year, mMonthCB.getSelectedIndex(), 1);
      int _numDays = _cal.getActualMaximum(Calendar.DATE);
      if (mDateCB.getSelectedIndex() >= _numDays) {
        Toolkit.getDefaultToolkit().beep();
        mDateCB.setSelectedIndex(_numDays - 1);
      }
    }

  }

  /**
   * Supplier card with supplier number, delivery time with its unit, IBAN and BIC.
   */
  class SupplierPanel extends JPanel
  {
    public SupplierPanel(AddContactCardPanel observer)
    {
      SpringLayout _lt = new SpringLayout();
      setLayout(_lt);

      Spring   _hBorder = SpringLayoutHelper.HORZBORDERSPRING;
      Spring   _vSpace = SpringLayoutHelper.VERTSPACESPRING;

      if (mSIDLabel == null) {
        mSIDLabel = new JLabel(SUPPLIERID + " :");
      }
      if (mSIDTF == null) {
        mSIDTF = new NumberTextField(new Integer(0));
        mSIDTF.setHorizontalAlignment(JTextField.CENTER);
      }
      if (mDelivLabel == null) {
        mDelivLabel = new JLabel(DELIVERYTIME + " :");
      }
      if (mDelivTF == null) {
        mDelivTF = new NumberTextField(new Integer(0));
        mDelivTF.setHorizontalAlignment(JTextField.CENTER);
        // The delivery count's setRange is given 0 to 999, in the unit chosen in the combo next to
        // it.
        mDelivTF.setRange(0, 999);
      }
      if (mDelivCB == null) {
        mDelivCB = new JComboBox();
        // The order days, weeks, months sets indices 0, 1 and 2, which both the constructor's
        // decoding and getContact's multiplication depend on.
        mDelivCB.addItem(DELIVDAYS);
        mDelivCB.addItem(DELIVWEEKS);
        mDelivCB.addItem(DELIVMONTHS);
      }
      if (mIBANLabel == null) {
        mIBANLabel = new JLabel(IBAN + " :");
      }
      if (mIBANTF == null) {
        mIBANTF = new JTextField("");
        mIBANTF.setHorizontalAlignment(JTextField.CENTER);
      }
      if (mBICLabel == null) {
        mBICLabel = new JLabel(BIC + " :");
      }
      if (mBICTF == null) {
        mBICTF = new JTextField("");
        mBICTF.setHorizontalAlignment(JTextField.CENTER);
      }

      //Add components.
      add(mSIDLabel);
      add(mDelivLabel);
      add(mBICLabel);
      add(mIBANLabel);
      add(mSIDTF);
      add(mDelivTF);
      add(mDelivCB);
      add(mIBANTF);
      add(mBICTF);
      //Give the labels the same width.
      Component[] components = new Component[]{mSIDLabel, mDelivLabel, mIBANLabel, mBICLabel};
      SpringLayoutHelper.makeSameWidth(_lt, components, 4);

      //SID related components.
      SpringLayout.Constraints  _sidC = _lt.getConstraints(mSIDLabel);
      _sidC.setX(_hBorder);
      _sidC.setY(SpringLayoutHelper.VERTBORDERSPRING);
      // components[0] still holds mSIDLabel from the array initializer, so only the field slot is
      // replaced for the first row.
      components[1] = mSIDTF;
      _lt.getConstraints(mSIDTF).setWidth(Spring.constant(75));
      _lt.getConstraints(mDelivTF).setWidth(Spring.constant(75));
      _lt.getConstraints(mIBANTF).setConstraint(SpringLayout.EAST,
                                                Spring.constant(50, 250, 200 * 100));
      _lt.getConstraints(mBICTF).setConstraint(SpringLayout.EAST,
                                               Spring.constant(50, 250, 200 * 100));
      Rectangle _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //DELIV related components.
      SpringLayout.Constraints  _delivComps = _lt.getConstraints(mDelivLabel);
      _delivComps.setX(_hBorder);
      _delivComps.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3),
                                  Spring.constant((int)_bounds.getMaxY())));
      components[0] = mDelivLabel;
      components[1] = mDelivTF;
      components[2] = mDelivCB;
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 3, true);
      //IBAN related components.
      SpringLayout.Constraints  _ibanC = _lt.getConstraints(mIBANLabel);
      _ibanC.setX(_hBorder);
      _ibanC.setY(Spring.sum(SpringLayoutHelper.mulSpring(_vSpace, 3),
                            Spring.constant((int)_bounds.getMaxY()))); 
      components[0] = mIBANLabel;
      components[1] = mIBANTF;
      // The IBAN and BIC fields end at the border inside the panel's right edge, so they widen
      // with the card, unlike the fixed-width number fields above them.
      _lt.putConstraint(SpringLayout.EAST, mIBANTF, Spring.minus(_hBorder),
                        SpringLayout.EAST, this);
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);
      //BIC related components.
      SpringLayout.Constraints  _bicC = _lt.getConstraints(mBICLabel);
      _bicC.setX(_hBorder);
      _bicC.setY(Spring.sum(_vSpace, Spring.constant((int)_bounds.getMaxY())));
      components[0] = mBICLabel;
      components[1] = mBICTF;
      _lt.putConstraint(SpringLayout.EAST, mBICTF,
                        Spring.minus(_hBorder), SpringLayout.EAST, this);
      _bounds = SpringLayoutHelper.layoutHorizontally(_lt, components, 2, true);

      // The card's height is the bottom of the BIC row.
      AddContactCardPanel.this.requiredDimension(PANELWIDTH, (int)_bounds.getMaxY());
      setBorder(BorderFactory.createTitledBorder(" " + SUPPLIERINFO + " : "));
    }
  }
}
