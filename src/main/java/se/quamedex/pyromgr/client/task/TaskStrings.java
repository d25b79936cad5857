/*
 * Builds localized, user-facing status texts for client tasks, such as logging in, requesting
 * lists from the server, and creating, updating or deleting records. Every method looks up the
 * "TaskStrings" resource bundle for the locale returned by Preferences.getUserLocale at call time,
 * so a change of user locale shows up on the next call. Methods that take arguments fill them into
 * the entry's format through StringBuilder.build. Methods without arguments return the bundle
 * entry as stored. A key absent from every matching bundle makes ResourceBundle.getString throw
 * MissingResourceException.
 */
package se.quamedex.pyromgr.client.task;

import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.ui.StringBuilder;

public class TaskStrings {
	/**
	 * Protected, so the class is meant to be used only through its static methods.
	 */
	protected TaskStrings() {
	}

	/**
	 * The bundle entry is a format and theWorks is filled into it by StringBuilder.build; this
	 * StringBuilder is the se.quamedex.util.ui class, not the java.lang one.
	 */
	public static String getCloseFireworkString(String theWorks) {
		// ResourceBundle.getBundle caches loaded bundles, so repeating the lookup on each call
		// does not reload the properties every time.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskClosingFireworkFmt"), theWorks);
	}

	public static String getDeleteContactString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingContactFmt"), theWorks);
	}

	public static String getDeleteContactGroupString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingContactGroupFmt"), theWorks);
	}

	public static String getDeleteContactNoteString(String theWorks, String note) {
		// Two values are passed as one array, in the order theWorks, then note.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingContactNoteFmt"), new String[] { theWorks, note });
	}

	public static String getDeleteEffectString(String theWorks, String desc, String id) {
		// Three values are passed as one array, in the order theWorks, desc, id. The format entry
		// decides where each value appears.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingEffectFmt"), new String[] { theWorks, desc, id });
	}

	public static String getDeleteEventString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingEventFmt"), theWorks);
	}

	public static String getCreateFireworkString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskCreatingFireworkFmt"), theWorks);
	}

	public static String getDeleteFireworkString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingFireworkFmt"), theWorks);
	}

	public static String getDeleteLocationString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskDeletingLocationFmt"), theWorks);
	}

	public static String getLoginString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskLoggingInFmt"), theWorks);
	}

	public static String getOpenFireworkString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskOpeningFireworkFmt"), theWorks);
	}

	public static String getRequestAccountsString() {
		// No arguments are filled in here, so the entry is returned exactly as written in the
		// bundle, even though its key ends in Fmt.
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingAccountsFmt");
	}

	public static String getRequestContactsString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingContactsFmt");
	}

	public static String getRequestContactNotesString(String contact) {
		// A single contact string is filled in, using the same single-argument build form as the
		// firework methods.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskRequestingContactNotesFmt"), contact);
	}

	public static String getRequestEventTypesString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingEventTypesFmt");
	}

	public static String getRequestFireworkInfoString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingFireworkInfoFmt");
	}

	public static String getRequestFireworksString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingFireworksFmt");
	}

	public static String getRequestLocationsString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingLocationsFmt");
	}

	public static String getRequestLogsString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingLogsFmt");
	}

	public static String getRequestStockString() {
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale()).getString("taskRequestingStockFmt");
	}

	public static String getRequestStockCheckoutsString() {
		// Like the other request texts, this one takes no arguments and returns the raw entry.
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskRequestingStockCheckoutsFmt");
	}

	public static String getSaveFireworkString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskSavingFireworkFmt"), theWorks);
	}

	public static String getStockCheckoutString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskStockCheckoutFmt"), theWorks);
	}

	public static String getUpdateAccountString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingAccountFmt"), theWorks);
	}

	public static String getUpdateContactString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingContactFmt"), theWorks);
	}

	public static String getUpdateContactGroupString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingContactGroupFmt"), theWorks);
	}

	public static String getUpdateContactNoteString(String theWorks, String note) {
		// Mirrors getDeleteContactNoteString but reads the updating key, with the same two-value
		// order.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingContactNoteFmt"), new String[] { theWorks, note });
	}

	public static String getUpdateEffectString(String theWorks, String desc, String id) {
		// Same three-value order as getDeleteEffectString: theWorks, desc, id.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingEffectFmt"), new String[] { theWorks, desc, id });
	}

	public static String getUpdateEventString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingEventFmt"), theWorks);
	}

	public static String getUpdateFireworkString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingFireworkFmt"), theWorks);
	}

	public static String getUpdateLocationString(String theWorks) {
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingLocationFmt"), theWorks);
	}

	public static String getUpdateServerInfoString() {
		// Returns the entry unformatted, like the request texts.
		return ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingServerInfoFmt");
	}

	public static String getUpdateStockChainString(String chain) {
		// The chain value is the only value filled into this entry's format.
		return StringBuilder.build(ResourceBundle.getBundle("TaskStrings", Preferences.getUserLocale())
				.getString("taskUpdatingStockChainFmt"), chain);
	}

}
