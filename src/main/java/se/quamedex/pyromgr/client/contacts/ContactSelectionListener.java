package se.quamedex.pyromgr.client.contacts;

/**
 * This interface defines the necessary operations for a class listening for the selection
 * of a customer contact or customer contact group. 
 */
public interface ContactSelectionListener {
    /**
     * This operation notifies the listener of a contact having been selected. 
     * 
     * @param contact The selected contact
     * @param instanceID The instance ID of the component to which the selection was made.
     */
    public void contactSelected(ContactInterface contact, int instanceID);
    
    /**
     * This operation notifies the listener of a contact group having been selected. 
     * 
     * @param contactGroup The selected contact group
     * @param instanceID The instance ID of the component to which the selection was made.
     */
    public void contactGroupSelected(ContactGroupInterface contactGroup, int instanceID);
}
