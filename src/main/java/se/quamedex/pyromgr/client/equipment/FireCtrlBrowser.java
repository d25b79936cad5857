/*
 * Discovers fire controllers by DNS-SD browsing for the "_firectrl._tcp." service type, and keeps
 * lists of controllers and change listeners. getInstance lazily creates the single instance, whose
 * constructor starts the browse with an inner BL listener. For each found service, BL starts a
 * resolve with a new FireCtrl as listener. addFireCtrl stores a controller and notifies listeners.
 * A lost service removes the first controller with that name. Listeners receive no arguments and
 * re-read the list through getNumFireCtrls and getFireCtrlAt.
 */
package se.quamedex.pyromgr.client.equipment;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;

import java.util.ArrayList;

public class FireCtrlBrowser
	implements		FireCtrlBrowserInterface
{
	
	/**
	 * Created on the first getInstance call, which is also when browsing starts.
	 */
	private static FireCtrlBrowser		sInstance = null;
	
		private ArrayList<FireCtrlBrowserListener>	mListeners = new ArrayList<FireCtrlBrowserListener>(2);
		private ArrayList<FireCtrl>					mFireCtrls = new ArrayList<FireCtrl>(16);
	
	/**
	 * Stays null if browse throws; the error is only printed, and this browse then finds no
	 * controllers.
	 */
	private DNSSDService			mDNSBrowser = null;
	
	
	private FireCtrlBrowser()
	{
		try
		{
			// Interface index 0 and an empty domain browse the default domains on all interfaces.
			mDNSBrowser =
				DNSSD.browse(
					0,							// flags
					0,							// ifIndex
					"_firectrl._tcp.",			// regType
					"",							// domain
					new BL(this));
		}
		catch (DNSSDException e)
		{
			System.err.println("Rendezvous Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void
	addListener(FireCtrlBrowserListener		listener)
	{
		// Duplicates, compared by equals, are ignored, so each listener hears each event once.
		if (mListeners.contains(listener) == false)
			mListeners.add(listener);
	}
	
	public void
	removeListener(FireCtrlBrowserListener		listener)
	{
		mListeners.remove(listener);
	}
	
	public static FireCtrlBrowser getInstance()
	{
		if (sInstance == null)
			sInstance = new FireCtrlBrowser();
		
		return sInstance;
	}
	
	void addFireCtrl(FireCtrl fctrl)
	{
		// A controller already in the list is not added again, but listeners are still notified.
		if (mFireCtrls.contains(fctrl) == false)
			mFireCtrls.add(fctrl);
		
		for ( int i = 0; i < mListeners.size(); i++)
			mListeners.get(i).fireCtrlAdded();
	}
	
	
	public FireCtrl getFireCtrlAt(int index) {
		// An index at or past the count gives null: with 3 controllers, index 3 returns null. A
		// negative index reaches ArrayList.get, which throws IndexOutOfBoundsException.
		return (this.getNumFireCtrls() > index) ?
					mFireCtrls.get(index) :
					null;
	}

	public int getNumFireCtrls() {
		return mFireCtrls.size();
	}
	
    /**
     * As an inner class it reads the enclosing browser's lists directly; mBrowser is handed on to
     * each FireCtrl.
     */
    protected
    class
    BL
    	implements	BrowseListener
    {
    	private FireCtrlBrowser		mBrowser;
    	
    	protected BL(FireCtrlBrowser		browser)
    	{
    		mBrowser = browser;
    	}
    	
    	@Override
    	public void operationFailed(DNSSDService service, int errorCode)
    	{
    		System.out.println("Operation failed! (" + errorCode + ") : " + service);
    	}
    	
    	@Override
    	public void serviceFound(
    		DNSSDService	browser, 
    		int 			flags, 
    		int 			ifIndex, 
    		String 			serviceName, 
    		String 			regType, 
    		String 			domain)
    	{
    		System.out.println("Service found: \"" + serviceName + "\" on " + domain);	
    		try
    		{
    			// Each found service gets its own new FireCtrl as the resolve listener, built with
    			// this browser and the service name.
    			DNSSD.resolve(
 					 0,									// flags
					 0,									// ifindex = 0 for all
					 serviceName,						// serviceName
					 regType,							// regType
					 domain,							// domain
					 new FireCtrl(mBrowser,serviceName,"",-1)); 	// the listener
    		}
    		catch (DNSSDException e)
    		{
    			System.err.println("Rendezvous Resolve Exception: " + e.getMessage());
    			e.printStackTrace();
    		}					
    	}
    	
    	@Override
		public void serviceLost(
			DNSSDService	browser, 
			int 			flags, 
			int 			ifIndex, 
			String 			serviceName, 
			String 			regType, 
			String 			domain)
    	{
    		System.out.println("Service lost: \"" + serviceName + "\" on " + domain);	
    		
    		FireCtrl			fc;
    		
    		// Only a controller whose name matches exactly is removed, and only the first one
    		// found.
    		for (int i = 0; i < mFireCtrls.size(); i++)
    		{
    			fc = mFireCtrls.get(i);
    			if (fc.getName().compareTo(serviceName) == 0)
    			{
    				mFireCtrls.remove(i);
    				break;
    			}
    		}
    		
    		// Listeners are notified even when no controller matched the name.
    		for (int i = 0; i < mListeners.size(); i++)
    			mListeners.get(i).fireCtrlRemoved();
    	}
    }
	

}
