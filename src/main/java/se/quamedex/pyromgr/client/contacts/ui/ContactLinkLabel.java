/*
 * Link-style label that shows a contact's text (a single space when there is none) and, when
 * clicked, asks the owning info panel to show that contact.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.event.MouseEvent;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.util.ui.URLLabel;

public class ContactLinkLabel extends URLLabel
{
    public ContactLinkLabel(ContactInterface ci, ContactInfoPanel par)
    {
        super(ci != null ? ci.toString() : " ");
        setContact(ci);
        mTarget = par;
    }

    // MouseListener
    public void mouseClicked(MouseEvent me)
    {
        // The label is reset to its state outside the pointer before the panel switches contacts.
        mouseExited(me); // URLLabel
        mTarget.showContact(mContact);
    }

    public void setContact(ContactInterface ci)
    {
        setText(ci != null ? ci.toString() : " ");
        mContact = ci;
    }

    private ContactInfoPanel mTarget;
    private ContactInterface mContact;
}
