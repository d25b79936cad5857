/*
 * Runs one client's session with the management server on its own thread. A non-blocking socket
 * channel under a selector connects, sends the login, then reads framed packets. Each packet goes
 * to a handler that updates the client-side stores for stock, contacts, events, locations,
 * fireworks, equipment and administration. Each frame is a 20-byte header followed by a payload of
 * type/length fields ended by a zero type: packet type at offset 0, task sequence at 4, result
 * handle at 8, payload length at 12 and again at 16. Outgoing packets go through send, which
 * registers tasks, keeps a ping timer alive and queues failed packets for the next reconnect.
 * Stores are created lazily by the getters, and the listener must be added before the thread
 * starts.
 */
package se.quamedex.pyromgr.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.admin.AccountRequestorInterface;
import se.quamedex.pyromgr.client.admin.LogRequestorInterface;
import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.pyromgr.client.admin.ServerLogEntry;
import se.quamedex.pyromgr.client.admin.ui.AdministrationView;
import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;
import se.quamedex.pyromgr.client.contacts.ContactIDListRequestor;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactNoteInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandler;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.contacts.CustomerInfoInterface;
import se.quamedex.pyromgr.client.contacts.EmployeeInfoInterface;
import se.quamedex.pyromgr.client.contacts.SupplierInfoInterface;
import se.quamedex.pyromgr.client.equipment.EquipmentHandlerInterface;
import se.quamedex.pyromgr.client.equipment.EquipmentStorage;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.event.EventExpenseInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventStaffInterface;
import se.quamedex.pyromgr.client.event.EventsHandler;
import se.quamedex.pyromgr.client.event.EventsHandlerInterface;
import se.quamedex.pyromgr.client.filemgr.FileManager;
import se.quamedex.pyromgr.client.filemgr.FileManagerInterface;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.firework.FireworkRequestor;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandler;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationStorage;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.Stock;
import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockCheckoutInterface;
import se.quamedex.pyromgr.client.stock.StockClass;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockIDListRequestor;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskHandlerInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.client.util.PMTime;
import se.quamedex.pyromgr.net.PMPacket;
import se.quamedex.pyromgr.net.PMPacketGetAccounts;
import se.quamedex.pyromgr.net.PMPacketGetContacts;
import se.quamedex.pyromgr.net.PMPacketGetLogEntries;
import se.quamedex.pyromgr.net.PMPacketGetMonthState;
import se.quamedex.pyromgr.net.PMPacketGetStock;
import se.quamedex.pyromgr.net.PMPacketGetStockCheckoutList;
import se.quamedex.pyromgr.net.PMPacketLogin;
import se.quamedex.pyromgr.net.PMPacketLoginSecure;
import se.quamedex.pyromgr.net.PMPacketPing;
import se.quamedex.pyromgr.net.PMPacketSaveChain;
import se.quamedex.pyromgr.net.PMPacketServerInfo;
import se.quamedex.pyromgr.net.PMPacketStockCheckout;
import se.quamedex.pyromgr.net.PMProtocol;
import se.quamedex.util.hasp.HASPKey;

public class ServerConnection extends Thread implements PMProtocol, ServerConnectionInterface
{
    /**
     * Localized connection-failure messages, loaded once from the Pyro_Managerstrings bundle for
     * the user's locale; getString throws MissingResourceException for an absent key, which fails
     * class initialization.
     */
    private static final String FAILEDTOCONNECTTOSTR, UNRESOLVEDADDRESSSTR;
    static {
        ResourceBundle bundle =
                ResourceBundle.getBundle("Pyro_Managerstrings",
                        Preferences.getUserLocale());
        FAILEDTOCONNECTTOSTR = bundle.getString("failedToConnectToHost");
        UNRESOLVEDADDRESSSTR = bundle.getString("unresolvedHostAddress");
    }
    /**
     * Port used by the four-argument convenience constructor; handleServerWelcome leaves it out of
     * the stored server address and appends a port only when it differs from this one.
     */
    public static final int DEFAULT_PORT = 1357;
    /**
     * Milliseconds of send inactivity before the Swing timer sends a ping: 10 * 1000 = 10 seconds,
     * restarted by every successful send.
     */
    private static final int PINGINTERVAL = 10 * 1000;
    /**
     * Opened in the constructor and shared by every channel this connection opens, including those
     * created on reconnect; run closes it once the read loop ends.
     */
    private Selector mSelector = null;
    /**
     * Current channel, replaced by connectToServer on each reconnect; it is also the lock that
     * serializes send with the flush of queued packets after a connect.
     */
    private SocketChannel mSockChan = null;
    private InetSocketAddress mServer = null;
    /**
     * Read-loop flag, cleared on end of stream, on a failed first connect and when the server
     * denies the login; a reconnect is attempted only while it is still true.
     */
    private boolean mContinue = true;
    private String mUser, mPass;
    private ServerConnectionListener mConnectionListener;
    /**
     * Server identity filled in by handleServerWelcome; the UID also names the per-server
     * directory under the preferences home.
     */
    private String mServerName, mServerUID, mServerNotes, mBUILD;
    private int mMajor = -1, mMinor = -1, mRevision = -1;
    private AdministrationView mAdminView;
    private ContactsHandler mContactsHandler;
    private EventsHandler mEventsHandler;
    private FileManager mFileManager;
    private FireworksHandler mFireworksHandler;
    private Stock mStock;
    private TaskHandlerInterface mTaskHandler;
    private EquipmentHandlerInterface mEquipmentHandler;
    private LocationStorageInterface mLocationsHandler;
    /**
     * Set by the read loop when it starts reconnecting after an error and never cleared again
     * during that run; while set, connect failures are retried quietly instead of being reported
     * to the listener.
     */
    private boolean mIsReconnecting;
    /**
     * True only from a completed connect, after the login and any queued packets were sent, until
     * the next error.
     */
    private boolean mIsActive;
    private boolean mSaveLoginInfo;
    /**
     * Created by the first successful send and restarted by each later one, so pings go out only
     * after PINGINTERVAL without other outgoing traffic.
     */
    private Timer mPingTimer;
    /**
     * Packets whose send failed, held under the mSockChan lock until the next finishConnect sends
     * them right after the login; null when nothing is pending.
     */
    private LinkedList mSendBuffer;
    /**
     * Creation time of this object in milliseconds, written as the visit line of the server info
     * file.
     */
    private String mVisit = "";

    public ServerConnection(TaskHandlerInterface mgr, String host,
            String user, String pass)
    {
        this(mgr, host, DEFAULT_PORT, user, pass);
    }

    /**
     * Sets up state without touching the network except for name lookup. Opening the selector can
     * throw IOException, which is printed and rethrown unchecked. InetSocketAddress tries to
     * resolve the host here, but an unresolved name surfaces only later, when connect throws
     * UnresolvedAddressException in connectToServer. A null task handler throws
     * NullPointerException.
     */
    public ServerConnection(TaskHandlerInterface mgr, String host, int port,
            String user, String pass)
    {
        super();
        try
        {
            mIsActive = false;

            mSelector = Selector.open();

            mServer = new InetSocketAddress(host, port);

            mUser = user;
            mPass = pass;

            if (mgr == null)
                throw new NullPointerException();

            mTaskHandler = mgr;
            mVisit = Long.toString(Calendar.getInstance().
                    getTimeInMillis());
        }
        catch (IOException e)
        {
            System.err.println("Caught exception when creating a " +
                    "ServerConnection to " + host + ":" + port + " ...");
            System.err.println("\t" + e.getMessage());

            throw new RuntimeException(e);
        }
    }

    /**
     * Only one listener is held; with assertions enabled a second registration fails the
     * assertion, otherwise the new listener replaces the old one. run throws NullPointerException
     * when none was added.
     */
    public void addConnectionListener(ServerConnectionListener listener)
    {
        assert mConnectionListener == null;
        mConnectionListener = listener;
    }

