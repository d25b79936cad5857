/*
 * Shows a modal dialog that lets the user pick an external stock chain, create a new one or edit a
 * given one, switching between a selector pane and an editor pane in the same window. A single
 * shared instance is created lazily, and most state is static. The static selectChain and
 * editChain methods set the connection, firework and mode, then show the dialog, which blocks
 * because it is modal. Afterwards they clear the connection and firework and return the master
 * ignition of mCurrentChain. The actions call doCancel, doSelectChain, doEdit and doCreateNew,
 * which move between panes and decide whether the dialog closes with a chain or with null.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * The StockChainDialog represents the user interface component of the
 * 'select external stock' in the project application.
 * <p>
 * The dialog is based on functionality of ServerConnection.
 * <p>
 * The typical use of this dialog would be in a blocking,
 * modal dialog situation.
 */
public class StockChainDialog extends JDialog {
	/**
	 * The titles are read once, from the StockStrings bundle in the user locale, when the class
	 * loads; a missing key fails class initialization.
	 */
	private static final String SELECT_TITLE, EDIT_TITLE, CREATE_TITLE;
    
    private final CancelAction mCancelAction;
	private final OKAction mOKAction;
	private final DeleteAction mDeleteAction;
	private final EditAction mEditAction;
	private final NewAction mNewAction;
	
	static {
		ResourceBundle strings = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
		SELECT_TITLE = strings.getString("selectChainTitle");
		EDIT_TITLE = strings.getString("editChainTitle");
		CREATE_TITLE = strings.getString("createChainTitle");
	}
	
	/**
	 * init builds both panes before setSize, and position uses that size to centre the window.
	 * setModal makes setVisible(true) block the caller until the dialog is hidden.
	 */
	protected StockChainDialog() throws HeadlessException {
		ResourceBundle strings = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
		mCancelAction = new CancelAction(StringConstants.CANCEL);
		mOKAction = new OKAction(StringConstants.OK);
		mDeleteAction = new DeleteAction(StringConstants.DELETE);
		mEditAction = new EditAction(StringConstants.EDIT);
		mNewAction = new NewAction(strings.getString("chainSelBtnNew"));
		init();
		setSize(650, 350);
		position();
		setModal(true);
		// Closing the window counts as Cancel, so no chain is returned.
		addWindowListener(new WindowAdapter() {
			// JDialog hides on close by default, which ends the blocking setVisible call. Clearing
			// the chain makes the static entry points return null.
			public void windowClosing(WindowEvent e) {
				mCurrentChain=null;
			}
		});
	}

	private static StockChainDialog sInstance=null;

	private static FireworkInterface sFirework=null;

	private static ServerConnectionInterface sConnection=null;

	private static StockChainSelectorPane mSelectPanel=null;
	
	private static StockChainEditorPane mEditPanel=null;
	
	private static JPanel mCurPanel=null;
    
    /**
     * Result holder shared by all entry points. It is set by selection or editing, cleared on
     * cancel or close, and read after the modal call returns.
     */
    private static StockChain mCurrentChain=null;
    
    private Timer mEnablerTimer=null;
    
    /**
     * True while editChain is showing the dialog: only the editor pane is used, and OK or Cancel
     * closes the dialog directly.
     */
    private static boolean mEditOnly=false;
    
    /**
     * Set by doCreateNew so that doSelectChain adds the edited chain to the selector list;
     * doCancel and doEdit reset it.
     */
    private static boolean mCreateNew=false;
	
	public static ServerConnectionInterface getConnection() {
		return sConnection;
	}
	
	public static FireworkInterface getFirework() {
		return sFirework;
	}
	
	/**
	 * The instance is created on first use and then kept, so its panes and actions are reused by
	 * every later call.
	 */
	private static StockChainDialog getInstance() {
		if (sInstance==null)
			sInstance = new StockChainDialog();
		return sInstance;
	}
    
    /**
     * @return Returns the editOnly.
     */
    public boolean isEditOnly() {
        return mEditOnly;
    }
	
    protected void doCancel() {
        mCreateNew=false;
        // In select mode, Cancel from the editor returns to the selector without closing.
        // Otherwise it clears the result and hides the dialog, so the caller gets null.
        if (mEditPanel.isVisible() && !mEditOnly) {
            setTitle(SELECT_TITLE);
            mCurPanel = mSelectPanel;
            // BorderLayout keeps one component per region, so adding this pane at CENTER makes it
            // the one laid out; visibility is switched as well.
            getContentPane().add(mCurPanel, BorderLayout.CENTER);
            mCurPanel.setVisible(true);
            mEditPanel.setVisible(false);
            repaint();
        } else {
            mCurrentChain=null;
            this.setVisible(false);
        }
    }
    
