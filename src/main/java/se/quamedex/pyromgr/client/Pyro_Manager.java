/*
 * Starts the desktop client and runs its main window: main loads preferences, picks a look and
 * feel, optionally checks for updates, prepares the home directory and a per-run error log, then
 * builds the window and calls init. init probes for the licence key, QuickTime and DNS-SD, lays
 * out a vertical split of tabs over the task table, restores the saved geometry and asks the user
 * for a server connection before showing itself. The single instance stays in sInstance and the
 * current connection in sServerConnection; the static menu actions, the connection callbacks and
 * quit all read these. quit writes the geometry back, so the preference keys read in init and
 * written in quit must stay in step.
 */
package se.quamedex.pyromgr.client;

import com.apple.dnssd.DNSSD;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

import quicktime.QTSession;

import se.quamedex.pyromgr.client.contacts.ui.AddContactDialog;
import se.quamedex.pyromgr.client.event.ui.AddEventDialog;
import se.quamedex.pyromgr.client.firework.FireworkImporter;
import se.quamedex.pyromgr.client.firework.FireworkImporterFactory;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.sync.SyncManager;
import se.quamedex.pyromgr.client.sync.ui.SyncOfflineContentsDialog;
import se.quamedex.pyromgr.client.task.TaskHandler;
import se.quamedex.pyromgr.client.task.ui.TaskTable;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.net.PMPacketLoginSecure;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.file.WinLNKFile;
import se.quamedex.util.hasp.HASPKey;
import se.quamedex.util.hasp.KeyFactory;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * Main frame; it registers itself as listener on every connection it starts, so the connection
 * callbacks below drive the post-login and failure handling.
 */
public class Pyro_Manager extends PMFrame implements ServerConnectionListener {
    /**
     * Created lazily by about() and then reused on each later call.
     */
    protected static AboutBox sAboutBox;
    protected static Preferences sPrefs;
    /**
     * Set by the constructor, so it points at the last frame built; static actions and dialogs use
     * it as their parent.
     */
    private static Pyro_Manager sInstance;
	public static boolean isRunningOnOSX = false;
	/**
	 * True only when QTSession.open succeeded in init.
	 */
	public static boolean isQuickTimeEnabled = false;
	/**
	 * True only when the DNS-SD probe in init returned without throwing.
	 */
	public static boolean isRendezvousEnabled = false;
	/**
	 * Log file that System.err was redirected to in main; it stays null if that redirect failed.
	 */
	public static File sLogFile;
    
    /**
     * Current connection, replaced by init, connectionFailed and toggleOffline; it may be null
     * when no server was chosen.
     */
    protected static ServerConnectionInterface sServerConnection;
    /**
     * Cached key; see getHASPKey for how it is refreshed.
     */
    protected static HASPKey sHASPKey;
    /**
     * Shared with quit, which stores its divider position as a proportion.
     */
    protected JSplitPane mSplitter;
    protected JTabbedPane mTabPane;

    /**
     * Only records the instance; the window content is built later by init.
     */
    public Pyro_Manager() {
        super();
        sInstance = this;
    }
        
    /**
     * Fetches the key on first use. When a cached key is no longer valid, this call clears the
     * cache and returns null; the next call asks the factory again.
     */
    public static HASPKey getHASPKey() {
        if (sHASPKey==null) {
            sHASPKey = KeyFactory.getInstance().getKey();
        } else {
            if (!(sHASPKey.isValid())) {
                sHASPKey= null;
            }
        }
        return sHASPKey;
    }
    
    public static ServerConnectionInterface getConnection() {
            return sServerConnection;
    }
    
    public static Pyro_Manager getInstance() {
        return sInstance;
    }
    
    /**
     * Null-safe check, so callers may use it before any server is selected.
     */
    public static boolean hasActiveConnection() {
        return getConnection()!=null && getConnection().isActive();
    }
    