    /**
     * Does nothing unless close is true. It hides the open browser of each store that exists, and
     * hides and closes each open firework that has a parent view. It then drops the admin view and
     * closes the socket channel; an IOException from the channel is rethrown unchecked.
     */
    public void close(boolean close)
    {
        try
        {
            if (close)
            {
                if ((mEventsHandler != null) &&
                     mEventsHandler.isBrowserVisible())
                    mEventsHandler.closeBrowser();

                if ((mContactsHandler != null) &&
                     mContactsHandler.isBrowserVisible())
                    mContactsHandler.closeBrowser();

                if ((mLocationsHandler != null) &&
                     mLocationsHandler.isBrowserVisible())
                    mLocationsHandler.closeBrowser();

                if ((mStock != null) && mStock.isBrowserVisible())
                    mStock.closeBrowser();

                if (mFireworksHandler != null)
                {
                    if (mFireworksHandler.isBrowserVisible())
                        mFireworksHandler.closeBrowser();

                    int num = mFireworksHandler.getNumFireworks(0);

                    // Only fireworks that are open and shown in a view are hidden and closed; the
                    // rest are left as they are.
                    for (int i = 0; i < num; ++i)
                    {
                        FireworkInterface fw =
                                mFireworksHandler.getFireworkAt(i, 0);
                        if ((fw != null) && fw.isOpen())
                        {
                            if (fw.getParentView() != null)
                            {
                                fw.getParentView().setVisible(false);
                                fw.close();
                            }
                        }
                    }
                }

                if ((mAdminView != null) && mAdminView.isVisible())
                {
                    mAdminView.setVisible(false);
                    mAdminView = null;
                }

                mSockChan.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getServerBUILD()
    {
        return mBUILD;
    }

    public String getServerName()
    {
        return mServerName;
    }

    public String getServerUID()
    {
        return mServerUID;
    }

    public String getServerNotes()
    {
        return mServerNotes;
    }

    /**
     * Joins the three parts with dots; before the welcome packet each part is still -1, giving
     * "-1.-1.-1".
     */
    public String getServerVersion()
    {
        return new StringBuffer().append(Integer.toString(mMajor)).
                append(".").append( Integer.toString(mMinor)).
                append(".").append( Integer.toString(mRevision)).
                toString();
    }

    public String getLogin()
    {
        return mUser;
    }

    public String getPassword()
    {
        return mPass;
    }

    /**
     * Builds home directory, server UID and "Offline Data" into one path; the UID is set only by
     * the welcome packet, so the path is meaningful only after connectionEstablished.
     */
    public String getOfflinePath()
    {
        String path = Preferences.getHomeDirectory() + File.separator +
                getServerUID();
        
        return  path + File.separator + "Offline Data";
    }

    public boolean getSaveLoginInfo()
    {
        return mSaveLoginInfo;
    }

    public void setSaveLoginInfo(boolean save)
    {
        mSaveLoginInfo = save;
    }

    /**
     * Thread body. A non-null channel means a session was already started, so a second start
     * returns at once. connectToServer only begins the non-blocking connect; the read loop
     * completes it. An exception escaping both is reported as connectionClosed with its message,
     * for example the RuntimeException from a failed first connect. On exit the connection is
     * marked inactive and the selector is closed.
     */
    public void run()
    {
        // If a socket channel is registered then we are already connected
        // to a server.
        if (mSockChan != null)
            return;

        if (mConnectionListener == null)
            throw new NullPointerException();
        
        // A fresh run starts in reporting mode, so the first connect failure reaches the listener.
        mIsReconnecting = false;

        try
        {
            if (connectToServer())
                runReadLoop();
        }
        catch (Exception e)
        {
            mConnectionListener.connectionClosed(this, e.getMessage());
        }

        mIsActive = false;

        if (mSelector != null)
        {
            try { mSelector.close(); } catch (IOException e) {}
        }
    }

    /**
     * Closes any previous channel, opens a new non-blocking one, registers it for connect and read
     * with this object as attachment, and starts connecting. It returns true once the attempt is
     * under way; completion happens in runReadLoop through finishConnect. An unresolved host is
     * reported with the host name and returns false. Other errors are reported and rethrown on the
     * first attempt; during a reconnect they are ignored and false is returned.
     */
    private boolean connectToServer()
    {
        boolean success = false;

        mIsActive = false;

        try
        {
            if (mSockChan != null)
                mSockChan.close();
            mSockChan = null;
            mSockChan = SocketChannel.open();
            
            mSockChan.configureBlocking(false);
            // Registering before connect lets the selector report OP_CONNECT when the handshake
            // finishes or fails, which the read loop then completes.
            mSockChan.register(mSelector, SelectionKey.OP_CONNECT |
                    SelectionKey.OP_READ, this);
            mSockChan.connect(mServer);
            
            success = true;
        }
        catch (UnresolvedAddressException e)
        {
            if (!mIsReconnecting)
                mConnectionListener.
                        connectionFailed(this, se.quamedex.util.ui.StringBuilder.
                                build(UNRESOLVEDADDRESSSTR, mServer.getHostName()));
        }
        catch (Exception e)
        {
            if (!mIsReconnecting)
            {
                mConnectionListener.connectionFailed(this, e.getMessage());
                throw new RuntimeException(e);
            }
        }

        return success;
    }

    /**
     * Reads frames until mContinue is cleared. For each selected key it first completes a pending
     * connect, then reads one full frame: a 20-byte header and, when the length field is positive,
     * a payload of that many bytes. parsePacket receives both. Any exception here, including the
     * ones parsePacket wraps, marks the connection inactive. If the loop should go on, it waits 2
     * seconds, stops the ping timer and opens a new channel with reporting turned off.
     */
    private void runReadLoop()
    {
        int numBytes = 0;
        // The 20 byte header holds the payload length twice, at offsets
        // 12 and 16.
        ByteBuffer buffer = ByteBuffer.allocateDirect(20),
                data = ByteBuffer.allocateDirect(4096);

        while (mContinue)
        {
            long res = 0;

            try
            {
                // Blocks until at least one registered key is ready; a count of 0 skips straight
                // to the yield.
                res = mSelector.select();

                if (res > 0)
                {
                    Iterator keys = mSelector.selectedKeys().iterator();

                    while (keys.hasNext())
                    {
                        SelectionKey key = (SelectionKey)
                                keys.next();

                        // If we don't do this the key will remain in the
                        // set and never be removed. This could potentially
                        // cause an infinite loop.
                        keys.remove();

                        if (key.isConnectable())
                        {
                            try
                            {
                                // Re-registering with OP_READ alone drops the connect interest, so
                                // the key is selected only for reading from now on. The login goes
                                // out first, then packets queued by failed sends follow in their
                                // original order.
                                if (mSockChan.finishConnect())
                                {
                                    mSockChan.register(mSelector,
                                            SelectionKey.OP_READ, this);

                                    sendLogin();

                                    // Holding the channel lock keeps other threads from sending or
                                    // queueing while the backlog is flushed; the nested send calls
                                    // take the same lock, which Java allows because monitors are
                                    // reentrant.
                                    synchronized (mSockChan)
                                    {
                                        if (mSendBuffer != null)
                                        {
                                            for (PMPacket p: (LinkedList<PMPacket>)mSendBuffer)
                                                send(p);

                                            mSendBuffer.clear();
                                            mSendBuffer = null;
                                        }
                                    }

                                    mIsActive = true;
                                }
                            }
                            catch (IOException e)
                            {
                                // On the first attempt, a failed finishConnect is reported with
                                // the localized host message and the loop ends. During a
                                // reconnect, it waits 2 seconds and starts another connect
                                // instead.
                                mIsActive = false;

                                if (!mIsReconnecting)
                                {
                                    mConnectionListener.
                                            connectionFailed(this,
                                            se.quamedex.util.ui.StringBuilder.
                                            build(FAILEDTOCONNECTTOSTR,
                                            mServer.getHostName()) + ": " +
                                            e.getMessage());
                                    mContinue = false;
                                    break;
                                }
                                else
                                {
                                    try
                                    {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException ie) {}
                                    connectToServer();
                                    continue;
                                }
                            }
                        }

                        // A non-blocking read may deliver fewer bytes than asked. The header is
                        // therefore read in a loop until all 20 bytes are in or the read returns
                        // -1 for end of stream.
                        if (key.isReadable())
                        {
                            buffer.clear();

                            do
                            {
                                res = mSockChan.read(buffer);
                            }while((res >= 0) &&
                                    buffer.position() < buffer.limit());

                            // End of stream from the server tells the listener the connection
                            // closed and stops the loop without any reconnect.
                            if (res < 0)
                            {
                                // FIXME: Have a way to differentiate
                                // between error conditions here.
                                mConnectionListener.connectionClosed(this);
                                mContinue = false;
                                break;
                            }

                            // Both length copies must agree. A mismatch throws, and the catch
                            // below handles it like a broken connection by reconnecting.
                            numBytes = buffer.getInt(12);
                            if (numBytes != buffer.getInt(16))
                            {
                                throw new RuntimeException("Mismatch in protocol header. " +
                                        "Length fields are different!");
                            }

                            if (numBytes > 0)
                            {
                                // The payload buffer grows to 1.5 times an oversized length and is
                                // reused for later frames. For example, a 5000-byte payload
                                // exceeds the 4096 capacity, so a 7500-byte buffer replaces it.
                                // The limit is then set to exactly the payload length, so reading
                                // stops at the frame boundary.
                                if (numBytes > data.capacity())
                                    data = ByteBuffer.allocateDirect((int)
                                            (numBytes * 1.5));
                                else
                                    data.clear();

                                data.limit(numBytes);

                                do
                                {
                                    res = mSockChan.read(data);
                                }while((res >= 0) &&
                                        data.position() < data.limit());

                                if (res < 0)
                                {
                                    // FIXME: Have a way to differentiate
                                    // between error conditions here.
                                    mConnectionListener.connectionClosed(this);
                                    mContinue = false;
                                    break;
                                }

                                // Flipping sets the position to 0 and the limit to the bytes read,
                                // so handlers start at the first field.
                                data.flip();
                            }

                            // A zero-length frame passes null as its payload; only the header
                            // reaches the handler.
                            parsePacket(buffer, numBytes > 0 ? data : null);
                        }
                    }
                }

                Thread.currentThread().yield();
            }
            catch (Exception e)
            {
                System.out.println("Exception encountered! : " +
                        e.getMessage());
                
                mIsActive = false;

                // Reconnects only when the loop was not stopped. mIsReconnecting stays true from
                // here on, so later connect failures are retried without notifying the listener.
                if (mContinue)
                {
                    try
                    {
                        sleep(2000);
                    } catch (InterruptedException e2) {}

                    mIsReconnecting = true;

                    mPingTimer.stop();

                    connectToServer();
                }
            }
        }
    }
    
    /**
     * False while connecting and after any error until a reconnect completes its finishConnect.
     */
    public boolean isActive()
    {
        return mIsActive;
    }

    public boolean isOffline()
    {
        return false;
    }

    /**
     * Builds a ServerAccount from an encrypted payload and passes it to the open admin view. The
     * payload is copied and decoded with the HASP key; without a key the packet is dropped with a
     * message. String fields default to empty. Numeric fields left at -1 were not sent, so their
     * setters are skipped.
     */
    private void handleAccountUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int created = -1, creator = -1, lastAttemptedLogin = -1,
                passLastSet = -1, id = -1;
        String pass = "", name = "", email = "", hint = "", note = "";
        short tries = -1, hintUsed = -1, maxTries = -1;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // Authorization is required so let's get ready to decrypt
        HASPKey key = Pyro_Manager.getHASPKey();
        if (key == null)
        {
            System.err.println("Unable to decode account update packet. "+
                    "No HASP key present!");
            return;
        }

        // Copying leaves the caller's buffer as it was read and gives decode a buffer of exactly
        // the payload size. The put moves data's position to its limit, and the flip readies dec
        // for reading from byte 0.
        ByteBuffer dec = ByteBuffer.allocateDirect(data.limit());
        dec.put(data);
        dec.flip();
        key.decode(dec);

        data = dec;

        // Every field starts with a short type and a short byte length, and a type of 0 ends the
        // list. A payload without that terminator makes getShort throw BufferUnderflowException.
        // Fixed-width fields are read at their natural width, whatever len says.
        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    id = data.getInt();
                    break;

                case DATA_USERREALNAME:
                {
                    // A string field narrows the limit to position + len so decode reads exactly
                    // this field as UTF-8. The old limit is then restored, with the position
                    // already just past the field. Every string field in this class is read this
                    // way.
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_PASSWORD:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    pass = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_USERNAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    email = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_USERPWDHINT:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    hint = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_USERCREATED:
                    created = data.getInt();
                    break;

                case DATA_USERCREATOR:
                    creator = data.getInt();
                    break;

                case DATA_USERPWDSET:
                    passLastSet = data.getInt();
                    break;

                case DATA_USERLASTLOGIN:
                    lastAttemptedLogin = data.getInt();
                    break;

                case DATA_USERRETCOUNT:
                    tries = data.getShort();
                    break;

                case DATA_USERHINTRET:
                    hintUsed = data.getShort();
                    break;

                case DATA_USERMAXRET:
                    maxTries = data.getShort();
                    break;

                case DATA_USERNOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                // Unknown types are logged and skipped by their declared length, so parsing
                // continues with the next field.
                default:
                    System.err.println("Got unknown data in handleAccountUpdate. data = " +
                            type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        ServerAccount acc = new ServerAccount(id);
        acc.setName(name);
        acc.setNote(note);
        acc.setPass(pass);
        acc.setHint(hint);
        acc.setUser(email);

        // -1 marks a value absent from the packet. For example, a packet with only a key and a
        // name leaves created, creator, the times and all three counters unset on the new account.
        if (created != -1)
            acc.setCreated(created);

        if (creator != -1)
            acc.setCreator(creator);

        if (passLastSet != -1)
            acc.setPwdSet(passLastSet);

        if (lastAttemptedLogin != -1)
            acc.setLastLogin(lastAttemptedLogin);

        if (tries != -1)
            acc.setRetCount(tries);

        if (hintUsed != -1)
            acc.setHintRet(hintUsed);

        if (maxTries != -1)
            acc.setMaxRet(maxTries);

        // Without an open admin view the decoded account is discarded.
        if (mAdminView != null)
            mAdminView.updateAccount(acc);
    }

    /**
     * Registers a stock category the first time its bits key is seen; later updates for a known
     * key change nothing. When the Pyro_Managerstrings bundle has an entry stockCategory followed
     * by the key, that localized text replaces the server's name. A missing entry keeps the server
     * name.
     */
    private void handleCategoryUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = -1;
        String name = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_CATEGORY_BITS:
                    key = data.getInt();
                    break;

                case DATA_CATEGORY_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                // The record key is read and discarded; the category is identified by its bits
                // value instead.
                case DATA_KEY:
                    data.getInt();
                    break;

                default:
                    // With assertions enabled, an unknown field raises AssertionError here;
                    // otherwise it is logged and skipped by length.
                    assert false;
                    System.err.println("Unknown DATA in handleCategoryUpdate! ["+
                                    type +"] len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        assert (key != -1) && (name.length() > 0);
        if (StockCategory.Storage.getInstance().get(key) == null)
        {
            try
            {
                ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings",
                    Preferences.getUserLocale());
                name = bundle.getString("stockCategory" + key);
            }
            catch (MissingResourceException e) {}
            StockCategory.Storage.getInstance().add(name, key);
        }
    }

    /**
     * Applies a group's name, note and parent, or deletes the group when the deleted flag is 1.
     * The packet is ignored until the contacts store exists. A group not already in the store is
     * not created here. A parent key of 0 attaches the group to the main contact group.
     */
    private void handleContactGroupUpdate(ByteBuffer packet, ByteBuffer data)
    {
        if (mContactsHandler == null)
            return;

        boolean erase = false;
        int key = -1, superKey = 0;
        String name = "", note = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_CONTACT_GROUPNAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_GROUPNOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_GROUPPARID:
                    superKey = data.getInt();
                    break;

                // Boolean fields arrive as a short where only 1 counts as true; every boolean
                // field read by these handlers follows that rule.
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                default:
                    System.err.println("Got unknown data in handleContactGroupUpdate. data = " +
                            type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if (!erase)
        {
            ContactGroupInterface group = mContactsHandler.
                    getContactGroup(key);
            if (group != null)
            {
                group.setName(name);
                group.setNote(note);
                if (superKey != 0)
                    group.setParent(mContactsHandler.getContactGroup(superKey));
                else
                    group.setParent(mContactsHandler.getMainContactGroup());
            }
        }
        else
            mContactsHandler.delContactGroup(key);
    }

    /**
     * Adds or removes a contact's membership in a group; nothing happens until the contacts store
     * exists.
     */
    private void handleContactGroupRefUpdate(ByteBuffer packet, ByteBuffer data)
    {
        if (mContactsHandler == null)
            return;

        boolean erase = false;
        int group = 0, contact = 0;

        short type, len;

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                case DATA_KEY:
                    // Order decides meaning: the first DATA_KEY fills group, and every later one
                    // fills contact.
                    if (group == 0)
                        group = data.getInt();
                    else
                        contact = data.getInt();
                    break;
                    
                default:
                    System.err.println("Got unknown data in handleContactGroupRefUpdate. " +
                            "data = " + type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        ContactGroupInterface group1 = mContactsHandler.
                getContactGroup(group);

        if (!erase)
        {
            group1.addRef(mContactsHandler.getContact(contact));
        }
        else
        {
            group1.delRef(mContactsHandler.getContact(contact));
        }
    }
    
    /**
     * Updates or deletes one note of a contact. The owning contact must already be in the store,
     * otherwise the packet is ignored. A note the contact does not already have is not created.
     * The index is always applied, while subject and text are applied only when sent, since null
     * means absent. The store is told to update the contact in all remaining cases.
     */
    private void handleContactNoteUpdate(ByteBuffer packet, ByteBuffer data)
    {
        boolean erase = false;
        int key = -1, contact = -1, latestIndex = -1;
        String subject = null, note = null;
        ContactInterface c;
        ContactNoteInterface n;

        if (mContactsHandler == null)
            return;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_CONTACT_NOTE_OWNER:
                    contact = data.getInt();
                    break;

                case DATA_CONTACT_NOTE_IDX:
                    latestIndex = data.getInt();
                    break;

                case DATA_CONTACT_NOTE_SUBJECT:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    subject = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_NOTE_CONTENTS:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                default:
                    System.err.println("Got unknown data in handleContactNoteUpdate. " +
                            "data = " + type +" len = " + len + ".");
                    
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        c = mContactsHandler.getContact(contact);
        if (c == null)
            return;

        if (!erase)
        {
            n = c.getNote(key);
            if (n != null)
            {
                if (!erase)
                {
                    n.setIndex(latestIndex);
                    if (subject != null)
                        n.setSubject(subject);
                    if (note != null)
                        n.setNote(note);
                }
                else
                    c.delNote(key);
            }
        }
        else
            c.delNote(key);

        mContactsHandler.update(c);
    }

    /**
     * Copies a full contact record onto an existing contact, or deletes it. Strings default to
     * empty, so a field missing from the packet clears the stored value. Pay days and ship days
     * default to 30. Each role (customer, employee, supplier) is filled in when its info key is
     * non-zero and switched off when that key is 0. A contact unknown to the store is ignored.
     */
    private void handleContactUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = -1, parentKey = 0, customerInfoId = 0,
                supplierInfoId = 0, employeeInfoId = 0, 
                customerNumber = 0, supplierNumber = 0, employeeNumber = 0,
                paydays = 30, employed = 0, shipDays = 30,
                changeCount = 0, nextOfKin = 0, nextOfKin2 = 0;

        short companyFlag = -1;

        double discount = 0;

        String name = "", surName = "", orgNr = "", vatNr = "", tel = "",
                mob = "", fax = "", email = "", www = "", address = "", region = "", 
                zipCode = "", city = "", address2 = "", region2 = "", zipCode2 = "", 
                city2 = "", nick = "", title = "", tel2 = "",
                iban = "", bic = "";

        boolean erase = false;

        if (mContactsHandler == null)
            return;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_CONTACT_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_SURNAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    surName = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_NICKNAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    nick = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                // The company flag starts at -1, so setCompany below gets true only for an
                // explicit 1.
                case DATA_CONTACT_COMPANY:
                    companyFlag = data.getShort();
                    break;

                case DATA_CONTACT_COMPANYTITLE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    title = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_ORGNR:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    orgNr = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_VATNR:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    vatNr = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_PARENT:
                    parentKey = data.getInt();
                    break;

                // The location reference is read to keep the field alignment and is not used.
                case DATA_CONTACT_LOCATION:
                    data.getInt();
                    break;

                case DATA_CONTACT_ADDRESS:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    address = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_REGION:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    region = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_ZIP:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    zipCode = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_CITY:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    city = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_ADDRESS2:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    address2 = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_REGION2:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    region2 = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_ZIP2:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    zipCode2 = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_CITY2:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    city2 = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_TEL:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    tel = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_TEL2:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    tel2 = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_MOB:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    mob = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_FAX:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    fax = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_EMAIL:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    email = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_WWW:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    www = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_CUSTREF:
                    customerInfoId = data.getInt();
                    break;

                case DATA_CONTACT_CUST_NUM:
                    customerNumber = data.getInt();
                    break;

                case DATA_CONTACT_CUST_PAYDAYS:
                    paydays = data.getInt();
                    break;

                // Discount arrives in hundredths, as an int when len is 4 and as a short
                // otherwise: 1250 becomes 12.5.
                case DATA_CONTACT_CUST_DISCOUNT:
                    if (len == 4)
                        discount = ((double)data.getInt()) / 100;
                    else
                        discount = ((double)data.getShort()) / 100;
                    break;

                case DATA_CONTACT_SUPPREF:
                    supplierInfoId = data.getInt();
                    break;

                case DATA_CONTACT_SUPP_NUM:
                    supplierNumber = data.getInt();
                    break;

                case DATA_CONTACT_SUPP_SHIPDAYS:
                    shipDays = data.getInt();
                    break;

                case DATA_CONTACT_STAFREF:
                    employeeInfoId = data.getInt();
                    break;

                case DATA_CONTACT_STAF_NUM:
                    employeeNumber = data.getInt();
                    break;

                case DATA_CONTACT_STAF_EMPLOYED:
                    employed = data.getInt();
                    break;

                case DATA_CONTACT_STAF_NOK:
                    nextOfKin = data.getInt();
                    break;

                case DATA_CONTACT_STAF_NOK2:
                    nextOfKin2 = data.getInt();
                    break;

                case DATA_CONTACT_SUPP_IBAN:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    iban = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_SUPP_BIC:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    bic = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CONTACT_CHCOUNT:
                    changeCount = data.getInt();
                    break;

                default:
                    System.err.println("Got unknown data in handleContactUpdate. data = " +
                            type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if (!erase)
        {
            ContactInterface c = mContactsHandler.getContact(key);
            if (c == null)
                return;

            c.setName(name);
            c.setSurName(surName);
            c.setNickName(nick);
            c.setCompany((companyFlag == 1));
            c.setCompanyTitle(title);
            c.setOrgNr(orgNr);
            c.setVATNr(vatNr);
            c.setTel(tel);
            c.setTel2(tel2);
            c.setMob(mob);
            c.setFax(fax);
            c.setEmail(email);
            c.setWWW(www);
            c.setAddress(address);
            c.setRegion(region);
            c.setZipCode(zipCode);
            c.setCity(city);
            c.setAddress2(address2);
            c.setRegion2(region2);
            c.setZipCode2(zipCode2);
            c.setCity2(city2);

            c.setChangeCount(changeCount);

            // Parent key 0 means no parent.
            if (parentKey != 0)
                c.setParent(mContactsHandler.getContact(parentKey));
            else
                c.setParent(null);

            if (customerInfoId != 0)
            {
                CustomerInfoInterface info = c.getCustomerInfo(customerInfoId);
                info.setKey(customerInfoId);
                info.setCustomerNumber(customerNumber);
                info.setDiscount(discount);
                info.setPaydays(paydays);
            }
            else
                c.setCustomer(false);

            if (employeeInfoId != 0)
            {
                EmployeeInfoInterface info = c.getEmployeeInfo(employeeInfoId);
                info.setKey(employeeInfoId);
                info.setEmployed(employed);
                info.setEmployeeNumber(employeeNumber);
                info.setNextOfKin(nextOfKin);
                info.setNextOfKin2(nextOfKin2);
            }
            else
                c.setEmployee(false);

            if (supplierInfoId != 0)
            {
                SupplierInfoInterface info = c.getSupplierInfo(supplierInfoId);
                info.setKey(supplierInfoId);
                info.setBIC(bic);
                info.setIBAN(iban);
                info.setShipDays(shipDays);
                info.setSupplierNumber(supplierNumber);
            }
            else
                c.setSupplier(false);

            mContactsHandler.update(c);
        }
        else
            mContactsHandler.delContact(key);
    }

    /**
     * Rebuilds an event from the packet, including its expense and staff lists, or deletes it.
     * Expense and staff entries are streamed: an expense or staff id field starts a new object,
     * and the fields after it apply to that object until the next id. Each finished object is
     * appended to its list, and the last ones are appended after the loop. The lists then replace
     * the event's lists completely. Nothing happens until the events store exists.
     */
    private void handleEventUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0, date_start = 0, time_start = 0, date_end = 0, 
                time_end = 235959, stype = 0, loc = 0;

        float budget = 0, fworksBudget = 0, staffBudget = 0;
        short sflag = -1;

        String name = "", note = "";
        boolean allday_flag = false, erase = false;

        if (mEventsHandler == null)
            return;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        int expenseId = 0;
        EventExpenseInterface e = null;
        ArrayList expenses = new ArrayList(10);

        int staffId = 0;
        EventStaffInterface s = null;
        ArrayList staff = new ArrayList(5);

        boolean startFound = false;
        // Expense and staff objects are made by the events store, which ties them to the event key
        // read so far, so DATA_KEY must come before them.
        EventsHandlerInterface handler = getEventsHandler();

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                case DATA_EVENT_ALLDAY:
                    allday_flag = (data.getShort() == 1);
                    break;

                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_EVENT_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_EVENT_STATUS:
                    sflag = data.getShort();
                    break;

                case DATA_EVENT_NOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_EVENT_BUDGET:
                    budget = data.getFloat();
                    break;

                case DATA_EVENT_STAFFBUDGET:
                    staffBudget = data.getFloat();
                    break;

                case DATA_EVENT_FWKSBUDGET:
                    fworksBudget = data.getFloat();
                    break;

                case DATA_LOCATION:
                    loc = data.getInt();
                    break;

                case DATA_EVENT_TYPE:
                    stype = data.getInt();
                    break;

                // The first DATA_DATETIME is the start and any later one the end. With len 8 a
                // time int follows the date. With len 4 only the date comes, and the time keeps
                // its default: 0 for the start, 235959 for the end.
                case DATA_DATETIME:
                    if (!startFound)
                    {
                        startFound = true;

                        date_start = data.getInt();

                        if (len == 8)
                            time_start = data.getInt();
                    }
                    else
                    {
                        date_end = data.getInt();

                        if (len == 8)
                            time_end = data.getInt();
                    }
                    break;

                case DATA_EVENT_EXPENSE:
                    expenseId = data.getInt();

                    if (e != null)
                        expenses.add(e);

                    // Starting a new expense pushes the previous one, so a packet with three
                    // expense ids yields three list entries once the last is pushed after the
                    // loop.
                    e = handler.createExpenseObject(expenseId, key);
                    break;

                case DATA_EVENT_EXPENSENAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    e.setName(utf8.decode(data).toString());
                    data.limit(lim);
                }
                break;

                case DATA_EVENT_EXPENSEAMT:
                {
                    float cost = data.getFloat();
                    if (e != null)
                        e.setAmount(cost);
                }
                break;

                case DATA_EVENT_EXPENSEPRICE:
                {
                    float cost = data.getFloat();
                    if (e != null)
                        e.setPrice(cost);
                }
                break;

                case DATA_EVENT_EXPENSENOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    e.setNote(utf8.decode(data).toString());
                    data.limit(lim);
                }
                break;

                case DATA_EVENT_EXPENSEINCLUDED:
                {
                    boolean included = data.getShort() == 1;
                    if (e != null)
                        e.setIncluded(included);
                }
                break;

                case DATA_EVENT_STAFF:
                    staffId = data.getInt();

                    if (s != null)
                        staff.add(s);

                    s = handler.createStaffObject(staffId, key);
                    break;

                case DATA_EVENT_STAFFCONTACT:
                    // The staff contact is looked up with the second argument true, so it goes
                    // through the contacts getter, which creates that store if needed.
                    s.setContact(getContactsHandler().
                            getContact(data.getInt(), true));
                    break;

                case DATA_EVENT_STAFFINCHARGE:
                    s.setInCharge((data.getShort() == 1));
                    break;

                // Amounts below 0.01, negatives included, are stored as 0.
                case DATA_EVENT_STAFFREMUN:
                {
                    float val = data.getFloat();
                    if (val < 0.01)
                        val = 0;
                    if (s != null)
                        s.setRemuneration(val);
                }
                break;

                case DATA_EVENT_STAFFALLOWANCE:
                {
                    float val = data.getFloat();
                    if (val < 0.01)
                        val = 0;
                    if (s != null)
                        s.setAllowance(val);
                }
                break;

                case DATA_EVENT_STAFFNOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    s.setNote(utf8.decode(data).toString());
                    data.limit(lim);
                }
                break;

                default:
                    System.out.println("Unknown data in event update! " + type +
                            " [" + len +  "]");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if (e != null)
            expenses.add(e);

        if (s != null)
            staff.add(s);

        // The event is fetched with the second argument true; if the store still returns null, the
        // packet is dropped.
        EventInterface event = handler.get(key, true);
        if (event == null)
            return;

        if (!erase)
        {
            event.setName(name);

            LocationInterface l = null;
            if (loc != 0)
                l = getLocationsHandler().get(loc);

            event.setLocation(l);
            event.setStatus(sflag);

            event.setType(handler.getEventType(stype));

            TimeZone zone = TimeZone.getDefault();

            // PMTime.convert joins a date int and a time int into milliseconds for setDuration.
            long start = PMTime.convert(date_start, time_start);
            long end = PMTime.convert(date_end, time_end);

            event.setDuration(start, end);
            event.setAllDay(allday_flag);
            event.setBudget(budget);
            event.setFireworksBudget(fworksBudget);
            event.setStaffBudget(staffBudget);
            event.setNote(note);
            event.getExpenses().clear();
            event.getExpenses().addAll(expenses);
            event.getStaff().clear();
            event.getStaff().addAll(staff);

            handler.update(event);
        }
        else
            handler.delete(key);
    }

    /**
     * Hands the key and name to the events store's getEventType with the third argument true; all
     * other fields are skipped by length. Nothing happens until the events store exists.
     */
    private void handleEventTypeUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0;
        String name = "";

        if (mEventsHandler == null)
            return;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_EVENT_TYPENAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        EventsHandlerInterface handler = getEventsHandler();

        handler.getEventType(key, name, true);
    }

