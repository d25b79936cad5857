/*
 * Holds one contact record, either a person or a company, built on Record. It stores names, phone
 * numbers, email and web address, two postal addresses, an optional info object for each role
 * (customer, employee, supplier) and a list of notes. A role is "on" exactly when its info object
 * exists. setX(true) creates that object lazily through getXInfo(), and setX(false) drops it;
 * these role methods lock on the contact itself. Notes live in a list guarded by its own lock. A
 * lookup by key creates and attaches a note when none matches, unless create is false.
 */
package se.quamedex.pyromgr.client.contacts;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import se.quamedex.pyromgr.client.db.Record;

public final class Contact extends Record implements ContactInterface
{
    /**
     * Only setName, setSurName and setNickName turn null into "". The other string setters store
     * whatever they are given, including null.
     */
    private String mName = "", mSurName = "", mNickname = "", mOrgNr = "", mVATNr = "";
    private boolean mIsCompany;
    private String mTel = "", mTel2 = "", mMob = "", mFax = "", mEmail = "", mWWW = "", mAddr = "", mRegion = "";
    private String mZip = "", mCity = "", mAddr2 = "", mRegion2 = "", mZip2 = "", mCity2 = "";
    private int mChangeCount = 0;
    private ContactInterface mParent;
    private String mCompanyTitle = "";
    private CustomerInfoInterface mCustomerInfo;
    private EmployeeInfoInterface mEmployeeInfo;
    private SupplierInfoInterface mSupplierInfo;
    private LinkedList mNotesList;
    private boolean mHasRequestedNotes;
    private boolean mIsDeleted = false;

    public Contact() {
        this(0);
    }

    /**
     * The uid goes to Record as the key. A new contact starts with an empty note list and the
     * notes-requested flag cleared.
     */
    public Contact(int uid) {
        super(uid);

        mHasRequestedNotes = false;
        mNotesList = new LinkedList();
    }