    /**
     * Order matters: library restore can exit the process, the key and native probes set the
     * static flags before the UI is built, and the server is chosen before the window is shown and
     * the connection started.
     */
    protected void init() {
        super.init("mainframe");

	    // Check if any files were to be restored
	    restoreLibraries(this);

	    // A missing key only warns here; connectionEstablished later skips all login and offline
	    // handling while getHASPKey returns null.
	    if (getHASPKey()==null) {
	        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
	        String message = bundle.getString("noHaspKeyPresent");
	        String title = bundle.getString("noHaspKeyPresentTitle");
	        JOptionPane.showMessageDialog(sInstance, message, title, JOptionPane.ERROR_MESSAGE);
	    }
	    
		
        // QuickTime may be missing entirely, so the catches below cover absent classes, missing
        // native code and failing static initialisers as well as ordinary exceptions.
        try {
           QTSession.open();
           isQuickTimeEnabled = true;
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
            isQuickTimeEnabled = false;
        }
        catch (UnsatisfiedLinkError e) {
            isQuickTimeEnabled = false;
        }
        catch (java.lang.ExceptionInInitializerError e) {
            isQuickTimeEnabled = false;
        }
        catch (Exception e) {
            isQuickTimeEnabled = false;
        }
        
		try {
		    // Probe for DNS-SD support
		    isRendezvousEnabled = false;
		    // The result is ignored; the call only tests whether the DNS-SD classes and native
		    // library load and answer.
		    DNSSD.getNameForIfIndex(0);
		    isRendezvousEnabled = true;
		}
        catch (NoClassDefFoundError e) {
        }
        catch (UnsatisfiedLinkError e) {}
        catch (Exception e) {}
		

        // Localised strings come from the bundle for the user's chosen locale, not the JVM
        // default.
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        this.setTitle(bundle.getString("titleMainWindow"));
    	SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		getContentPane().setLayout(LAYOUT);

		// Tabs sit in the top half and the task table in the bottom half.
		mSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.createTabPanel(), this.createTaskPanel());
		getContentPane().add(mSplitter);

		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(mSplitter);
		// Min, preferred and max springs for the splitter's edges, before it is pinned to the
		// content pane's borders below.
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 150, Integer.MAX_VALUE));

		LAYOUT.putConstraint(SpringLayout.NORTH,	mSplitter, SpringLayoutHelper.VERTBORDERSPRING,		SpringLayout.NORTH,	getContentPane() );
		LAYOUT.putConstraint(SpringLayout.WEST,		mSplitter, SpringLayoutHelper.HORZBORDERSPRING,		SpringLayout.WEST,	getContentPane() );
		LAYOUT.putConstraint(SpringLayout.SOUTH,	mSplitter, SpringLayoutHelper.VERTBORDERSPRINGNEG,	SpringLayout.SOUTH,	getContentPane() );
		LAYOUT.putConstraint(SpringLayout.EAST,		mSplitter, SpringLayoutHelper.HORZBORDERSPRINGNEG,	SpringLayout.EAST,	getContentPane() );

        sPrefs = Preferences.getInstance();
		// The class reference is cached in pyroManagerClass so later lookups, including quit,
		// reuse the same preferences node.
		Class clazz = pyroManagerClass==null ? (pyroManagerClass=classForName("se.quamedex.pyromgr.client.Pyro_Manager")) : pyroManagerClass;
		java.util.prefs.Preferences	PREFS = java.util.prefs.Preferences.userNodeForPackage(clazz);
        
        // Stored as doubles by quit and truncated back to ints here; -1 marks a value never saved.
        int x = (int)PREFS.getDouble("mainWindowPositionX", -1);
        int y = (int)PREFS.getDouble("mainWindowPositionY", -1);
        int width = (int)PREFS.getDouble("mainWindowWidth", -1);
        int height = (int)PREFS.getDouble("mainWindowHeight", -1);
        // Missing width or height falls back to 500 by 400.
        if (width<0) {
            width = 500;
        }
        if (height<0) {
            height = 400;
        }
        // With no saved position the window is placed a quarter of the spare screen space in; for
        // a 1024 by 768 screen and the 500 by 400 default this gives x = 131, y = 92.
        if (x<0) {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            x =(int)((screen.getWidth()-width)/4);
            y =(int)((screen.getHeight()-height)/4);
        }
        this.setBounds(x,y,width,height);
        PMMenuFactory factory = PMMenuFactory.getInstance();
        this.setJMenuBar(factory.getFrameMenuBar(this));
        // The server is chosen before the frame is shown; getConnection is read only after
        // setVisible returns.
        ServerSelectionDialog dialog = ServerSelectionDialog.getDialogForFrame(this);
        ServerConnectionInterface tempConn = null;

        dialog.setVisible(true);
        tempConn = dialog.getConnection(TaskHandler.getInstance());

        // Declining to choose a server ends the program through quit, which also saves the
        // geometry.
        if (tempConn==null) {
            this.quit();
        }

        this.setVisible(true);

        // The divider is set as a proportion after the window is visible, because a split pane
        // applies a proportional location only once it has a real size.
        double splitPosition = PREFS.getDouble("mainWindowDividerLocation", -1.0D);
        if (splitPosition<0.0D) {
            // Default proportion depends on the isRunningOnOSX flag.
            splitPosition = isRunningOnOSX ? 0.72D : 0.75D;
        }
        mSplitter.setDividerLocation(splitPosition);

        // Published only now, so other code sees the connection just before it starts.
        sServerConnection = tempConn;
        if (sServerConnection!=null) {
            // Offline mode is marked in the window title.
            if (sServerConnection.isOffline()) {
                this.setTitle(getTitle() + " - "+bundle.getString("titleOffline"));
            }
            // The listener is added before start so connectionEstablished or connectionFailed
            // cannot be missed.
            sServerConnection.addConnectionListener(this);
            sServerConnection.start();
        }
    }
    
    public void connectionClosed(ServerConnection conn) {
        connectionClosed(conn, null);
    }
    
    /**
     * Shows the given message, which may be null from the one-argument overload, under the
     * localised closed-connection title.
     */
    public void connectionClosed(ServerConnection conn, String message) {
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        String title = bundle.getString("connectionClosedTitle");
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Runs once the server answers: warns about old server builds, then, when a licence key is
     * present, saves or removes stored login data and offers to send pending offline changes.
     */
    public void connectionEstablished(ServerConnection conn) {
        String buildString = conn.getServerBUILD();
        if (buildString != null) {
            // The build string is expected as four comma-separated numbers; spaces are removed
            // first, so "1, 0, 5300, 2" becomes chunks 1, 0, 5300 and 2.
            String[] chunks = buildString.replaceAll(" ", "").split(",");
            if (chunks != null && chunks.length == 4) {
                // Warns only for version 1.0 with a third number below 5400; with the example
                // above, 5300 triggers the warning, while any other major or minor number never
                // does.
                if (  	Integer.parseInt(chunks[0]) == 1
                		&& Integer.parseInt(chunks[1]) == 0
                		&& Integer.parseInt(chunks[2]) < 5400
                ) {
                    ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
                    String title = bundle.getString("warningServerIsOldTitle");
                    String message = se.quamedex.util.ui.StringBuilder.build(bundle.getString("warningServerIsOld"), conn.getServerBUILD());
                    JOptionPane.showMessageDialog(Pyro_Manager.getInstance(), message, title, JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        String targetPath = conn.getServerUID();
        // The server UID becomes a directory name, so isPlainName rejects values that could leave
        // the home directory.
        if (targetPath != null && targetPath.length() > 0 && isPlainName(targetPath)) {
            // Server data lives under the preferences home directory, one subdirectory per server
            // UID.
            targetPath = Preferences.getHomeDirectory();
            if (targetPath != null) {
                targetPath += File.separator+conn.getServerUID();
                // Make sure the server directory exists ...
                File tmp = new File(targetPath);
                if (!tmp.exists()) {
                    tmp.mkdirs();
                }
                // Without a key nothing is written, deleted or synchronised for this server.
                HASPKey key = Pyro_Manager.getHASPKey();
                File userFile = new File(tmp, "auth.bin");
                if (key != null) {
                    // When the user chose to save the login, it is encoded into a 4 KB buffer and
                    // written to auth.bin; otherwise any old auth.bin is deleted.
                    if (conn.getSaveLoginInfo()) {
                        ByteBuffer buffer = ByteBuffer.allocateDirect(4096);
                        PMPacketLoginSecure.encode(buffer, 2, conn.getLogin(), conn.getPassword());
                        // Write the file to disk ...
                        FileOutputStream output = null;
                        try {
                            output = new FileOutputStream(userFile);
                            FileChannel outChannel = output.getChannel();
                            // A channel write may write fewer bytes than remain, so it repeats
                            // until the buffer's position reaches its limit.
                            do {
                                outChannel.write(buffer);
                            } while (buffer.position()<buffer.limit());
                            outChannel.close();
                            
                        } catch (FileNotFoundException e) {
                            // Write failures are rethrown unchecked and end the callback.
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        if (userFile.exists()) {
                            userFile.delete();
                        }
                    }
                    // Files ending in .mod.xml in the offline path are changes made while offline.
                    File outgoingDir = new File(conn.getOfflinePath());
                    if (outgoingDir != null) {
                        if (outgoingDir.exists()) {
                            File[] mods = outgoingDir.listFiles();
                            boolean found = false;
                            // listFiles returns null on error, which is treated as an empty
                            // directory.
                            int modCount = mods==null ? 0 : mods.length;
                            for (int i=0; i<modCount && !found; i++) {
                                if (mods[i].getName().endsWith(".mod.xml")) {
                                    found = true;
                                }
                            }
                            // Asks once, however many change files exist; the scan stops at the
                            // first match.
                            if (found) {
                                ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
                                String message = bundle.getString("queryCommitOfflineChanges");
                                String title = bundle.getString("queryCommitOfflineChangesTitle");
                                if (JOptionPane.showConfirmDialog(sInstance, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION) {
                                    // Constructs the sync dialog from the live connection and an
                                    // offline connection for the same server UID.
                                    SyncOfflineContentsDialog dialog = new SyncOfflineContentsDialog(conn, new OfflineConnection(null, conn.getServerUID()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A null message is ignored. Otherwise the error is shown and the server choice is offered
     * again; choosing none leaves sServerConnection null without quitting, unlike init.
     */
    public void connectionFailed(ServerConnection conn, String message) {
        if (message!=null) {
            ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
            String title = bundle.getString("connectionFailureTitle");
            JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
            ServerSelectionDialog dialog = ServerSelectionDialog.getDialogForFrame(this);
            dialog.setVisible(true);
            sServerConnection = dialog.getConnection(TaskHandler.getInstance());
            // Each new connection gets this frame as listener before start, as in init.
            if (sServerConnection!=null) {
                sServerConnection.addConnectionListener(this);
                sServerConnection.start();
            }
        }
    }

    /**
     * Shows the add dialog, then passes its contact to the connection's contacts handler.
     */
    public static void createNewContact(ServerConnectionInterface CONN) {
        AddContactDialog dialog = new AddContactDialog(CONN);
        dialog.setVisible(true);
        CONN.getContactsHandler().commit(dialog.getContact());
    }

    /**
     * Shows the add dialog, then adds its event to the connection's events handler.
     */
    public static void createNewEvent(ServerConnectionInterface CONN) {
        CONN.getEventsHandler();
        AddEventDialog dialog = new AddEventDialog(null, CONN);
        dialog.setVisible(true);
        CONN.getEventsHandler().add(dialog.getEvent());    	
    }

    /**
     * Builds the upper half of the splitter: a tab pane filled to the panel's borders.
     */
    private JPanel createTabPanel() {
        SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		JPanel	PANEL;
		PANEL	= new JPanel(LAYOUT);
		// Kept in mTabPane so the frame can reach the tabs later.
		mTabPane	= new JTabbedPane();
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		// Tab order is My Manager, To Do, Forum; the last two hold placeholder panels.
		mTabPane.add(bundle.getString("mainTabMyManager"), new MyManagerTab());
		mTabPane.add(bundle.getString("mainTabToDo"), this.createToDoPanel());
		mTabPane.add(bundle.getString("mainTabForum"), this.createForumPanel());
		PANEL.add(mTabPane);
		
		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(mTabPane);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 200, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(150, 350, Integer.MAX_VALUE));

		LAYOUT.putConstraint(SpringLayout.NORTH,	mTabPane, SpringLayoutHelper.VERTBORDERSPRING,		SpringLayout.NORTH,	PANEL );
		LAYOUT.putConstraint(SpringLayout.WEST,		mTabPane, SpringLayoutHelper.HORZBORDERSPRING,		SpringLayout.WEST,	PANEL );
		LAYOUT.putConstraint(SpringLayout.SOUTH,	mTabPane, SpringLayoutHelper.VERTBORDERSPRINGNEG,	SpringLayout.SOUTH,	PANEL );
		LAYOUT.putConstraint(SpringLayout.EAST,		mTabPane, SpringLayoutHelper.HORZBORDERSPRINGNEG,	SpringLayout.EAST,	PANEL );

		// A container's own EAST and SOUTH springs set its size, so the panel prefers 250 by 250
		// and shrinks to 50 by 50.
		CONS	= LAYOUT.getConstraints(PANEL);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 250, Integer.MAX_VALUE));
		
        return PANEL;
    }
    
    /**
     * Builds a panel holding a single centred placeholder label.
     */
    private JPanel createForumPanel() {
    	final SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		final JPanel	PANEL;
		PANEL	= new JPanel(LAYOUT);

		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(PANEL);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 250, Integer.MAX_VALUE));

		final JLabel NOTYET = new JLabel("Coming Soon ...");
		NOTYET.setFont(NOTYET.getFont().deriveFont(Font.BOLD, 24f));
		NOTYET.setForeground(new Color(175,175,225));
		PANEL.add(NOTYET);

		// On each resize the label's x and y are recomputed as half the spare space; a 400 by 300
		// panel with a 200 by 30 label puts it at 100, 135.
		PANEL.addComponentListener(new ComponentAdapter() {
			// Keep the label centered in the panel
			public void componentResized(ComponentEvent event) {
				SpringLayout.Constraints CONS;
			    CONS = LAYOUT.getConstraints(NOTYET);
			    int	x,y;
			    x	= (PANEL.getWidth() - NOTYET.getWidth())/2;
			    y	= (PANEL.getHeight() - NOTYET.getHeight())/2;
			    CONS.setX(Spring.constant(x));
			    CONS.setY(Spring.constant(y));
			    PANEL.revalidate();
			}
		});
        return PANEL;
    }
    
    /**
     * Builds the same centred placeholder panel as createForumPanel.
     */
    private JPanel createMyPanel() {
    	final SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		final JPanel	PANEL;
		PANEL	= new JPanel(LAYOUT);

		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(PANEL);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 250, Integer.MAX_VALUE));

		final JLabel NOTYET = new JLabel("Coming Soon ...");
		NOTYET.setFont(NOTYET.getFont().deriveFont(Font.BOLD, 24f));
		NOTYET.setForeground(new Color(175,175,225));
		PANEL.add(NOTYET);

		PANEL.addComponentListener(new ComponentAdapter() {
			// Keep the label centered in the panel
			public void componentResized(ComponentEvent event) {
				SpringLayout.Constraints CONS;
			    CONS = LAYOUT.getConstraints(NOTYET);
			    int	x,y;
			    x	= (PANEL.getWidth() - NOTYET.getWidth())/2;
			    y	= (PANEL.getHeight() - NOTYET.getHeight())/2;
			    CONS.setX(Spring.constant(x));
			    CONS.setY(Spring.constant(y));
			    PANEL.revalidate();
			}
		});
        return PANEL;
    }
    
    /**
     * Placeholder panel for the To Do tab, centred the same way as the forum panel but with its
     * own text.
     */
    private JPanel createToDoPanel() {
    	final SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		final JPanel	PANEL;
		PANEL	= new JPanel(LAYOUT);

		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(PANEL);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 250, Integer.MAX_VALUE));

		final JLabel NOTYET = new JLabel("Take A Break ...");
		NOTYET.setFont(NOTYET.getFont().deriveFont(Font.BOLD, 24f));
		NOTYET.setForeground(new Color(175,175,225));
		PANEL.add(NOTYET);

		PANEL.addComponentListener(new ComponentAdapter() {
			// Keep the label centered in the panel
			public void componentResized(ComponentEvent event) {
				SpringLayout.Constraints CONS;
			    CONS = LAYOUT.getConstraints(NOTYET);
			    int	x,y;
			    x	= (PANEL.getWidth() - NOTYET.getWidth())/2;
			    y	= (PANEL.getHeight() - NOTYET.getHeight())/2;
			    CONS.setX(Spring.constant(x));
			    CONS.setY(Spring.constant(y));
			    PANEL.revalidate();
			}
		});
        return PANEL;
    }
    
    /**
     * Builds the lower half of the splitter: the task table in a scroll pane filled to the panel's
     * borders.
     */
    private JPanel createTaskPanel() {
        SpringLayout	LAYOUT;
		LAYOUT	= new SpringLayout();
		JPanel	PANEL;
		PANEL	= new JPanel(LAYOUT);

		// The table shows the shared TaskHandler, the same one passed to getConnection when a
		// server is chosen.
		TaskHandler taskHandler = TaskHandler.getInstance();
		TaskTable tasks = new TaskTable(taskHandler);

		CustomScrollPane	scroller;
		scroller	= new CustomScrollPane(tasks);
		PANEL.add(scroller);
		
		SpringLayout.Constraints CONS;
		CONS	= LAYOUT.getConstraints(scroller);
		// Scroll pane springs allow 75 to 20000 pixels, preferring 200 wide and 100 high.
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(75, 200, 20000));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(75, 100, 20000));

		LAYOUT.putConstraint(SpringLayout.NORTH,	scroller, SpringLayoutHelper.VERTBORDERSPRING,		SpringLayout.NORTH,	PANEL );
		LAYOUT.putConstraint(SpringLayout.WEST,		scroller, SpringLayoutHelper.HORZBORDERSPRING,		SpringLayout.WEST,	PANEL );
		LAYOUT.putConstraint(SpringLayout.SOUTH,	scroller, SpringLayoutHelper.VERTBORDERSPRINGNEG,	SpringLayout.SOUTH,	PANEL );
		LAYOUT.putConstraint(SpringLayout.EAST,		scroller, SpringLayoutHelper.HORZBORDERSPRINGNEG,	SpringLayout.EAST,	PANEL );

		CONS	= LAYOUT.getConstraints(PANEL);
		CONS.setConstraint(SpringLayout.EAST,	Spring.constant(50, 250, Integer.MAX_VALUE));
		CONS.setConstraint(SpringLayout.SOUTH,	Spring.constant(50, 250, Integer.MAX_VALUE));
		
        return PANEL;
    }
    
    /**
     * Closing the window exits through quit so the geometry is saved.
     */
    public void windowClosing(WindowEvent event) {
        this.quit();
    }

    /**
     * The About box is created once and reused.
     */
    public static void about() {
        if (sAboutBox == null) {
            sAboutBox = new AboutBox();
        }
        sAboutBox.setVisible(true);
    }
    
    /**
     * Asks for confirmation, then synchronises contacts using a per-user sync file in the server's
     * directory on a background thread.
     */
    public static void importContacts(final ServerConnectionInterface CONN) {
        ResourceBundle bundle = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
        String message = bundle.getString("importContactsWarning");
        String title = bundle.getString("importContactsWarningTitle");
        // Any answer other than Yes cancels the import.
        if (JOptionPane.showConfirmDialog(Pyro_Manager.sInstance, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION) {
            return;
        }
        System.err.println("Starting to import contacts ...");
        // The sync file path is home/serverUID/userName.sync.
        String path = Preferences.getHomeDirectory();
        String userName = System.getProperty("user.name");
        // An empty or missing user name falls back to "user".
        if (userName == null || userName.length()==0) {
            userName = "user";
        }
        System.err.println("User name is \""+userName+"\".");
        // The UID is checked before it is used as a directory name.
        if (!isPlainName(CONN.getServerUID())) {
            System.err.println("Server UID \""+CONN.getServerUID()+"\" is not a valid directory name! Aborting.");
            return;
        }
        // The sync file is kept in a directory per server
        if (path!=null && path.length()!=0)
            path += File.separator+CONN.getServerUID();
        else {
            System.err.println("Syncronization path is \""+path+"\"! Aborting.");
            return;
        }
        // Final so the background task can capture it.
        final String SYNCPATH = path+File.separator+userName+".sync";
        // Runs off the calling thread; an IOException is rethrown as an unchecked exception on
        // that thread.
        Runnable task = new Runnable() {
            public void run() {
                System.err.print("Attempting to load syncfile at \""+SYNCPATH+"\" ... ");
                File tmp = new File(SYNCPATH);
                try {
                    // Check if the file exists ...
                    if (!tmp.exists()) {
                        // A missing sync file is created empty, so the first import starts from no
                        // prior sync state.
                        System.err.println("Failed! (New file created)");
                        tmp.createNewFile();
                    }
                    else {
                        System.err.println("OK!");
                    }
                    // Do the sync
                    SyncManager manager = SyncManager.open(CONN, tmp);
                    // open, sync and close run in that order on the same manager.
                    manager.sync();
                    manager.close();
                    System.err.println("Contacts import finished.");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Not joined; the method returns right after starting the import.
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Lets the user pick a firework file, follows Windows shortcuts, then imports it through the
     * matching importer and opens a view of the result.
     */
    public static void importFirework() {
        File f = null, original = null;
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        String title = bundle.getString("importFireworkTitle");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // When a valid .lnk shortcut is picked, the chooser opens again preset to the shortcut's
        // target; the loop ends once an ordinary file is picked or the dialog is cancelled.
        do {
            if (original!=null) {
                chooser.setSelectedFile(original);
                chooser.setCurrentDirectory(original);
            }
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile();
                // Verify that the file is a valid Windows Shortcut and change to the original file if so.
                if (f.getAbsolutePath().endsWith(".lnk") && WinLNKFile.isValidLink(f)) {
                    original = WinLNKFile.getRealFile(f);
                }
                else {
                    original = null;
                }
            }
            else {
                original = null;
            }
        } while (original!=null);
        // f is the last file picked in the loop; it stays null only if the first dialog was
        // cancelled.
        if (f!=null) {
            // The factory chooses an importer from the file; null means the file is not supported
            // and nothing happens.
            FireworkImporter importer = FireworkImporterFactory.getImporterForFile(f);
            if (importer != null) {
                FireworkInterface firework = importer.importFirework(getConnection());

                // A null result from the importer opens no view.
                if (firework!=null) {
                    FireworkView.create(getConnection(), firework);
                }
            }
        }
    }

    /**
     * Same shortcut-following chooser as importFirework, but for stock data.
     */
    public static void importDatabase() {
        File f = null, original = null;
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        String title = bundle.getString("importStockTitle");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        do {
            if (original!=null) {
                chooser.setSelectedFile(original);
                chooser.setCurrentDirectory(original);
            }
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                f = chooser.getSelectedFile();
                // Verify that the file is a valid Windows Shortcut and change to the original file if so.
                if (f.getAbsolutePath().endsWith(".lnk") && WinLNKFile.isValidLink(f)) {
                    original = WinLNKFile.getRealFile(f);
                }
                else {
                    original = null;
                }
            }
            else {
                original = null;
            }
        } while (original!=null);
        if (f!=null) {
            // The chosen file is handed to the current connection's stock for import.
            sServerConnection.getStock().importFromFile(f);
        }
    }

    /**
     * Returns false, so the frame reports the close action as unavailable.
     */
    public boolean isCloseEnabled() {
        return false;
    }

    /**
     * Shows the shared preferences window at a fixed size.
     */
    public static void preferences() {
        sPrefs.setResizable(false);
        sPrefs.setVisible(true);
        sPrefs.setVisible(true);
    }

    /**
     * Switches from online to offline: pending offline changes may be discarded after
     * confirmation, then the live connection is replaced by an offline one on a background thread.
     * Calling it while already offline does nothing.
     */
    public static void toggleOffline() {
        final ServerConnectionInterface CONN = getConnection();
        // The offline directory is only cleared when switching from a live connection.
        if (!CONN.isOffline()) {
            File offlineDir = new File(getConnection().getOfflinePath());
            if (offlineDir != null && offlineDir.exists()) {
                // A null file list counts as empty.
                File[] mods = offlineDir.listFiles();
                boolean found = false;
                int count = mods==null ? 0 : mods.length;
                for (int i=0; i<count && !found; i++) {
                    if (mods[i].getName().endsWith(".mod.xml")) {
                        found = true;
                    }
                }
                // The user is asked only when at least one .mod.xml file exists; declining aborts
                // the whole switch.
                if (found) {
                    ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
                    String title = bundle.getString("confirmOverwriteOfflineChangesTitle");
                    String message = bundle.getString("confirmOverwriteOfflineChanges");

                    // Any answer other than Yes keeps the existing files and stays online.
                    if (JOptionPane.showConfirmDialog(sInstance, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION) {
                        return;
                    }
                }
                // Deletes every file in the offline directory, not only .mod.xml files, so the new
                // offline copy starts empty.
                for (int i=0; i<count; i++) {
                    if (!mods[i].delete()) {
                        // Delete failed! Not a problem but post message on console
                        System.err.println("Failed to delete offline file \""+mods[i].getName()+"\" ...");
                    }
                }
            }
            // The title shows the going-offline state until the new connection is in place.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
                    String title = getInstance().getTitle();
                    getInstance().setTitle(title + " - "+bundle.getString("titleGoingOffline"));
                    // The offline connection is built from the live one before the live one is
                    // closed.
                    OfflineConnection offline = new OfflineConnection(TaskHandler.getInstance(), CONN);
                    // Waits three seconds before closing; an interruption only shortens the wait.
                    try { Thread.sleep(3000); } catch(Exception e) {}
                    CONN.close(true);
                    // Swapped only after close, so getConnection returns the old connection until
                    // then.
                    sServerConnection = offline;
                    getInstance().setTitle(title + " - "+bundle.getString("titleOffline"));
                }
            });
            t.start();
        }
    }

    /**
     * Saves the window geometry and divider proportion, closes QuickTime if possible, saves
     * preferences and ends the process.
     */
    public static void quit() {
        Class clazz = pyroManagerClass==null ? (pyroManagerClass=classForName("se.quamedex.pyromgr.client.Pyro_Manager")) : pyroManagerClass;
        java.util.prefs.Preferences	PREFS = java.util.prefs.Preferences.userNodeForPackage(clazz);
        // Store window bounds and divider location
        Rectangle bounds = sInstance.getBounds();
        // Saved as doubles under the same keys init reads.
        PREFS.putDouble("mainWindowPositionX", bounds.getX());
        PREFS.putDouble("mainWindowPositionY", bounds.getY());
        PREFS.putDouble("mainWindowHeight", bounds.getHeight());
        PREFS.putDouble("mainWindowWidth", bounds.getWidth());
        // Stored as a proportion of the usable height: divider at 300 in a 410-pixel splitter with
        // a 10-pixel divider gives 300/400 = 0.75, the form setDividerLocation(double) expects in
        // init.
        PREFS.putDouble("mainWindowDividerLocation", (double)sInstance.mSplitter.getDividerLocation()/(double)(sInstance.mSplitter.getHeight()-sInstance.mSplitter.getDividerSize()));
        // QuickTime may be absent, so a missing class or any exception is ignored.
        try {
        	QTSession.close();
        }
        catch (NoClassDefFoundError e) {}
        catch (Exception e) {}
        // Preferences must be saved before exit, which ends the JVM.
        Preferences.save();
        System.exit(0);
    }

    /**
     * Startup order: preferences, look and feel, update check, home directory, old log cleanup,
     * log redirect, then the main window.
     */
    public static void main(String[] args) {
    	// Loaded first because the look and feel, update flag and home directory all come from
    	// them.
    	Preferences.load();
        
		try {
		    String laf = Preferences.getLookAndFeel();
		    // A Windows look-and-feel class name, found after the start of the string and outside
		    // the net.java package, is swapped for the net.java Windows look and feel, and the
		    // choice is stored back.
		    if (laf.indexOf("WindowsLookAndFeel")>0 && !(laf.startsWith("net.java"))) {
		        laf = "net.java.plaf.windows.WindowsLookAndFeel";
				UIManager.setLookAndFeel(laf);
                Preferences.getInstance().setLookAndFeel(laf);
		    }
		    else if (laf.compareTo("apple.laf.AquaLookAndFeel")==0) {
		        // Replace with quaqua laf
		        UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
                // The Aqua look and feel is replaced by the Quaqua one and the replacement is
                // saved as the preference.
                Preferences.getInstance().setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
		    }
		    else {
				UIManager.setLookAndFeel(laf);
		    }
		} catch (Exception e) {
		    // Any failure above falls back to the system look and feel; if that fails too, the
		    // default stays.
		    try {
		        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		    }
		    catch (Exception e2) {
		        
		    }
		}
	    // Check if any updates exists:
        if (Preferences.getUpdateAutoCheck()) {
            // Every failure in the update check is swallowed, so startup continues without network
            // access.
            try {
                URL url = new URL("http", "updates.example", "/PyroManager/latest.php");
                URLConnection urlConn = url.openConnection();
                InputStream data = urlConn.getInputStream();
                // Reads only the bytes already available in one call; an empty response skips the
                // check.
                int available = data.available();
                if (available > 0) {
                    byte[] input = new byte[available];
                    data.read(input, 0, available);
                    data.close();
                    String response = new String(input);
                    // A reply starting with "TIME " carries a timestamp; an update is offered only
                    // if its date is later than this build's date.
                    if (response.indexOf("TIME ")==0 && isLater("2005-10-17 00:28:03", response.substring(4).trim())) {
                        UpdateDialog update = new UpdateDialog();
						update.setVisible(true);
						// Exits when the user chose to download the new version.
						if (update.isDownloadingNewVersion()) {
						    System.exit(0);
						}
                    }
                }
            }
            catch (Exception e) {
            }
        }
		// Detected from os.name; it decides both the home directory layout and which frame class
		// is started.
		boolean runningOnOSX = System.getProperty("os.name").indexOf("Mac OS X")!=-1 ? true : false;

		// An empty home directory preference means first run, and a default is built from
		// user.home.
		String homeDir = Preferences.getHomeDirectory();
		boolean firstTime = false;
		if (homeDir == null || homeDir.length()==0) {
		    homeDir = System.getProperty("user.home");
		    if (homeDir!=null && homeDir.length()>0) {
		        // On Mac OS X the default lies under Library/Application Support.
		        if (runningOnOSX)
		            homeDir += File.separator+"Library"+File.separator+"Application Support";
		        homeDir += File.separator+"Pyro Manager";
		    }
		    firstTime = true;
		}
		// The directory is created on first run or whenever it has gone missing.
		File dir = new File(homeDir);
		if (firstTime) {
		    dir.mkdirs();
		}
		else {
		    if (!dir.exists()) {
		        dir.mkdirs();
		    }
		}
		
        // Remove week-old log files and logs with nothing after the header ...
        Calendar now = Calendar.getInstance();
        // A null listing is treated as no files.
        File[] logs = dir.listFiles();
        int logCount = logs==null ? 0:logs.length;
        // Log names carry the start time in hexadecimal seconds, so ages are compared in seconds.
        long nowSeconds = now.getTimeInMillis()/1000;
        long logTime = 0L;
        // Holds the last seven bytes of a log for the empty-log test.
        byte[] buffer = new byte[7];
        for (int i=0; i<logCount; i++) {
            String fileName = logs[i].getName();
            // Only files named pmgr_<hex>.err are touched; the length test needs at least one hex
            // digit between prefix and suffix.
            if (fileName.startsWith("pmgr_") && fileName.endsWith(".err")) {
                // Logs more than 604800 seconds (seven days) older than now are deleted.
                if (fileName.length()>9 && nowSeconds-Integer.parseInt(fileName.substring(5, fileName.length()-4), 16) > 604800) {
                    logs[i].delete();
                }
                else if (logs[i].length()>=200) {
                    try {
                        FileInputStream input = new FileInputStream(logs[i]);
                        input.skip(input.available()-buffer.length);
                        input.read(buffer);
                        if (new String(buffer).indexOf("**/")!=-1) {
                            input.close();
                            logs[i].delete();
                        }
                        else {
                            input.close();
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {}
                }
            }
        }
        
        // The new log is named from the current time in hexadecimal seconds, matching the pattern
        // the cleanup reads.
        String logFile = "pmgr_"+Long.toString(nowSeconds, 16)+".err";
        try {
            File log = new File(dir, logFile);
            FileOutputStream out = new FileOutputStream(log);
            // All later System.err output, including stack traces, goes to this log.
            System.setErr(new PrintStream(out));
            // Set only after the redirect succeeded.
            sLogFile = log;
            System.err.println("/******************************************************");
            System.err.println(" * Pyro Manager Build : Mon Oct 17 00:28:03 CEST 2005");
            System.err.println(" * Current Time       : "+DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
            System.err.println(" * User Locale        : "+System.getProperty("user.language"));
            System.err.println(" * Host Environment   : "+System.getProperty("os.name")+" "+System.getProperty("os.version")+" ("+System.getProperty("sun.os.patch.level")+")");
            System.err.println(" * CPU ISA List       : "+System.getProperty("sun.cpu.isalist"));
            System.err.println(" * Java Environment   : "+System.getProperty("java.vm.vendor")+" VM: "+System.getProperty("java.vm.version")+" RT: "+System.getProperty("java.runtime.version"));
            System.err.println(" ********************* BEGIN LOG: ********************/");
            System.err.println();
        }
        catch (Exception e) {
            // System.err could not be redirected ...
        }

        // Instanciate the main window
		try {
		    // Stored before the frame is built, since connection handling reads the home
		    // directory.
		    Preferences.getInstance().setHomeDirectory(homeDir);
			// Mac OS X gets its own frame subclass; both paths call init.
			if (!runningOnOSX) {
				Pyro_Manager mgr = new Pyro_Manager();
                mgr.init();
			} else {
			    Pyro_ManagerOSX osx = new Pyro_ManagerOSX();
                osx.init();
			}
		} catch (Exception e) {
            // Startup exceptions go to the redirected log, not to a dialog.
            System.err.println("Exception encountered in main:");
            System.err.println("\t"+e.getMessage());
            e.printStackTrace();
		}
		
    }

    /**
     * On Windows, copies missing support libraries into the Java extension directory; if any copy
     * succeeds, the user is told and the program exits.
     */
    public static void restoreLibraries(Pyro_Manager mgr) {
        // If running windows, verify that QTJava.zip, dns_sd.jar, RXTXcomm.jar
        // and winlaf.jar are installed in the Java ext dir
        String version = System.getProperty("os.name");
        // Does nothing on other systems.
        if (version!=null && version.startsWith("Windows")) {
            boolean warn = false;
            // java.ext.dirs is used as a single directory; a missing property or directory only
            // logs and returns.
            String store = System.getProperty("java.ext.dirs");
            if (store==null) {
                System.err.println("Unable to locate Java ext dir in restoreLibraries!");
                return;
            }
            File extdir = new File(store);
            if (extdir==null || !extdir.exists()) {
                System.err.println("java.ext.dirs points to non existant or non reachable dir: \""+store+"\"" );
                return;
            }
            // 1) QTJava
            File tmp = new File(store, "QTJava.zip");
            // For QuickTime a system32 copy is chosen first, but when a Program or Program Files
            // directory exists the QuickTime QTSystem copy there is used instead.
            if (tmp!=null && !tmp.exists()) {
                File source = new File("C:\\WINDOWS\\");
                File original = null;
                if (!source.exists()) {
                    source = new File("C:\\WINNT\\");
                    if (source.exists()) {
                        original = new File("C:\\WINNT\\system32\\QTJava.zip");                        
                    }
                }
                else {
                    original = new File("C:\\WINDOWS\\system32\\QTJava.zip");
                }
                source=new File("C:\\Program\\");
                if (source!=null && !source.exists()) {
                    source=new File("C:\\Program Files\\");
                }
                if (source != null && source.exists()) {
                    original = new File(source.getAbsolutePath()+"\\Quicktime\\QTSystem\\QTJava.zip");
                }
                // Copying happens only when the chosen source file exists; failures are logged and
                // the next library is tried.
                if (original!=null && original.exists()) {
                    try {
                        FileOutputStream output = new FileOutputStream(tmp);
                        FileInputStream input = new FileInputStream(original);
                        // The byte count passed is the input's available() value.
                        output.getChannel().transferFrom(input.getChannel(), 0L, input.available());
                        output.close();
                        input.close();
                        warn = true;
                    }
                    catch (Exception e) {
                        System.err.println("Failed to copy QTJava.zip from \"system32\" to \""+tmp.getAbsolutePath()+"\".");
                        System.err.println("Exception: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // 2) DNS_SD
            tmp = new File(store, "dns_sd.jar");
            // The other libraries are copied from the current working directory.
            if (tmp!=null && !tmp.exists()) {
                String userDir = System.getProperty("user.dir");
                File original = new File(userDir, "dns_sd.jar");
                if (original!=null && original.exists()) {
                    try {
                        FileOutputStream output = new FileOutputStream(tmp);
                        FileInputStream input = new FileInputStream(original);
                        output.getChannel().transferFrom(input.getChannel(), 0L, input.available());
                        output.close();
                        input.close();
                        warn = true;
                    }
                    catch (Exception e) {
                        System.err.println("Failed to copy dns_sd.jar from \""+userDir+"\" to \""+tmp.getAbsolutePath()+"\".");
                        System.err.println("Exception: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // 3) RXTXComm
            tmp = new File(store, "RXTXcomm.jar");
            if (tmp!=null && !tmp.exists()) {
                String userDir = System.getProperty("user.dir");
                File original = new File(userDir, "RXTXcomm.jar");
                if (original!=null && original.exists()) {
                    try {
                        FileOutputStream output = new FileOutputStream(tmp);
                        FileInputStream input = new FileInputStream(original);
                        output.getChannel().transferFrom(input.getChannel(), 0L, input.available());
                        output.close();
                        input.close();
                        warn = true;
                    }
                    catch (Exception e) {
                        System.err.println("Failed to copy RXTXcomm.jar from \""+userDir+"\" to \""+tmp.getAbsolutePath()+"\".");
                        System.err.println("Exception: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // 4) Winlaf
            tmp = new File(store, "winlaf.jar");
            if (tmp!=null && !tmp.exists()) {
                String userDir = System.getProperty("user.dir");
                File original = new File(userDir, "winlaf.jar");
                if (original!=null && original.exists()) {
                    try {
                        FileOutputStream output = new FileOutputStream(tmp);
                        FileInputStream input = new FileInputStream(original);
                        output.getChannel().transferFrom(input.getChannel(), 0L, input.available());
                        output.close();
                        input.close();
                        warn = true;
                    }
                    catch (Exception e) {
                        System.err.println("Failed to copy winlaf.jar from \""+userDir+"\" to \""+tmp.getAbsolutePath()+"\".");
                        System.err.println("Exception: "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            // Any successful copy shows the message and exits, since the extension directory is
            // read when a JVM starts.
            if (warn) {
                ResourceBundle bundle = java.util.ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
                String title = bundle.getString("restoredLibsTitle");
                String message = bundle.getString("restoredLibsMessage");
                JOptionPane.showMessageDialog(mgr, message, title, JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
    }

	/**
	 * Returns true if the date of n is later than the date of o.
	 * Only the yyyy-MM-dd part is compared.
	 */
	private static boolean isLater(String o, String n) {
	    // Starts false, so dates with equal year, month and day yield false.
	    boolean result = false;
	    try {
	        // yyyy-MM-dd HH:mm:ss
	        int oy = Integer.parseInt(o.substring(0,4));
	        // Both strings must start with a four-digit year; a shorter or non-numeric string
	        // throws and yields false.
	        int ny = Integer.parseInt(n.substring(0,4));
	        if (ny > oy) {
	            result = true;
	        }
	        else if (ny < oy) {
	            result = false;
	        }
	        else {
	            // Month and day are read only when the years match; fields sit at positions 5-6
	            // and 8-9.
	            int om = Integer.parseInt(o.substring(5,7));
	            int od = Integer.parseInt(o.substring(8, 10));
	            int nm = Integer.parseInt(n.substring(5,7));
	            int nd = Integer.parseInt(n.substring(8, 10));
	            if (nm > om) {
	                result = true;
	            }
	            else if (nm < om) {
	                result = false;
	            }
	            else {
	                if (nd > od) {
	                    result = true;
	                }
	                else if (nd < od) {
	                    result = false;
	                }
	            }
	        }
	    }
	    catch (Exception e) {
	        // Any parse or substring failure counts as not later, so a malformed update reply
	        // never offers an update.
	        result = false;
	    }
	    return result;
	}

    /**
     * Returns true if the given name is a single path element that
     * cannot refer to a parent or other directory.
     */
    private static boolean isPlainName(String name) {
        // Rejects null, empty, "." and "..", any slash or backslash, and any name File would
        // reduce to a different last element.
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && new File(name).getName().equals(name);
    }

    // Cached class reference used for the preferences node
    static Class pyroManagerClass;
    /**
     * Turns a missing class into NoClassDefFoundError with the original exception as cause, so
     * callers need no checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, hence the cast back to NoClassDefFoundError.
            throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
        }
    }
}
