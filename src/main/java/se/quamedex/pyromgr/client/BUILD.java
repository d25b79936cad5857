/*
 * Holds fixed build identification strings: the build moment as full text, date only, time only
 * and version text.
 */
package se.quamedex.pyromgr.client;

public class BUILD {
	public static final String DATETIME = "Mon Oct 17 00:28:03 CEST 2005";
	public static final String DATE = "17 Oct 2005";
	public static final String TIME = "00:28:03";
	public static final String VERSION = "2005-10-17 00:28:03";
}
