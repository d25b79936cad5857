/*
 * Holds one server user account as a keyed Record: its name strings, password and hint, numeric
 * bookkeeping values, and a map from privilege number to level. The string fields start empty and
 * their setters reject null, so the string getters never return null. The numeric fields start at
 * -1. The privilege map does not exist until the first setPrivs call.
 */
package se.quamedex.pyromgr.client.admin;

import java.util.HashMap;
import java.util.Map;

import se.quamedex.pyromgr.client.db.Record;

public final class ServerAccount extends Record {
    private String mFullName = "";
    private String mUser = "";
    private String mPassword = "";
    private String mHint = "";
    private String mNotes = "";
    /**
     * -1 is the value every numeric field keeps until its setter is called.
     */
    private int mCreated = -1;
    private int mCreator = -1;
    private int mPwdSet = -1;
    private int mLastLogin = -1;
    private int mRetCount = -1;
    private int mHintRet = -1;
    private int mMaxRet = -1;
    
    // System privileges:
    private HashMap mPrivsMap;
    
    // Empty account
    public ServerAccount() {
        // An empty account uses key 0.
        this(0);
    }
    
    public ServerAccount(int key) {
        super(key);
    }
    
    /**
     * Copies each numeric and string field through the setters. The privilege map is not copied,
     * so the new account has no privileges until setPrivs is called on it.
     */
    public ServerAccount(ServerAccount acc) {
        this(acc.getKey());
        setCreated(acc.getCreated());
        setCreator(acc.getCreator());
        setName(acc.getName());
        setNote(acc.getNote());
        setUser(acc.getUser());
        setPass(acc.getPass());
        setPwdSet(acc.getPwdSet());
        setHint(acc.getHint());
        setLastLogin(acc.getLastLogin());
        setRetCount(acc.getRetCount());
        setHintRet(acc.getHintRet());
        setMaxRet(acc.getMaxRet());
    }
    
    // Created [-1]
    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int created) {
        mCreated = created;
    }

    // Creator [-1]
    public int getCreator() {
        return mCreator;
    }

    public void setCreator(int creator) {
        mCreator = creator;
    }

    public int getPwdSet() {
        return mPwdSet;
    }

    public void setPwdSet(int pwdSet) {
        mPwdSet = pwdSet;
    }

    // Last login [] (-1)
    public int getLastLogin() {
        return mLastLogin;
    }

    public void setLastLogin(int lastLogin) {
        mLastLogin = lastLogin;
    }

    public int getRetCount() {
        return mRetCount;
    }

    public void setRetCount(int retCount) {
        mRetCount = retCount;
    }

    public int getHintRet() {
        return mHintRet;
    }

    public void setHintRet(int hintRet) {
        mHintRet = hintRet;
    }

    public int getMaxRet() {
        return mMaxRet;
    }

    public void setMaxRet(int maxRet) {
        mMaxRet = maxRet;
    }

    // Full name
    public String getName() {
        return mFullName;
    }

    // Username
    public String getUser() {
        return mUser;
    }
    
    // Login password
    public String getPass() {
        return mPassword;
    }
    
    // Password Hint
    public String getHint() {
        return mHint;
    }

    // User comment
    public String getNote() {
        return mNotes;
    }
    
    public void setName(String name) {
        // Each string setter throws NullPointerException on null, which keeps the non-null
        // guarantee the getters give.
        if (name == null)
            throw new NullPointerException("ServerAccount: name = null!");
        mFullName = name;
    }
    public void setUser(String user) {
        if (user == null)
            throw new NullPointerException("ServerAccount: user = null!");
        mUser = user;
    }
    public void setPass(String pass) {
        if (pass == null)
            throw new NullPointerException("ServerAccount: pass = null!");
        mPassword = pass;
    }
    public void setHint(String hint) {
        if (hint == null)
            throw new NullPointerException("ServerAccount: hint = null!");
        mHint = hint;
    }
    public void setNote(String note) {
        if (note == null)
            throw new NullPointerException("ServerAccount: note = null!");
        mNotes = note;
    }
    
    // Privs 
    
    public Integer getPrivs(int priv) {
        // Returns null when no privilege has ever been set or when this number has no entry;
        // otherwise it returns the stored level, so after setPrivs(3, 2) a call with priv 3
        // returns 2.
        Integer privObj = null; 
        if (mPrivsMap != null) {
            privObj = (Integer) mPrivsMap.get(new Integer(priv));
        }
        return privObj;
    }
    
    public Map getPrivs() {
        // Returns the internal map itself, or null before the first setPrivs call, so changes made
        // through it affect this account.
        return mPrivsMap;
    }
    
    public void setPrivs(int priv, int level) {
        Integer privObj = new Integer(priv);
        Integer levelObj = new Integer(level);
        // The map is created on first use with an initial capacity of 5; setting the same priv
        // again replaces its level.
        if (mPrivsMap == null)
            mPrivsMap = new HashMap(5);
        mPrivsMap.put(privObj, levelObj);
    }
}
