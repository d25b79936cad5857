package se.quamedex.pyromgr.client.contacts;

import java.nio.IntBuffer;

/**
 * Callback for the contact ID list requests sent by the contacts handler. Each requestor gets the
 * action it asked for back, so one requestor can tell several pending requests apart.
 */
public interface ContactIDListRequestor {
    /**
     * This operation defines the way a requestor will be notified of an operation
     * as requested with the <code>PMPacketGetContactIDList</code> request operation,
     * made by the <code>ContactsHandlerInterface</code>.
     * 
     * @param action The action that was performed for acquiring the result
     * @param ids The resulting IDs requested for the <code>PMPacketGetContactIDList</code> 
     * operation
     */
    public void setIDList(int action, IntBuffer ids);
}
