package se.quamedex.pyromgr.client.contacts;

/**
 * Implements every ContactGroupListener callback as an empty method, so a subclass overrides only
 * the events it handles.
 */
public class ContactGroupAdapter implements ContactGroupListener {
    public void nameChanged(ContactGroupInterface cgi, String oldName) {
    }

    public void noteChanged(ContactGroupInterface cgi, String oldNote) {
    }

    public void subGroupAdded(ContactGroupInterface cgi, ContactGroupInterface group) {
    }

    public void subGroupDeleted(ContactGroupInterface cgi, ContactGroupInterface group) {
    }

    /**
     * ContactGroup.addRef and delRef fire these two reference events.
     */
    public void referenceAdded(ContactGroupInterface cgi, ContactInterface ci) {
    }

    public void referenceDeleted(ContactGroupInterface cgi, ContactInterface ci) {
    }
}
