/*
 * Represents one server log record and turns its numeric message type into localized text on the
 * client. When the class loads, a static block reads the ServerLogs bundle for the user's locale.
 * It maps each known message code to a format string, found under "logmsg" plus the code in
 * lowercase hex. User, severity, category and time are plain fields. setMessage stores the type
 * code and builds the display text from the cached format and any arguments. The category numbers
 * 1 to 7 are public; the individual message codes stay private to the lookup table.
 */
package se.quamedex.pyromgr.client.admin;

import java.util.HashMap;
import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class ServerLogEntry extends Record {
    
    // LOG_CATEGORY_CONNECTIONS
    public static final int LOG_CATEGORY_CONNECTIONS = 0x0001;
    /**
     * Message codes are shorts; they widen to int when boxed as map keys, so an int lookup in
     * setMessage finds them.
     */
    private static final short LOG_CONN_LOGIN = 0x0001;
    private static final short LOG_CONN_LOGINFAILED = 0x0002;
    private static final short LOG_CONN_LOGOUT = 0x0003;
    
    // LOG_CATEGORY_FIREWORKS
    public static final int LOG_CATEGORY_FIREWORKS = 0x0002;
    /**
     * Codes in this group run from 0x0201 to 0x0206; Integer.toString(0x0201, 16) gives "201", so
     * the bundle key is "logmsg201".
     */
    private static final short LOG_FWKS_CREATION = 0x0201;
    private static final short LOG_FWKS_OPEN = 0x0202;
    private static final short LOG_FWKS_SAVE = 0x0203;
    private static final short LOG_FWKS_UPDATE = 0x0204;
    private static final short LOG_FWKS_CLOSE = 0x0205;
    private static final short LOG_FWKS_DELETION = 0x0206;
    
    // LOG_CATEGORY_ADMIN
    public static final int LOG_CATEGORY_ADMIN = 0x0003;
    private static final short LOG_ADMIN_CREATEUSER = 0x0401;
    private static final short LOG_ADMIN_UPDATEUSER = 0x0402;
    private static final short LOG_ADMIN_DELETEUSER = 0x0403;
    private static final short LOG_ADMIN_SETSERVERINFO = 0x0404;
    private static final short LOG_ADMIN_SERVERSTART = 0x0405;
    private static final short LOG_ADMIN_SERVERSHUTDOWN = 0x0406;
    
    // LOG_CATEGORY_STOCK
    public static final int LOG_CATEGORY_STOCK = 0x0004;
    private static final short LOG_STOCK_CREATE = 0x0601;
    private static final short LOG_STOCK_UPDATE = 0x0602;
    private static final short LOG_STOCK_DELETE = 0x0603;
    
    // LOG_CATEGORY_CONTACTS
    public static final int LOG_CATEGORY_CONTACTS = 0x0005;
    private static final short LOG_CONTACT_CREATION = 0x0801;
    private static final short LOG_CONTACT_UPDATE = 0x0802;
    private static final short LOG_CONTACT_DELETION = 0x0803;
    /**
     * Group and note codes use 0xA and 0xB in the second hex digit, so their keys become, for
     * example, "logmsg8a1" and "logmsg8b1", with lowercase letters.
     */
    private static final short LOG_CONTACTGRP_CREATION = 0x08A1;
    private static final short LOG_CONTACTGRP_UPDATE = 0x08A2;
    private static final short LOG_CONTACTGRP_DELETION = 0x08A3;
    private static final short LOG_CONTACTNOTE_CREATION = 0x08B1;
    private static final short LOG_CONTACTNOTE_UPDATE = 0x08B2;
    private static final short LOG_CONTACTNOTE_DELETION = 0x08B3;
    
    // LOG_CATEGORY_EVENTS
    public static final int LOG_CATEGORY_EVENTS = 0x0006;
    private static final short LOG_EVENT_CREATION = 0x0A01;
    private static final short LOG_EVENT_UPDATE = 0x0A02;
    private static final short LOG_EVENT_DELETION = 0x0A03;
    
    // LOG_CATEGORY_LOCATIONS
    public static final int LOG_CATEGORY_LOCATIONS = 0x0007;
    private static final short LOG_LOCATION_CREATION = 0x0C01;
    private static final short LOG_LOCATION_UPDATE = 0x0C02;
    private static final short LOG_LOCATION_DELETION = 0x0C03;

    // Localized messages
    private static final HashMap mMessageFormats = new HashMap(100);

    static {
        // Runs once at class initialization, so the locale in effect at that moment fixes the
        // language for every entry. If any key is absent, getString throws
        // MissingResourceException and class initialization fails.
        ResourceBundle resources = ResourceBundle.getBundle("ServerLogs",Preferences.getUserLocale());
        // The literal keys 1, 2 and 3 equal LOG_CONN_LOGIN, LOG_CONN_LOGINFAILED and
        // LOG_CONN_LOGOUT, whose bundle keys are "logmsg1", "logmsg2" and "logmsg3".
        mMessageFormats.put(new Integer(1), resources.getString("logmsg"+Integer.toString(LOG_CONN_LOGIN,16)));
        mMessageFormats.put(new Integer(2), resources.getString("logmsg"+Integer.toString(LOG_CONN_LOGINFAILED,16)));
        mMessageFormats.put(new Integer(3), resources.getString("logmsg"+Integer.toString(LOG_CONN_LOGOUT,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_SETSERVERINFO), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_SETSERVERINFO,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_SERVERSTART), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_SERVERSTART,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_SERVERSHUTDOWN), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_SERVERSHUTDOWN,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_CREATEUSER), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_CREATEUSER,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_UPDATEUSER), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_UPDATEUSER,16)));
        mMessageFormats.put(new Integer(LOG_ADMIN_DELETEUSER), resources.getString("logmsg"+Integer.toString(LOG_ADMIN_DELETEUSER,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_CREATION), resources.getString("logmsg"+Integer.toString(LOG_FWKS_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_OPEN), resources.getString("logmsg"+Integer.toString(LOG_FWKS_OPEN,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_SAVE), resources.getString("logmsg"+Integer.toString(LOG_FWKS_SAVE,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_FWKS_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_CLOSE), resources.getString("logmsg"+Integer.toString(LOG_FWKS_CLOSE,16)));
        mMessageFormats.put(new Integer(LOG_FWKS_DELETION), resources.getString("logmsg"+Integer.toString(LOG_FWKS_DELETION,16)));
        
        mMessageFormats.put(new Integer(LOG_STOCK_CREATE), resources.getString("logmsg"+Integer.toString(LOG_STOCK_CREATE,16)));
        mMessageFormats.put(new Integer(LOG_STOCK_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_STOCK_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_STOCK_DELETE), resources.getString("logmsg"+Integer.toString(LOG_STOCK_DELETE,16)));
        
        mMessageFormats.put(new Integer(LOG_CONTACT_CREATION), resources.getString("logmsg"+Integer.toString(LOG_CONTACT_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_CONTACT_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_CONTACT_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_CONTACT_DELETION), resources.getString("logmsg"+Integer.toString(LOG_CONTACT_DELETION,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTGRP_CREATION), resources.getString("logmsg"+Integer.toString(LOG_CONTACTGRP_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTGRP_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_CONTACTGRP_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTGRP_DELETION), resources.getString("logmsg"+Integer.toString(LOG_CONTACTGRP_DELETION,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTNOTE_CREATION), resources.getString("logmsg"+Integer.toString(LOG_CONTACTNOTE_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTNOTE_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_CONTACTNOTE_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_CONTACTNOTE_DELETION), resources.getString("logmsg"+Integer.toString(LOG_CONTACTNOTE_DELETION,16)));
        
        mMessageFormats.put(new Integer(LOG_EVENT_CREATION), resources.getString("logmsg"+Integer.toString(LOG_EVENT_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_EVENT_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_EVENT_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_EVENT_DELETION), resources.getString("logmsg"+Integer.toString(LOG_EVENT_DELETION,16)));
        
        mMessageFormats.put(new Integer(LOG_LOCATION_CREATION), resources.getString("logmsg"+Integer.toString(LOG_LOCATION_CREATION,16)));
        mMessageFormats.put(new Integer(LOG_LOCATION_UPDATE), resources.getString("logmsg"+Integer.toString(LOG_LOCATION_UPDATE,16)));
        mMessageFormats.put(new Integer(LOG_LOCATION_DELETION), resources.getString("logmsg"+Integer.toString(LOG_LOCATION_DELETION,16)));
    }
    
    // User, Severity, Category, Time, Message
    private int mUser; // User this message belongs to
    private int mSeverity;
    private int mCategory;
    /**
     * Severity, category, user and message type start at 0, while the time starts at -1.
     */
    private int mLogTime = -1;
    private int mMessage;
    /**
     * Holds the display text; it stays empty until setMessage is called.
     */
    private String mLocalizedMessage = ""; 
    
    public ServerLogEntry() {
        // The no-argument form passes key 0 to Record.
        this(0);
    }
    
    public ServerLogEntry(int key) {
        super(key);
    }

    public int getUser() {
        return mUser;
    }
    
    public void setUser(int user) {
        mUser = user;
    }

    public int getSeverity() {
        return mSeverity;
    }

    public void setSeverity(int severity) {
        mSeverity = severity;
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    // Time
    public int getLogTime() {
        return mLogTime;
    }
    
    public void setLogTime(int time) {
        mLogTime = time;
    }
    
    // Token Message, localized message generated on client...
    public int getMessage() {
        // Returns the raw type code stored by setMessage, not the text; the text comes from
        // getLocalizedMessage.
        return mMessage;
    }
    
    public String getLocalizedMessage() {
        return mLocalizedMessage;
    }
    
    public void setMessage(int messageType, String[] arguments) {
        // Looks up the cached format and stores both the code and the result. With null arguments
        // the format itself becomes the message; otherwise se.quamedex.util.ui.StringBuilder.build
        // fills it in, and the full name keeps it apart from java.lang.StringBuilder. A type
        // missing from the table gives a null format, so with null arguments the message becomes
        // null. For example, setMessage(0x0206, null) stores 0x0206 and the text read from key
        // "logmsg206".
        String messageFormat = (String)mMessageFormats.get(new Integer(messageType));
        mMessage = messageType;
        mLocalizedMessage = 
            (arguments != null ? se.quamedex.util.ui.StringBuilder.build(messageFormat,arguments) : messageFormat);
    }
}