    /**
     * Creates or updates one ignition in a loaded firework. The first DATA_KEY is the firework id
     * and the second the ignition key, and both are required. A non-zero master key makes a
     * chained ignition; otherwise a plain one is built. The received time matters only on
     * creation. For an existing ignition, only notes, angle, prefire flag, position, pod and rack
     * are refreshed. A new ignition is added to the firework last, after all its settings.
     */
    private void handleFireworkIgnUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int fworkId = -1, key = -1, ignKey = 0, effRefId = 0, posKey = -1,
                podKey = 0, rackKey = 0;
        short rackSlot = 0, podSlot = 0;

        int upKey = 0, upDelay = 0, time = 0;
        short ignoresPref = 0, pitch = 0;

        String note = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (fworkId == -1)
                        fworkId = data.getInt();
                    else
                        key = data.getInt();
                    break;

                case DATA_FWKIGN_EFFECT:
                    effRefId = data.getInt();
                    break;

                case DATA_FWKIGN_NOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FWKIGN_TIME:
                    time = data.getInt();
                    break;

                case DATA_FWKIGN_POSITION:
                    posKey = data.getInt();
                    break;

                case DATA_FWKIGN_POD:
                    podKey = data.getInt();
                    break;

                case DATA_FWKIGN_PODIDX:
                    podSlot = data.getShort();
                    break;

                case DATA_FWKIGN_MASTER:
                    upKey = data.getInt();
                    break;

                case DATA_FWKIGN_PARENT:
                    ignKey = data.getInt();
                    break;

                case DATA_FWKIGN_CHAINDELAY:
                    upDelay = data.getInt();
                    break;

                case DATA_FWKIGN_XANGLE:
                    pitch = data.getShort();
                    break;

                case DATA_FWKIGN_PFIGNORE:
                    ignoresPref = data.getShort();
                    break;

                case DATA_FWKIGN_RACK:
                    rackKey = data.getInt();
                    break;

                case DATA_FWKIGN_RACKIDX:
                    rackSlot = data.getShort();
                    break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if ((fworkId == -1) || (key == -1))
            return;

        FireworkInterface fw = getFireworksHandler().getFirework(fworkId);
        StockEffect effect = null;
        if (effRefId != 0)
            effect = getStock().getEffect(effRefId);

