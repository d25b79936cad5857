/*
 * Lets the user review data that was edited offline and push it to the server, or drop it. The
 * constructor builds a split view and starts a background loader thread. That thread reads the
 * offline directory, pairs each changed effect or firework file with its original and its server
 * counterpart, and appends CommitItems to mCommitList. The loader and the table models share
 * mCommitList and lock on it. Selecting a row shows that item's per-attribute differences in the
 * lower table. OK copies the included items to the server and then deletes the offline files;
 * Cancel sets a flag that the loader checks between steps.
 */
package se.quamedex.pyromgr.client.sync.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkRequestor;
import se.quamedex.pyromgr.client.firework.XMLFirework;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.XMLStock;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.net.PMPacketOpenFirework;
import se.quamedex.util.SpringLayoutHelper;

public class SyncOfflineContentsDialog extends JDialog implements ActionListener
{
	/**
	 * Header for the diff table's fourth column, looked up once for the whole class in the user's
	 * locale.
	 */
	private static final String MYCHANGE = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("mychange");

    private JSplitPane			mSplitter;
	private JButton				mBtnHideDetails;
    private JButton				mBtnCommit;
    private JButton				mBtnCancel;
	private DiffTable 			mChangeTable;
    private CommitTable			mCommitTable;
	/**
	 * Row picked in the commit table; the diff table model and renderer read it, and null gives an
	 * empty diff table.
	 */
	private CommitItem			mCurrentItem;
    /**
     * Live connection: the source of stock, fireworks, contacts and the offline directory path,
     * and the target of every commit.
     */
    private ServerConnectionInterface mConn;
    /**
     * Passed only to the XML loaders when they parse offline files.
     */
    private ServerConnectionInterface mOfflineConn;
	/**
	 * Filled by the loader thread and read by the Swing tables. Both sides synchronize on the list
	 * itself, so the list object must never be replaced.
	 */
	private ArrayList			mCommitList = new ArrayList(512);
    /**
     * Set by Cancel and checked by the loader thread before each file and each wait, so the loader
     * stops early.
     */
    private boolean				mCancel = false;
	
    /**
     * Builds the layout, starts loading, places the dialog and shows it. Loading runs in parallel,
     * so the dialog appears before the list is full.
     */
    public SyncOfflineContentsDialog(ServerConnectionInterface inConnection, ServerConnectionInterface inOfflineConn)
    {
        super(Pyro_Manager.getInstance());

        mConn = inConnection;
        mOfflineConn = inOfflineConn;
        
        init();

        // Loading waits in sleep loops until handlers report initialized, so it runs on its own
        // thread rather than the event thread.
        Thread t = new Thread(new Runnable(){
            public void run()
            {
                initFromOfflineData();
            }});

        t.start();
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        final int swidth = tk.getScreenSize().width;
        final int sheight = tk.getScreenSize().height;
        // Component.getSize(Dimension) writes the packed dialog size into the passed object and
        // returns it. That makes d1 the dialog's size, even though the screen-size object is
        // reused.
        final Dimension d1 = getSize(tk.getScreenSize());
        // Centred horizontally, and placed a third of the way down the spare height. For example,
        // a 1920x1080 screen and a 500x350 dialog give x = (1920-500)/2 = 710 and y = (1080-350)/3
        // = 243.
        final int diaX = (swidth - d1.width) / 2;
        final int diaY = (sheight - d1.height) / 3;
        // Set after init() has packed, so the size read above is the preferred size from the
        // layout.
        setBounds(diaX, diaY, d1.width, d1.height);

        setVisible(true);
    }
    
