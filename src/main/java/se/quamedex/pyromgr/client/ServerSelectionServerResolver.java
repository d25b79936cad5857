/*
 * Receives DNS-SD callbacks for one discovered server and fills in its details in two stages.
 * First, serviceResolved stores the instance name, port and TXT fields, then starts an address
 * query for the host with this object as the listener. Second, queryAnswered turns the answer into
 * an InetAddress and adds this server to the shared dialog, locking on that dialog. Failures are
 * only printed.
 */
package se.quamedex.pyromgr.client;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.QueryListener;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerSelectionServerResolver extends ServerSelectionServer
    implements QueryListener, ResolveListener {

    /**
     * Dialog that receives this server once its address is known; it is also the lock held around
     * addServer.
     */
    private ServerSelectionDialog mDialog;

    public ServerSelectionServerResolver(ServerSelectionDialog dialog,String name, String host, int port, String uid, String comment) {
        super(name, host, port, uid, comment);
        mDialog = dialog;
    }
    
    public void operationFailed(DNSSDService service, int error) {
        System.out.println("Operation failed! ("+error+") : "+service);
    }
    
    /**
     * rdata must be a raw 4- or 16-byte address; any other length makes getByAddress throw, the
     * exception is swallowed, the server is not added and the log shows ??? instead.
     */
    public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullname, int rrtype, int rrclass, byte rdata[], int ttl) {
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(rdata);
            setInetAddr(address);
            synchronized (mDialog) {
                mDialog.addServer(this);
            }
        } catch (UnknownHostException e) {
        }
        System.out.println("Query answered: " + fullname + " is at " + (address != null ? address.getHostAddress() : "???") + ".");
    }
    
    public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullname, String hostname, int port, TXTRecord txt) {
        byte[] txtData = txt.getRawBytes();
        String uid = "";
        String notes = "";
        System.out.print("Service resolved: "+fullname+" on "+hostname+":"+port);
        int dot = fullname.indexOf('.');
        // The name is the text before the first dot, so "Show\032Server.rest" gives
        // "Show\032Server", which the next line turns into "Show Server"; a fullname with no dot
        // gives an empty name.
        String name = (dot != -1 ? fullname.substring(0, dot) : "");
        name = name.replaceAll("\\\\032", " ");
        if (txtData != null) {
            // TXT layout: UID in bytes 1..29, notes length in byte 30, notes from byte 31
            if (txtData.length >= 30) {
                uid = new String(txtData,1,29);
                System.out.print(" ["+uid+"]");
            }
            if (txtData.length > 31) {
                // The byte is read as unsigned, so a stored -56 means 256 - 56 = 200 note bytes; a
                // length of 0 leaves notes empty.
                int i = txtData[30];
                if (i<0)
                    i = 256+i;
                if (i>0) {
                    notes = new String(txtData,31,i);
                    System.out.print(" "+notes);
                }
            }
        }
        System.out.println();
        
        // Stored before the address query starts, so the object is complete when queryAnswered
        // hands it to the dialog.
        setName(name);
        setNotes(notes);
        setPort(port);
        setUID(uid);

        try {
            // Record type 1 and class 1 are the DNS A record in class IN, so the answer expected
            // in queryAnswered is an IPv4 address, looked up on the same interface.
            DNSSD.queryRecord(0, ifIndex, hostname, 1, 1, this);
        }
        catch (DNSSDException e) {
            System.err.println("Rendezvous Resolve Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
