/*
 * Modal login dialog where the user picks a known server, edits its address and credentials, and
 * chooses to work online or offline; a connection object is then built from that choice. init lays
 * out the controls with SpringLayout. When a HASP key is present, init also scans the preferences
 * home directory for per-server folders and queues each one's sinfo.bin details to addServer on
 * the event thread. addServer keeps the combo box sorted by name and keyed by uid. Choosing an
 * entry runs actionPerformed, which shows its address, offers offline mode if an Offline Data
 * folder exists, and fills the saved login from auth.bin. The buttons store the choice in
 * mUserSelection and hide the dialog, after which getConnection turns the fields into an online or
 * offline connection.
 */
package se.quamedex.pyromgr.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskHandlerInterface;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.net.PMPacketLoginSecure;
import se.quamedex.util.SpringLayoutHelper;

public class ServerSelectionDialog extends JDialog implements ActionListener, ChangeListener {
	/**
	 * Result codes that the buttons store in mUserSelection; getConnection builds a connection
	 * only for CONNECT.
	 */
	public static final int CONNECT = 1;
    public static final int CANCEL = 2;
    public static final int WORKOFFLINE = 3;
    
    private JRadioButton mWorkOnlineRB, mWorkOfflineRB;
    private JLabel mSelServerLabel;
    protected JComboBox mSelServerCB;
    private JLabel mAddrLabel;
    private JLabel mUserLabel;
    private JLabel mPassLabel;
    private JPasswordField mPassPF;
    private JTextField mAddrTF;
    private JTextField mUserTF;
    private JCheckBox mSaveLoginChkBox;
    private JButton mBtnConnect;
    private JButton mBtnCancel;
    /**
     * Starts as CANCEL and is set back to CANCEL each time the dialog is shown, so closing the
     * window without a button counts as cancel.
     */
    private int mUserSelection = CANCEL;
    
