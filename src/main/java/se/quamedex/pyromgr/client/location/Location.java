/*
 * Models one named place in a tree of places, with a free-text note, a parent reference and a
 * name-sorted list of child nodes, and tells registered listeners about name, note and child-list
 * changes. Linking is two-sided: setParent with notification detaches the node from its old
 * parent's child list and adds it to the new parent through removeLocation and insertLocation.
 * Those two methods keep the list sorted and fire listener events. Paths are built by walking up
 * the parent chain and skipping nodes marked as excluded. saveTo writes the node's key, parent
 * key, exclusion flag, name and note as a small XML file.
 */
package se.quamedex.pyromgr.client.location;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.ui.StringConstants;

public
class
Location
    extends Record
    implements LocationInterface
{
    private        String                    mName    =    "";
    private        String                    mNote    =    "";
    private        LocationInterface         mParent  =    null;
    /**
     * Starts true, so a new node is left out of visible paths until excludeFromPaths(false) is
     * called.
     */
    private        boolean                   mIsExcludedFromPaths   =    true;
    /**
     * Child nodes, kept by insertLocation in ascending String.compareTo order of their names; this
     * list is also the lock object for child-list access.
     */
    private        ArrayList                 mSubLocations;
    /**
     * Listeners told about changes to this node; addLocationListener keeps each listener in the
     * list at most once.
     */
    private        LinkedList                mListeners;
    
    public
    Location()
    {
        this(0);
    }
    
    public
    Location(int key)
    {
        this(key, StringConstants.UNNAMEDLC);
    }
    
    public
    Location(int key, String name)
    {
        super(key);
        
        // setName runs before mListeners is assigned, which is why setName checks mListeners for
        // null; no listener can be told anything from here.
        setName(name);
        
        mSubLocations    =    new ArrayList(5);
        mListeners       =    new LinkedList();
    }
    
    public
    Location(LocationInterface copy)
    {
        this(copy.getKey(), copy.getName());
        setNote(copy.getNote());
        // Passing false makes the copy point at the same parent without adding it to that parent's
        // child list, so the original stays the listed child; children and listeners are not
        // copied.
        setParent(copy.getParent(), false);
        excludeFromPaths(copy.isExcludedFromPaths());
    }
    
    public
    LocationInterface
    copy()
    {
        return(new Location(this));
    }
    
    public
    String
    getName()
    {
        return(mName);
    }
    
    public
    void
    setName(String name)
    {
        // Listeners get the previous name and are told on every call, even when the new name
        // equals the old one.
        String oldName    =    mName;
        
        mName             =    name;
        
        if (mListeners != null)
        {
            Iterator                   iter;
            LocationListener           listener;
            
            iter                       =    mListeners.iterator();
            
            while(iter.hasNext())
            {
                listener               =    (LocationListener)iter.next();
                
                if (listener != null)
                {
                    listener.nameChanged(this, oldName);
                }
            }
        }
    }
    
    public
    String
    getNote()
    {
        return(mNote);
    }
    
    public
    void
    setNote(String note)
    {
        String oldNote    =    mNote;
        // A null note is stored as an empty string, so getNote and saveTo get an empty note rather
        // than null.
        mNote             =    (note != null ? note : "");
        
        if (mListeners != null)
        {
            Iterator                   iter;
            LocationListener           listener;
            
            iter                       =    mListeners.iterator();
            
            while(iter.hasNext())
            {
                listener               =    (LocationListener)iter.next();
                
                if (listener != null)
                {
                    listener.noteChanged(this, oldNote);
                }
            }
        }
    }
    
    public
    LocationInterface
    getParent()
    {
        return(mParent);
    }
    
    public
    void
    setParent(LocationInterface parent)
    {
        // This public form always keeps the old and new parents' child lists in step with the
        // parent reference.
        setParent(parent, true);
    }
    
    public
    void
    setParent(LocationInterface parent, boolean notify)
    {
        // Setting the same parent again does nothing, so repeating a call does not add the node to
        // one parent's list a second time.
        if (mParent != parent)
        {
            if ((notify == true) && (mParent != null))
            {
                // Detaching from the old parent first keeps the node in one child list at a time;
                // the new parent's insertLocation then places it by name.
                mParent.removeLocation(this);
            }
            
            mParent = parent;
            
            if ((notify == true) && (mParent != null))
            {
                mParent.insertLocation(this);
            }
        }
    }
    
    public
    List
    getMediaRefs()
    {
        return(null);
    }
    
    public
    String
    getPath()
    {
        // Always ends with this node's own name, even when the node is excluded, prefixed by the
        // parent's visible path. Example: an excluded root, a child House that is not excluded and
        // a grandchild Attic give House, Attic for Attic; with no visible ancestors the result is
        // just the name.
        String                      path    =    "";
        
        if (getParent() != null)
        {
            path                             =    getParent().getVisiblePath();
            
            if (path.length() > 0)
            {
                path                         =    path + ", ";
            }
        }
        
        return(path + getName());
    }
    
    public
    String
    getVisiblePath()
    {
        // Joins the visible names from the topmost ancestor down with a comma and a space,
        // dropping every excluded node; an excluded root contributes an empty string, so House's
        // visible path is House with no leading separator.
        String                      path    =    "";
        
        if (getParent() != null)
        {
            path                             =    getParent().getVisiblePath();
        }
        
        if (!isExcludedFromPaths())
        {
            if (path.length() > 0)
            {
                path                         =    path + ", ";
            }
            
            path                             =    path + getName();
        }
        
        return(path);
    }
    
    public
    boolean
    isExcludedFromPaths()
    {
        return(mIsExcludedFromPaths);
    }
    
    public
    void
    excludeFromPaths(boolean ex)
    {
        mIsExcludedFromPaths = ex;
    }
    
    public
    void
    addLocationListener(LocationListener listener)
    {
        // The contains check keeps a listener from being registered twice, so it is notified once
        // per change.
        synchronized(mListeners)
        {
            if (!mListeners.contains(listener))
            {
                mListeners.add(listener);
            }
        }
    }
    
    public
    void
    removeLocationListener(LocationListener listener)
    {
        synchronized(mListeners)
        {
            mListeners.remove(listener);
        }
    }
    
    public
    LocationInterface
    getLocationAt(int idx)
    {
        LocationInterface                sloc;
        
        sloc                             =    null;
        
        synchronized(mSubLocations)
        {
            // An index at or past the end yields null; a negative index still reaches
            // ArrayList.get, which throws IndexOutOfBoundsException.
            if (mSubLocations.size() > idx)
            {
                sloc                     =    (LocationInterface)mSubLocations.get(idx);
            }
        }
        
        return(sloc);
    }
    
    public
    int
    getLocationCount()
    {
        synchronized(mSubLocations)
        {
            return(mSubLocations.size());
        }
    }
    
    public
    int
    insertLocation(LocationInterface sloc)
    {
        String                      sName    =    sloc.getName();
        
        synchronized(mSubLocations)
        {
            // Index of the last child, or -1 when there are none; the nested getLocationCount and
            // getLocationAt calls re-enter the same monitor, which Java allows.
            int                     nLocs    =    getLocationCount() - 1;
            boolean                 inserted =    false;
            
            if (nLocs >= 0)
            {
                String              lName     =    getLocationAt(nLocs).getName();
 
                // Shortcut: when the new name sorts after the last child's name, the scan is
                // skipped and the node is appended below.
                if (lName.compareTo(sName) >= 0)
                {
                    for (int i = 0; i <= nLocs; i++)
                    {
                        lName          =     getLocationAt(i).getName();
                        
                        // Inserts before the first strictly greater name. Example: with children
                        // apple and cherry, inserting banana stops at i=1, giving apple, banana,
                        // cherry; a second cherry finds no greater name and is appended after the
                        // first one, so equal names keep their insertion order.
                        if (lName.compareTo(sName) > 0)
                        {
                            mSubLocations.add(i, sloc);
                            inserted   =    true;
                            break;
                        }
                    }
                }
            }
            
            if (!inserted)
            {
                mSubLocations.add(sloc);
            }
            
            if (mListeners != null)
            {
                Iterator                iter;
                LocationListener        listener;
                
                iter                    =    mListeners.iterator();
                
                while(iter.hasNext())
                {
                    listener            =    (LocationListener)iter.next();
                    
                    if (listener != null)
                    {
                        listener.subLocationAdded(this, sloc);
                    }
                }
            }
            
            // Returns the new child count, not the position where the node was placed.
            return(getLocationCount());
        }
    }
    
    public
    int
    removeLocation(LocationInterface sloc)
    {
        synchronized(mSubLocations)
        {
            // Listeners are told even if sloc was not among the children; the returned value is
            // the number of children left.
            mSubLocations.remove(sloc);
            
            if (mListeners != null)
            {
                Iterator                   iter;
                LocationListener           listener;
                
                iter                       =    mListeners.iterator();
                
                while(iter.hasNext())
                {
                    listener               =    (LocationListener)iter.next();
                    
                    if (listener != null)
                    {
                        listener.subLocationDeleted(this, sloc);
                    }
                }
            }
            
            return(getLocationCount());
        }
    }
    
    /*
    ** if (theres no file at <index>)
    **     create folder <index>
    **
    ** save Location <1234> to <index>/LCTN-1234.xml
    */
    
    public
    void
    saveTo(File index)
    {
        // Writes index/LCTN-<key>.xml, creating the folder first; for example, key 1234 becomes
        // LCTN-1234.xml, and an existing file of that name is truncated by FileOutputStream.
        String                    sep       =    File.separator;
        String                    path      =    index.getAbsolutePath() + sep;
        File                      outFolder =    null;
        
        outFolder                           =    new File(path);
        
        if (!outFolder.exists())
        {
            outFolder.mkdirs();
        }
        
        path                                =    path + "LCTN-" + getKey() + ".xml";
        
        Charset                   cs        =    null;
        
        try
        {
            cs                              =    Charset.forName("UTF-8");
        }
        catch (Exception e)
        {
        /* TODO: don't fail silenly. */
        }
        
        try
        {
            File                    targetFile;
            FileOutputStream        targetOutputStream;
            FileChannel             targetChannel;
    
            targetFile                      =    new File(path);
            targetOutputStream              =    new FileOutputStream(targetFile);
            targetChannel                   =    targetOutputStream.getChannel();
    
            targetChannel.write(cs.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));
            
            // A node without a parent is written with PARENT 0.
            int                     pKey    =    getParent() != null ? getParent().getKey() : 0;
            
            targetChannel.write(cs.encode("<LOCATION KEY=\"" + getKey() +
                                          "\" PARENT=\"" + pKey + "\""));
            
            // EFP is written only when the node is excluded, so its absence means the flag is
            // false.
            if (isExcludedFromPaths())
            {
                targetChannel.write(cs.encode(" EFP=\"yes\""));
            }
            
            targetChannel.write(cs.encode(">\n"));
            
            String                  data;
            
            // The & must be replaced first, otherwise the &lt; and &gt; added next would be
            // escaped again. Quotes are not escaped, which is fine because the text goes in
            // element content, not attributes.
            data                            =    getName().replaceAll("&",  "&amp;");
            data                            =    data.replaceAll("<",  "&lt;");
            data                            =    data.replaceAll(">",  "&gt;");
            targetChannel.write(cs.encode("\t<NAME>" + data + "</NAME>\n"));
    
            data                            =    getNote().replaceAll("&",  "&amp;");
            data                            =    data.replaceAll("<",  "&lt;");
            data                            =    data.replaceAll(">",  "&gt;");
            targetChannel.write(cs.encode("\t<NOTE>" + data + "</NOTE>\n"));
    
            targetChannel.write(cs.encode("</LOCATION>\n"));
            
            targetChannel.close();
        }
        catch (Exception e)
        {
            // Any I/O or encoding failure is rethrown unchecked, so a caller saving many nodes in
            // a loop stops at the first failure unless it catches the exception.
            throw new RuntimeException(e);
        }
    }
    
    public
    String
    toString()
    {
        // The name also serves as display and sort text; LocationStorage.getAll(true) orders
        // locations by this value.
        return(getName());
    }
}
