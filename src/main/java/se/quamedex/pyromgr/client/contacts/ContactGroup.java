/*
 * A named, noted group holds contacts and subgroups, each kept sorted by name, so groups form a
 * tree. Registered listeners are told about name and note changes, subgroup inserts and removals,
 * and contact references. setParent keeps the parent's subgroup list in step by calling
 * removeGroup and insertGroup on the old and new parents. addRef and delRef do not touch the
 * contact list; they only forward events to the listeners.
 */
package se.quamedex.pyromgr.client.contacts;

import java.util.ArrayList;
import java.util.LinkedList;

import se.quamedex.pyromgr.client.db.Record;

public class ContactGroup extends Record implements ContactGroupInterface {
    /**
     * Names are compared with compareTo when inserting into a parent, so a group placed under
     * another must have a non-null name.
     */
    private String mName, mNote;
    private ContactGroupInterface mParent;
    private ArrayList mContacts, mSubGroups;
    private LinkedList mListeners;
    private boolean mIsSystemGroup;

    public ContactGroup() {
        this(0, "", "");
    }

    public ContactGroup(int key, String name, String note) {
        super(key);

        mName = name;
        mNote = note;
        mContacts = new ArrayList(10);
        mSubGroups = new ArrayList(3);
        mIsSystemGroup = false;
        mListeners = new LinkedList();
    }

    /**
     * Copies the key, name and note, and rebuilds the subgroup tree recursively by copying each
     * child. Contacts are not copied. Each copy takes the parent of the group it copies, attached
     * with makeRef false, so no parent's subgroup list is changed.
     */
    public ContactGroup(ContactGroupInterface cgi) {
        this(cgi.getKey(), cgi.getName(), cgi.getNote());

        int count = cgi.getGroupCount();
        for (int i = 0; i < count; ++i)
            insertGroup(new ContactGroup(cgi.getGroupAt(i)));
        setParent(cgi.getParent(), false);
    }

    public void addContactGroupListener(ContactGroupListener l) {
        synchronized (mListeners) {
            // A listener that is already registered is not added a second time.
            if (!mListeners.contains(l))
                mListeners.add(l);
        }
    }

