/*
 * Holds a record's key and deleted flag; a key of 0 is replaced by a fresh negative local key from
 * a class-wide counter, so such records get -1, -2 and so on.
 */
package se.quamedex.pyromgr.client.db;

import java.io.File;

public class Record implements RecordInterface {
    private int mKey;
    private boolean mIsDeleted; 
    static private int sLocalKey = 0;
    
    public Record(int the_key) {
        super();
        mIsDeleted = false;
        mKey = 0;

        setKey(the_key);
    }

    public synchronized int getKey() {
        return mKey;
    }

    public synchronized void setKey(int the_key) {
        mKey = (the_key == 0) ? getNextLocalKey() : the_key;
    }

    static public synchronized int getNextLocalKey() {
        // Decrementing under the class lock keeps concurrent callers from getting the same local
        // key; the first call returns -1.
        return --sLocalKey;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setDeleted(boolean the_isDeleted) {
        mIsDeleted = the_isDeleted;
    }
    

    // RecordInterface.

    public void saveTo(File the_file) {
        // Every call throws.
        throw new java.lang.UnsupportedOperationException("saveTo(java.io.File) : Not implemented in this class!");
    }
}
