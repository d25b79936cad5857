/*
 * Login dialog variant that also lists servers discovered on the local network through DNS-SD.
 * After the base init builds the controls and queues the servers found on disk, this init starts
 * browsing for the _pyromgr._tcp. service type with BL as the listener. Each service found is
 * handed to a ServerSelectionServerResolver created with this dialog and the service name. Lost
 * services and failed operations are only printed.
 */
package se.quamedex.pyromgr.client;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;

import java.awt.Frame;
import java.awt.HeadlessException;

// Server selection dialog that also browses for servers via DNS-SD
public final class ServerSelectionDialogZC extends ServerSelectionDialog {
	private DNSSDService mDNSBrowser; // no initializer: it would run after init() and drop the handle
    
    public ServerSelectionDialogZC (Frame frame) throws HeadlessException {
        super(frame);
    }
    
    protected void init() { // {{{
        super.init();
        
        try { // {{{
            // Flags 0, interface index 0 (all interfaces) and an empty domain (the default browse
            // domains). If the call fails, mDNSBrowser stays null and only servers from disk are
            // listed.
            mDNSBrowser = DNSSD.browse(0,0,"_pyromgr._tcp.","",new BL(this));
        } catch (DNSSDException e) {
            System.err.println("Rendezvous Exception: " + e.getMessage());
            e.printStackTrace();
        } // }}}
    } // }}}
    
    protected class BL implements BrowseListener { // {{{
        /**
         * Dialog passed on to each resolver created in serviceFound.
         */
        private ServerSelectionDialog mDialog;
        
        protected BL (ServerSelectionDialog dialog) { // {{{
            mDialog = dialog;
        } // }}}
        
        public void operationFailed(DNSSDService service, int errorCode) { // {{{
            System.out.println("Operation failed! (" + errorCode + ") : " + service);
        } // }}}
        
        public void serviceFound(DNSSDService service,
                                                             int flags,
                                                             int ifIndex,
                                                             String serviceName,
                                                             String regType,
                                                             String domain) { // {{{
            System.out.println("Service found: \"" + serviceName + "\" on " + domain);
            try {
                // Resolution finishes later through the resolver's callbacks; the resolver gets
                // the service name as its fifth argument, with the other fields blank or -1.
                DNSSD.resolve(0,0,serviceName,regType,domain,
                    new ServerSelectionServerResolver(mDialog,"","",-1,serviceName,""));
            } catch (DNSSDException e) {
                System.err.println("Rendezvous Resolve Exception: " + e.getMessage());
                e.printStackTrace();
            }
        } // }}}
        
        public void serviceLost(DNSSDService service,
                                                            int flags,
                                                            int ifIndex,
                                                            String serviceName,
                                                            String regType,
                                                            String domain) { // {{{
            // Only printed; nothing is removed from the combo box here.
            System.out.println("Service lost: \"" + serviceName + "\" on " + domain);
        } // }}}
    } // }}}
}

// vim:ts=4:sw=4:expandtab:fdm=marker:et