    protected void doCreateNew() {
        mCreateNew=true;
        setTitle(CREATE_TITLE);
        mCurPanel = mEditPanel;
        getContentPane().add(mCurPanel, BorderLayout.CENTER);
        mEditPanel.createNewChain();
        mCurPanel.setVisible(true);
        mSelectPanel.setVisible(false);
        repaint();
    }
    
    protected void doEdit() {
        mCreateNew=false;
        setTitle(EDIT_TITLE);
        mCurPanel = mEditPanel;
        getContentPane().add(mCurPanel, BorderLayout.CENTER);
        // The chain to edit is the selector's current selection, and it also becomes the pending
        // result.
        mCurrentChain = mSelectPanel.getSelection();
        mEditPanel.editChain(mCurrentChain);
        mCurPanel.setVisible(true);
        mSelectPanel.setVisible(false);
        repaint();
    }
    
    protected void doSelectChain() {
        // In select mode, OK in the editor returns to the selector with the chain selected. A
        // newly created chain is added to the list first, and the chain is saved through the
        // connection when the editor asks for it; the dialog stays open. In edit-only mode OK just
        // hides the dialog, keeping mCurrentChain as the result.
        if (mEditPanel.isVisible()) {
            if (!mEditOnly) {
                mCurPanel = mSelectPanel;
                getContentPane().add(mCurPanel, BorderLayout.CENTER);
                StockChain chain = mEditPanel.getCurrentChain();
                mCurPanel.setVisible(true);
                setTitle(SELECT_TITLE);
                if (mCreateNew) {
                    mSelectPanel.addChain(chain);
                }
                mSelectPanel.setSelection(chain);
                mEditPanel.setVisible(false);
                if (mEditPanel.getShouldSaveChain()) {
                    sConnection.saveChain(chain);
                }
                repaint();
            } else {
               this.setVisible(false);
            }
        } else {
            // From the selector, the selection becomes the result, and hiding the modal dialog
            // returns control to selectChain.
            this.mCurrentChain=mSelectPanel.getSelection();
            this.setVisible(false);
        }
    }
    
    public void position() {
        Dimension d = getSize();
        
        int dw = (int)d.getWidth();
        int dh = (int)d.getHeight();
        
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension s = tk.getScreenSize();
        
        int sw = (int)s.getWidth();
        int sh = (int)s.getHeight();
        
        // Centres horizontally and places the top at one third of the leftover height. A 650x350
        // dialog on a 1920x1080 screen gets x=(1920-650)/2=635 and y=(1080-350)/3=243.
        setBounds((sw-dw)/2,(sh-dh)/3,dw,dh);
    }
    
    public void setVisible(boolean visible) {
        // Before showing, both panes are refreshed, the window is recentred and the pane is chosen
        // from mEditOnly, so the static entry points must set the mode first. In select mode the
        // current pane is kept if the selector is already visible.
        if (visible==true) {
            mEditPanel.refresh();
            mSelectPanel.refresh();
            position();
            if (mEditOnly) {
                mCurPanel = mEditPanel;
                getContentPane().add(mCurPanel, BorderLayout.CENTER);
                mEditPanel.editChain(mCurrentChain);
                mCurPanel.setVisible(true);
                mSelectPanel.setVisible(false);
            } else {
                if (!mSelectPanel.isVisible()) {
                    mCurPanel = mSelectPanel;
                    getContentPane().add(mCurPanel, BorderLayout.CENTER);
                    mCurPanel.setVisible(true);
                    mEditPanel.setVisible(false);
                }
            }
        }
        super.setVisible(visible);
    }
    
