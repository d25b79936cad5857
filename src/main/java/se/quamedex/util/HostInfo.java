package se.quamedex.util;

import com.apple.dnssd.DNSSD;

import javax.swing.UIManager;

import quicktime.QTSession;

/**
 * HostInfo represents an object describing certain details of the host environment such as OS and various
 * capabilities.
 */
public class HostInfo {

	/**
	 * Determine if we are running on Mac OS X.
	 */
	public final static boolean isRunningOnOSX = System.getProperty("os.name").indexOf("Mac OS X") != -1;
	
	/**
	 * Determine if we are running on Windows.
	 */
	public final static boolean isRunningOnWindows = System.getProperty("os.name").indexOf("Windows") != -1;

	/**
	 * Determine if we are running on Linux.
	 */
	public final static boolean isRunningOnLinux = System.getProperty("os.name").indexOf("Linux") != -1;


	/**
	 * Global flag indicating whether QuickTime is enabled or disabled.<br>
	 * This is determined by trying to open a QTSession and catching any exception or error that pops up.
	 */
	public static boolean isQuickTimeEnabled = false;
	
	/**
	 * Global flag indicating whether Rendezvous is enabled or disabled on the host.<br>
	 * This is determined by trying to call DNSSD, a Rendezvous-related class, and
	 * catching any exception or error that pops up.
	 */
	public static boolean isRendezvousEnabled = false;
	
	/**
	 * Set up globals reflecting the host. QuickTime support is initialized here.
	 */
	static {
		// Each Error subclass is caught by name because catch (Exception) does not catch Errors,
		// and an Error escaping this block would make HostInfo itself fail to initialize.
		try {
			QTSession.open();
			// Set only after open() returns, so the flag stays false whenever QuickTime is missing
			// or fails to start.
			HostInfo.isQuickTimeEnabled = true;
			System.out.println("QT Version: "+QTSession.getQTVersion());
			System.out.println("\tMajor: "+QTSession.getQTMajorVersion());
			System.out.println("\tMinor: "+QTSession.getQTMinorVersion());
			System.out.println("Developer: "+QTSession.getDeveloperVersion());
			System.out.println("Bugfix   : "+QTSession.getBugFixVersion());
			System.out.println("Java Version: "+QTSession.getJavaVersion());
			System.out.println("\tMajor: "+QTSession.getMajorVersion());
			System.out.println("\tMinor: "+QTSession.getMinorVersion());
		}
		catch (NoClassDefFoundError e) {
			HostInfo.isQuickTimeEnabled = false;
		}
		catch (UnsatisfiedLinkError e) {
			HostInfo.isQuickTimeEnabled = false;
		}
		catch (ExceptionInInitializerError e) {
			HostInfo.isQuickTimeEnabled = false;
		}
		catch (Exception e) {
			HostInfo.isQuickTimeEnabled = false;
		}
		
		isRendezvousEnabled = false;
		try {
			// UnsatisfiedLinkError & NoClassDefFoundError are not thrown until DNSSD is actually used
			DNSSD.getNameForIfIndex(0);
			// Reached only if the DNSSD call returned without throwing.
			isRendezvousEnabled = true;
		}
		catch (NoClassDefFoundError e) {
			isRendezvousEnabled = false;
		}
		catch (UnsatisfiedLinkError e) {
			isRendezvousEnabled = false;
		}
		catch (Exception e) {
			isRendezvousEnabled = false;
		}
		
	}

	/**
	 * Can not instantiate this class.
	 */
	protected HostInfo() {}

	/**
	 * Is the host using the Quaqua Look&amp;Feel?
     * Check if running OS is OSX and if set LAF is QuaquaLookAndFeel.
	 */
	public static boolean isUsingQuaquaLAF() {
        // On other systems this returns false without asking UIManager. On OS X it matches by
        // substring of the look and feel's name, not by class.
        if (isRunningOnOSX) {
            return UIManager.getLookAndFeel().getName().contains("QuaquaLookAndFeel");
        }
		return false;
	}

}
