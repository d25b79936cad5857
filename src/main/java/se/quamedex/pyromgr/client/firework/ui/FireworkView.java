/*
 * Editing window for one firework show, built as a frame with schedule, effects, equipment and
 * field tabs. The constructor takes a given firework or makes one, opens it, registers never-saved
 * ones with the connection's fireworks handler, builds the tabs and sizes the window in steps.
 * Saving works as a small state machine on mSaveState. An unsaved firework is first named, and
 * online an open-firework packet is sent whose reply comes back through receiveFirework, which
 * rekeys and calls doSave again to send the save packet. A later doSave in the saving state clears
 * the dirty flag and may close the window. Menu commands come as doX/isXEnabled pairs that mostly
 * delegate to the schedule tab and the firework, and printing maps output indices 0 to 6 to
 * headers and settings panels.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.equipment.PanelControllerFactory;
import se.quamedex.pyromgr.client.equipment.PanelControllerInterface;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.firework.FireworkRequestor;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.net.PMPacketOpenFirework;
import se.quamedex.pyromgr.net.PMPacketSaveFirework;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintDataProvider;
import se.quamedex.util.print.PrintDialog;
import se.quamedex.util.print.PrintSettingsPanel;

/**
* Window for editing a firework
*/
public class FireworkView extends PMFrame
	implements ChangeListener, FireworkRequestor, FireworkViewInterface,
		PrintDataProvider
	{
	//
	//	Constants
	//
	private static final String[]		PRINTOUTPUTHEADERS		 = new String[7];
	/**
	 * Title of the name dialog that SaveDialog shows for Save and Save As.
	 */
	private static final String SAVEFWKTITLE;

	/**
	 * Confirmation format for deleting a single ignition, filled with three values: its ID string,
	 * an effect description and its time string.
	 */
	private static final String			CONFIRMDELIGNFMT;
	private static final String			CONFIRMDELIGNTITLE;

	/**
	 * Confirmation format for deleting several ignitions, filled with the number of selected rows.
	 */
	private static final String			CONFIRMDELIGNITIONSFMT;
	private static final String			CONFIRMDELIGNITIONSTITLE;
	
	/**
	 * Shown in parentheses in the single-delete confirmation when the ignition has no effect.
	 */
	private static final String			NOEFFECT;
	
	//
	// Members
	//
	private JTabbedPane						mTabPane;
	private FireworkViewEffectsTab			mEffectsTab;
	/**
	 * Protected, and the tab most commands here delegate to: it holds the simulation time, the
	 * paused and simulating flags, and the ignition table whose selection drives delete, duplicate
	 * and select-all.
	 */
	protected FireworkViewScheduleTab			mSchedTab;
	private FireworkViewFieldTab				mFieldTab;
	private FireworkViewEquipTab				mEquipTab;
	private ServerConnectionInterface		mConnection;
	private FireworkInterface						mFirework;
	
	/**
	 * Read per instance from the bundle; the window title is always this prefix, " - ", and the
	 * firework name.
	 */
	private final String WINDOWTITLE;

	/**
	 * Set when the user answers Yes to the save prompt on close; each path in doSave that finishes
	 * a save checks it and then calls doClose.
	 */
	protected boolean mCloseWhenSaved = false;
	/**
	 * When true, the close prompt offers Cancel and dismissing it keeps the window; windowClosing
	 * sets it to false, so the prompt then offers only Yes or No and dismissing it lets the window
	 * close.
	 */
	protected boolean mCanAbortClose = true;
	
	/**
	 * SAVESTATE_NONE means no save is under way; any other value makes isSaving true, which
	 * disables Save and Save As.
	 */
	protected int mSaveState	= SAVESTATE_NONE;

	/**
	 * Runs once at class load with the user's locale; a missing key throws
	 * MissingResourceException and class initialisation fails.
	 */
	static
		{
		final ResourceBundle b = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		// The array index is the print output type, and it must match the case order in
		// getPrintSettingsPanel.
		PRINTOUTPUTHEADERS[0] = b.getString("printTypeEffects");
		PRINTOUTPUTHEADERS[1] = b.getString("printTypeSchedule");
		PRINTOUTPUTHEADERS[2] = b.getString("printTypeCueList");
		PRINTOUTPUTHEADERS[3] = b.getString("printTypePodList");
		PRINTOUTPUTHEADERS[4] = b.getString("printTypeRackList");
		PRINTOUTPUTHEADERS[5] = b.getString("printTypeFiringField");
		PRINTOUTPUTHEADERS[6] = b.getString("printTypeLoadingChart");

		SAVEFWKTITLE = b.getString("saveas");

		CONFIRMDELIGNFMT = b.getString("confDelIgnFmt");

		CONFIRMDELIGNTITLE = b.getString("confDelIgnTitle");
		
		CONFIRMDELIGNITIONSFMT = b.getString("confDelIgnitionsFmt");
		
		CONFIRMDELIGNITIONSTITLE = b.getString("confDelIgnitionsTitle");
		
		NOEFFECT = b.getString("noEffect");
		}

	/////////////////////////////////////////////////////////////////
	// Instance Methods
	/////////////////////////////////////////////////////////////////
	protected FireworkView(ServerConnectionInterface con)
		{
		// Passes a null firework, so the other constructor creates one.
		this(con, null);
		}
		
	/**
	 * Picks the firework to edit: a given one is used as is; online a new Firework is made;
	 * offline the first key, counting down from -1, that the handler does not know is used, so
	 * with -1 and -2 taken the key is -3.
	 */
	protected FireworkView(ServerConnectionInterface con, 
						FireworkInterface p)
		{
		final ResourceBundle b = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		WINDOWTITLE = b.getString("fireworkWindow");
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));
		mConnection  = con;
		if(p != null)
			{
			mFirework = p;
			}
		else if (!con.isOffline())
			{
			mFirework = new Firework();
			}
		else
			{
			// Get an unused key
			int key = -1;
			
			// Counts down until the handler returns null for the key, which gives an unused
			// negative key.
			while (con.getFireworksHandler().getFirework(key)!= null)
			{
				key--;
			}
				mFirework = new Firework(key, false);
			}
			
		// An empty name becomes the unnamed constant; isUnnamed later decides whether doSave asks
		// for a name.
		if (mFirework.getName().length() == 0)
			{
			mFirework.setName( StringConstants.UNNAMEDLC);
			}
			
		this.setTitle(WINDOWTITLE + " - " + mFirework.getName());

		// Links the firework back to this view before it is opened; the link is cleared again in
		// doClose.
		mFirework.setParentView(this);
		if (!mFirework.isOpen())
			{
			mFirework.open();
			}
		
		// Fireworks that have never been saved, whether new or offline, are registered with the
		// handler so it can track them (one saved offline, with its negative key, is there already).
		if(!mFirework.isSaved() && mFirework.getWhenModified() == -1)
			{
			con.getFireworksHandler().addFirework(mFirework);
			}
		
		// Runs only after mFirework is set, because the tabs are built here and are constructed
		// with this view.
		init();
		
		// Print defaults of A4, landscape and a job name are set only when none are present yet.
		if (getDefaultPrintAttributes() == null)
			{
			PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
			attrs.add(new JobName("Pyro Manager Print Job", Preferences.getUserLocale()));
			attrs.add(MediaSizeName.ISO_A4);
			attrs.add(OrientationRequested.LANDSCAPE);
			setDefaultPrintAttributes(attrs);
			}
			
		// Fill all available space but in simple steps
		final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		
		// Width and height are capped in steps. A 1280x800 screen gives 1024x768, a 1024x768
		// screen gives 800x600 (neither is strictly larger than the upper cap), and 800x600 or
		// smaller gives 750x550.
		int width = 750;
		int height = 550;
		
		if (d.width > 1024)
			{
			width = 1024;
			}
		else if (d.width > 800)
			{
			width = 800;
			}

		if (d.height > 768)
			{
			height = 768;
			}
		else if (d.height > 600)
			{
			height = 600;
			}

		this.setSize(width,height);
		}
	////////////
	// Factory
	///////////
	public static FireworkView create(ServerConnectionInterface con)
		{
		return FireworkView.create(con, null);		
		}
	
	public static FireworkView create(ServerConnectionInterface con, FireworkInterface f)
		{
		// Use FireworkViewQT if we have QuickTime for Java on the computer...
		FireworkView view = ( Pyro_Manager.isQuickTimeEnabled ? new FireworkViewQT(con, f) : new FireworkView(con, f) );
		view.setVisible(true);
		return view;	
		}
		
	
	/**
	* This method is called when the firework has completed its opening,
	* i.e. all data has been read and stored
	*/
	public void openFinished()
		{
		// Forwarded to the schedule tab, which must exist already; createFireworkPanel builds it
		// during construction.
		mSchedTab.openFinished();
		}
		
	public ServerConnectionInterface getConnection()
		{
		return mConnection;
		}
	public FireworkInterface getFirework()
		{
		return mFirework;
		}
	public PMFrame getFrame()
		{
		return this;
		}
	
	/**
	 * Every call throws in this class.
	 */
	public void setMusicFile(java.io.File f)
		{
		throw new UnsupportedOperationException("No music support!");
		}

	/**
	 * Returns whether closing may go ahead now. A clean firework closes at once. For a dirty one,
	 * Yes starts a save and returns false, and the close happens later when the save finishes.
	 * Cancel, or dismissing the dialog while mCanAbortClose is true, returns false. No, or
	 * dismissing it while mCanAbortClose is false, returns true and the changes are dropped.
	 */
	protected boolean shouldCloseWindow()
		{
		if (getFirework().isDirty())
			{
			final ResourceBundle b = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
			final String title = b.getString("askForSaveB4CloseTitle");
			final int n = javax.swing.JOptionPane.showConfirmDialog(this,
				b.getString("askForSaveB4CloseText"),
				title,
				mCanAbortClose ? javax.swing.JOptionPane.YES_NO_CANCEL_OPTION : javax.swing.JOptionPane.YES_NO_OPTION);
			if (n == javax.swing.JOptionPane.YES_OPTION)
				{
				mCloseWhenSaved = true;
				doSave();
				return false;
				}
			else if (n == javax.swing.JOptionPane.CANCEL_OPTION
				|| (n == javax.swing.JOptionPane.CLOSED_OPTION && mCanAbortClose))
				{
				return false;
				}
			}
		return true;
		}
		
	public void doClose()
		{
		// < Quicktime hack	
		if (!(this instanceof FireworkViewQT) && !shouldCloseWindow())			
			{
			return;
			}							
		// Stops the schedule tab's timer before the firework is released.
		mSchedTab.killTimer();
		int key = getFirework().getKey();
		// A negative key marks a firework that exists only locally; one never saved is dropped from
		// the handler, a saved one keeps its key (so no new show takes it and its file) and is
		// closed, so it can be opened again. A key of 0 matches neither branch, so nothing is
		// removed or closed.
		if (key < 0 && getFirework().getWhenModified() == -1)
			{
			// This is a local firework, i e never been saved
			// Remove it from FireworksHandler
			getConnection().getFireworksHandler().remove(key);
			}
		else if (key != 0)
			{
			// Temporary, close it
			getConnection().getFireworksHandler().close(getFirework());
			}

		// Clears the firework's back reference before the frame itself is closed.
		mFirework.setParentView(null);
		super.doClose(); // Quick Time Hack <
		}
			
	/**
	 * Closes only when the firework is still open, and sets mCanAbortClose to false so the save
	 * prompt can no longer keep the window open.
	 */
	public void windowClosing(WindowEvent e)
		{
		if (getFirework() != null)
			{
			if (getFirework().isOpen())
				{
				mCanAbortClose = false;
				doClose();
				}				
			}
		}
	public boolean isDownloadFwkEnabled()
		{
		// Supported firing panels are type 1 and 2
		if (mFirework != null && mFirework.getFiringPanelType() != null)
			{
			// Any firework without a firing panel type, or no firework at all, falls to the false
			// branch.
			int id = mFirework.getFiringPanelType().getUID();
			return (id == 1 || id == 2);
			}
		else
			{
			return false;
			}
		}
		
	public void doDownloadFwk()
		{
		// Does nothing when the factory has no controller for the panel type or the controller
		// does not support downloading.
		PanelControllerInterface p = PanelControllerFactory.getInstance().getController(mFirework.getFiringPanelType());
		if (p != null && p.supportsFireworkDownloading())
			{
			p.downloadFirework(getFirework());
			}
		} 
	//
	// ANIMATION AND EDIT STATE
	//
	public boolean isPaused()
		{
		return mSchedTab.isPaused();
		}
		
	public boolean isSimulating()
		{
		return mSchedTab.isSimulating();
		}
		
	//
	// Load, save and saveas
	//
	public boolean isSaveEnabled()
		{
		// True only when there are unsaved changes and no save round trip is under way.
		return (getFirework() != null && getFirework().isDirty() && !isSaving());
		}
	
	public boolean isSaving()
		{
		return mSaveState != SAVESTATE_NONE;
		}
		
	/**
	 * Re-enters doSave, which acts on the current mSaveState.
	 */
	public void continueSaving()
		{
		doSave();	
		}
		
	/**
	 * For an unsaved firework, online, the path runs: a name is asked for if needed, the state
	 * goes from NONE to CREATING, and the open packet is sent with this view as requestor.
	 * receiveFirework then rekeys and calls doSave, which for a saved firework goes from CREATING
	 * to SAVING and sends the save packet. The next doSave finds SAVING, clears the dirty flag and
	 * goes back to NONE. Offline, the handler saves directly.
	 */
	public void doSave()
		{
		TaskInterface t = null;
		if (!getFirework().isSaved())
			{
			if (getFirework().isUnnamed())
				{
				SaveDialog d = new SaveDialog(this);
				d.setVisible(true);
				String name = d.getName();
				if (name == null)
					{
					// Cancelling the name dialog leaves both the state and the firework unchanged.
					return;
					}
				mFirework.setName(name);
				this.setTitle(WINDOWTITLE + " - " + name);
				}

			// Set before anything is sent, so isSaving is true and the save commands stay disabled
			// during the round trip.
			mSaveState = SAVESTATE_CREATING;
			if (getConnection().isOffline())
				{
				getConnection().getFireworksHandler().save(getFirework());
				mSaveState = SAVESTATE_NONE;
				if (mCloseWhenSaved)
					{
					doClose();
					}
				}
			else
				{
				try
					{
					// If sending throws IOException, no task is returned and no description is
					// set.
					t = getConnection().send(new PMPacketOpenFirework(), this);
					}
				catch (IOException e1)
					{}
				if (t != null)
					{
					t.setDescription(TaskStrings.getCreateFireworkString(getFirework().getName()));	
					}
				}
			}
		else
			{
			if (!getConnection().isOffline())
				{
				switch (mSaveState)
					{
					case SAVESTATE_NONE :
					case SAVESTATE_CREATING :
						// Moves to SAVING before the packet goes out, so the next doSave call
						// takes the default branch.
						mSaveState = SAVESTATE_SAVING;
						try
							{
							t = getConnection().send(new PMPacketSaveFirework(getFirework()), this);
							}
						catch (IOException e1)
							{}
						if (t != null)
							{
							t.setDescription(TaskStrings.getSaveFireworkString(getFirework().getName()));	
							}
						break;
					// Reached when mSaveState is already SAVING, which marks the end of the save
					// round trip.
					default :
						// Done saving, so we can now set Dirty to false
						getFirework().setDirty(false);
						mSaveState = SAVESTATE_NONE;
						if (mCloseWhenSaved)
							{
							doClose();
							}
						break;	
					}
				}
			else
				{
				// The offline save of an already saved firework leaves mSaveState and the dirty
				// flag untouched here.
				getConnection().getFireworksHandler().save(getFirework());
				if (mCloseWhenSaved)
					{
					doClose();
					}
				}
			}
		}
	
	public boolean isSaveAsEnabled()
		{
		return !isSaving();
		}
		
	//
	// Save as.
	//
	public void doSaveAs()
		{
		// The cast throws ClassCastException if the current firework is not a Firework.
		Firework f = new Firework( ( Firework ) getFirework());

		SaveDialog d = new SaveDialog(this, f.getName());
		d.setVisible(true);
		String name = d.getName();
		if (name != null)
			{
			f.setKey(0);
			f.setName(name);
			create(getConnection(), f).doSave();
			}
		}
		
	/**
	 * Acts only while a save is in the CREATING state and the firework is still unsaved; a reply
	 * arriving in any other state is ignored.
	 */
	public void receiveFirework(FireworkInterface transFw)
		{
		if (mSaveState == SAVESTATE_CREATING)
			{
			if (!getFirework().isSaved())
				{
				// Moves the handler's entry from the local key to the key carried by the received
				// firework.
				getConnection().getFireworksHandler().changeFireworkKey(getFirework().getKey(),
					transFw.getKey());
				doSave(); // again, this is sent back to mSaveState==7 afterwards
				}
			}
		}
	public boolean isEditFireworkPropertiesEnabled()
		{
		return true;
		}
	/////////////////////////////////////////////////////////////
	// Edit relevant methods follows
	////////////////////////////////////////////////////////////
	/**
	* Edit general properties
	*/
	public void doEditFireworkProperties()
		{
		// When show returns true, the schedule table is refreshed if it is visible and the
		// firework is marked dirty.
		FireworkPropertiesDialog d  = new FireworkPropertiesDialog(this);
		if (d.show(getFirework()))
			{
			if (mSchedTab.isVisible())
				{
				mSchedTab.getTable().refresh();
				}
			getFirework().setDirty(true);
			}
		}
		
	public void doAddIgnition()
		{
		if (!isAddIgnitionEnabled())
			{
			return;
			}
		FireworkInterface p = getFirework();
		// The schedule time is long and is cast to int for the new ignition.
		int time = (int) mSchedTab.getTime();

		if (isAddIgnitionEnabled())
			{
			int row = p.addIgnition(new FireworkIgnition(p, time));
			// addIgnition returns the new row index, which is then scrolled into view.
			mSchedTab.getTable().ensureVisible(row);
			}
		}
		
	public boolean isAddIgnitionEnabled()
		{
		return getFirework().isAddIgnitionEnabled();
		}
		
	/**
	 * Deletes the selected ignitions after a confirmation. Several rows give a count-based
	 * question; one row shows its ID, its effect (or the no-effect text) and its time. After
	 * deletion the IDs are renumbered.
	 */
	public void doDelIgnition()
		{
		if (!isDelIgnitionEnabled())
			{
			return;
			}
			
		int[] rows = mSchedTab.getTable().getSelectedRows();

		if (rows == null || rows.length <= 0)
			{
			return;
			}

		FireworkInterface p = getFirework();

		if (rows.length > 1)
			{
			int r = javax.swing.JOptionPane.showConfirmDialog(
				this,
				se.quamedex.util.ui.StringBuilder.build( FireworkView.CONFIRMDELIGNITIONSFMT, 
									Integer.toString( rows.length )),
				CONFIRMDELIGNITIONSTITLE,
				javax.swing.JOptionPane.YES_NO_OPTION,
				javax.swing.JOptionPane.WARNING_MESSAGE);

			// Only an explicit Yes deletes; closing the dialog cancels like No.
			if (r != javax.swing.JOptionPane.YES_OPTION)
				{
				return;
				}
			}
		else
			{
			FireworkIgnition i = p.getIgnitionAtIndex(rows[0]);
			String[] args = new String[3];
			args[0] = i.getIDStr();
			if (i.getEffect() != null)
				{
				String[] s = new String[3];
				s[0] = i.getEffect().getSizeStr();
				s[1] = i.getEffect().getArtNo();
				s[2] = i.getEffect().getName();
				// Formats the effect's size string, getArtNo value and name into one description
				// using the pattern's numbered placeholders.
				args[1] = se.quamedex.util.ui.StringBuilder.build("([1]) [[2]] \"[3]\"", s);
				}
			else
				{
				args[1] = "(" + FireworkView.NOEFFECT + ")";
				}

			args[2] = i.getTimeStr();

			int r = javax.swing.JOptionPane.showConfirmDialog(
				this,
				se.quamedex.util.ui.StringBuilder.build( FireworkView.CONFIRMDELIGNFMT, args ),
				CONFIRMDELIGNTITLE,
				javax.swing.JOptionPane.YES_NO_OPTION,
				javax.swing.JOptionPane.WARNING_MESSAGE);

			if (r != javax.swing.JOptionPane.YES_OPTION)
				{
				return;
				}

			}

		// Deletes from the end of the selection array toward the start; with ascending rows such
		// as {2, 5}, row 5 goes first, so row 2's index stays valid.
		for (int i = rows.length - 1; i >= 0; i--)
			{
			p.delIgnition(rows[i]);
			}
		p.updateIDNumbers();
		}
		
	/**
	 * False when the schedule table is missing, nothing is selected, or any selected ignition is a
	 * FireworkChainedIgnition; a single chained row blocks the whole selection.
	 */
	public boolean isDelIgnitionEnabled()
		{
		if (mSchedTab != null && mSchedTab.getTable() != null)
			{
			final int[] rows = mSchedTab.getTable().getSelectedRows();
			if (rows != null && rows.length > 0)
				{
				final FireworkInterface p = getFirework();
				FireworkIgnition i = null;
				for (int n = 0; n < rows.length; n++)
					{
					i = p.getIgnitionAtIndex(rows[n]);
					if (i instanceof FireworkChainedIgnition)
						{
						return false;
						}
					}
				return true;
				}
			}
		return false;
		}
		
	public void doDupIgnition()
		{
		if (!isDupIgnitionEnabled())
			{
			return;
			}
			
		int[] rows = mSchedTab.getTable().getSelectedRows();

		if (rows == null || rows.length <= 0)
			{
			return;
			}

		FireworkInterface p = getFirework();

		// Runs from the last selected row to the first, in the same order as deletion.
		for (int i = rows.length - 1; i >= 0; i--)
			{
			p.dupIgnition(rows[i]);
			}
		}
		
	public boolean isDupIgnitionEnabled()
		{
		// Duplicating is allowed exactly when deleting would be.
		return isDelIgnitionEnabled();
		}
		
	public void doAddPod()
		{
		AddFireworkPodDialog d = new AddFireworkPodDialog(this, getFirework());
		d.setVisible(true);
		// A null or empty list, which the dialog may return on cancel, adds nothing; each non-null
		// pod is added to the position it reports.
		List<FireworkPod> pods = d.getPods();
		if (pods != null && pods.size() > 0)
			{
			FireworkPod p = null;
			for (Iterator<FireworkPod> it = pods.iterator(); it.hasNext();)
				{
				p = it.next();
				if (p != null)
					{
					p.getPosition().addPod(p);
					}
				}
			}
		}
		
	public boolean isAddPodEnabled()
		{
		// Pods need a firing panel type, while racks have no such condition.
		return getFirework().getFiringPanelType() != null;
		}
		
	public void doAddRack()
		{
		// Same flow as doAddPod, but for racks; the dialog also gets the connection.
		final AddFireworkRackDialog d = new AddFireworkRackDialog(this, getFirework(), getConnection());
		d.setVisible(true);
		List<FireworkRack> racks = d.getRacks();
		if (racks != null && racks.size() > 0)
			{
			FireworkRack r = null;
			for (Iterator<FireworkRack> it = racks.iterator(); it.hasNext();)
				{
				r = it.next();
				if (r != null)
					{
					r.getPosition().addRack(r);
					}
				}
			}
		}

	public boolean isAddRackEnabled()
		{
		return true;
		}
		
	//
	// ANIMATION
	//
	public void doResetTimer()
		{
		mSchedTab.resetTimer();
		}
		
	public boolean isResetTimerEnabled()
		{
		return true;
		}
		
	public boolean isPauseEnabled()
		{
		// Pause is offered only while running; run, below, is offered when stopped or paused; stop
		// is offered in either of these states.
		return isSimulating() && !isPaused();
		}
		
	public void doPause()
		{
		if (mSchedTab.isSimulating())
			{
			mSchedTab.setPaused(true);
			}
		}
		
	public boolean isRunEnabled()
		{
		return !isSimulating() || isPaused();
		}
		
	public void doRun()
		{
		// A paused simulation resumes; otherwise a new simulation starts.
		if (mSchedTab.isPaused())
			{
			mSchedTab.setPaused(false);
			}
		else
			{
			mSchedTab.setSimulating(true);
			}
		}
		
	public boolean isStopEnabled()
		{
		return isSimulating() || isPaused();
		}
		
	public void doStop()
		{
		// Stopping also resets the timer, unlike pausing.
		mSchedTab.setSimulating(false);
		doResetTimer();
		}
		
	//
	//	Printing
	//
	
	public boolean isPageSetupEnabled()
		{
		return true;
		}
	
	public void doPrint()
		{
		// This view is the data provider; the dialog starts from the frame's default attributes,
		// which the constructor sets to A4 landscape when none exist.
		new PrintDialog( this ).show( this,
															getDefaultPrintAttributes());
		}
	
	public int getDefaultOutputType()
		{
		return 0;
		}
	
	public int getNumOutputTypes()
		{
		return PRINTOUTPUTHEADERS.length;
		}
	
	public String getOutputHeader( int typeIndex)
		{
		// An index past the end gives "N/A"; a negative index throws
		// ArrayIndexOutOfBoundsException.
		return ( typeIndex < PRINTOUTPUTHEADERS.length ? PRINTOUTPUTHEADERS[typeIndex] : "N/A");
		}

	public PrintSettingsPanel getPrintSettingsPanel(int typeIndex,
													int copies )
		{
		// Each case returns a new panel for the firework, in the same order as PRINTOUTPUTHEADERS;
		// any other index, negative ones included, gets the effects panel.
		switch (typeIndex)
			{
			case 0 :
				return new FireworkPrintEffectsPanel(copies, getFirework());
			case 1 :
				return new FireworkPrintSchedulePanel(copies, getFirework());
			case 2 :
				return new FireworkPrintCueListPanel(copies, getFirework());
			case 3 :
				return new FireworkPrintPodListPanel(copies, getFirework());
			case 4 :
				return new FireworkPrintRackListPanel(copies, getFirework());
			case 5 :
				return new FireworkPrintFiringFieldPanel(copies, getFirework());					
			case 6 :
				return new FireworkPrintLoadingChartPanel(copies, getFirework());					
			}
		// Shouldn't get this far but...
			return new FireworkPrintEffectsPanel(copies, getFirework());
		}

	////////////////////////////////////////////////////////////
	// FireworkViewInterface stuff
	////////////////////////////////////////////////////////////
	public long getTime()
		{
		return mSchedTab.getTime();
		}
		
	public void setTime(long time)
		{
		mSchedTab.setTime(time);
		}
	/////////////////////////////////////////////////////////////////
	// Listeners
	/////////////////////////////////////////////////////////////////
	public void stateChanged(ChangeEvent e)
		{
		// Fires on tab selection changes; the effects summary is recomputed only when the effects
		// tab becomes selected.
		if (mTabPane.getSelectedComponent() == mEffectsTab)
			{
			mEffectsTab.getTable().updateSummary();
			}
		}

	public boolean isPrintEnabled()
		{
		return true;
		}

	public void doSelectAll()
		{
		mSchedTab.getTable().selectAll();
		}

	public boolean isSelectAllEnabled()
		{
		return true;
		}
		
		////////////////////////////////////////////////////////
		// Nested class
		////////////////////////////////////////////////////////
		private class SaveDialog extends JDialog
			implements DocumentListener
			{
			private JLabel		mNameLabel;
			private JTextField	mNameTF;	
			private JButton 		mBtnSave;
			private JButton 		mBtnCancel;
			/**
			 * Starts true and is cleared only by SaveAction, so closing the dialog by its window
			 * control also counts as a cancel.
			 */
			private boolean			mWasCanceled;
			
			private SaveDialog(FireworkView theProd)
				{
				this(theProd, "");
				}
				
			/**
			 * Modal dialog with the name label and field on one row and two buttons below,
			 * right-aligned with the field's right edge. On OS X Cancel sits left and Save right;
			 * elsewhere the order is reversed.
			 */
			private SaveDialog(FireworkView theProd, String initText)
				{
				super(theProd);
				setTitle(FireworkView.SAVEFWKTITLE);

				//
				// Creates the layout
				// 
				JPanel p = (JPanel) getContentPane();
				SpringLayout l = new SpringLayout();
				p.setLayout(l); 

				mNameLabel = new JLabel(StringConstants.NAME + " :");

				mNameTF = new JTextField();
				
				// Set a known preferred width on Name TF to ensure the dialog is wide enough
				mNameTF.setPreferredSize(new Dimension(250, mNameTF.getPreferredSize().height));
				mNameTF.setText(initText);
				mNameTF.getDocument().addDocumentListener(this);

				p.add(mNameLabel);
				p.add(mNameTF);

				Component[] cp = new Component[2];
				cp[0] = mNameLabel;
				cp[1] = mNameTF;
				SpringLayout.Constraints c0 = l.getConstraints(mNameLabel);
				c0.setX(SpringLayoutHelper.HORZBORDERSPRING);
				c0.setY(SpringLayoutHelper.VERTBORDERSPRING);
				Rectangle s = SpringLayoutHelper.layoutHorizontally(l, cp, 2, true);

				mBtnSave = new JButton(new SaveAction());
				// Save starts enabled only when there is initial text; later edits re-check it
				// through validateInput, which ignores surrounding whitespace.
				mBtnSave.setEnabled(initText.length() > 0);
				p.add(mBtnSave);
				
				mBtnCancel = new JButton(new CancelAction());
				p.add(mBtnCancel);
				
				cp[0] = mBtnSave;
				cp[1] = mBtnCancel;
				SpringLayoutHelper.makeSameWidth(l, cp, 2);
			
				//
				// This determines the Cancel/Ok ordering...
				//
				JButton btnBottomLeft = Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnSave;
				JButton btnBottomRight = Pyro_Manager.isRunningOnOSX ? mBtnSave : mBtnCancel;
				
				//
				// Setup bottom right button
				//
				SpringLayout.Constraints cr =
					l.getConstraints(btnBottomRight);
				// The buttons sit one vertical spacing below the bottom of the rectangle laid out
				// for the label and field row.
				cr.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, 
								Spring.constant((int)s.getMaxY())));
				l.putConstraint(SpringLayout.EAST, btnBottomRight, 
					     0,
					     SpringLayout.EAST, 
					     mNameTF);
				//
				// ..and then setup bottom left button
				//
				SpringLayout.Constraints cl = l.getConstraints(btnBottomLeft);
				cl.setY(cr.getY());
				// The left button's east edge is offset by HORZSPACESPRINGNEG from the right
				// button's west edge.
				l.putConstraint(SpringLayout.EAST, btnBottomLeft, 
					         SpringLayoutHelper.HORZSPACESPRINGNEG, 
					         SpringLayout.WEST, btnBottomRight);
                //
                // Constrain parent edges to buttons
                //
				l.getConstraints(p).setConstraint(SpringLayout.SOUTH, 
					Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,
					cl.getConstraint(SpringLayout.SOUTH)));
				l.getConstraints(p).setConstraint(SpringLayout.EAST, 
					Spring.sum(SpringLayoutHelper.HORZBORDERSPRING,
					cr.getConstraint(SpringLayout.EAST)));

				// Must come before position, which reads this dialog's packed size.
				pack();
				setResizable(false);
				setModal(true);
				position(theProd);

				mWasCanceled = true;
				}
				
			public String getName()
				{
				// Overrides Component.getName; it returns the trimmed text after Save, or null
				// after any cancel.
				return  !mWasCanceled ? mNameTF.getText().trim() : null;
				}
				
			/////////////////////////////////////////////////
			// DocumentListener
			/////////////////////////////////////////////////
			public void changedUpdate(DocumentEvent e)
				{
				validateInput();
				}
				
			public void insertUpdate(DocumentEvent e)
				{
				validateInput();
				}
				
			public void removeUpdate(DocumentEvent e)
				{
				validateInput();
				}
				
			/////////////////////////////////////////////////
			// Private Methods
			/////////////////////////////////////////////////
			private void position(FireworkView theProd)
				{
				Dimension d = new Dimension();
				d = this.getSize();
				int width  = (int) d.getWidth();
				int height = (int) d.getHeight();
				// Reuses d for the parent's size; the dialog's own width and height were read from
				// it above.
				theProd.getSize(d);
				int x = (int) ((d.getWidth() - width) / 2);
				int y = (int) ((d.getHeight() - height) / 3);
				Point p = theProd.getLocation();
				x += (int) p.getX();
				y += (int) p.getY();		

				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				if (x >= screenSize.getWidth())
					{
					x = (int) (screenSize.getWidth() - width);
					}
				if( y >= screenSize.getHeight())
					{
					y = (int) (screenSize.getHeight() - height);
					}
						
				this.setBounds(x, y, width, height);
				}
				
			private void validateInput()
				{
				// A name made only of whitespace leaves Save disabled.
				mBtnSave.setEnabled(mNameTF.getText().trim().length() > 0);
				}
				
			
			/////////////////////////////////////////////////////
			// Actions
			/////////////////////////////////////////////////////
			private class SaveAction extends BaseAction
				{
				private SaveAction()
					{
					super(StringConstants.SAVE);
					}
				
				public void actionPerformed(ActionEvent e )
					{
					// Cleared before hiding, because hiding the modal dialog lets the waiting
					// setVisible call return, and getName is read right after.
					mWasCanceled = false;
					SaveDialog.this.setVisible(false);
					}	
				}
				
			private class CancelAction extends BaseAction
				{
				private CancelAction()
					{
					super(StringConstants.CANCEL);
					}
			
				public void actionPerformed(ActionEvent e )
					{
					SaveDialog.this.setVisible(false);
					}
				}
			}
		
		protected void init()
			{
			// Called from the constructor; the frame setup runs first and then the tabs are built.
			super.init("firework");
			initPanels();
			}
			
	private void initPanels()
		{
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(createFireworkPanel(), BorderLayout.CENTER);	
		}
		
	private JPanel createFireworkPanel()
		{
		JPanel all = new JPanel(new BorderLayout());
		
		mEffectsTab = new FireworkViewEffectsTab(this);
		mEquipTab  = new FireworkViewEquipTab(this);
		mFieldTab = new FireworkViewFieldTab(this);
		// Tabs are created in this order but added with the schedule first, so the schedule tab is
		// the one selected at start.
		mSchedTab  = new FireworkViewScheduleTab(this);
		
		//
		// Tabpane
		//
		mTabPane = new JTabbedPane();
		
		//
		// Add TabPage and Listener
		//
		final ResourceBundle b = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		mTabPane.add(b.getString("fireworkScheduleTab"), mSchedTab);
		mTabPane.add(b.getString("fireworkEffectsTab"), mEffectsTab);
		mTabPane.add(b.getString("fireworkEquipmentTab"), mEquipTab);
		mTabPane.add(b.getString("fireworkFieldTab"), mFieldTab);
		mTabPane.setBorder(new EmptyBorder(6,6,6,6));
		// Registered after the tabs are added, so the first tab's selection during setup does not
		// call stateChanged.
		mTabPane.addChangeListener(this);

		all.add(mTabPane, BorderLayout.CENTER);
		
		return all;
		}
	}
