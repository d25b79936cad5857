/*
 * Records one staff member on an event: the contact, whether they are in charge, allowance and
 * remuneration amounts, and a note. Amounts may not be negative, and the note is never null. The
 * contact may be null, in which case toString yields the text "null". copy builds a new record
 * through the copy constructor with the same key, contact, in-charge flag, amounts and note.
 */
package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.db.Record;

/**
 * <code>EventStaff</code> a staff member assigned to an Event.
 */
public class EventStaff extends Record implements EventStaffInterface {

    /**
     * Null when the record was created with only a key; setContact accepts null as well.
     */
    private ContactInterface mContact;
    private double mAllowance = 0.0;
    private double mRemuneration = 0.0;
    private boolean mInCharge;
    private String mNote = "";


    /**  Constructor */
    public EventStaff(int key) {
        this(key, null);
    }

    public EventStaff(int key, ContactInterface contact) {
        this(key, contact, false);
    }

    public EventStaff(int key, ContactInterface contact, boolean inCharge) {
        super(key);

        mContact = contact;
        mInCharge = inCharge;
    }

    /**
     * Amounts and note go through the setters after construction, so the negative checks and the
     * null-to-empty rule apply to the copy.
     */
    public EventStaff(EventStaffInterface orig) {
        this(orig.getKey(), orig.getContact(), orig.inCharge());

        setAllowance(orig.getAllowance());
        setRemuneration(orig.getRemuneration());
        setNote(orig.getNote());
    }

    /**
     *  Return a copy of this EventStaffInterface.
     */
    public EventStaffInterface copy() {

        return new EventStaff(this);
    }

    public double getAllowance() {

        return mAllowance;
    }

    public void setAllowance(double amount) {

        if (amount < 0.0) {
            throw new IllegalArgumentException("EventStaffInterface.setAllowance("+amount+"!)");
        }

        mAllowance = amount;
    }

    public ContactInterface getContact()         {

        return mContact;
    }

    public void setContact(ContactInterface contact) {
        mContact = contact;
    }

    public double getRemuneration() {
        return mRemuneration;
    }

    public void setRemuneration(double amount) {

        if (amount < 0.0) {
            throw new IllegalArgumentException("EventStaffInterface.setRemuneration("+amount+"!)");
        }

        mRemuneration = amount;
    }

    public boolean inCharge() {
        return mInCharge;
    }

    public void setInCharge(boolean inCharge) {
        mInCharge = inCharge;
    }

    public String getNote() {

        return mNote;
    }

    public void setNote(String note) {

        // Null is stored as the empty string so getNote never returns null.
        mNote = (note != null) ? note : "";
    }

    public String toString() {
        // Falls back to the literal text "null" when no contact is assigned.
        return (mContact != null) ? mContact.toString() : "null";
    }
}
