/*
 * Mutable record for one server entry: uid, host, port, display name, notes and an optional
 * resolved address. The dialog merges updates by uid, and toString returns the name so the combo
 * box shows it.
 */
package se.quamedex.pyromgr.client;

import java.net.InetAddress;

public class ServerSelectionServer {
    private String mName = "", mNotes = "", mHost = "", mUID = "";
    /**
     * -1 until a port is set, including through the one-argument constructor.
     */
    private int mPort = -1;
    /**
     * Null until set; when present, the dialog shows its host name instead of mHost.
     */
    private InetAddress mInetAddr;
    
    public ServerSelectionServer (String uid) { // {{{
        this(uid,"",-1,"","");
    } // }}}
    
    public ServerSelectionServer (String uid, String host, int port, String name, String notes) { // {{{
        mUID = uid;
        mHost = host;
        mPort = port;
        mName = name;
        mNotes = notes;
    } // }}}
    
    protected InetAddress addr() {
        return mInetAddr;
    } // }}}
    
    protected void setInetAddr (InetAddress addr) {
        mInetAddr = addr;
    } // }}}
    
    protected String host() { // {{{
        return mHost;
    } // }}}
    
    protected void setHost (String s) { // {{{
        mHost = s;
    } // }}}
    
    protected String name() { // {{{
        return mName;
    } // }}}
    
    protected void setName (String s) { // {{{
        mName = s;
    } // }}}
    
    protected String notes() { // {{{
        return mNotes;
    } // }}}
    
    protected void setNotes (String s) { // {{{
        mNotes = s;
    } // }}}
    
    protected String uid() { // {{{
        return mUID;
    } // }}}
    
    protected void setPort (int p) { // {{{
        mPort = p;
    } // }}}
    
    public int port() {
        return mPort;
    } // }}}
    
    protected void setUID (String s) {
        mUID = s;
    } // }}}
    
    public String toString() { // {{{
        return name();
    } // }}}
}

// vim:ts=4:sw=4:expandtab:fdm=marker:et
