/*
 * Declares a note record with an int owner, an int index, a subject and the note text, each with a
 * getter and a setter.
 */
package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.RecordInterface;

public interface ContactNoteInterface extends RecordInterface {
    public int getOwner();
    
    public void setOwner(int owner);
    
    public int getIndex();
    
    public void setIndex(int idx);
    
    public String getSubject();
    
    public void setSubject(String subject);
    
    public String getNote();
    
    public void setNote(String note);
}