    /**
     * Handles both bottom buttons. Cancel only hides the dialog and flags the loader. OK commits
     * every item whose checkbox is still ticked, then removes the offline directory.
     */
    public void actionPerformed(ActionEvent inEvent)
    {
        if (inEvent.getSource() == mBtnCancel)
        {
            mCancel = true;
            setVisible(false);
        }
        else if (inEvent.getSource() == mBtnCommit)
        {
            // Save or commit offline data
            StockEffect srvEffect = null;
            StockEffect xmlEffect = null;
            boolean contactsSet = false;

            int numItems = mCommitList.size();

            // The OK button is enabled only at the very end of loading, so the list is complete by
            // the time this loop runs.
            for (int i = 0; i < numItems; i++)
            {
                CommitItem item = (CommitItem) mCommitList.get(i);

                // Items the user unticked are skipped and their offline edits are lost when the
                // directory is deleted below.
                if (!item.exclude)
                {
                    // For an effect, the offline values are copied field by field onto the
                    // server's effect object, and that object is committed. Category, stock class
                    // and manufacturer are copied here, but the diff table does not list them.
                    if (item.xml instanceof StockEffect)
                    {
                        srvEffect = (StockEffect) item.srv;
                        xmlEffect = (StockEffect) item.xml;

                        srvEffect.setArtNo(xmlEffect.getArtNo());
                        srvEffect.setCategory(xmlEffect.getCategory());
                        srvEffect.setColor(xmlEffect.getColor());
                        srvEffect.setDuration(xmlEffect.getDuration());
                        srvEffect.setName(xmlEffect.getName());
                        srvEffect.setNotes(xmlEffect.getNotes());
                        srvEffect.setNumShots(xmlEffect.getNumShots());
                        srvEffect.setOutPrice(xmlEffect.getOutPrice());
                        srvEffect.setPrefire(xmlEffect.getPrefire());
                        srvEffect.setSize(xmlEffect.getSize());
                        srvEffect.setStockClass(xmlEffect.getStockClass());
                        srvEffect.setStockCount(xmlEffect.getStockCount());
                        srvEffect.setStockLimit(xmlEffect.getStockLimit());
                        srvEffect.setWeight(xmlEffect.getWeight());

                        // The manufacturer is looked up by key in the server's contacts handler.
                        // This way the server effect refers to the server's contact object, not
                        // the one parsed from the offline file.
                        if (xmlEffect.getManufacturer() != null)
                        {
                            // Wait for manufacturers
                            if (contactsSet == false)
                            {
                                while (mConn.getContactsHandler().isInitialized() == false)
                                {
                                    try
                                    {Thread.sleep(125);}
                                    catch (Exception ignore) {}
                                }
                                contactsSet = true;
                            }

                            srvEffect.setManufacturer(mConn.getContactsHandler().getContact(
                                    xmlEffect.getManufacturer().getKey()));
                        }
                        else
                            srvEffect.setManufacturer(null);

                        mConn.getStock().commit(srvEffect);
                    }
                    else if (item.xml instanceof FireworkInterface)
                    {
                        // The offline firework is saved as it is and then closed; it does not get
                        // the field-by-field copy that effects get. One created offline is first
                        // created on the server (an empty open) and put into the handler under
                        // its new key, so the show browser lists it, as FireworkView.doSave does.
                        final FireworkInterface fw = (FireworkInterface) item.xml;
                        // One callback serves both paths. A keyed firework calls it directly,
                        // while a new one gets it called with the server's reply to the open
                        // request. The offline key is overwritten with the key from that reply.
                        FireworkRequestor saver = new FireworkRequestor()
                        {
                            public void receiveFirework(FireworkInterface created)
                            {
                                fw.setKey(created.getKey());
                                // When the reply is a different object from the offline one, the
                                // offline firework is added to the handler first, so the save and
                                // close below act on a firework the handler knows.
                                if (created != fw)
                                    mConn.getFireworksHandler().addFirework(fw);
                                mConn.getFireworksHandler().save(fw);
                                mConn.getFireworksHandler().close(fw);
                            }
                        };
                        // A positive key means the firework already exists on the server. Any
                        // other key means it was made offline and still needs a server key.
                        if (fw.getKey() > 0)
                            saver.receiveFirework(fw);
                        else
                            try
                            { mConn.send(new PMPacketOpenFirework(), saver); }
                            catch (IOException ignore) {}
                    }
                }
            }
            
            // Runs after the loop whether or not any item was included. listFiles gives null when
            // the path is missing or not a directory, and len then becomes 0, so only the
            // directory delete is tried.
            File offlineDir = new File(mConn.getOfflinePath());
            File[] children = offlineDir.listFiles();
            int len = children != null ? children.length : 0;
            
            // Only direct children are deleted, and File.delete returns false rather than
            // throwing, so failures here pass without notice.
            for (int i = 0; i < len; i++)
                children[i].delete();

            offlineDir.delete();
            setVisible(false);
        }
    }