    public void setDeleted(boolean b) {
        mIsDeleted = b;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public ContactInterface getParent() {
        return mParent;
    }

    public void setParent(ContactInterface parent) {
        mParent = parent;
    }

    public String getCompanyTitle() {
        return mCompanyTitle;
    }

    public void setCompanyTitle(String companyTitle) {
        mCompanyTitle = companyTitle;
    }

    public boolean isCustomer() {
        synchronized (this) {
            return (mCustomerInfo != null);
        }
    }

    public void setCustomer(boolean b) {
        synchronized (this) {
            // Turning the role on creates its info object with uid 0. If the role is already on,
            // the existing object is kept. The nested isCustomer() call relocks this, which works
            // because Java monitors are reentrant.
            if (b && !isCustomer())
                getCustomerInfo();
            else if (!b && isCustomer())
                mCustomerInfo = null;
        }
    }

    public CustomerInfoInterface getCustomerInfo() {
        return (getCustomerInfo(0));
    }

    /**
     * The uid is used only when the info object is created. After getCustomerInfo() has made one
     * with uid 0, calling getCustomerInfo(7) returns that same uid-0 object.
     */
    public CustomerInfoInterface getCustomerInfo(int uid) {
        synchronized (this) {
            if (mCustomerInfo == null)
                mCustomerInfo = new CustomerInfo(uid, this);
            return (mCustomerInfo);
        }
    }

    public boolean isEmployee() {
        synchronized (this) {
            return (mEmployeeInfo != null);
        }
    }

    public void setEmployee(boolean b) {
        synchronized (this) {
            // Works the same way as setCustomer, for the employee info object.
            if (b && !isEmployee())
                getEmployeeInfo();
            else if (!b && isEmployee())
                mEmployeeInfo = null;
        }
    }

    public EmployeeInfoInterface getEmployeeInfo() {
        return (getEmployeeInfo(0));
    }

    public EmployeeInfoInterface getEmployeeInfo(int uid) {
        synchronized (this) {
            if (mEmployeeInfo == null)
                mEmployeeInfo = new EmployeeInfo(uid, this);
            return (mEmployeeInfo);
        }
    }

    public boolean isSupplier() {
        synchronized (this) {
            return (mSupplierInfo != null);
        }
    }

    public void setSupplier(boolean b) {
        synchronized (this) {
            // Works the same way as setCustomer, for the supplier info object.
            if (b && !isSupplier())
                getSupplierInfo();
            else if (!b && isSupplier())
                mSupplierInfo = null;
        }
    }

    public SupplierInfoInterface getSupplierInfo() {
        return (getSupplierInfo(0));
    }

    public SupplierInfoInterface getSupplierInfo(int uid) {
        synchronized (this) {
            if (mSupplierInfo == null)
                mSupplierInfo = new SupplierInfo(uid, this);
            return (mSupplierInfo);
        }
    }

    public String getName() {
        return (mName);
    }

    public void setName(String name) {
        mName = name != null ? name : "";
    }

    public String getSurName() {
        return (mSurName);
    }

    public void setSurName(String surName) {
        mSurName = surName != null ? surName : "";
    }

    public String getNickName() {
        return (mNickname);
    }

    public void setNickName(String nickName) {
        mNickname = nickName != null ? nickName : "";
    }

    public void setCompany(boolean b) {
        mIsCompany = b;
    }

    public boolean isCompany() {
        return (mIsCompany);
    }

    public void setOrgNr(String orgNr) {
        mOrgNr = orgNr;
    }

    public String getOrgNr() {
        return (mOrgNr);
    }

    public void setVATNr(String vatNr) {
        mVATNr = vatNr;
    }

    public String getVATNr() {
        return (mVATNr);
    }

    public void setTel(String phone) {
        mTel = phone;
    }

    public String getTel() {
        return (mTel);
    }

    public void setTel2(String phone) {
        mTel2 = phone;
    }

    public String getTel2() {
        return (mTel2);
    }

    public void setMob(String phone) {
        mMob = phone;
    }

    public String getMob() {
        return (mMob);
    }

    public void setFax(String phone) {
        mFax = phone;
    }

    public String getFax() {
        return (mFax);
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return (mEmail);
    }

    public void setWWW(String www) {
        mWWW = www;
    }

    public String getWWW() {
        return (mWWW);
    }

    public String getAddress() {
        return (mAddr);
    }

    public String getAddress2() {
        return (mAddr2);
    }


    public void setAddress(String addr) {
        mAddr = addr;
    }

    public void setAddress2(String addr) {
        mAddr2 = addr;
    }


    public String getRegion() {
        return (mRegion);
    }

    public String getRegion2() {
        return (mRegion2);
    }


    public void setRegion(String region) {
        mRegion = region;
    }

    public void setRegion2(String region) {
        mRegion2 = region;
    }


    public String getZipCode() {
        return (mZip);
    }

    public String getZipCode2() {
        return (mZip2);
    }


    public void setZipCode(String zipCode) {
        mZip = zipCode;
    }

    public void setZipCode2(String zipCode) {
        mZip2 = zipCode;
    }


    public String getCity() {
        return (mCity);
    }

    public String getCity2() {
        return (mCity2);
    }


    public void setCity(String city) {
        mCity = city;
    }

    public void setCity2(String city) {
        mCity2 = city;
    }


    public int getChangeCount() {
        return (mChangeCount);
    }

    public void setChangeCount(int cc) {
        mChangeCount = cc;
    }

    public boolean getHasRequestedNotes() {
        return (mHasRequestedNotes);
    }

    public void setHasRequestedNotes(boolean b) {
        mHasRequestedNotes = b;
    }

    /**
     * Stamps the note with this contact's key before adding it. Duplicates are not checked, so the
     * same note object can end up in the list twice.
     */
    public void addNote(ContactNoteInterface cni) {
        cni.setOwner(getKey());
        synchronized (mNotesList) {
            mNotesList.add(cni);
        }
    }

    /**
     * The lookup uses create=true. For a missing key, a new note is therefore created, appended
     * and then removed again, so the list ends up unchanged.
     */
    public void delNote(int key) {
        ContactNoteInterface cni = getNote(key);
        synchronized (mNotesList) {
            mNotesList.remove(cni);
        }
    }

    public ContactNoteInterface getNote(int key) {
        return (getNote(key, true));
    }

    /**
     * Searches the list in order and returns the first note whose key matches, skipping null
     * entries. If nothing matches, it returns a new ContactNote for that key, added through
     * addNote, when create is true, and null when create is false.
     */
    public ContactNoteInterface getNote(int key, boolean create) {
        ContactNoteInterface cni = null;
        synchronized (mNotesList) {
            Iterator i = mNotesList.iterator();
            for (; i.hasNext(); ) {
                cni = (ContactNoteInterface) i.next();
                if (cni != null && cni.getKey() == key)
                    return (cni);
            }
        }
        if (create) {
            cni = new ContactNote(key);
            addNote(cni);
        } else
            cni = null;
        return (cni);
    }

    public int getNoteCount() {
        synchronized (mNotesList) {
            return (mNotesList.size());
        }
    }

    public ContactNoteInterface getNoteAt(int pos) {
        ContactNoteInterface cni = null;
        synchronized (mNotesList) {
            // A position at or beyond the note count yields null instead of an exception.
            if (pos < getNoteCount())
                cni = (ContactNoteInterface) mNotesList.get(pos);
        }
        return (cni);
    }

    public void saveTo(File f) {
        // A contact cannot save itself; every call to this method throws.
        throw new UnsupportedOperationException("Use XMLContactsHandler.saveTo(File, ContactInterface) " +
                                                "instead!");
    }

    public String toString() {
        // Appends the surname after a space only when it is not blank after trimming, so "Anna"
        // with surname "  " prints as "Anna".
        String retVal = getName();
        if (getSurName().trim().length() > 0)
            retVal = retVal += " " + getSurName();
        return (retVal);
    }
}