        if (fw != null)
        {
            FireworkIgnition ign = fw.getIgnition(key);
            FireworkChainedIgnition parent = null;
            FireworkPod pod = null;

            FireworkPosition pos = fw.getPos(posKey);
            boolean create = false;

            // For chained ignitions the received time is relative to the
            // parent, so the original value is kept as the delay.
            int absTime = time;

            if (ign == null)
            {
                create = true;

                if (upKey != 0)
                {
                    if ((ignKey != 0) && (ignKey != key))
                    {
                        // The parent must already be in the firework. If it is not, the error is
                        // logged and the child is built with the unadjusted time and no parent.
                        parent = (FireworkChainedIgnition)fw.getIgnition(ignKey);

                        if (parent == null)
                        {
                            System.err.println("\"" + fw.getName() + "\" : " +
                                    "Parent ignition " + ignKey + " has not " +
                                    "been received prior to child [" + key +
                                    "] update!");
                        }
                        else
                        {
                            // The time is not absolute, so we need to 
                            // recalculate it.
                            time += parent.getInTime();

                            // Example: a received time of 500 under a master parent with in-time
                            // 2000 and chain delay 100, with an effect prefire of 300, gives 500 +
                            // 2000 + 100 + 300 = 2900 as the absolute time, while 500 is kept as
                            // the delay.
                            if (parent.isMaster())
                                time += parent.getChainDelay();

                            if (effect != null)
                                time += effect.getPrefire();
                        }
                    }

                    FireworkChainedIgnition ign2 =
                            new FireworkChainedIgnition(key, fw, time, effect);

                    // A master key equal to the ignition's own key marks it as the head of a
                    // chain, and only then is a positive chain delay stored.
                    if (upKey == key)
                    {
                        if (upDelay > 0)
                            ign2.setChainDelay(upDelay);
                    }

                    if (parent != null)
                    {
                        ign2.setDelay(absTime);
                        parent.add(ign2);
                    }

                    ign = ign2;
                }
                else
                {
                    // Only exactly -1 is reset to 0; other negative times are kept.
                    if (time == -1)
                    {
                        System.err.println("\"" + fw.getName() + "\" : " +
                                "Resetting negative time in ignition " + key +
                                " to 0!");

                        time = 0;
                    }
                    ign = new FireworkIgnition(key, fw, time, effect);
                }
            }

            ign.setIgnoresPrefire((ignoresPref == 1));

            ign.setNote(note);
            ign.setPreferredAngle(pitch);

            // Position and pod are applied only to ignitions that are not chained.
            if (!ign.isChained())
            {
                if (pos != null)
                {
                    ign.setPos(pos);
                }
                else
                {
                    System.err.println("\"" + fw.getName() + "\" : " +
                            "Ignition " + key + " does not have a position! " +
                            "[" + posKey + "]");
                }

                if (podKey != 0)
                {
                    // The pod is looked up and reassigned only when its key changed, so an update
                    // carrying the same pod key keeps the current assignment and slot.
                    if ((pos != null) &&
                            ((ign.getPod() == null) || (ign.getPod().getKey() != podKey)))
                    {
                        pod = pos.getPod(podKey);
                        ign.setPod(pod, podSlot);
                    }
                }
                else
                    ign.setPod(null);
            }

            // The rack is looked up in the ignition's position; a missing position or rack logs an
            // error and leaves the current rack. Rack key 0 clears it.
            if (rackKey != 0)
            {
                FireworkRack rack = (pos != null) ? pos.getRack(rackKey) : null;
                if (rack != null)
                    ign.setRack(rack, rackSlot);
                else
                    System.err.println("\"" + fw.getName() + "\" : " +
                            "FireworkRack " + rackKey + " was not present " +
                            "in position " + pos + "!");
            }
            else
                ign.setRack(null);

            if (create)
                fw.addIgnition(ign);
        }
    }

    /**
     * Creates or updates a pod in a position of a loaded firework. The first DATA_KEY is the
     * firework id and the second the pod key. Pod types are looked up by type key together with
     * the firework's firing panel key. A firework without a panel type, or an unknown pair,
     * therefore drops the update with a message. An existing pod whose type key differs gets the
     * new type before its other fields are set.
     */
    private void handleFireworkPodUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int fworkId = -1, key = -1, typeKey = 0, baseChan = 0, posKey = -1, 
                sizeX = 0, sizeY = 0, sizeZ = 0;

        short baseOutlet = 0, rotation = 0;
        boolean lockedPod = false;

        String notes = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (fworkId == -1)
                        fworkId = data.getInt();
                    else
                        key = data.getInt();
                    break;

                case DATA_FWKPOD_TYPE:
                    typeKey = data.getInt();
                    break;

                case DATA_FWKPOD_CHANNEL:
                    baseChan = data.getInt();
                    break;

                case DATA_FWKPOD_BASEOUTLET:
                    baseOutlet = data.getShort();
                    break;

                case DATA_FWKPOD_NOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    notes = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FWKPOD_POSITION:
                    posKey = data.getInt();
                    break;

                case DATA_FWKPOD_XPOS:
                    sizeX = data.getInt();
                    break;

                case DATA_FWKPOD_YPOS:
                    sizeY = data.getInt();
                    break;

                case DATA_FWKPOD_ZPOS:
                    sizeZ = data.getInt();
                    break;

                case DATA_FWKPOD_ROTATION:
                    rotation = data.getShort();
                    break;

                case DATA_FWKPOD_LOCKED:
                    lockedPod = (data.getShort() == 1);
                    break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if ((fworkId == -1) || (posKey == -1))
            return;

        FireworkInterface fw = getFireworksHandler().getFirework(fworkId);
        FireworkPod pod = null;

        if (fw != null)
        {
            FireworkPosition pos = fw.getPos(posKey);

            if (fw.getFiringPanelType() == null)
            {
                System.err.println("Got pod update for firework with no " +
                        "assigned firing panel!");
                return;
            }

            // The panel key comes from the firework, not from the packet, so the pod type must
            // belong to the panel that firework uses.
            int panelKey = fw.getFiringPanelType().getKey();

            PodType type1 =
                    getEquipmentHandler().getPodType(typeKey, panelKey);
            if (type1 == null)
            {
                System.err.println("Got pod update with unknown pod type " + typeKey +
                        " (panel = " + panelKey + ")!");
                return;
            }

            if (pos != null)
            {
                // A new pod is created inside the position with the resolved type; all fields
                // below are then applied to new and existing pods alike.
                pod = pos.getPod(key);
                if (pod == null)
                    pod = pos.addPod(key, type1);
                else
                {
                    if (pod.getTypeKey() != typeKey)
                        pod.setType(type1);
                }

                pod.setBaseOutlet(baseOutlet);
                pod.setChan(baseChan);
                pod.setNotes(notes);
                pod.setXPos(sizeX);
                pod.setYPos(sizeY);
                pod.setZPos(sizeZ);
                pod.setRotation(rotation);
                pod.setLocked(lockedPod);
            }
            else
            {
                System.err.println("Got pod update for non existing" +
                        " position " + posKey + " in firework " + fworkId +
                        " \"" + fw.getName() + "\"!");
            }
        }
    }

    /**
     * Creates a position in a loaded firework when its key is new, then sets its name,
     * abbreviation, and channel and rack ranges. The first DATA_KEY is the firework id, the second
     * the position key, and both are required.
     */
    private void handleFireworkPosUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int fworkId = -1, key = -1, maxPods = 0, baseChan = 0,
                baseRack = 0, maxNumRacks = 0;
        String name = "", abbr = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (fworkId == -1)
                        fworkId = data.getInt();
                    else
                        key = data.getInt();
                    break;

                case DATA_FWKPOS_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FWKPOS_ABBR:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    abbr = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FWKPOS_NUMCHANS:
                    maxPods = data.getInt();
                    break;

                case DATA_FWKPOS_BASECHAN:
                    baseChan = data.getInt();
                    break;

                case DATA_FWKPOS_NUMRACKS:
                    maxNumRacks = data.getInt();
                    break;

                case DATA_FWKPOS_BASERACK:
                    baseRack = data.getInt();
                    break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if ((fworkId == -1) || (key == -1))
            return;

        FireworkInterface fw = getFireworksHandler().getFirework(fworkId);

        if (fw != null)
        {
            FireworkPosition pos = fw.getPos(key);
            if (pos == null)
                pos = fw.addPos(key);

            pos.setName(name);
            pos.setAbbrevation(abbr);
            pos.setBaseChan(baseChan);
            pos.setMaxNumPods(maxPods);

            // A rack count of 0 is stored as 1, so every position allows at least one rack.
            if (maxNumRacks == 0)
                maxNumRacks = 1;
            
            pos.setBaseRack(baseRack);
            pos.setMaxNumRacks(maxNumRacks);
        }
    }

    /**
     * Creates or updates a rack in a firework position, with the same key order as pods: firework
     * id first, then rack key. Rack types are looked up by type key alone, and an unknown type
     * drops the update. An existing rack keeps its type; only its id, notes, placement, rotation,
     * tilt and lock are refreshed.
     */
    private void handleFireworkRackUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int fworkId = -1, key = -1, typeKey = 0, id = 0, posKey = -1,
                sizeX = 0, sizeY = 0, sizeZ = 0;
        short rotation = 0;
        double tiltAngle = 0.0;
        
        boolean lockedRack = false;

        String notes = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (fworkId == -1)
                        fworkId = data.getInt();
                    else
                        key = data.getInt();
                    break;

                case DATA_FWKRACK_TYPE:
                    typeKey = data.getInt();
                    break;

                case DATA_FWKRACK_ID:
                    id = data.getInt();
                    break;

                case DATA_FWKRACK_NOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    notes = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FWKRACK_POS:
                    posKey = data.getInt();
                    break;

                case DATA_FWKRACK_XPOS:
                    sizeX = data.getInt();
                    break;

                case DATA_FWKRACK_YPOS:
                    sizeY = data.getInt();
                    break;

                case DATA_FWKRACK_ZPOS:
                    sizeZ = data.getInt();
                    break;

                case DATA_FWKRACK_ROTATION:
                    rotation = data.getShort();
                    break;

                case DATA_FWKRACK_ANGLE:
                    // Tilt arrives in hundredths: 4500 becomes 45.0.
                    tiltAngle = ((double)data.getShort()) / 100;
                    break;

                case DATA_FWKRACK_LOCKED:
                    lockedRack = (data.getShort() == 1);
                    break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        if ((fworkId == -1) || (posKey == -1))
            return;

        FireworkInterface fw = getFireworksHandler().getFirework(fworkId);

        if (fw != null)
        {
            FireworkPosition pos = fw.getPos(posKey);

            RackType type1 =
                    getEquipmentHandler().getRackType(typeKey);
            if (type1 == null)
            {
                System.err.println("Got firework rack update with unknown rack" +
                        " type " + typeKey + "!");
                return;
            }

            if (pos != null)
            {
                FireworkRack rack = pos.getRack(key);

                if (rack == null)
                    rack = pos.addRack(key, type1);

                rack.setID(id);
                rack.setNotes(notes);
                rack.setXPos(sizeX);
                rack.setYPos(sizeY);
                rack.setZPos(sizeZ);
                rack.setRotation(rotation);
                rack.setTiltAngle(tiltAngle);
                rack.setLocked(lockedRack);
            }
            else
            {
                System.err.println("Got firework rack update for non existing" +
                        " position " + posKey + " in firework " + fworkId +
                        " \"" + fw.getName() + "\"!");
            }
        }
    }

    /**
     * Applies a firework header record and hands the result to whoever asked. The task from the
     * header's sequence field decides the caller. An open request opens the firework for the
     * stored ignition count. A list or info request only passes it on. An unsolicited update
     * refreshes the browser. A firework marked deleted is removed from the store if present.
     * Fields left at their sentinels (null, -1, 0) were not sent and keep their values.
     */
    private void handleFireworkUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int creator = -1, deletedWhen = -1, 
                deletedBy = 0, lastModified = -1, created = -1,
                typeKey = 0, numStoredIgnitions = 0,
                estimatedPrice = -1, scheduleLength = 0;
        short flag = 0;

        String name = null, notes = null;

        int fworkId = -1;
        boolean ROFlag = false;
        TaskInterface task =
                mTaskHandler.get(this, packet.getInt(4));

        FireworkRequestor requestor = null;
        FireworkInterface fw = null;

        boolean receivedByRequest = false;

        // Only an open request sets receivedByRequest; its requestor is used only when the task
        // data is a FireworkRequestor.
        if ((task != null) && (task.getType() == CHDR_OPENFIREWORK))
        {
            receivedByRequest = true;

            if (task.getData() instanceof FireworkRequestor)
                requestor = (FireworkRequestor)task.getData();
        }
        else if ((task != null) && (task.getType() == CHDR_GETFIREWORKS))
        {
            // For list requests, the task data must be a fireworks store, and it is then used as
            // the requestor; any other data drops the whole packet.
            if (!(task.getData() instanceof FireworksHandlerInterface))
                return;

            requestor = (FireworkRequestor)task.getData();
        }
        else if (task != null && task.getType() == CHDR_GETFIREWORKINFO)
        {
            if( task.getData() instanceof FireworkRequestor )
            {
                requestor = (FireworkRequestor) task.getData();
            }
        }

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_FIREWORK_READONLY:
                    ROFlag = (data.getShort() == 1);
                    break;

                case DATA_FIREWORK_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FIREWORK_NOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    notes = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_FIREWORK_TYPE:
                case DATA_FIREWORK_GROUP:
                case DATA_FIREWORK_ATTRIB:
                    data.getInt();
                    break;

                case DATA_FIREWORK_NEMESIS:
                    deletedBy = data.getInt();
                    break;

                case DATA_KEY:
                    fworkId = data.getInt();
                    break;

                case DATA_FIREWORK_PANELTYPE:
                    typeKey = data.getInt();
                    break;

                case DATA_FIREWORK_NUMIGNITIONS:
                    numStoredIgnitions = data.getInt();
                    break;

                case DATA_FIREWORK_DURATION:
                    scheduleLength = data.getInt();
                    break;

                case DATA_FIREWORK_CURPRICE:
                    // The price arrives in hundredths, and integer division drops the fraction:
                    // 12345 becomes 123. Only results above 0 are applied below.
                    estimatedPrice = data.getInt() / 100;
                    break;

                case DATA_FIREWORK_PFIGNORE:
                    flag = data.getShort();
                    break;

                case DATA_FIREWORK_CREATED:
                    created = data.getInt();
                    break;

                case DATA_FIREWORK_MODIFIED:
                    lastModified = data.getInt();
                    break;

                case DATA_FIREWORK_DELETED:
                    deletedWhen = data.getInt();
                    break;

                case DATA_FIREWORK_OWNER:
                    creator = data.getInt();
                    break;

                default:
                    assert false;
                    System.err.println("Unknown DATA in handleFireworkUpdate! ["+
                                    type +"] len = " + len + ".");
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        // A deleted firework already in the store is removed and the browser refreshed. The object
        // still gets the fields below, including its deleted state, and still reaches a requestor.
        if (getFireworksHandler() != null)
        {
            fw = getFireworksHandler().getFirework(fworkId);

            if ((deletedWhen != -1) && (fw != null)) 
            {
                getFireworksHandler().remove(fworkId);
                if (getFireworksHandler().isBrowserVisible())
                    getFireworksHandler().getBrowser().refresh();
            }
        }

        // An unknown id yields a new Firework with the prefire-ignore flag from the packet; this
        // method does not add it to the store, it only passes it to the requestor.
        if (fw == null)
            fw = new Firework(fworkId, (flag == 1));

        if (receivedByRequest)
        {
            fw.open(numStoredIgnitions);
        }

        // Read-only is lifted before the fields are set and raised again only after them, so the
        // setters run on a firework not marked read-only.
        if (!ROFlag && fw.isReadOnly())
            fw.setReadOnly(false);

        if (name != null)
            fw.setName(name);

        if (notes != null)
            fw.setNotes(notes);

        if (creator != -1)
            fw.setOwner(creator);

        if (created != -1)
            fw.setCreated(created);

        if (lastModified != -1)
            fw.setWhenModified(lastModified);

        if (deletedWhen != -1)
            fw.setDeleted(deletedWhen, deletedBy);

        if (scheduleLength != 0)
            fw.setSavedDuration(scheduleLength);

        if (estimatedPrice > 0)
            fw.setEstimatedPrice(estimatedPrice);

        // Panel type 0 clears it. Otherwise the type is replaced only when the key changed and the
        // equipment store knows that type.
        if (typeKey != 0)
        {
            if ((fw.getFiringPanelType() == null) ||
                    (fw.getFiringPanelType().getKey() != typeKey))
            {
                EquipmentHandlerInterface handler = getEquipmentHandler();
                FiringPanelType type1 = handler.getFiringPanelType(typeKey);
                if (type1 != null)
                    fw.setFiringPanelType(type1);
            }
        }
        else
            fw.setFiringPanelType(null);

        // The stored ignition count is applied every time, with 0 when the field was absent.
        fw.setNumSavedIgnitions(numStoredIgnitions);

        if (ROFlag && !fw.isReadOnly())
            fw.setReadOnly(true);

        if ((task == null) && (getFireworksHandler() != null) &&
                getFireworksHandler().isBrowserVisible())
            getFireworksHandler().getBrowser().refresh();

        if (requestor != null)
        {
            requestor.receiveFirework(fw);
        }
    }

    /**
     * Replaces an entity's key with a new one in the matching store. DATA_KEY fields fill id, key
     * and newkey in that order, each slot taken while it is still 0. For ignitions, racks, pods
     * and positions, the id names the owning firework, and an unknown firework is ignored. Changes
     * to a firework, contact, group, location or event use only key and newkey. Unknown entity
     * types are ignored.
     */
    private void handleIDChange(ByteBuffer packet, ByteBuffer data)
    {
        short type, len;

        int entity = 0, id = 0, key = 0, newkey = 0;

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_IDCHANGE_TYPE:
                    entity = data.getInt();
                    break;

                case DATA_KEY:
                    if (id == 0)
                        id = data.getInt();
                    else if (key == 0)
                        key = data.getInt();
                    else if (newkey == 0)
                        newkey = data.getInt();
                    break;

                default:
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        FireworkInterface fw;

        switch (entity)
        {
            case IDCHANGE_FWKIGN:
                assert id != 0;
                fw = getFireworksHandler().getFirework(id);
                if (fw != null)
                    fw.changeIgnitionKey(key, newkey);
                break;

            case IDCHANGE_FWKRACK:
                fw = getFireworksHandler().getFirework(id);
                if (fw != null)
                    fw.changeRackKey(key, newkey);
                break;

            case IDCHANGE_FWKPOD:
                assert id != 0;
                fw = getFireworksHandler().getFirework(id);
                if (fw != null)
                    fw.changePodKey(key, newkey);
                break;

            case IDCHANGE_FWKPOS:
                assert id != 0;
                fw = getFireworksHandler().getFirework(id);
                if (fw != null)
                    fw.changePositionKey(key, newkey);
                break;

            case IDCHANGE_FIREWORK:
                getFireworksHandler().changeFireworkKey(key, newkey);
                break;

            case IDCHANGE_CONTACT:
                getContactsHandler().changeContactKey(key, newkey);
                break;

            case IDCHANGE_CONTACTGRP:
                getContactsHandler().changeGroupKey(key, newkey);
                break;

            case IDCHANGE_LOCATION:
                getLocationsHandler().changeLocationKey(key, newkey);
                break;

            case IDCHANGE_EVENT:
                getEventsHandler().changeEventKey(key, newkey);
                break;

            default:
                break;
        }
    }

    /**
     * Updates or removes a location. The store lookup's second argument is true only when not
     * deleting, so a delete for an unknown key does nothing. A deleted location is first detached
     * from its parent and then removed. A parent key of 0 leaves the current parent unchanged.
     * Nothing happens until the locations store exists.
     */
    private void handleLocationUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0, group = 0;
        String name = "", note = "";
        boolean erase = false, dontCalculateRoute = false;

        Charset utf8 = null;
        short type, len;

        if (mLocationsHandler == null)
            return;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e) {}

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_LOC_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_LOC_NOTE:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    note = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_LOC_PARENT:
                    group = data.getInt();
                    break;

                case DATA_LOC_HIDEINPATHS:
                    dontCalculateRoute = (data.getShort() == 1);
                    break;

                default:
                    System.err.println("Got unknown data in handleLocationUpdate. " +
                            "data = " + type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        LocationInterface l = getLocationsHandler().get(key, erase == false );

        if (erase == false )
        {
            if (l != null)
            {
                l.setName(name);
                l.setNote(note);

                if (group != 0)
                    l.setParent(getLocationsHandler().get(group, true));

                l.excludeFromPaths(dontCalculateRoute);
                getLocationsHandler().update(l);
            }
        }
        else
        {
            if( l != null )
            {
                l.setParent(null, true );
                getLocationsHandler().remove(l.getKey());
            }
        }
    }

    /**
     * Decrypts and parses one server log entry, then passes it to the open admin view. Decryption
     * works as in handleAccountUpdate, and without a HASP key the entry is dropped with a message.
     * Message parameters come as a count field that sizes the array, then one string field per
     * parameter, filled in arrival order.
     */
    private void handleLogEntry(ByteBuffer packet, ByteBuffer data)
    {
        int logTime = -1;
        int owner = -1;
        int severity = -1;
        int category = -1;
        int message = -1;
        int i = 0;
        String[] args = null;
        int key = -1;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // Authorization is required so let's get ready to decrypt
        HASPKey hkey = Pyro_Manager.getHASPKey();
        if (hkey == null)
        {
            System.err.println("Unable to decode log entry packet. "+
                    "No HASP key present!");
            return;
        }

        ByteBuffer dec = ByteBuffer.allocateDirect(data.limit());
        dec.put(data);
        dec.flip();
        hkey.decode(dec);

        data = dec;

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_LOGENTRY_USER:
                    owner = data.getInt();
                    break;

                case DATA_LOGENTRY_WHEN:
                    logTime = data.getInt();
                    break;

                case DATA_LOGENTRY_SEVERITY:
                    severity = data.getInt();
                    break;

                case DATA_LOGENTRY_CATEGORY:
                    category = data.getInt();
                    break;

                case DATA_LOGENTRY_MESSAGE:
                    message = data.getInt();
                    break;

                case DATA_LOGENTRY_PARAMCOUNT:
                    // The count is read as a short into len; a count of 0 or less leaves args
                    // null.
                    len = data.getShort();
                    if (len > 0)
                        args = new String[len];
                    break;

                case DATA_LOGENTRY_PARAM:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    args[i++] = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                default:
                    System.err.println("Got unknown data in handleLogEntry. data = " +
                            type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        ServerLogEntry e = new ServerLogEntry(key);

        e.setCategory(category);
        e.setSeverity(severity);
        e.setUser(owner);
        e.setLogTime(logTime);
        e.setMessage(message, args);

        if (mAdminView != null)
            mAdminView.handleLogEntry(e);
    }

    /**
     * Stores the server's state value for one month in the events store, unless the server
     * computed it under a different time zone offset. The month field is a yyyymmdd-style integer:
     * the last four digits 0612 give month index 6 - 1 = 5, zero-based, and the digits above them
     * give the year. Nothing happens until the events store exists.
     */
    private void handleMonthStateUpdate(ByteBuffer packet, ByteBuffer data)
    {
        if (mEventsHandler == null)
            return;

        int month = 0, state = 0, date_match = 0;

        short type, len;

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DATETIME:
                    month = data.getInt();
                    break;

                case DATA_TIMEOFFSET:
                    date_match = data.getInt();
                    break;

                case DATA_EVENT_STATUS:
                    state = data.getInt();
                    break;

                default:
                    System.err.println("Got unknown data in handleMonthStateUpdate. " +
                            "data = " + type +" len = " + len + ".");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        int year = month / 10000;
        int m = (month % 10000) / 100 - 1;

        TimeZone zone = TimeZone.getDefault();

        long msecs = PMTime.convert(month, 0);

        // The local zone's offset at that month, converted from milliseconds to seconds, is
        // compared with the offset the server sent. A mismatch asks for the same year and month
        // again, and a send failure is ignored.
        long verify_match = zone.getOffset(msecs) / 1000;

        // A different time zone offset means the state has to be requested
        // again.
        if (verify_match != date_match)
        {
            try
            {
                send(new PMPacketGetMonthState(year, m));
            }
            catch (Exception e) {}
        }
        else
            getEventsHandler().setMonthState(year, m, state);
    }

    /**
     * Looks up the firing panel type for the key with the second argument true and overwrites
     * every property from the packet. Fields missing from the packet reset to 0, false or empty
     * rather than keeping their values.
     */
    private void handlePanelTypeUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0, inlets = 0, outlets = 0, wght = 0, numChan = 0,
            basechan = 0, numaddrs = 0, baseaddr = 0, devices = 0, panelType = 0,
        usedFlags = 0, uid = 0;

        boolean dmx = false, fsk = false, smpte = false,
                radio = false, default_flag = false, used_flag = false;
        String name = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_PANELTYPE_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_PANELTYPE_INLETS:
                    inlets = data.getInt();
                    break;

                case DATA_PANELTYPE_OUTLETS:
                    outlets = data.getInt();
                    break;

                case DATA_PANELTYPE_RADIO:
                    radio = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_FSK:
                    fsk = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_DMX:
                    dmx = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_SMPTE:
                    smpte = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_FRAMESET:
                    devices = data.getInt();
                    break;

                case DATA_PANELTYPE_USED:
                    used_flag = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_DEFAULT:
                    default_flag = (data.getShort() == 1);
                    break;

                case DATA_PANELTYPE_CHANTYPE:
                    panelType = data.getInt();
                    break;

                case DATA_PANELTYPE_BASECHAN:
                    basechan = data.getInt();
                    break;

                case DATA_PANELTYPE_NUMCHANS:
                    numChan = data.getInt();
                    break;

                case DATA_PANELTYPE_ADDRTYPE:
                    usedFlags = data.getInt();
                    break;

                case DATA_PANELTYPE_BASEADDR:
                    baseaddr = data.getInt();
                    break;

                case DATA_PANELTYPE_NUMADDRS:
                    numaddrs = data.getInt();
                    break;

                case DATA_PANELTYPE_UID:
                    uid = data.getInt();
                    break;

                case DATA_PANELTYPE_WEIGHT:
                    wght = data.getInt();
                    break;

                default:
                    System.err.println("Unknown DATA " + type + " [" + len +
                            "] encountered in firing panel update packet.");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        FiringPanelType fpt = getEquipmentHandler().getFiringPanelType(key, true);
        if (fpt != null)
        {
            fpt.setDefault(default_flag);
            fpt.setHasRadio(radio);
            fpt.setName(name);
            fpt.setNumInlets(inlets);
            fpt.setNumOutlets(outlets);
            fpt.setSupportsDMX(dmx);
            fpt.setSupportsFSK(fsk);
            fpt.setSupportsSMPTE(smpte);
            fpt.setSupportedFrameSets(devices);
            fpt.setAddrTypes(panelType, usedFlags);
            fpt.setBaseAddr(baseaddr);
            fpt.setNumAddrs(numaddrs);
            fpt.setBaseChan(basechan);
            fpt.setNumChans(numChan);
            fpt.setUsed(used_flag);
            fpt.setWeight(wght);
            fpt.setUID(uid);
        }
    }

    /**
     * Accepts only a 12-byte payload. Its first 8 bytes are read as a millisecond time stamp and
     * subtracted from the current time; other sizes are ignored.
     */
    private void handlePing(ByteBuffer packet, ByteBuffer data)
    {
        long startstamp = 0, diff = 0;

        if (data.remaining() != 12)
            return;

        startstamp = data.getLong();

        diff = System.currentTimeMillis() - startstamp;
    }

    /**
     * Looks up the pod type for a type key and panel key pair, with the third argument true, and
     * overwrites its properties. The first DATA_KEY is the type key and the second the panel key.
     */
    private void handlePodTypeUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int type_key = 0, panel_key = 0, numChan = 0, basechan = 0, 
                numInlets = 0, numOutlets = 0, chantype = 0, weight = 0, 
                addrType = 0, numaddrs = 0, baseaddr = 0, sizeX = 0, 
                sizeY = 0, sizeZ = 0, uid = 0;

        short podsPerAddr = 0;
        boolean radio = false, uniqueChan = false;
        boolean default_flag = false, used_flag = false;
        String name = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (type_key == 0)
                        type_key = data.getInt();
                    else
                        panel_key = data.getInt();
                    break;

                case DATA_PODTYPE_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_PODTYPE_NUMCHANS:
                    numChan = data.getInt();
                    break;

                case DATA_PODTYPE_BASECHAN:
                    basechan = data.getInt();
                    break;

                case DATA_PODTYPE_INLETS:
                    numInlets = data.getInt();
                    break;

                case DATA_PODTYPE_OUTLETS:
                    numOutlets = data.getInt();
                    break;

                case DATA_PODTYPE_CHANTYPE:
                    chantype = data.getInt();
                    break;

                case DATA_PODTYPE_UNIQUECHAN:
                    uniqueChan = (data.getShort() == 1);
                    break;

                case DATA_PODTYPE_WEIGHT:
                    weight = data.getInt();
                    break;

                case DATA_PODTYPE_ADDRTYPE:
                    addrType = data.getInt();
                    break;

                case DATA_PODTYPE_NUMADDRS:
                    numaddrs = data.getInt();
                    break;

                case DATA_PODTYPE_APB:
                    podsPerAddr = data.getShort();
                    break;

                case DATA_PODTYPE_BASEADDR:
                    baseaddr = data.getInt();
                    break;

                case DATA_PODTYPE_RADIO:
                    radio = (data.getShort() == 1);
                    break;

                case DATA_PODTYPE_USED:
                    used_flag = (data.getShort() == 1);
                    break;

                case DATA_PODTYPE_DEFAULT:
                    default_flag = (data.getShort() == 1);
                    break;

                case DATA_PODTYPE_UID:
                    uid = data.getInt();
                    break;

                case DATA_PODTYPE_XSIZE:
                    sizeX = data.getInt();
                    break;

                case DATA_PODTYPE_YSIZE:
                    sizeY = data.getInt();
                    break;

                case DATA_PODTYPE_ZSIZE:
                    sizeZ = data.getInt();
                    break;

                default:
                    System.err.println("Unknown DATA " + type + " [" + len
                            + "] encountered in firing panel update packet.");

                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        EquipmentHandlerInterface handler = getEquipmentHandler();
        PodType pt = handler.getPodType(type_key, panel_key, true);

        if (pt != null)
        {
            // A non-zero uid is stored together with its panel type's uid, and only when that
            // panel type is known to the equipment store.
            if (uid != 0)
            {
                FiringPanelType fpt = handler.getFiringPanelType(panel_key);
                if (fpt != null)
                    pt.setUID(fpt.getUID(),  uid);
            }

            pt.setAddrType(addrType);
            pt.setBaseAddr(baseaddr);
            pt.setBaseChan(basechan);
            pt.setChanType(chantype);
            pt.setDefault(default_flag);
            pt.setHasRadio(radio);
            pt.setName(name);
            pt.setNumAddrs(numaddrs);
            pt.setNumAddrsPerBox(podsPerAddr);
            pt.setNumChans(numChan);
            pt.setNumInlets(numInlets);
            pt.setNumOutlets(numOutlets);
            pt.setPanelKey(panel_key);
            pt.setUniqueChannelRequired(uniqueChan);
            pt.setUsed(used_flag);
            pt.setWeight(weight);
            pt.setSizeX(sizeX);
            pt.setSizeY(sizeY);
            pt.setSizeZ(sizeZ);
        }
    }

    /**
     * Builds a rack type and its mortar layout. Mortar entries are streamed: each
     * DATA_RACKCONFIG_INDEX starts a mortar with the fields that follow it. The previous mortar is
     * stored when the next index or the end arrives. Without any index nothing is stored.
     * Afterwards the rack types of this type are re-sorted.
     */
    private void handleRackTypeUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = -1, type = -1, owner = 0;

        short sizeX = -1, sizeY = -1, sizeZ = -1;
        String name = "", notes = "";

        short type1, len;
        Charset utf8 = null;

        RackType item = null;
        
        short lastPattern = -1;
        int tempPosition = -1;
        short tempLength = 0, tempOffset = 0,
                tempCharge = -1, tempPreDrop = -1,
                tempPreEject = -1;
        
        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type1 = data.getShort();
        len = data.getShort();

        while (type1 != 0)
        {
            switch (type1)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_RACKTYPE_NAME:
                {
                    if (len > 0)
                    {
                        int lim = data.limit();
                        data.limit(data.position() + len);
                        name = utf8.decode(data).toString();
                        data.limit(lim);
                    }
                }
                break;

                case DATA_RACKTYPE_TYPE:
                    type = data.getInt();
                    break;

                case DATA_RACKTYPE_NOTES:
                {
                    if (len > 0)
                    {
                        int lim = data.limit();
                        data.limit(data.position() + len);
                        notes = utf8.decode(data).toString();
                        data.limit(lim);
                    }
                }
                break;

                case DATA_RACKTYPE_MORTARS:
                    owner = data.getInt();
                    break;

                case DATA_RACKTYPE_XSIZE:
                    sizeX = data.getShort();
                    break;

                case DATA_RACKTYPE_YSIZE:
                    sizeY = data.getShort();
                    break;

                case DATA_RACKTYPE_ZSIZE:
                    sizeZ = data.getShort();
                    break;

                case DATA_RACKCONFIG_INDEX:
                {
                    // The rack type is fetched at the first index with the key, type and owner
                    // read so far, so those fields must come before the mortar list.
                    if (item == null)
                        item = getEquipmentHandler().getRackType(key, type,
                                owner);

                    // A new mortar starts, so store the previous one
                    if (lastPattern != -1)
                    {
                        item.configureMortar(lastPattern, tempPosition,
                                tempLength, tempOffset, tempCharge, tempPreDrop,
                                tempPreEject);
                    }
                    
                    lastPattern = data.getShort();
                    // Each mortar starts from position -1 and zeros; the -1 initial values above
                    // are always replaced here before any mortar is stored.
                    tempPosition = -1;
                    tempOffset = tempLength = tempPreEject = 
                            tempPreDrop = tempCharge = 0;
                }
                break;
                
                case DATA_RACKCONFIG_SIZE:
                    tempPosition = data.getInt();
                    break;

                case DATA_RACKCONFIG_XANGLE:
                    tempLength = data.getShort();
                    break;

                case DATA_RACKCONFIG_YANGLE:
                    tempOffset = data.getShort();
                    break;

                case DATA_RACKCONFIG_XOFFSET:
                    tempCharge = data.getShort();
                    break;
                    
                case DATA_RACKCONFIG_YOFFSET:
                    tempPreDrop = data.getShort();
                    break;
                    
                case DATA_RACKCONFIG_ZOFFSET:
                    tempPreEject = data.getShort();
                    break;
                    
                default:
                    assert false;
                    System.err.println("Unknown DATA in handleRackTypeUpdate! ["+
                                    type1 +"] len = " + len + ".");
                    data.position(data.position() + len);
                    break;
            }

            type1 = data.getShort();
            len = data.getShort();
        }

        if (item != null)
        {      
            item.setName(name);
            item.setNotes(notes);
            item.setSizeX(sizeX);
            item.setSizeY(sizeY);
            item.setSizeZ(sizeZ);

            // The last mortar has no following index to flush it, so it is stored here.
            if (lastPattern != -1)
                item.configureMortar(lastPattern, tempPosition,
                        tempLength, tempOffset, tempCharge, tempPreDrop,
                        tempPreEject);
            
            getEquipmentHandler().sortRackType(type);
        }
    }

    /**
     * Completes login. The welcome packet's task is deleted, the server's name, notes, id, version
     * and build are read, and the id is checked to stay inside the home directory before it is
     * used as a directory name. The values are then stored and the server is remembered as the
     * last one used. An info file sinfo.bin is written in the server's directory, and the listener
     * is told the connection is established. Any failure is thrown unchecked, and the read loop
     * then reconnects.
     */
    private void handleServerWelcome(ByteBuffer packet, ByteBuffer data)
    {
        String name = "", notes = "", sid = "", build = null;
        short major = -1, minor = -1, revision = -1;
        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        mTaskHandler.delete(this, packet.getInt(4));
        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_SERVER_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_SERVER_NOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    notes = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_SERVER_UID:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    sid = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_SERVER_VERSION:
                    // The version is read only when the field is exactly three shorts, 6 bytes;
                    // otherwise the parts stay -1.
                    assert len == 6;
                    if (len == 6)
                    {
                        major = data.getShort();
                        minor = data.getShort();
                        revision = data.getShort();
                    }
                    break;

                case DATA_SERVER_FVERS:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    build = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                default:
                    assert false;
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        try
        {
            File homeDir = new File(Preferences.getHomeDirectory() +
                    File.separator);
            File serverDir = new File(Preferences.getHomeDirectory() +
                    File.separator + sid + File.separator);
            // Canonical paths resolve .. segments and links, so an id that would put the server
            // directory outside the home directory is rejected.
            if (!isInsideDirectory(homeDir, serverDir))
                throw new IOException("Invalid server id: " + sid);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        mServerName = name;
        mServerUID = sid;
        mServerNotes = notes;
        mMajor = major;
        mMinor = minor;
        mRevision = revision;
        mBUILD = build;

        // The last-server preference and the info file both key on the server UID, so they are
        // written only after the UID check passed.
        Preferences.getInstance().setLastServer(mServerUID);

        String metaPath = Preferences.getHomeDirectory() +
                File.separator + mServerUID + File.separator;
        File mPathFile = new File(metaPath);
        File infoFile = new File(metaPath, "sinfo.bin");

        try
        {
            FileOutputStream fos = null;
            FileChannel out = null;
            Charset utf8a = null;

            try
            {
                utf8a = Charset.forName( "UTF-8" );
            }
            catch (Exception e) {}

            // Make sure the directory exists
            if (!mPathFile.exists())
                mPathFile.mkdirs();

            fos = new FileOutputStream(infoFile);
            out = fos.getChannel();

            // The file holds one UTF-8 key=value line each for name, sid, addr, note and visit. An
            // empty server name is written as the default text. The address gets a :port suffix
            // only for a non-default port; port 2000, for example, gives the host name followed by
            // :2000.
            String servername = "Pyro Manager Server";
            if (mServerName.length() > 0)
                servername = mServerName;

            out.write(utf8a.encode("name=" + servername + "\n"));
            out.write(utf8a.encode("sid=" + mServerUID + "\n"));

            String address = mServer.getHostName();
            if( mServer.getPort() != DEFAULT_PORT )
                    address = address + ":" + mServer.getPort();

            out.write(utf8a.encode("addr=" + address + "\n"));
            out.write(utf8a.encode("note=" + mServerNotes + "\n"));
            out.write(utf8a.encode("visit=" + mVisit + "\n"));

            fos.close();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        mConnectionListener.connectionEstablished(this);
    }

    /**
     * Compares canonical paths. The prefix always ends in a separator, so a sibling whose name
     * merely starts with the base name does not pass; the base itself counts as inside. Resolving
     * the paths can throw IOException.
     */
    private static boolean isInsideDirectory(File base, File file)
            throws IOException
    {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath :
                basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Rebuilds a stock chain from a flat list of items and merges it into the stock. The first
     * DATA_KEY is the chain key, and each later DATA_KEY starts an item whose effect, parent key
     * and delay follow it. The first item becomes the root; each other item is attached under the
     * item with its parent key, and is dropped when that parent is not found. Nothing happens
     * until the stock exists.
     */
    private void handleStockChainUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0, parentKey = 0, rootKey = 0;
        int delay = 0, prefire = 0;
        FireworkChainedIgnition ign = null, root = null, ign2 = null;
        StockEffect effect = null;

        short type, len;
        Charset utf8 = null;

        if (mStock == null)
            return;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    if (rootKey != 0)
                    {
                        // A new ignition starts, so store the previous one
                        if (key != 0)
                        {
                            ign2 = new FireworkChainedIgnition(key, null,
                                    prefire, effect);

                            if (root == null)
                            {
                                // The root's time is its own prefire, and a non-zero delay becomes
                                // its chain delay instead of a time offset.
                                root = ign2;
                                if (delay != 0)
                                    root.setChainDelay(delay);
                            }
                            else if (parentKey != 0)
                            {
                                ign = root.getChildFromKey(parentKey);
                                if (ign != null)
                                {
                                    // A child's time is parent in-time + parent chain delay + own
                                    // prefire + own delay. For example, parent in-time 1000, chain
                                    // delay 200, prefire 300 and delay 50 give 1550, and 50 is
                                    // kept as its delay.
                                    ign2.setTime(ign.getInTime() +
                                            ign.getChainDelay() + prefire + delay);
                                    ign2.setDelay(delay);
                                    ign.add(ign2);
                                }
                            }
                        }

                        // Delay, prefire and parent reset for the next item, but the effect does
                        // not, so an item without an effect field keeps the previous item's
                        // effect.
                        delay = 0;
                        prefire = 0;
                        parentKey = 0;
                        key = data.getInt();
                    }
                    else
                        rootKey = data.getInt();
                    break;

                // The prefire comes from the effect when the stock knows it; otherwise it stays 0
                // for this item.
                case DATA_STOCK_CHAINITEMFX:
                {
                    int refId = data.getInt();
                    effect = mStock.getEffect(refId);
                    if (effect != null)
                        prefire = effect.getPrefire();
                }
                break;

                // Chain name and notes are decoded only to step over them; their text is not used.
                case DATA_STOCK_CHAINNAME:
                case DATA_STOCK_CHAINNOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    utf8.decode(data);
                    data.limit(lim);
                }
                break;

                case DATA_STOCK_CHAINCHCOUNT:
                    data.getInt();
                    break;

                case DATA_STOCK_CHAINITEMPAR:
                    parentKey = data.getInt();
                    break;

                case DATA_STOCK_CHAINITEMDELAY:
                    delay = data.getInt();
                    break;

                case DATA_STOCK_CHAINITEMPIDX:
                    data.getShort();
                    break;

                default:
                    assert false;
                    System.err.println("Unknown DATA in handleStockChainUpdate! ["+
                                    type +"] len = " + len + ".");
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        // Nothing is stored when no item at all was received.
        if ((root == null) && (key == 0))
            return;

        if (key != 0)
        {
            ign2 = new FireworkChainedIgnition(key, null, prefire, effect);

            if (root == null)
            {
                root = ign2;
                if (delay != 0)
                    root.setChainDelay(delay);
            }
            else if (parentKey != 0)
            {
                ign = root.getChildFromKey(parentKey);
                if (ign != null)
                {
                    int t = ign.getInTime() + ign.getChainDelay();

                    t += prefire;
                    t += delay;

                    ign2.setTime(t);
                    ign2.setDelay(delay);
                    ign.add(ign2);
                }
            }
        }

        StockChain chain = new StockChain(rootKey, root);

        // An existing chain with the same key is updated from the rebuilt one; otherwise the
        // rebuilt chain is added.
        StockChain c = mStock.getChain(chain.getKey());
        if (c != null)
            c.updateFrom(chain);
        else
            mStock.addChain(chain);
    }

    /**
     * Lets PMPacketStockCheckout parse the payload into a checkout instance from the stock, and on
     * success hands it back to the stock under the parsed key.
     */
    private void handleStockCheckoutUpdate(ByteBuffer packet, ByteBuffer data)
    {
        StockCheckoutInterface checkout = mStock.getCheckoutInstance();

        if (PMPacketStockCheckout.parse(this, packet, data, checkout))
        {
            mStock.getCheckout(checkout.getKey(), checkout);
        }
    }

    /**
     * Adds a stock class the first time its key is seen; a known key changes nothing.
     */
    private void handleStockClassUpdate(ByteBuffer packet, ByteBuffer data)
    {
        int key = 0, code = -1, sizeCode = -1,
                sizeCode2 = -1;
        String name = "";

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_KEY:
                    key = data.getInt();
                    break;

                case DATA_CLASS_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_CLASS_UN:
                    code = data.getInt();
                    break;

                case DATA_CLASS_NHM:
                    sizeCode = data.getInt();
                    break;

                case DATA_CLASS_IMDG:
                    sizeCode2 = data.getInt();
                    break;

                default:
                    assert false;
                    System.err.println("Unknown DATA in handleStockClassUpdate! ["+
                                    type +"] len = " + len + ".");
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        StockClass cls = StockClass.Storage.getInstance().get(key);
        String dname = "", prefix = "un";
        if (cls == null)
        {
            try
            {
                ResourceBundle bundle =
                        ResourceBundle.getBundle("UNCodes",
                        Preferences.getUserLocale());

                // The display name comes from the UNCodes bundle under un plus the code padded to
                // four digits: 42 gives un0042, 7 gives un0007, and 1234 gives un1234. A missing
                // entry leaves the display name empty.
                if (code < 1000)
                    prefix += "0";

                if (code < 100)
                    prefix += "0";

                if (code < 10)
                    prefix += "0";

                dname = bundle.getString(prefix + code);
            }
            catch (MissingResourceException e) {}

            StockClass.Storage.getInstance().
                    add(key, name, code, sizeCode, sizeCode2, dname);
        }
    }

    /**
     * Creates, updates or removes a stock effect, then refreshes the stock view when it is shown.
     * DATA_KEY here is the effect id. Numeric fields left at -1 and prices below 0 were not sent,
     * so they keep their values. The for-sale flag, order number and net explosive weight are
     * always applied, defaulting to false, null and 0. Nothing happens until the stock exists.
     */
    private void handleStockUpdate(ByteBuffer packet, ByteBuffer data)
    {
        String art = null, order = null, name = null, notes = null;
        int prefire = -1, duration = -1, colorVal = 0, cat = -1,
                manufacturer = -1, effectId = -1, ssize = -1, stockCount = -1,
                weight = -1, stockLimit = -1, cls = -1, numShots = -1,
                netExplosive = 0, inOrderMin = -1, inOrderBatch = -1,
                outOrderMin = -1, outOrderBatch = -1, changeCount = -1;
        double inPrice = -1, outPrice = -1, wholesalePrice = -1;
        boolean hasColor = false, erase = false, forSale = false;

        if (mStock == null)
            return;

        short type, len;
        Charset utf8 = null;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_DELETED:
                    erase = (data.getShort() == 1);
                    break;

                case DATA_STOCK_CLASS:
                    cls = data.getInt();
                    break;

                case DATA_STOCK_ARTNO:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    art = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_STOCK_ORDERNO:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    order = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_STOCK_NAME:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    name = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_STOCK_SIZE:
                    ssize = data.getInt();
                    break;

                case DATA_STOCK_WEIGHT:
                    weight = data.getInt();
                    break;

                case DATA_STOCK_NETEXPLOSIVES:
                    netExplosive = data.getInt();
                    break;

                case DATA_STOCK_SHOTS:
                    numShots = data.getInt();
                    break;

                case DATA_STOCK_PREFIRE:
                    prefire = data.getInt();
                    break;

                case DATA_STOCK_DURATION:
                    duration = data.getInt();
                    break;

                case DATA_STOCK_STOCKCOUNT:
                    stockCount = data.getInt();
                    break;

                case DATA_STOCK_STOCKMIN:
                    stockLimit = data.getInt();
                    break;

                case DATA_STOCK_INORDERMIN:
                    inOrderMin = data.getInt();
                    break;

                case DATA_STOCK_INORDERBATCH:
                    inOrderBatch = data.getInt();
                    break;

                case DATA_STOCK_INPRICE:
                    inPrice = data.getFloat();
                    break;

                case DATA_STOCK_SELLABLE:
                    forSale = (data.getShort() == 1);
                    break;

                case DATA_STOCK_OUTORDERMIN:
                    outOrderMin = data.getInt();
                    break;

                case DATA_STOCK_OUTORDERBATCH:
                    outOrderBatch = data.getInt();
                    break;

                case DATA_STOCK_WHOLESALEPRICE:
                    wholesalePrice = data.getFloat();
                    break;

                case DATA_STOCK_OUTPRICE:
                    outPrice = data.getFloat();
                    break;

                case DATA_STOCK_COLOR:
                    hasColor = true;
                    colorVal = data.getInt();
                    break;

                case DATA_STOCK_CATEGORY:
                    cat = data.getInt();
                    break;

                case DATA_STOCK_SUPPLIER:
                    manufacturer = data.getInt();
                    break;

                case DATA_STOCK_NOTES:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    notes = utf8.decode(data).toString();
                    data.limit(lim);
                }
                break;

                case DATA_STOCK_CHANGECOUNT:
                    changeCount = data.getInt();
                    break;

                case DATA_KEY:
                    effectId = data.getInt();
                    break;

                default:
                    assert false;
                    System.err.println("Unknown DATA in handleStockUpdate! ["+
                                    type +"] len = " + len + ".");
                    data.position(data.position() + len);
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        StockInterface stock = getStock();
        StockEffect effect = null;
        boolean created = false;

        if (!erase)
        {
            // The effect is found by id, or by article number when no id was sent. When neither
            // matches, a new effect is built and added to the stock only after all fields are set.
            if (effectId != -1)
                effect = stock.getEffect(effectId);
            else if ((art != null) && (art.length() > 0))
                effect = stock.getEffect(art);

            if (effect == null)
            {
                effect = new StockEffect(effectId, art, name);
                created = true;
            }
            else
            {
               if (name != null)
                    effect.setName(name);

               if (art != null)
                    effect.setArtNo(art);
            }

            effect.setOrderNo(order);

            if (cat != -1)
                effect.setCategory(cat);

            // A supplier of -1 means not sent, and 0 or below clears the manufacturer. A positive
            // key is looked up with the second argument true, which goes through the contacts
            // getter and creates that store if needed.
            if (manufacturer != -1)
            {
                if (manufacturer > 0)
                    effect.setManufacturer(
                            getContactsHandler().getContact(manufacturer, true));
                else
                    effect.setManufacturer(null);
            }

            if (cls != -1)
                effect.setStockClass(cls);

            if (ssize != -1)
                effect.setSize(ssize);

            if (weight != -1)
                effect.setWeight(weight);

            if (prefire != -1)
                effect.setPrefire(prefire);

            if (duration != -1)
                effect.setDuration(duration);

            if (numShots != -1)
                effect.setNumShots(numShots);

            if (hasColor)
                effect.setColor(colorVal);

            if (inPrice >= 0)
                effect.setInPrice(inPrice);

            if (outPrice >= 0)
                effect.setOutPrice(outPrice);

            if (stockCount != -1)
                effect.setStockCount(stockCount);

            if (stockLimit != -1)
                effect.setStockLimit(stockLimit);

            if (notes != null)
                effect.setNotes(notes);

            if (changeCount != -1)
                effect.setChangeCount(changeCount);

            if (inOrderBatch != -1)
                effect.setInOrderBatch(inOrderBatch);

            if (inOrderMin != -1)
                effect.setInOrderMin(inOrderMin);

            if (outOrderBatch != -1)
                effect.setOutOrderBatch(outOrderBatch);

            if (outOrderMin != -1)
                effect.setOutOrderMin(outOrderMin);

            if (wholesalePrice >= 0)
                effect.setWholesalePrice(wholesalePrice);

            effect.setForSale(forSale);
            effect.setNetExplosive(netExplosive);

            if( created )
                stock.addEffect(effect);
        }
        else
            stock.removeEffect(effectId);

        if (stock.isVisible())
            stock.getView().refresh();
    }

    /**
     * Decodes an error code and its string parameters from a failed task's payload, shows a modal
     * error dialog and returns the code. It returns -1 without a dialog when the payload is under
     * 4 bytes or announces more than 16 parameters. The format is looked up in the ErrorStrings
     * bundle as errorFormat followed by the code, and any parameters are substituted into it. A
     * missing format falls back to errorFormatUnknownError with the code as its argument.
     */
    private short handleTaskError(ByteBuffer data)
    {
        short type, len, code = 0;
        String arg = null;
        ArrayList argList = null;
        Charset utf8 = null;

        if (data.remaining() < 4)
            return -1;

        try
        {
            utf8 = Charset.forName( "UTF-8" );
        }
        catch (Exception e) {}       

        type = data.getShort();
        len = data.getShort();

        while (type != 0)
        {
            switch (type)
            {
                case DATA_ERRCODE:
                    code = data.getShort();
                    break;

                case DATA_ERRPARMSTR:
                {
                    int lim = data.limit();
                    data.limit(data.position() + len);
                    arg = utf8.decode(data).toString();

                    if (argList == null)
                        argList = new ArrayList(1);

                    argList.add(arg);

                    data.limit(lim);
                }
                break;

                // A count field replaces the parameter list with an empty one sized to the count,
                // so any strings received before it are discarded.
                case DATA_COUNT:
                    len = data.getShort();

                    if (len > 16)
                        return -1;

                    argList = new ArrayList(len);
                    break;

                default:
                    break;
            }

            type = data.getShort();
            len = data.getShort();
        }

        ResourceBundle bundle =
                ResourceBundle.getBundle("ErrorStrings",
                Preferences.getUserLocale());

        String[] args = null;
        String title = "";
        String message = "";

        int argc = 0;

        // Substitution depends on the count: none uses the format as is, one passes a single
        // string, and two or more pass an array.
        if (argList != null)
            argc = argList.size();

        title = bundle.getString("errorTitle");
        try
        {
            String format = bundle.getString("errorFormat" +
                    Integer.toString(code));

            if (argc > 1)
            {
                args = new String[argc];

                for (int i = 0; i < argc; ++i)
                    args[i] = (String)argList.get(i);

                message = se.quamedex.util.ui.StringBuilder.build(format, args);
            }
            else if (argc == 1)
                message = se.quamedex.util.ui.StringBuilder.build(format,
                        (String)argList.get(0));
            else
                message = format;
        }
        catch (MissingResourceException e)
        {
            message = se.quamedex.util.ui.StringBuilder.build(bundle.getString("errorFormatUnknownError"),
                    Integer.toString(code));
        }

        JOptionPane.showMessageDialog(null, message, title,
                JOptionPane.ERROR_MESSAGE);

        return code;
    }

    /**
     * Updates a known task's progress from two ints, the current step and the maximum: 3 of 12
     * gives 0.25. Unknown tasks and payloads under 8 bytes are ignored.
     */
    private void handleTaskProgress(ByteBuffer packet, ByteBuffer data)
    {
        int task_id = packet.getInt(4);

        TaskInterface task = mTaskHandler.get(this, task_id);

        if (task == null)
            return;

        if (data.limit() - data.position() < 8)
            return;

        double step = 1;
        double max = Integer.MAX_VALUE;

        step = data.getInt();
        max = data.getInt();

        task.setProgress(step / max);
    }

    /**
     * Finishes the task named by the header's sequence field, with the int at offset 8 as the
     * result handle. Depending on the task type, it marks stores initialized, delivers id lists,
     * continues a firework save or finishes opening one. For saves and opens, a non-zero handle
     * shows the server's error instead. The task is deleted afterwards, whether or not it was
     * known.
     */
    private void handleTaskResult(ByteBuffer packet, ByteBuffer data)
    {
        int seq = packet.getInt(4),
               handle = packet.getInt(8);

        TaskInterface task = mTaskHandler.get(this, seq);
        if (task != null)
        {
            Object src = task.getData();

            switch (task.getType())
            {
                // The login reply is the only one that stops the read loop: after the listener is
                // told, the loop ends at its next check.
                case CHDR_SECURELOGIN:
                case CHDR_LOGIN:
                    // A non-zero handle means that the login was denied.
                    if (handle != 0)
                    {
                        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings",
                                Preferences.getUserLocale());
                        mConnectionListener.connectionFailed(this,
                                bundle.getString("loginFailed"));
                        mContinue = false;
                    }
                    break;

                case CHDR_GETSTOCK:
                    getStock().setInitialized(true);
                    break;

                // These results need no action beyond deleting the task.
                case CHDR_UPDATESTOCK:
                case CHDR_UPDATEACCOUNT:
                case CHDR_GETACCOUNTS:
                case CHDR_GETLOGENTRIES:
                case CHDR_UPDATECHAIN:
                case CHDR_UPDATECONTACT:
                case CHDR_UPDATECONTACTGRP:
                case CHDR_CONTACTGROUPREF:
                case CHDR_UPDATECONTACTNOTE:
                case CHDR_GETCONTACTNOTES:
                case CHDR_UPDATELOCATION:
                case CHDR_GETLOCATIONS:
                case CHDR_GETFIREWORKINFO:
                case CHDR_CLOSEFIREWORK:
                case CHDR_UPDATEEVENT:
                case CHDR_GETEVENTLIST:
                case CHDR_GETEVENTMSTATE:
                case CHDR_UPDATEEVENTTYPE:
                case CHDR_GETSTOCKCHECKOUTLIST:
                    break;

                // The payload is a key set: a short at 4 that must be DATA_KEYSET_32, a short
                // count at 6, and the 32-bit ids from offset 8. The view spans count * 4 bytes, so
                // 5 ids give a limit of 8 + 20 = 28. Position and limit are restored afterwards.
                // The int view shares the payload buffer, which the read loop reuses for later
                // frames, so the requestor must copy the ids.
                case CHDR_GETSTOCKIDLIST:
                    if ((src != null) && (src instanceof StockIDListRequestor) &&
                            (data.limit() >= 8) && (data.getShort(4) == DATA_KEYSET_32))
                    {
                        StockIDListRequestor siR =
                                (StockIDListRequestor)src;

                        int num = data.getShort(6) * 4;

                        int oldLimit = data.limit();

                        if (oldLimit > 8)
                        {
                            int oldPos = data.position();
                            data.position(8);
                            data.limit(num + 8);

                            siR.setIDList(seq, data.asIntBuffer());

                            data.position(oldPos);
                        }
                        data.limit(oldLimit);
                    }
                    break;

                case CHDR_FIREWORKUPDATE:
                case CHDR_SAVEFIREWORKPOS:
                case CHDR_SAVEFIREWORKPODS:
                case CHDR_SAVEFIREWORKIGNITIONS:
                case CHDR_SAVEFIREWORKRACKS:
                case CHDR_SAVEFIREWORK:
                    // On success a view that is still saving is told to go on with its next step;
                    // a non-zero handle shows the server's error dialog.
                    if (handle == 0)
                    {
                        if (src != null)
                        {
                            if (src instanceof FireworkViewInterface)
                            {
                                FireworkViewInterface v = (FireworkViewInterface)src;
                                if ((v != null) && v.isSaving())
                                    v.continueSaving();
                            }
                        }
                    }
                    else
                    {
                        handleTaskError(data);
                    }
                    break;

                case CHDR_GETFIREWORKS:
                    getFireworksHandler().setIsInitialized(true);
                    break;

                case CHDR_GETCONTACTS:
                    getContactsHandler().setIsInitialized(true);
                    break;

                // Same key set layout and buffer sharing as the stock id list above.
                case CHDR_GETCONTACTIDLIST:
                    if ((src != null) && (src instanceof ContactIDListRequestor) &&
                            (data.limit() >= 8) && (data.getShort(4) == DATA_KEYSET_32))
                    {
                        ContactIDListRequestor cIDLr =
                                (ContactIDListRequestor)src;

                        int num = data.getShort(6) * 4;

                        int oldLimit = data.limit();

                        if (oldLimit > 8)
                        {
                            int oldPos = data.position();
                            data.position(8);
                            data.limit(num + 8);

                            cIDLr.setIDList(seq, data.asIntBuffer());

                            data.position(oldPos);
                        }
                        data.limit(oldLimit);
                    }
                    break;

                // On success an open request tells the firework it finished opening, when the task
                // data is a firework.
                case CHDR_OPENFIREWORK:
                    if (handle == 0)
                    {
                        if (src != null)
                        {
                            if (src instanceof FireworkInterface)
                            {
                                ((FireworkInterface)src).openFinished();
                            }
                        }
                    }
                    else
                    {
                        handleTaskError(data);
                    }
                    break;

                case CHDR_GETEVENTTYPES:
                    getEventsHandler().setIsInitialized(true);
                    break;

                default:
                    System.err.println("SUPPOSED TO HANDLE TASK RESULT FOR TYPE " +
                            task.getType() + "!");
                    break;
            }
        }                                           

        mTaskHandler.delete(this, seq);
    }

    /**
     * Dispatches on the packet type at header offset 0, and logs unknown types with their payload
     * length. Every handler exception is printed and rethrown unchecked, so the read loop treats a
     * malformed packet like a broken connection and reconnects.
     */
    private void parsePacket(ByteBuffer packet, ByteBuffer data)
    {
        int type = packet.getInt(0);

        try
        {
            switch (type)
            {
                case SHDR_TASKRESULT:
                    handleTaskResult(packet, data);
                    break;

                case SHDR_WELCOME:
                    handleServerWelcome(packet, data);
                    break;

                case SHDR_TASKPROGRESS:
                    handleTaskProgress(packet, data);
                    break;

                case SHDR_STOCKUPDATE:
                    handleStockUpdate(packet, data);
                    break;

                case SHDR_CATEGORYUPDATE:
                    handleCategoryUpdate(packet, data);
                    break;

                case SHDR_STOCKCLASSUPDATE:
                    handleStockClassUpdate(packet, data);
                    break;

                case SHDR_FIREWORKUPDATE:
                    handleFireworkUpdate(packet, data);
                    break;

                case SHDR_RACKTYPEUPDATE:
                    handleRackTypeUpdate(packet, data);
                    break;

                case SHDR_IDCHANGE:
                    handleIDChange(packet, data);
                    break;

                case SHDR_FWKPOSUPDATE:
                    handleFireworkPosUpdate(packet, data);
                    break;

                case SHDR_FWKPODUPDATE:
                    handleFireworkPodUpdate(packet, data);
                    break;

                case SHDR_FWKIGNUPDATE:
                    handleFireworkIgnUpdate(packet, data);
                    break;

                case SHDR_PANELTYPEUPDATE:
                    handlePanelTypeUpdate(packet, data);
                    break;

                case SHDR_PODTYPEUPDATE:
                    handlePodTypeUpdate(packet, data);
                    break;

                case SHDR_FWKRACKUPDATE:
                    handleFireworkRackUpdate(packet, data);
                    break;

                case SHDR_ACCOUNTUPDATE:
                    handleAccountUpdate(packet, data);
                    break;

                case SHDR_LOGENTRY:
                    handleLogEntry(packet, data);
                    break;

                case SHDR_LOCATIONUPDATE:
                    handleLocationUpdate(packet, data);
                    break;

                case SHDR_STOCKCHAINUPDATE:
                    handleStockChainUpdate(packet, data);
                    break;

                case SHDR_STOCKCHECKOUTUPDATE:
                    handleStockCheckoutUpdate(packet, data);
                    break;

                case SHDR_CONTACTUPDATE:
                    handleContactUpdate(packet, data);
                    break;

                case SHDR_CONTACTGROUPUPDATE:
                    handleContactGroupUpdate(packet, data);
                    break;

                case SHDR_CONTACTGROUPREFUPDATE:
                    handleContactGroupRefUpdate(packet, data);
                    break;

                case SHDR_CONTACTNOTEUPDATE:
                    handleContactNoteUpdate(packet, data);
                    break;

                case SHDR_EVENTUPDATE:
                    handleEventUpdate(packet, data);
                    break;

                case SHDR_EVENTMSTATEUPDATE:
                    handleMonthStateUpdate(packet, data);
                    break;

                case SHDR_EVENTTYPEUPDATE:
                    handleEventTypeUpdate(packet, data);
                    break;

                case SHDR_PING:
                    handlePing(packet, data);
                    break;

                default:
                    System.err.println("Got invalid packet of type " + type +
                            " with length " + (data != null ? data.limit() : 0) + ".");
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Pairs a packet with the data its task should carry.
     */
    class QueuedPacket
    {
        public PMPacket pkt;
        public Object taskdata;

        private QueuedPacket(PMPacket pkt) { this(pkt, null); }

        private QueuedPacket(PMPacket pkt, Object taskdata)
        {
            this.pkt = pkt;
            this.taskdata = taskdata;
        }
    }

    public TaskInterface send(PMPacket pkt) throws IOException
    {
        return send(pkt, null);
    }

    /**
     * Writes the whole packet under the channel lock. When the packet has a non-zero task number,
     * its task is registered before the write so the reader can find it when the reply arrives. A
     * partial write sleeps 125 ms and retries until the buffer is drained. Any failure is logged,
     * the packet is queued for the next reconnect unless it is a ping, and the timer is stopped. A
     * task registered before a failed write is still returned.
     */
    public TaskInterface send(PMPacket pkt, Object taskdata) throws IOException
    {
        TaskInterface task = null;

        ByteBuffer dst = null;

        synchronized (mSockChan)
        {
            try
            {
                if( pkt.getTask() != 0 )
                    task = mTaskHandler.add(this, pkt.getType(),
                        pkt.getTask(), taskdata);

                dst = pkt.getBuffer();

                do
                {
                    mSockChan.write(dst);

                    if (dst.position() < dst.limit())
                    {
                        try { Thread.sleep(125); } catch (Exception ex) {}
                    }
                }while (dst.position() < dst.limit());

                if (mPingTimer == null)
                {
                // A Swing timer fires on the event dispatch thread, so pings are sent from there
                // through this same method, which restarts the timer after each ping.
                ActionListener pingListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        try
                        {
                            send( new PMPacketPing( System.currentTimeMillis() ) );
                        }
                        catch( IOException ie ) { }
                    }
                };

                mPingTimer = new Timer( PINGINTERVAL, pingListener );
                }

                mPingTimer.restart();
            }
            catch( Exception e )
            {
                System.err.println( "Pyro Manager: Failed to send packet to server: " + e.getMessage() );

                if( pkt.getType() != CHDR_PING )
                {
                    if( mSendBuffer == null )
                        mSendBuffer = new LinkedList();

                    // Store to re-send on reconnect
                    mSendBuffer.add( pkt );
                }

                if (mPingTimer != null)
                    mPingTimer.stop();
            }
        }

        return task;
    }

    /**
     * Creates the admin window on first use and shows it. A window listener clears the reference
     * when the window closes, so the next call builds a fresh one. Account and log packets reach
     * an admin window only while this reference is set.
     */
    public void showAdminTools()
    {
        if (mAdminView == null)
            mAdminView = new AdministrationView(this);

        mAdminView.setVisible(true);

        mAdminView.addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                mAdminView = null;
            }
        });
    }

    /**
     * Requests the account list with the requestor as task data and labels the task; send problems
     * are absorbed by send itself.
     */
    public void getAccountList(AccountRequestorInterface requestor)
    {
        try
        {
            TaskInterface task = send(new PMPacketGetAccounts(),
                        requestor);

            if (task != null)
                task.setDescription(TaskStrings.getRequestAccountsString());
        }
        catch (IOException e) {}
    }

    /**
     * Creates the contacts store on first use and asks the server for all contacts, labeling the
     * task; handleTaskResult marks the store initialized when that request completes. Contact
     * packets are ignored until this has run.
     */
    public ContactsHandlerInterface getContactsHandler()
    {
        if (mContactsHandler == null)
        {
            mContactsHandler = new ContactsHandler(this);

            try
            {
                TaskInterface task = send(new PMPacketGetContacts());
                if (task != null)
                    task.setDescription(TaskStrings.getRequestContactsString());
            }
            catch (IOException e) {}
        }

        return mContactsHandler;
    }

    public void getLogList(LogRequestorInterface requestor)
    {
        try
        {
            TaskInterface task = send(new PMPacketGetLogEntries(),
                requestor);

            if (task != null)
                task.setDescription(TaskStrings.getRequestLogsString());
        }
        catch (IOException e) {}
    }

    // Synchronized: the reader thread creates the handler for the pushed types while the event
    // thread may ask for it; two instances would lose the types.
    public synchronized EquipmentHandlerInterface getEquipmentHandler()
    {
        if (mEquipmentHandler == null)
        {
            mEquipmentHandler = new EquipmentStorage(this);
        }

        return mEquipmentHandler;
    }

    /**
     * Creating the events store also creates the contacts and locations stores, since event
     * updates look up staff contacts and locations through them.
     */
    public EventsHandlerInterface getEventsHandler()
    {
        if (mEventsHandler == null)
        {
            mEventsHandler = new EventsHandler(this);
            getContactsHandler();
            getLocationsHandler();
        }

        return mEventsHandler;
    }

    public FileManagerInterface getFileManager()
    {
        if (mFileManager == null)
            mFileManager = new FileManager(this);
        
        return mFileManager;
    }

    /**
     * Created on first use without any request to the server.
     */
    public FireworksHandlerInterface getFireworksHandler()
    {
        if (mFireworksHandler == null)
        {
            mFireworksHandler = new FireworksHandler(this);
        }

        return mFireworksHandler;
    }

    public LocationStorageInterface getLocationsHandler()
    {
        if (mLocationsHandler == null)
            mLocationsHandler = new LocationStorage(this);

        return mLocationsHandler;
    }

    /**
     * Counts the tasks this connection still has open in the shared task handler.
     */
    public int getOutstandingTasks()
    {
        return mTaskHandler.size(this);
    }

    public StockInterface getStock()
    {
        if (mStock == null)
            mStock = Stock.open(this);

        return mStock;
    }

    /**
     * Sends the stock request and then the checkout list request, both carrying the stock as task
     * data, and labels each task that was returned.
     */
    public void getStock(StockInterface stock)
    {
        TaskInterface t1 = null, t2 = null;

        try
        {
            t1 = send(new PMPacketGetStock(), stock);

            // Now, request the stock checkouts
            t2 = send(new PMPacketGetStockCheckoutList(), stock);
        }
        catch (IOException e) {}

        if (t1 != null)
            t1.setDescription(TaskStrings.getRequestStockString());

        if (t2 != null)
            t2.setDescription(TaskStrings.getRequestStockCheckoutsString());
    }

    /**
     * Sends the chain for saving and labels the task with the chain's name.
     */
    public void saveChain(StockChain chain)
    {
        TaskInterface task = null;
        try
        {
            task = send(new PMPacketSaveChain(chain));
        }
        catch (IOException e) {}

        if (task != null)
            task.setDescription(TaskStrings.getUpdateStockChainString(chain.getName()));
    }

    /**
     * Sends the login with this connection as task data, choosing the secure packet when a HASP
     * key is present, with a 256-byte buffer given to the packet. handleTaskResult handles the
     * reply, and handleServerWelcome completes the session.
     */
    private void sendLogin()
    {
        ByteBuffer data = null;
        data = ByteBuffer.allocateDirect(256);
        TaskInterface task = null;
        HASPKey key = Pyro_Manager.getHASPKey();
        try
        {
            if (key != null)
                task = send(new PMPacketLoginSecure(data, mUser, mPass), this);
            else
                task = send(new PMPacketLogin(data, mUser, mPass), this);
        }
        catch (IOException e) {}

        if (task != null)
            task.setDescription(TaskStrings.getLoginString(mServer.getHostName()));
    }

    /**
     * Sends the server's new name and note, with a 300-byte buffer given to the packet, and labels
     * the task.
     */
    public void setServerInfo(String name, String note)
    {
        ByteBuffer data = ByteBuffer.allocateDirect(300);
        TaskInterface task = null;
        try
        {
            task = send(new PMPacketServerInfo(data, name, note), this);
        }
        catch (IOException e) {}

        if (task != null)
            task.setDescription(TaskStrings.getUpdateServerInfoString());
    }
}