    public ServerSelectionDialog (Frame frame) throws HeadlessException {
        // Modal, so setVisible(true) blocks the caller until a button or the window close hides
        // the dialog.
        super(frame,true);
        init();
        pack();
        Dimension dim = getSize();
        int winW = (int)dim.getWidth(),winH = (int)dim.getHeight();
        dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred horizontally, with the top edge at one third of the free vertical space; e.g. a
        // 400x300 dialog on a 1280x1024 screen goes to x=(1280-400)/2=440, y=(1024-300)/3=241.
        setBounds(((int)dim.getWidth()-winW)/2,((int)dim.getHeight()-winH)/3,winW,winH);
        setResizable(false);
    } // }}}
    
    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent e) { // {{{
        if (e.getSource() == mSelServerCB) {
            // The cast assumes every item is a ServerSelectionServer; addServer is the only method
            // shown that puts items in the box.
            ServerSelectionServer s = (ServerSelectionServer)mSelServerCB.getSelectedItem();
            
            // update displayed address
            String addr;
            // A resolved InetAddress is shown in preference to the stored host string. The port is
            // appended only when it differs from the default, in the host:port form that
            // getConnection splits again; e.g. host "srv", port 4000 shows "srv:4000".
            if (s.addr() != null)   addr = s.addr().getHostName();
            else                    addr = s.host();
            if (s.port() != ServerConnection.DEFAULT_PORT)   addr = addr + ":" + s.port();
            mAddrTF.setText(addr);
            
            // check to see if there is a local store for server data
            String homeDir = Preferences.getHomeDirectory() + File.separator + s.uid() + File.separator;
            String dataDir = homeDir + "Offline Data";
            File dataDirFile = new File(dataDir);
            if (dataDirFile.exists() == true) {
                // a local data store for this server is available
                mWorkOnlineRB.setEnabled(true);
                mWorkOfflineRB.setEnabled(true);
                mWorkOfflineRB.setSelected(true);
                // setOfflineMode is called directly rather than left to stateChanged, which runs
                // only when the offline button's state actually changes.
                setOfflineMode(true);
            } else {
                // no local store available for this server
                mWorkOnlineRB.setSelected(true);
                // Online is selected before both buttons are disabled, so a server without a local
                // store can never be left in offline mode.
                mWorkOnlineRB.setEnabled(false);
                mWorkOfflineRB.setEnabled(false);
                setOfflineMode(false);
            } // }}}
            
            File f = new File(homeDir, "auth.bin");
            // Saved credentials are read only when a HASP key is present, the same condition under
            // which init enables the save-login box.
            if (Pyro_Manager.getHASPKey() != null) {
                if (f.exists() == true) {
                    FileChannel fc = null;
                    ByteBuffer dstBuf = null;
                    try {
                        fc = new FileInputStream(f).getChannel();
                        // The buffer is sized to the whole file, and the loop keeps reading until
                        // it is full because a single read may return fewer bytes.
                        dstBuf = ByteBuffer.allocateDirect((int)fc.size());
                        do {
                            fc.read(dstBuf);
                        } while (dstBuf.position() < dstBuf.limit());
                        dstBuf.flip();
                        // The result is used as user name then password; a null result leaves the
                        // fields and checkbox unchanged.
                        String[] login = PMPacketLoginSecure.decode(dstBuf, 2);
                        if (login != null) {
                            mUserTF.setText(login[0]);
                            mPassPF.setText(login[1]);
                            mSaveLoginChkBox.setSelected(true);
                        }
                    } catch (FileNotFoundException fnfE) {
                        // I/O failures are rethrown unchecked, because actionPerformed cannot
                        // declare checked exceptions.
                        throw new RuntimeException(fnfE);
                    } catch (IOException ioE) {
                        throw new RuntimeException(ioE);
                    } // }}}
                } else {
                    // No auth.bin for this server, so credentials left from the previously
                    // selected server are cleared.
                    mUserTF.setText("");
                    mPassPF.setText("");
                    mSaveLoginChkBox.setSelected(false);
                }
            } // }}}
        }
    } // }}}
    
    /**
     * Adds a server entry, or updates the entry with the same uid, and may be called from any
     * thread. Calls made off the event thread are re-posted there and return at once.
     */
    public void addServer (ServerSelectionServer s) {
        // must be executed in event dispatch thread
        if (SwingUtilities.isEventDispatchThread() == false) {
            // Final copy because the anonymous Runnable may only capture final locals, and s is
            // reassigned further down.
            final ServerSelectionServer ss = s;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() { addServer(ss); }
            });
            
            return;
        } // }}}
        
        // Servers are matched by uid. An existing entry is updated in place and removed, then
        // reinserted below, so a name change still lands in sorted order. The selected entry is
        // moved unheard and selected again, so its address stays shown.
        ServerSelectionServer cur, sel = (ServerSelectionServer)mSelServerCB.getSelectedItem();
        // Locking the combo box makes the scan, remove and insert one step for any other code that
        // synchronizes on the same object.
        synchronized (mSelServerCB) { // {{{
            // check to see if server is already in the mSelServerCB combo box
            for (int i=0; i<mSelServerCB.getItemCount(); i++) { // {{{
                cur = (ServerSelectionServer)mSelServerCB.getItemAt(i);
                // Matching is by exact uid; null items are skipped.
                if (cur != null && cur.uid().compareTo(s.uid()) == 0) {
                    // update details...
                    cur.setHost(s.host());
                    cur.setInetAddr(s.addr());
                    cur.setName(s.name());
                    cur.setNotes(s.notes());
                    cur.setPort(s.port());
                    if (cur == sel) mSelServerCB.removeActionListener(this);
                    mSelServerCB.removeItemAt(i);
                    // From here on, s is the existing object carrying the fresh details, so
                    // references held elsewhere, such as sel, still point at the entry in the
                    // list.
                    s = cur;
                    break;
                }
            } // }}}
            
            // enable the combo box
            mSelServerCB.setEnabled(true);
            
            // add the server in alphabetical order
            if (mSelServerCB.getItemCount() != 0) {
                int i;
                // Inserts before the first entry whose name sorts after the new one;
                // String.compareTo is case-sensitive, so uppercase names sort first. Example:
                // items Alpha, Gamma and new Beta: Alpha compares below, Gamma above, so Beta is
                // inserted at index 1.
                for (i=0; i<mSelServerCB.getItemCount(); i++) {
                    cur = (ServerSelectionServer)mSelServerCB.getItemAt(i);
                    if (cur != null && cur.name().compareTo(s.name()) > 0) {
                        mSelServerCB.insertItemAt(s, i);
                        break;
                    }
                }
                
                // The loop ran to the end without inserting, so the name sorts last and is
                // appended.
                if (i == mSelServerCB.getItemCount())
                    mSelServerCB.addItem(s);
            } else {
                // On an empty model addItem also selects the item, which fires actionPerformed for
                // it.
                mSelServerCB.addItem(s);
            } // }}}
            // Pairs with the removeActionListener call above. Reselecting before the listener is
            // reattached keeps actionPerformed from rerunning and overwriting credentials the user
            // has already typed.
            if (s == sel) { mSelServerCB.setSelectedItem(s); mSelServerCB.addActionListener(this); }
            
            // select last connected server
            String lastServer = Preferences.getLastServer();
            // The entry is shown and selected if no address is displayed yet or if it is the
            // server used last; a later arrival of the last-used server takes over the display
            // again.
            if (mAddrTF.getText().trim().length() == 0 || (lastServer != null && lastServer.compareTo(s.uid()) == 0)) {
                // update displayed address
                String addr;
                if (s.addr() != null)       addr = s.addr().getHostName();
                else                        addr = s.host();
                if (s.port() != ServerConnection.DEFAULT_PORT)       addr = addr + ":" + s.port();
                mAddrTF.setText(addr);
                // setSelectedItem fires an action event, so when the listener is attached
                // actionPerformed also refreshes offline mode and the saved login.
                mSelServerCB.setSelectedItem(s);
                mUserTF.requestFocus();
            } // }}}
        } // }}}
    } // }}}
    
    /**
     * Returns the DNS-SD browsing subclass when the rendezvous flag is set, otherwise the plain
     * dialog.
     */
    public static ServerSelectionDialog getDialogForFrame (Frame ownerFrame) { // {{{
        ServerSelectionDialog ssDlg = null;
        ssDlg = (Pyro_Manager.isRendezvousEnabled == true) ?
            new ServerSelectionDialogZC(ownerFrame) :
            new ServerSelectionDialog(ownerFrame);
        return ssDlg;
    } // }}}
    
    /**
     * Returns null unless the dialog was last closed with Connect. The address is split at its
     * first colon: "srv.example:4000" gives host "srv.example" and port 4000, while "srv:x" keeps
     * the default port but still drops ":x".
     */
    public ServerConnectionInterface getConnection (TaskHandlerInterface taskHandler) { // {{{
        ServerConnectionInterface sc = null;
        if (mUserSelection == CONNECT) { // {{{
            String addr = mAddrTF.getText().trim();
            int colonIndex = addr.indexOf(':'), port = ServerConnection.DEFAULT_PORT;
            if (colonIndex != -1 && colonIndex < addr.length()-1) { // {{{
                try {
                    port = Integer.parseInt(addr.substring(colonIndex+1));
                } catch (Exception e) {}
                addr = addr.substring(0,colonIndex);
            } // }}}
            
            if (mWorkOnlineRB.isSelected() == true) { // {{{
                // connecting online
                sc = new ServerConnection(taskHandler, addr, port, mUserTF.getText().trim(), new String(mPassPF.getPassword()));
                sc.setSaveLoginInfo(mSaveLoginChkBox.isSelected());
            } else {
                // working offline
                ServerSelectionServer s = (ServerSelectionServer)mSelServerCB.getSelectedItem();
                sc = new OfflineConnection(taskHandler, s.uid());
            } // }}}
        } // }}}
        return sc;
    } // }}}
    
    /**
     * Builds and lays out all controls, then queues the servers found on disk. It is called from
     * the base constructor before pack(); a subclass override therefore runs before that
     * subclass's field initializers.
     */
    protected void init() { // {{{
        SpringLayout layout = new SpringLayout();
        final JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(layout);
        Component[] comps = new Component[6];
        // UI strings come from the bundle for the user's chosen locale.
        ResourceBundle strings = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        setTitle(strings.getString("loginTitle"));
        
        // choose between strings.getString("loginWorkOnline") and strings.getString("loginWorkOffline")
        mWorkOnlineRB = new JRadioButton(strings.getString("loginWorkOnline"),true);
        mWorkOfflineRB = new JRadioButton(strings.getString("loginWorkOffline"),false);
        ButtonGroup offlineGroup = new ButtonGroup();
        offlineGroup.add(mWorkOnlineRB);
        offlineGroup.add(mWorkOfflineRB);
        // Only the offline button is listened to: within a ButtonGroup, selecting online deselects
        // offline, so that change also reaches stateChanged.
        mWorkOfflineRB.addChangeListener(this);
        contentPane.add(mWorkOnlineRB);
        contentPane.add(mWorkOfflineRB);
        
        // Connect button
        mBtnConnect = new JButton(new ButtonAction(strings.getString("btnConnect"), CONNECT));
        contentPane.add(mBtnConnect);
        
        // Cancel button
        mBtnCancel = new JButton(new ButtonAction(StringConstants.CANCEL, CANCEL));
        contentPane.add(mBtnCancel);
        
        mSelServerLabel = new JLabel(strings.getString("loginSelServerLabel")+" :");
        contentPane.add(mSelServerLabel);
        mSelServerCB = new JComboBox();
        mSelServerCB.setPreferredSize(new Dimension(150,mSelServerCB.getPreferredSize().height));
        // Stays disabled until addServer adds the first entry.
        mSelServerCB.setEnabled(false);
        mSelServerCB.addActionListener(this);
        contentPane.add(mSelServerCB);
        
        mAddrLabel = new JLabel(strings.getString("loginAddrLabel") + " :");
        contentPane.add(mAddrLabel);
        mAddrTF = new JTextField(30);
        contentPane.add(mAddrTF);
        mUserLabel = new JLabel(strings.getString("loginUserLabel") + " :");
        contentPane.add(mUserLabel);
        mUserTF = new JTextField(8);
        contentPane.add(mUserTF);
        mPassLabel = new JLabel(strings.getString("loginPassLabel") + " :");
        mPassLabel.setHorizontalAlignment(JLabel.RIGHT);
        contentPane.add(mPassLabel);
        mPassPF = new JPasswordField(8);
        contentPane.add(mPassPF);
        
        boolean hasHASPKey = (Pyro_Manager.getHASPKey() != null);
        mSaveLoginChkBox = new JCheckBox(strings.getString("loginSaveAccountLabel"));
        // Saving the login is offered only with a HASP key, the same condition under which
        // auth.bin is read.
        mSaveLoginChkBox.setEnabled(hasHASPKey);
        contentPane.add(mSaveLoginChkBox);
        
        // make sure offline and online radio buttons are the
        // same size...
        comps[0] = mWorkOnlineRB;
        comps[1] = mWorkOfflineRB;
        SpringLayoutHelper.makeSameWidth(layout,comps,2);
        
        // make sure address, user and password labels are the same width
        comps[0] = mAddrLabel;
        comps[1] = mUserLabel;
        comps[2] = mPassLabel;
        // The select-server label joins the equal-width group only when it is narrower than the
        // address label; a wider one keeps its own width.
        if (layout.getConstraints(mSelServerLabel).getWidth().getValue()
                < layout.getConstraints(mAddrLabel).getWidth().getValue()) { // {{{
            // select server label is less wide than address
            // label -- make it part of the set to be made the same width
            comps[3] = mSelServerLabel;
            SpringLayoutHelper.makeSameWidth(layout,comps,4);
        } else {
            SpringLayoutHelper.makeSameWidth(layout,comps,3);
        } // }}}
        
        SpringLayout.Constraints c;
        Rectangle lastRect;
        
        // setup constraints for combo box and select server label 
        c = layout.getConstraints(mSelServerLabel);
        c.setX(SpringLayoutHelper.HORZBORDERSPRING);
        c.setY(SpringLayoutHelper.VERTBORDERSPRING);
        
        comps[0] = mSelServerLabel;
        comps[1] = mSelServerCB;
        lastRect = SpringLayoutHelper.layoutHorizontally(layout,comps,2,true);
        c = layout.getConstraints(mSelServerCB);
        c.setConstraint(SpringLayout.EAST,Spring.constant(50,150,20000));
        
        SpringLayout.Constraints lastC;
        lastC = c;
        layout.putConstraint(SpringLayout.WEST,mSelServerCB,
                                                SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mSelServerLabel);
        // The combo box spans from the label's east edge to the pane's east edge minus the
        // spacing, so it follows the dialog's width.
        layout.putConstraint(SpringLayout.EAST,mSelServerCB,
                                                SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.EAST, contentPane);
        
        // setup constraints for online and offline radio buttons
        c = layout.getConstraints(mWorkOnlineRB);
        c.setX(lastC.getX());
        // Rows are stacked by absolute y: each row starts one spacing below the maxY of the
        // rectangle returned for the previous row.
        c.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,Spring.constant((int)lastRect.getMaxY())));
        
        comps[0] = mWorkOnlineRB;
        comps[1] = mWorkOfflineRB;
        lastRect = SpringLayoutHelper.layoutHorizontally(layout,comps,2,true);
        
        // setup constraints for address, user & password
        c = layout.getConstraints(mAddrLabel);
        c.setX(SpringLayoutHelper.HORZBORDERSPRING);
        // A double spacing separates the radio-button row from the address block.
        c.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,2),
               Spring.constant((int)lastRect.getMaxY())));
        
        SpringLayout.Constraints originalC;
        originalC = c;
        comps[0] = mAddrLabel;
        comps[1] = mAddrTF;
        lastRect = SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
        // Splits the address field's width between the user and password fields after two spacings
        // and the password label. With say a 300-pixel field, 5-pixel spacing and a 60-pixel
        // label, each gets (300-10-60)/2=115. It is frozen as a constant of the current values.
        Spring twoUserSpring = Spring.constant(
            Spring.sum(
                Spring.sum(
                    layout.getConstraints(mAddrTF).getWidth(),
                    SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, -2)
                ),
                Spring.minus(layout.getConstraints(mPassLabel).getWidth())
            ).getValue() / 2);
        layout.getConstraints(mUserTF).setWidth(twoUserSpring);
        layout.getConstraints(mPassPF).setWidth(twoUserSpring);
        
        c = layout.getConstraints(mUserLabel);
        c.setX(originalC.getX());
        c.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)lastRect.getMaxY())));
        
        originalC = c;
        comps[0] = mUserLabel;
        comps[1] = mUserTF;
        comps[2] = mPassLabel;
        comps[3] = mPassPF;
        lastRect = SpringLayoutHelper.layoutHorizontally(layout,comps,4,true);
        
        // readjust width of the address field
        SpringLayout.Constraints last3Constraints;
        last3Constraints = layout.getConstraints(mAddrTF);
        // Stretches the address field so its east edge lines up with the password field's: width =
        // passPF.EAST - addrTF.x.
        last3Constraints.setWidth(Spring.sum(
                layout.getConstraints(mPassPF).getConstraint(SpringLayout.EAST),
                Spring.minus(last3Constraints.getX())
            ));
        
        // setup constraints for save login info checkbox
        c = layout.getConstraints(mSaveLoginChkBox);
        // The checkbox sits under the user field, left-aligned with it, two spacings below the
        // user row.
        c.setX(layout.getConstraints(mUserTF).getX());
        c.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,2), Spring.constant((int)lastRect.getMaxY())));
        
        lastC = c;
        
        comps[0] = mBtnConnect;
        comps[1] = mBtnCancel;
        SpringLayoutHelper.makeSameWidth(layout, comps, 2);
        
        // jbtCompNo is placed rightmost, so on macOS Connect ends up rightmost and elsewhere
        // Cancel does.
        JButton jbtCompYes  = (Pyro_Manager.isRunningOnOSX == true) ? mBtnCancel    : mBtnConnect;
        JButton jbtCompNo   = (Pyro_Manager.isRunningOnOSX == true) ?  mBtnConnect   : mBtnCancel;

        // setup constraints for cancel and connect buttons
        c = layout.getConstraints(jbtCompNo);
        c.setY(Spring.sum(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,2), lastC.getConstraint(SpringLayout.SOUTH)));
        // The rightmost button's east edge lines up with the address field's east edge.
        c.setX(Spring.sum(layout.getConstraints(mAddrTF).getConstraint(SpringLayout.EAST), Spring.minus(c.getWidth())));
        layout.getConstraints(jbtCompYes).setY(c.getY());
        // The other button sits one spacing to the left of it on the same row.
        layout.putConstraint(SpringLayout.EAST,jbtCompYes,SpringLayoutHelper.HORZSPACESPRINGNEG,SpringLayout.WEST,jbtCompNo);
        
        // These two constraints give the pane its preferred size, so pack() fits the dialog to the
        // address field and the button row plus the borders.
        layout.putConstraint(SpringLayout.EAST,contentPane,SpringLayoutHelper.HORZBORDERSPRING,SpringLayout.EAST,mAddrTF);
        layout.putConstraint(SpringLayout.SOUTH,contentPane,SpringLayoutHelper.VERTBORDERSPRING,SpringLayout.SOUTH,jbtCompNo);
        
        if (Pyro_Manager.getHASPKey() != null) { // lastly, populate combo box... {{{
            String homeDir = Preferences.getHomeDirectory();
            File dir = new File(homeDir);
            File[] serverFiles = dir.listFiles();
            // listFiles returns null when the home path is not a readable directory; that case is
            // treated as no servers.
            final int N = (serverFiles != null) ? serverFiles.length : 0;
            
            File sInfoFile;
            String name, serverPath;
            ServerSelectionServer servSelServ;
            FileChannel fc = null;
            ByteBuffer byteBuf = null;
            Charset UTF8Charset = null;
            String fileContents="", fileContentsLines[];
            long fileSize=0;
            int equalIndex, lineLen;
            try {
                UTF8Charset = Charset.forName("UTF-8") ;
            } catch (Exception e) {}
            
            for (int i=0; i<N; i++) {
                if (serverFiles[i].isDirectory()) {
                    name = serverFiles[i].getName();
                    // Only directories longer than 9 characters with dashes at indexes 4 and 9
                    // count as server folders; the folder name becomes the server uid.
                    if (name.length() > 9 && name.charAt(4) == '-' && name.charAt(9) == '-') { // {{{
                        // directory name is in the format:  XXXX-XXXX-...
                        // populate the ServerSelectionDialog's combo box
                        serverPath = homeDir + File.separator + name;
                        servSelServ = new ServerSelectionServer(name);
                        sInfoFile = new File(serverPath, "sinfo.bin");
                        // Folders without a readable sinfo.bin are skipped and never added.
                        if (sInfoFile.exists() && sInfoFile.canRead()) { // {{{
                            try {
                                fc = new FileInputStream(sInfoFile).getChannel();
                                fileSize = fc.size();
                                byteBuf = ByteBuffer.allocate((int)fileSize);
                                while (byteBuf.position() < byteBuf.limit()) {
                                    fc.read(byteBuf);
                                }
                                byteBuf.flip();
                                fileContents = UTF8Charset.decode(byteBuf).toString();
                                // Splits on CR and LF separately, so CRLF files produce empty
                                // lines, which are skipped below along with lines that have no
                                // '='.
                                fileContentsLines = fileContents.split("[\r\n]");
                                for (int j=0; j<fileContentsLines.length; j++) {
                                    // fileSize is reused here as the current line's length.
                                    fileSize = fileContentsLines[j].length();
                                    if (fileSize == 0) continue;
                                    
                                    equalIndex = fileContentsLines[j].indexOf("=");
                                    if (equalIndex == -1) continue;
                                    
                                    // Keys are matched by prefix, and the value is everything
                                    // after the first '='; a line "name=" gives an empty name.
                                    if (fileContentsLines[j].startsWith("name") == true) { // {{{
                                        if (equalIndex < fileSize-1)    servSelServ.setName(fileContentsLines[j].substring(equalIndex+1));
                                        else                            servSelServ.setName("");
                                    } else if (fileContentsLines[j].startsWith("addr") == true) {
                                        // The value may end in ":port"; "srv.example:4000" gives
                                        // host "srv.example" and port 4000. A value without a
                                        // colon after its first character gets the default port.
                                        if (equalIndex < fileSize-1) { // {{{
                                            // check for trailing port...
                                            String s = fileContentsLines[j].substring(equalIndex+1);
                                            int port, colonIndex = s.indexOf(":");
                                            if (colonIndex > 0) {
                                                port = Integer.parseInt(s.substring(colonIndex+1));
                                                s = s.substring(0,colonIndex);
                                            } else {
                                                port = ServerConnection.DEFAULT_PORT;
                                            }
                                            servSelServ.setPort(port);
                                            servSelServ.setHost(s);
                                        } // }}}
                                    } // }}}
                                } // }}}
                                
                                final ServerSelectionServer ss = servSelServ;
                                Runnable addServRunnable = new Runnable() {
                                    public void run() {
                                        ServerSelectionDialog.this.addServer(ss);
                                    }
                                };
                                // Queued, so the server is added on the event thread.
                                SwingUtilities.invokeLater(addServRunnable);
                            } catch (FileNotFoundException fnfE) {
                                throw new RuntimeException(fnfE);
                            } catch (IOException ioE) {
                                throw new RuntimeException(ioE);
                            }
                        } // }}}
                    } // }}}
                }
            }
        } // }}}
    } // }}}
    
    /**
     * Acts only when the enabled state of mAddrTF, which stands for all four fields, does not yet
     * match: offline disables the address, user, password and save-login controls, and online
     * enables them again.
     */
    protected void setOfflineMode (boolean newState) { // {{{
        if (mAddrTF.isEnabled() == newState) {
            mAddrTF.setEnabled(!newState);
            mUserTF.setEnabled(!newState);
            mPassPF.setEnabled(!newState);
            mSaveLoginChkBox.setEnabled(!newState);
        }
    } // }}}
    
    /**
     * Calls from other threads wait in invokeAndWait; since the dialog is modal, showing it that
     * way blocks the calling thread until the dialog is hidden.
     */
    public void setVisible (boolean b) { // {{{
        // must be executed in event dispatch thread, where addServer changes the list and address
        if (SwingUtilities.isEventDispatchThread() == false) {
            final boolean bb = b;
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() { setVisible(bb); }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            
            return;
        } // }}}
        
        if (b == true)
            mUserSelection = CANCEL;
        super.setVisible(b);
    } // }}}
    
    /**
     * Invoked when the target of the listener has changed its state.
     */
    public void stateChanged(ChangeEvent e) { // {{{
        // Reached for both buttons, because selecting online deselects offline and fires this with
        // isSelected() false.
        if (e.getSource() == mWorkOfflineRB)
            setOfflineMode(mWorkOfflineRB.isSelected());
    } // }}}
    
    /**
     * Action tied to one result code. Clicking stores the code in the outer dialog's
     * mUserSelection and then hides the dialog, which ends a pending modal setVisible(true).
     */
    class ButtonAction extends AbstractAction { // {{{
        private int mValue = 0;
        
        public ButtonAction(String title, int controlValue) { // {{{
            super(title);
            mValue = controlValue;
        } // }}}
        
        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e) { // {{{
            mUserSelection = mValue;
            setVisible(false);
        } // }}}
    } // }}}
}

// vim:ts=4:sw=4:expandtab:fdm=marker:et