    /**
     * Edit an external chain.
     * 
     * This method is for editing an already selected chain.
     * 
     * @param connection
     * @param firework
     * @param chain
     * @return the master ignition of the edited chain, or null if cancelled
     */
    public static FireworkChainedIgnition editChain(
            ServerConnectionInterface connection, 
            FireworkInterface firework, 
            FireworkChainedIgnition chain) {
        // With no chain there is nothing to edit, so the call falls back to plain selection.
        if (chain==null) {
            return selectChain(connection, firework);
        }
        // A new ignition with the same firework and time is filled by updateFrom and wrapped in a
        // StockChain. The editor therefore receives that new object rather than the caller's
        // chain.
        FireworkChainedIgnition ixn = 
            new FireworkChainedIgnition(chain.getFirework(), chain.getTime());
        ixn.updateFrom(chain);
        mCurrentChain = new StockChain(ixn);
        
        sConnection=connection;
        sFirework=firework;
        StockChainDialog sc = getInstance();
        sc.setTitle(EDIT_TITLE);
        mEditOnly=true;
        // Blocks until the dialog is hidden. The statics are then cleared and the result is read
        // from mCurrentChain, which doCancel or closing the window set to null.
        sc.setVisible(true);
        
        sConnection=null;
        sFirework=null;
        return (mCurrentChain!=null)?mCurrentChain.getMaster():null;
    }
    
    /**
     * Select an external chain.
     * 
     * @param connection
     * @param firework
     * @return the master ignition of the selected chain, or null if cancelled
     */
    public static FireworkChainedIgnition selectChain(ServerConnectionInterface connection, FireworkInterface firework) {

        sConnection=connection;
		sFirework=firework;
		StockChainDialog sc = getInstance();
        sc.setTitle(SELECT_TITLE);
        mEditOnly=false;
        // The previous result is cleared so that a cancelled selection cannot return a chain from
        // an earlier call.
        mCurrentChain=null;
		sc.setVisible(true);
		
		sConnection=null;
		sFirework=null;
		return (mCurrentChain!=null)?mCurrentChain.getMaster():null;
	}
    
	private void  init() {
		getContentPane().setLayout(new BorderLayout());
		// Both panes are created once. The editor starts hidden and the selector is the first
		// content.
		mSelectPanel = new StockChainSelectorPane(this);
		mEditPanel = new StockChainEditorPane(this);
		mEditPanel.setVisible(false);
        mCurPanel = mSelectPanel;
		getContentPane().add(mCurPanel, BorderLayout.CENTER);
	}
	
	public AbstractAction getCancelAction() {
		return mCancelAction;
	}
	
	public AbstractAction getOKAction() {
		return mOKAction;
	}
	public AbstractAction getDeleteAction() {
		return mDeleteAction;
	}
	public AbstractAction getEditAction() {
		return mEditAction;
	}
	public AbstractAction getNewAction() {
		return mNewAction;
	}

	////////////////////////////////////////////////////////////////////////////
	// Cancel action
	////////////////////////////////////////////////////////////////////////////
	protected class CancelAction extends BaseAction {
		protected CancelAction(String name) {
			super(name);
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
            doCancel();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// OK action
	////////////////////////////////////////////////////////////////////////////
	protected class OKAction extends BaseAction {
		protected OKAction(String name) {
			super(name);
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			doSelectChain();
		}
		/* (non-Javadoc)
		 * @see javax.swing.Action#isEnabled()
		 */
		public boolean isEnabled() {
			// OK is enabled for a non-null selection in the selector or a valid chain in the
			// editor. Before the panes exist it is disabled.
			boolean status = false;
			if (mSelectPanel != null && mSelectPanel.isVisible()) {
				status = (mSelectPanel.getSelection()!=null);
			} else if (mEditPanel != null && mEditPanel.isVisible()) {
                status = mEditPanel.isChainValid();
            }
			return status;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Delete action
	////////////////////////////////////////////////////////////////////////////
	protected class DeleteAction extends BaseAction {
		protected DeleteAction(String name) {
			super(name);
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			System.err.println(getValue(Action.NAME));
		}
		/* (non-Javadoc)
		 * @see javax.swing.Action#isEnabled()
		 */
		public boolean isEnabled() {
			boolean status = false;
			StockChain chain = (mSelectPanel !=null)?mSelectPanel.getSelection():null;
			return status;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Edit action
	////////////////////////////////////////////////////////////////////////////
	protected class EditAction extends BaseAction {
		protected EditAction(String name) {
			super(name);
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
            doEdit();
		}
		/* (non-Javadoc)
		 * @see javax.swing.Action#isEnabled()
		 */
		public boolean isEnabled() {
			return false;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// New action
	////////////////////////////////////////////////////////////////////////////
	protected class NewAction extends BaseAction {
		protected NewAction(String name) {
			super(name);
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
            doCreateNew();
		}
	}
}