    /**
     * Builds the components and SpringLayout constraints, then packs the dialog. The constructor
     * reads the packed size straight after this.
     */
    private void init()
    {
        SpringLayout layout = new SpringLayout();
        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(layout);
        
        mCommitTable = new CommitTable();
        // Each scroller is added to the content pane and then handed to the split pane. Because a
        // Swing component has a single parent, the split pane takes it over.
        JScrollPane commitScroller = new JScrollPane(mCommitTable);
        contentPane.add(commitScroller);
        
        mChangeTable = new DiffTable();
        JScrollPane changeScroller = new JScrollPane(mChangeTable);
        contentPane.add(changeScroller);
        
        mSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, commitScroller, changeScroller);
        contentPane.add(mSplitter);

        // A single click selects the item under the pointer. Column -1 is a model case that
        // returns the CommitItem itself. A click below the last row clears the selection, and
        // either way the diff table is refreshed.
        mCommitTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent inEvent)
            {
                if (inEvent.getClickCount() == 1) 
                { // Single click
                    int row = mCommitTable.rowAtPoint(inEvent.getPoint());
                    if (row >= 0)
                    {
                        mCurrentItem = (CommitItem) mCommitTable.getValueAt(row, -1);                            
                    }
                    else
                    {
                        mCurrentItem = null;
                    }
                    mChangeTable.refresh();
                }
            }});
        
        ResourceBundle rBundle = ResourceBundle.getBundle("Pyro_Managerstrings",Preferences.getUserLocale());
        mBtnHideDetails = new JButton(rBundle.getString("socdButtonHideDetails"));
        // Created disabled and invisible, but still laid out. The OK and Cancel buttons take their
        // bottom edge from it, so removing it would drop their vertical anchor.
        mBtnHideDetails.setEnabled(false);
        mBtnHideDetails.setVisible(false);
        
        mBtnCommit = new JButton(StringConstants.OK);
        // Kept off until initFromOfflineData finishes, so a commit cannot start on a half-filled
        // list.
        mBtnCommit.setEnabled(false);
        mBtnCancel = new JButton(StringConstants.CANCEL);
        
        mBtnHideDetails.addActionListener(this);
        mBtnCancel.addActionListener(this);
        mBtnCommit.addActionListener(this);
        
        contentPane.add(mBtnHideDetails);
        contentPane.add(mBtnCommit);
        contentPane.add(mBtnCancel);
        
        layout.putConstraint(SpringLayout.WEST, mBtnHideDetails, SpringLayoutHelper.HORZBORDERSPRING,
                SpringLayout.WEST, contentPane);
        layout.putConstraint(SpringLayout.SOUTH, mBtnHideDetails, SpringLayoutHelper.VERTBORDERSPRINGNEG, 
                SpringLayout.SOUTH, contentPane);
        
        SpringLayoutHelper.makeSameWidth(layout, new Component[] {mBtnCancel, mBtnCommit}, 2);
        
		JButton mS1,mS2;
		
		// mS1 sits at the right edge, mS2 to its left
		if(Pyro_Manager.isRunningOnOSX){
			// On OS X the OK button takes the right edge; elsewhere Cancel does.
			mS1 = mBtnCommit;
			mS2 = mBtnCancel;
		}else{
			mS1 = mBtnCancel;
			mS2 = mBtnCommit;
		}
        
        layout.putConstraint(SpringLayout.EAST, mS1, SpringLayoutHelper.HORZBORDERSPRINGNEG,
                SpringLayout.EAST, contentPane);
        layout.putConstraint(SpringLayout.SOUTH, mS1, SpringLayoutHelper.SPRINGZERO, 
                SpringLayout.SOUTH, mBtnHideDetails);
        layout.putConstraint(SpringLayout.EAST, mS2, SpringLayoutHelper.HORZSPACESPRINGNEG, 
                SpringLayout.WEST, mS1);
        layout.putConstraint(SpringLayout.SOUTH, mS2, SpringLayoutHelper.SPRINGZERO, 
                SpringLayout.SOUTH, mS1);
        
        // Springs are given as min, preferred and max. Both scrollers and the split pane ask for
        // 250x200, can shrink to 100x100, and can grow without limit.
        SpringLayout.Constraints c = layout.getConstraints(commitScroller);
        c.setConstraint(SpringLayout.EAST, Spring.constant(100, 250, Integer.MAX_VALUE));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(100, 200, Integer.MAX_VALUE));
        
        c = layout.getConstraints(changeScroller);
        c.setConstraint(SpringLayout.EAST, Spring.constant(100, 250, Integer.MAX_VALUE));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(100, 200, Integer.MAX_VALUE));
        
        c = layout.getConstraints(mSplitter);
        c.setConstraint(SpringLayout.EAST, Spring.constant(100, 250, Integer.MAX_VALUE));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(100, 200, Integer.MAX_VALUE));
        
        layout.putConstraint(SpringLayout.WEST, mSplitter, SpringLayoutHelper.HORZBORDERSPRING,
                SpringLayout.WEST, contentPane);
        layout.putConstraint(SpringLayout.NORTH, mSplitter, SpringLayoutHelper.VERTBORDERSPRING,
                SpringLayout.NORTH, contentPane);
        layout.putConstraint(SpringLayout.EAST, mSplitter, SpringLayoutHelper.HORZBORDERSPRINGNEG, 
                SpringLayout.EAST, contentPane);
        // The split pane's bottom sits one spacing above the top of OK. That fills the area
        // between the top border and the button row.
        layout.putConstraint(SpringLayout.SOUTH, mSplitter, SpringLayoutHelper.VERTSPACESPRINGNEG,
                SpringLayout.NORTH, mBtnCommit);

        // Setting EAST and SOUTH on the container itself sizes the content pane: at least 300x250,
        // preferring 500x350. pack() uses this preferred size.
        c = layout.getConstraints(contentPane);
        c.setConstraint(SpringLayout.EAST, Spring.constant(300, 500, Integer.MAX_VALUE));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(250, 350, Integer.MAX_VALUE));
        
        setTitle(rBundle.getString("socdTitle"));
        pack();
    }
    
	/**
	 * Runs on the loader thread. It waits for the stock to load, sorts the offline files, and
	 * turns effect files into items. It then waits for the fireworks list and adds only fireworks
	 * that changed offline and differ from the server. Finally it enables OK, a step skipped on
	 * any early return from cancel.
	 */
	private void initFromOfflineData()
	{
        File offlineDir = new File(mConn.getOfflinePath());
		File[] children = offlineDir.listFiles();
        int len = children != null ? children.length : 0;
        ArrayList effects = new ArrayList(len);
        ArrayList fireworks = new ArrayList(len);
        // The return value is unused; the loop below waits until the stock reports initialized.
        mConn.getStock();
        // Starts loading the firework list, which is awaited only after the effects are done, so
        // both can load while effects are processed.
        mConn.getFireworksHandler().requestFireworks();

        // Load existing lists
        while (mConn.getStock().isInitialized() == false)
        {
            // Polls every 125 ms with no time limit; Cancel is the only way out before the stock
            // is ready.
            if (mCancel) return;
            
            try
            { Thread.sleep(125); }
            catch (Exception ignore) {}
        }

        for (int i = 0; i < len; i++)
        {
            if (mCancel) return;
            
            // Only files ending in ".mod.xml" are taken, split by the "STFX" and "FWRK" prefixes.
            // Original files and all other names are ignored.
            if (children[i].getName().endsWith(".mod.xml"))
            {
                if (children[i].getName().startsWith("STFX"))
                    effects.add(children[i]);
                else if (children[i].getName().startsWith("FWRK"))
                    fireworks.add(children[i]);
            }
        }

        String keyStr;
        File node;
        String origFilename;
        int lastDotIdx;
        File orig = null;
        int key;
        int numFiles = effects.size();
        
        //  STFX-67282001-3.mod.xml
        for (int i = 0; i < numFiles; i++)
        {
            if (mCancel) return;
            
            node = (File) effects.get(i);
            String fileName = node.getName();
            // The name is cut at its first dot and the key is what follows the first dash. For
            // example, "STFX-12.mod.xml" gives base "STFX-12", key "12" and original
            // "STFX-12.xml". "STFX--4.mod.xml" gives key -4.
            lastDotIdx = fileName.indexOf(".");
            fileName = fileName.substring(0, lastDotIdx);
            keyStr = fileName.substring(fileName.indexOf("-") + 1);
            origFilename = new StringBuffer().append(fileName).append(".xml").toString();

            // Integer.parseInt throws NumberFormatException on any non-numeric key text. That
            // would end this thread without enabling OK.
            key = Integer.parseInt(keyStr);

            // If this was a modified file, get original
            if (key > 0)
                orig = new File(node.getParentFile(), origFilename);

            StockEffect modEffect = XMLStock.loadEffect(node, mOfflineConn);
            StockEffect origEffect = key > 0 ? XMLStock.loadEffect(orig, mOfflineConn) : null;
            StockEffect srvEffect = mConn.getStock().getEffect(key);

            // Every effect file becomes an item whether or not it differs from the server.
            // Fireworks below are filtered first.
            CommitItem item = new CommitItem(origEffect, srvEffect, modEffect);

            synchronized (mCommitList)
            {
                mCommitList.add(item);
            }

            mCommitTable.refresh(200);
        }

        // Same wait as for the stock, but polling every 250 ms.
        while (mConn.getFireworksHandler().isInitialized() == false)
        {
            if (mCancel) return;
            
            try
            { Thread.sleep(250); }
            catch (Exception ignore) {}
        }

        // FWRK-67282001-2.mod.xml
        CommitItem item;
        FireworkInterface srvFW;
        // Kept outside the loop but reloaded on every iteration, so no value carries across files.
        FireworkInterface modFW = null;
        FireworkInterface origFW;
        numFiles = fireworks.size();
        boolean refObtained = false;

        for (int i = 0; i < numFiles; i++)
        {
            if (mCancel) return;
            
            node = (File) fireworks.get(i);
            String fileName = node.getName();
            lastDotIdx = fileName.indexOf(".");
            fileName = fileName.substring(0, lastDotIdx);
            keyStr = fileName.substring(fileName.indexOf("-") + 1);
            origFilename = new StringBuffer().append(fileName).append(".xml").toString();

            key = Integer.parseInt(keyStr);
            modFW = XMLFirework.load(node, mOfflineConn, null);

            if (mCancel) return;

            if (key > 0)
            {
                // The original is parsed into a fresh Firework built with the key, and modFW is
                // compared against it below.
                origFW = XMLFirework.load(new File(node.getParentFile(), origFilename), 
                                          mOfflineConn,
                                          new Firework(key, false));

                if (mCancel) return;

                // Only fireworks whose offline copy differs from its offline original go further;
                // unchanged ones are dropped without a server check. The original is closed once
                // the comparison is done.
                if (modFW.compareTo(origFW) != 0) // Firework modified
                {
                    origFW.close();
                    refObtained = false;
                    srvFW = mConn.getFireworksHandler().getFirework(key);

                    // If the server copy is not loaded yet, it is opened and awaited. refObtained
                    // records that this loop opened it, so it is closed again after the
                    // comparison. A firework that was already open is left open.
                    if (srvFW.isInitialized() == false)
                    {
                        mConn.getFireworksHandler().open(srvFW, true);
                        refObtained = true;

                        while (srvFW.isInitialized() == false)
                        {
                            try
                            { Thread.sleep(250); }
                            catch (Exception ignore) {}
                        }
                    }

                    // An edit that already matches the server gives no item. Firework items carry
                    // null orig and srv, so the commit saves modFW itself.
                    if (srvFW.compareTo(modFW) != 0) // Differs from server
                    {
                        item = new CommitItem(null, null, modFW);
                        synchronized (mCommitList)
                        {
                            mCommitList.add(item);
                        }
                        mCommitTable.refresh(200);
                    }

                    if (refObtained)
                        mConn.getFireworksHandler().close(srvFW);

                    if (mCancel) return;
                }
            }
            else
            {
                // Fresh one
                item = new CommitItem(null, null, modFW);
                synchronized (mCommitList)
                {
                    mCommitList.add(item);
                }
                mCommitTable.refresh(200);
            }
        }

        // Reached only when no cancel check returned early, which lets the user commit the
        // finished list.
        mBtnCommit.setEnabled(true);
	}
    
    /**
     * Each time the dialog is shown, the divider is set so the commit list takes the top two
     * thirds. The proportional setter works from the current size, which the constructor has
     * already set.
     */
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        
        if (b)
        {
            mSplitter.setDividerLocation(0.66);
        }
    }
    
    /**
     * One row of the commit table. It holds the offline original (orig), the server object (srv)
     * and the offline edit (xml), plus the text shown in each column. exclude is the inverse of
     * the row's checkbox.
     */
    private class CommitItem
    {
        public Object xml = null;
        public Object orig = null;
        public Object srv = null;
        public String category = "";
        public String name = "";
        public String status = "";
        public boolean conflict = false;
        public boolean exclude = false;

        private ArrayList mChanges = null;
        
        private CommitItem(Object inOrigData, Object inSrvData, Object inModData)
        {
            orig = inOrigData;
            srv = inSrvData;
            xml = inModData;
            
            if (xml instanceof StockEffect)
            {
                // It's an effect
                category = "Effect";
                StockEffect effect = (StockEffect) xml;
                // The display name is the size text, the quoted article number and the name. For
                // example, size "S", article "A1" and name "N" give: S "A1" N.
                name = new StringBuffer().append(effect.getSizeStr()).append(" \"")
                            .append(effect.getArtNo()).append("\" ")
                            .append(effect.getName()).toString();
                
                // An effect with no original had a key of zero or less when loaded, so it is shown
                // as added. Otherwise it is shown as deleted only when the edit carries the
                // deleted flag; any other case leaves the status empty.
                if (orig == null)
                {
                    // It's added
                    status = "Added";
                }
                else if (effect.isDeleted()) // It's deleted
                {
                    status = "Deleted";
                }
            }
            else if (xml instanceof FireworkInterface)
            {
                // It's a firework
                category = "Firework";
                FireworkInterface fw = (FireworkInterface) xml;
                name = fw.getName();

                // Fireworks are marked added only for negative keys, while the loader treats any
                // key of zero or less as fresh.
                if (((FireworkInterface) xml).getKey() < 0)
                {
                    // It's added
                    status = "Added";
                }
                else if (fw.isDeleted()) // It's deleted
                {
                    status = "Deleted";
                }
            }
        }
        
        /**
         * Returns null when the index is past the end. The first call builds the change list
         * through getChangeList.
         */
        public ChangeItem getChangeItem(int inIndex)
        {
            ChangeItem result = null;
            
            synchronized (getChangeList())
            {
                if (mChanges.size() > inIndex)
                {
                    result = (ChangeItem) mChanges.get(inIndex);
                }
            }
            
            return result;
        }
        
        /**
         * Builds the list on first use. listChanges fills it only for effects, so for a firework
         * this returns null.
         */
        public List getChangeList()
        {
            if (mChanges == null)
            {
                listChanges();
            }
            
            return mChanges;
        }
        
        /**
         * Locks on the list returned by getChangeList, which also builds it. The lock and the
         * count then use the same object.
         */
        public int getNumChanges()
        {
            int count = 0;
            
            synchronized (getChangeList())
            {
                count = mChanges.size();
            }
            
            return count;
        }
        
        /**
         * Compares each shown effect attribute as text. An attribute becomes a row only when the
         * offline value differs from the original. The server value is kept on the row for the
         * conflict colour.
         */
        private void listChanges()
        {
            if (xml instanceof StockEffect)
            {
                mChanges = new ArrayList(32);

                StockEffect origEffect = (StockEffect) orig;
                StockEffect srvEffect = (StockEffect) srv;
                StockEffect modEffect = (StockEffect) xml;

                // Check which ones were changed
                ChangeItem item;
                ResourceBundle rBundle = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());

                item = new ChangeItem(rBundle.getString("stockTableCol9"), origEffect.getSize(),
                                      srvEffect.getSize(), modEffect.getSize());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol2"), origEffect.getArtNo(),
                                      srvEffect.getArtNo(), modEffect.getArtNo());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(StringConstants.NAME, origEffect.getName(),
                        srvEffect.getName(), modEffect.getName());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(StringConstants.NOTE, origEffect.getNotes(),
                        srvEffect.getNotes(), modEffect.getNotes());         

                if (item.isChanged())
                    mChanges.add(item);

                // Prefire and duration are divided by 1000.0 before display. For example, 1500 is
                // shown as "1.5".
                item = new ChangeItem(rBundle.getString("stockTableCol13"), 
                        origEffect.getPrefire() / 1000.0, 
						srvEffect.getPrefire() / 1000.0, 
						modEffect.getPrefire() / 1000.0);
                
                if (item.isChanged())
                    mChanges.add(item);                

                item = new ChangeItem(rBundle.getString("stockTableCol14"),
                        origEffect.getDuration() / 1000.0,
						srvEffect.getDuration()/ 1000.0,
						modEffect.getDuration() / 1000.0);
                
                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol15"),
                        origEffect.getNumShots(),
						srvEffect.getNumShots(),
						modEffect.getNumShots());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol16"),
                        origEffect.getColor(),
						srvEffect.getColor(),
						modEffect.getColor());
                
                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol20"),
                        origEffect.getWeight(),
						srvEffect.getWeight(),
						modEffect.getWeight());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol17"),
                        origEffect.getOutPrice(),
						srvEffect.getOutPrice(),
						modEffect.getOutPrice());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol10"),
                        origEffect.getStockCount(),
						srvEffect.getStockCount(),
						modEffect.getStockCount());

                if (item.isChanged())
                    mChanges.add(item);

                item = new ChangeItem(rBundle.getString("stockTableCol12"),
                        origEffect.getStockLimit(),
						srvEffect.getStockLimit(),
						modEffect.getStockLimit());

                if (item.isChanged())
                    mChanges.add(item);

                // The list is not changed after this, so spare capacity is released.
                mChanges.trimToSize();
            }
        }
    }
    
    /**
     * Upper table. Its checkbox column maps to each item's exclude flag, and the status cell turns
     * red for items marked in conflict.
     */
    private class CommitTable extends PMAbstractTable
    {
        private CommitTable()
        {
            setModel(new CommitTableModel());
            TableColumnModel colMdl = getColumnModel();
            // Checkbox, category and status columns are fixed by setting min equal to max, so the
            // name column takes the remaining width.
            TableColumn col = colMdl.getColumn(0); // Include
            col.setMaxWidth(20);
            col.setMinWidth(col.getMaxWidth());
            col = colMdl.getColumn(1);  // Category
            col.setMaxWidth(75);
            col.setMinWidth(col.getMaxWidth());
            col = colMdl.getColumn(3);  // Status
            col.setMaxWidth(100);
            col.setMinWidth(col.getMaxWidth());
        }
        
        public boolean getBooleanValue(int inRow, int inColumn)
        {
            CommitItem item = null;
            
            synchronized (mCommitList)
            {
                item = (CommitItem) mCommitList.get(inRow);
            }
            
            // A ticked box means the item is included, so the stored flag is inverted.
            return !item.exclude;
        }
        
        public void setBooleanValue(int inRow, int inColumn, boolean inBoolean)
        {
            CommitItem item = null;
            
            synchronized (mCommitList)
            {
                item = (CommitItem) mCommitList.get(inRow);
                item.exclude = !inBoolean;
            }
        }
        
        public int getCellAlignment(int inRow, int inColumn)
        {
            if (inColumn == 0) return SwingConstants.CENTER;
            else return super.getCellAlignment(inRow, inColumn);
        }
        
        public Color getCellBackground(int inRow, int inColumn, boolean inIsSelected)
        {
            if (inColumn == 3) // Status
            {
                CommitItem item = null;

                synchronized (mCommitList)
                {
                    item = (CommitItem) mCommitList.get(inRow);
                }

                if (item.conflict) return Color.RED;
                else return super.getCellBackground(inRow, inColumn, inIsSelected);
            }
            else return super.getCellBackground(inRow, inColumn, inIsSelected);
        }
        
        public int getCellType(int inRow, int inColumn)
        {
            if (inColumn == 0)
                return CT_CHECKBOX;
            else
                return super.getCellType(inRow, inColumn);
        }
        
        /**
         * Only the include checkbox can be edited; the other columns are read only.
         */
        public boolean isCellEditable(int inRow, int inColumn)
        {
            return inColumn == 0;
        }
    }
    
    private class CommitTableModel extends AbstractTableModel
    {
        private final String[]  COLUMNS = new String[4];
        
        private CommitTableModel()
        {
            COLUMNS[0] = " "; // Include
            COLUMNS[1] = StringConstants.CATEGORY;
            COLUMNS[2] = StringConstants.NAME;
            COLUMNS[3] = StringConstants.STATUS;
        }
        
        public int getColumnCount()
        {
            return COLUMNS.length;
        }
        
        public String getColumnName(int inColumn)
        {
            return COLUMNS[inColumn];
        }
        
        public int getRowCount()
        {
            int sz = 0;
            
            synchronized (mCommitList)
            {
                sz = mCommitList.size();
            }
            
            return sz;
        }
        
        /**
         * Column -1 lies outside the visible columns and returns the whole CommitItem, which the
         * click listener uses. Column 0 has no text; the checkbox state goes through the item's
         * exclude flag instead.
         */
        public Object getValueAt(int inRow, int inColumn)
        {
            CommitItem item = null;
            
            synchronized (mCommitList)
            {
                item = (CommitItem) mCommitList.get(inRow);
            }
            
            switch (inColumn)
            {
                case -1:
                    return item;
                case 0:
                    return "";
                case 1:
                    return item.category;
                case 2:
                    return item.name;
                case 3:
                    return item.status != null ? item.status : "";
                default:
                    return "";
            }
        }
    }

    /**
     * Lower table. Its rows are the selected item's changed attributes.
     */
    private class DiffTable extends PMAbstractTable
    {
        private DiffTable()
        {
            setModel(new DiffTableModel());
        }
        
        public Color getCellBackground(int inRow, int inColumn, boolean inIsSelected)
        {
            // Only the Current (server) column is coloured. It turns red when the server moved
            // away from the original to a value different from the offline edit.
            if (mCurrentItem != null && inColumn == 2) // Current
            {
                ChangeItem cItem = null;

                synchronized (mCurrentItem.getChangeList())
                {
                    cItem = mCurrentItem.getChangeItem(inRow);
                }

                if (cItem.isConflict())
                    return Color.RED;
                else 
					return super.getCellBackground(inRow, inColumn, inIsSelected);
            }
            else return super.getCellBackground(inRow, inColumn, inIsSelected);
        }
    }
    
    private class DiffTableModel extends AbstractTableModel
    {
        private final String[] COLUMNS = new String[4];
        
        private DiffTableModel()
        {
            COLUMNS[0] = StringConstants.ATTRIBUTE;
            COLUMNS[1] = StringConstants.ORIGINAL;
            COLUMNS[2] = StringConstants.CURRENT;
            COLUMNS[3] = MYCHANGE;
        }
        
        public int getColumnCount()
        {
            return COLUMNS.length;
        }
        
        public String getColumnName(int inColumn)
        {
            return COLUMNS[inColumn];
        }
        
        /**
         * Gives no rows when nothing is selected or the selected item is a firework, because a
         * firework's change list stays null.
         */
        public int getRowCount()
        {
            if (mCurrentItem == null || mCurrentItem.getChangeList() == null) return 0;

            int sz = 0;
            
            synchronized (mCurrentItem.getChangeList())
            {
                sz = mCurrentItem.getNumChanges();
            }
            
            return sz;
        }
        
        public Object getValueAt(int inRow, int inColumn)
        {
            // Rows exist only while an item is selected, so mCurrentItem is set whenever the table
            // asks for a cell.
            ChangeItem cItem = mCurrentItem.getChangeItem(inRow);
            
            switch (inColumn)
            {
                case 0:
                    return cItem.getName();
                case 1:
                    return cItem.getOriginal();
                case 2:
                    return cItem.getCurrent();
                case 3:
                    return cItem.getOffline();
                default:
                    return "";
            }
        }
    }
    
    /**
     * One attribute as the original, server and offline strings. The numeric constructors turn
     * their values into text first, so all comparisons below are exact string comparisons; for
     * example, 2.0 and 2.00 both become "2.0".
     */
    class ChangeItem
    {
        private String  mName;
        private String  mOriginal;
        private String  mCurrent;
        private String  mXML;
        
        private ChangeItem(String inName, int inOriginal, int inCurrent, int inModified)
        {
            this(inName, Integer.toString(inOriginal), Integer.toString(inCurrent), Integer.toString(inModified));
        }
        
        private ChangeItem(String inName, double inOriginal, double inCurrent, double inModified)
        {
            this(inName, Double.toString(inOriginal), Double.toString(inCurrent), Double.toString(inModified));
        }
        
        private ChangeItem(String inName, String inOriginal, String inCurrent, String inModified)
        {
            init(inName, inOriginal, inCurrent, inModified);
        }
        
        public String getName()
        {
            return mName;
        }
        
        public String getOriginal()
        {
            return mOriginal;
        }
        
        public String getCurrent()
        {
            return mCurrent;
        }
        
        public String getOffline()
        {
            return mXML;
        }
        
        private void init(String inName, String inOriginal, String inCurrent, String inModified)
        {
            mName = inName;
            mOriginal = inOriginal;
            mCurrent = inCurrent;
            mXML = inModified;
        }
        
        /**
         * True when the offline value differs from the original, whatever the server holds.
         */
        public boolean isChanged()
        {
            return mOriginal.compareTo(mXML) != 0;
        }
        
        /**
         * A conflict needs both a server change and a different offline value. For example,
         * original "10", server "12" and offline "15" is a conflict. With offline "12" instead, or
         * server "10", it is not.
         */
        public boolean isConflict()
        {
            if (mOriginal.compareTo(mCurrent) != 0)
                return mCurrent.compareTo(mXML) != 0;
            
            return false;
        }
    }
}