    public void removeContactGroupListener(ContactGroupListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /**
     * A null contact is ignored. Otherwise every listener gets referenceAdded, and mContacts is
     * left unchanged.
     */
    public void addRef(ContactInterface ci) {
        if (ci != null) {
            ContactGroupListener l;
            synchronized (mListeners) {
                for (Object mListener : mListeners) {
                    l = (ContactGroupListener) mListener;
                    l.referenceAdded(this, ci);
                }
            }
        }
    }

    public void delRef(ContactInterface ci) {
        if (ci != null) {
            ContactGroupListener l;
            synchronized (mListeners) {
                for (Object mListener : mListeners) {
                    l = (ContactGroupListener) mListener;
                    l.referenceDeleted(this, ci);
                }
            }
        }
    }

    public String getName() {
        return (mName);
    }

    public void setName(String name) {
        ContactGroupListener l;
        // Listeners receive the old name after the new one is set. The group's position in its
        // parent's sorted list is not changed here.
        String old = mName;
        mName = name;

        if (mListeners != null) {
            for (Object mListener : mListeners) {
                l = (ContactGroupListener) mListener;
                if (l != null)
                    l.nameChanged(this, old);
            }
        }
    }

    public String getNote() {
        return (mNote);
    }

    public void setNote(String note) {
        ContactGroupListener l;
        String old = mNote;
        mNote = note;

        if (mListeners != null) {
            for (Object mListener : mListeners) {
                l = (ContactGroupListener) mListener;
                if (l != null)
                    l.noteChanged(this, old);
            }
        }
    }

    public ContactGroupInterface getParent() {
        return (mParent);
    }

    public void setParent(ContactGroupInterface parent) {
        setParent(parent, true);
    }

    /**
     * Does nothing if the parent is unchanged. With makeRef, moving from A to B calls
     * A.removeGroup(this) and then B.insertGroup(this), and each of those notifies its own
     * listeners. insertGroup does not call back into setParent, so the calls do not loop.
     */
    public void setParent(ContactGroupInterface parent, boolean makeRef) {
        if (mParent != parent) {
            if (makeRef && mParent != null)
                mParent.removeGroup(this);
            mParent = parent;
            if (makeRef && mParent != null)
                mParent.insertGroup(this);
        }
    }

    public int getUID() {
        // Every call throws.
        throw new UnsupportedOperationException("Not implemented!");
    }

    public ContactInterface getContactAt(int x) {
        ContactInterface ci;
        synchronized (mContacts) {
            // An index at or beyond the size yields null.
            ci = mContacts.size() > x ? (ContactInterface) mContacts.get(x) : null;
        }
        return (ci);
    }

    public int getContactCount() {
        synchronized (mContacts) {
            return (mContacts.size());
        }
    }

    /**
     * Sorted insert by name; returns the new count. A name equal to the last one is appended.
     */
    public int insertContact(ContactInterface ci) {
        int altPos;
        String n = ci.getName();
        synchronized (mContacts) {
            // getContactCount and getContactAt lock mContacts again, which is allowed because the
            // monitor is reentrant.
            altPos = getContactCount() - 1;
            // Fast path: empty list, or the name sorts after or equal to the last one, appends.
            if (altPos < 0 || getContactAt(altPos).getName().compareTo(n) <= 0) {
                mContacts.add(ci);
            } else {
                // With [Ann, Eve, Max], inserting Bob stops at Eve (index 1), giving [Ann, Bob,
                // Eve, Max]. String.compareTo is case-sensitive, so "bob" sorts after "Max".
                for (int i = 0; i <= altPos; ++i) {
                    if (getContactAt(i).getName().compareTo(n) > 0) {
                        mContacts.add(i, ci);
                        break;
                    }
                }
            }
            // Returns the new count, not the position where the contact was inserted.
            altPos = getContactCount();
        }
        return (altPos);
    }

    public int removeContact(ContactInterface ci) {
        int altPos;
        synchronized (mContacts) {
            // Removes by equals(); a contact that is not in the list leaves it unchanged.
            mContacts.remove(ci);
            altPos = getContactCount();
        }
        return (altPos);
    }

    public ContactGroupInterface getGroupAt(int x) {
        ContactGroupInterface cg;
        synchronized (mSubGroups) {
            cg = mSubGroups.size() > x ? (ContactGroupInterface) mSubGroups.get(x) : null;
        }
        return (cg);
    }

    public int getGroupCount() {
        synchronized (mSubGroups) {
            return (mSubGroups.size());
        }
    }

    /**
     * Same sorted insert as contacts, with the same handling of equal names; listeners are told
     * of the inserted group.
     */
    public int insertGroup(ContactGroupInterface cgi) {
        int altPos;
        String n = cgi.getName();
        synchronized (mSubGroups) {
            altPos = getGroupCount() - 1;
            if (altPos >= 0) {
                if (getGroupAt(altPos).getName().compareTo(n) <= 0)
                    mSubGroups.add(cgi);
                else {
                    for (int i = 0; i <= altPos; ++i) {
                        if (getGroupAt(i).getName().compareTo(n) > 0) {
                            mSubGroups.add(i, cgi);
                            break;
                        }
                    }
                }
            } else
                mSubGroups.add(cgi);
            // Listeners are called while the subgroup list is still locked.
            if (mListeners != null) {
                ContactGroupListener l;
                for (Object mListener : mListeners) {
                    l = (ContactGroupListener) mListener;
                    if (l != null)
                        l.subGroupAdded(this, cgi);
                }
            }
            altPos = getGroupCount();
        }
        return (altPos);
    }

    public int removeGroup(ContactGroupInterface cgi) {
        int altPos;
        synchronized (mSubGroups) {
            mSubGroups.remove(cgi);
            // Listeners are told of the removal even when the group was not in the list.
            if (mListeners != null) {
                ContactGroupListener l;
                for (Object mListener : mListeners) {
                    l = (ContactGroupListener) mListener;
                    if (l != null)
                        l.subGroupDeleted(this, cgi);
                }
            }
            altPos = getGroupCount();
        }
        return (altPos);
    }

    public void setSystemGroup(boolean b) {
        mIsSystemGroup = b;
    }

    public boolean isSystemGroup() {
        return (mIsSystemGroup);
    }
}
