/*
 * Loads a fixed set of UI strings from the Pyro_Managerstrings resource bundle once, when the
 * class is first initialized, and exposes them as public static final fields. The bundle is chosen
 * for the locale that Preferences.getUserLocale returns at that moment, so a later locale change
 * has no effect on these values while the class stays loaded.
 */
package se.quamedex.pyromgr.client.ui;

import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.prefs.Preferences;

/**
 * This class contains frequently used string constants that are loaded
 * from the project string resource file once and kept in variables here.
 *
 *
 */
public class StringConstants {
 
	public final static String				ADD;
	public final static String				ATTRIBUTE;
	public final static String				CANCEL;
	public final static String				CATEGORY;
	public final static String				CLOSE;
	public final static String				CONFIRM;
	public final static String				CONFIRMDELETE;
	public final static String				CONTINUE;
	public final static String				CREATED;
	public final static String				CREATOR;
	public final static String				CURRENT;
	public final static String				DELETE;
	public final static String				EDIT;
	public final static String				LOCATION;
	public final static String				LOCKED;
	public final static String				MODIFIED;
	public final static String				NAME;
	public final static String				NO;
	public final static String				NOBODY;
	public final static String				NONE;
	public final static String				NOTE;
	public final static String				NOTES;
	public final static String				OK;
	public final static String				ORIGINAL;
	public final static String				SAVE;
	public final static String				SELECT;
	public final static String				SHOW;
	public final static String				STATUS;
	public final static String				TYPE;
	public final static String				UNNAMEDLC;
	public final static String				YES;
		
	static {
		// If any key below is absent, getString throws MissingResourceException, which during
		// static initialization surfaces as ExceptionInInitializerError and leaves every constant
		// in the class unusable.
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		ADD				= bundle.getString("add");
		ATTRIBUTE		= bundle.getString("attribute");
		// Keys are case-sensitive and mix casing ("Cancel", "YES", "add"), so each must match the
		// properties file exactly.
		CANCEL			= bundle.getString("Cancel");
		CATEGORY		= bundle.getString("category");
		CLOSE			= bundle.getString("close");
		CONFIRM			= bundle.getString("confirm");
		CONFIRMDELETE	= bundle.getString("confirmDeleteTitle");
		CONTINUE		= bundle.getString("Continue");
		CREATED			= bundle.getString("Created");
		CREATOR			= bundle.getString("Creator");
		CURRENT			= bundle.getString("current");
		DELETE			= bundle.getString("delete");
		EDIT			= bundle.getString("edit");
		LOCATION		= bundle.getString("location");
		LOCKED			= bundle.getString("locked");
		MODIFIED		= bundle.getString("Modified");
		NAME			= bundle.getString("name");
		NO				= bundle.getString("NO");
		NOBODY			= bundle.getString("nobody");
		NONE			= bundle.getString("none");
		NOTE			= bundle.getString("note");
		NOTES			= bundle.getString("notes");
		OK				= bundle.getString("OK");
		ORIGINAL		= bundle.getString("original");
		// A field name does not always match its key: SAVE reads "saveItem", CONFIRMDELETE reads
		// "confirmDeleteTitle" and UNNAMEDLC reads "unnamed".
		SAVE			= bundle.getString("saveItem");
		SELECT			= bundle.getString("select");
		SHOW			= bundle.getString("show");
		STATUS			= bundle.getString("status");
		TYPE			= bundle.getString("type");
		UNNAMEDLC		= bundle.getString("unnamed");
		YES				= bundle.getString("YES");
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private StringConstants () {
	}

} // end class StringConstants
