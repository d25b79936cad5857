/*
 * Lets the user build or edit one linear firework chain. A tree on the left and an edit table on
 * the right both show the current StockChain, and a spinner sets how many ignitions follow one
 * another. editChain or createNewChain must run before the spinner is used, because stateChanged
 * reads the chain held in mStockChain. Changing the spinner grows or trims the tail of the chain
 * along first children; refresh then redraws the table and tree, and the OK button is enabled only
 * while isChainValid holds. The OK and Cancel buttons take their actions from the parent dialog.
 */
package se.quamedex.pyromgr.client.stock.ui;

import static se.quamedex.util.SpringLayoutHelper.HORZBORDERSPRING;
import static se.quamedex.util.SpringLayoutHelper.VERTBORDERSPRING;
import static se.quamedex.util.SpringLayoutHelper.VERTSPACESPRING;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.AbstractSpinnerModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SpringLayout.Constraints;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class StockChainEditorPane extends JPanel implements ChangeListener
{
	/**
	 * Labels for the save checkbox, loaded once from the StockStrings bundle in the user's locale;
	 * editChain picks UPDATECHAIN for chains that already have a positive key and SAVECHAIN
	 * otherwise.
	 */
	private static final String	SAVECHAIN, UPDATECHAIN;

	static {
		ResourceBundle
				strings = ResourceBundle.getBundle( "StockStrings", Preferences.getUserLocale() );
		SAVECHAIN = strings.getString( "stockChainStoreOnServer" );
		UPDATECHAIN = strings.getString( "stockChainUpdateStored" );
	}

	private StockChainDialog	mParent;
	private JSplitPane				mSplitPane;
	private StockChainTree		mTree;
	private StockChainEditTable	mTable;

	private JLabel							mItemsLabel;
	private JSpinner						mNumSpinner;
	private JCheckBox						mSameEffectChkBox;
	private JCheckBox						mSameDelayChkBox;
	private JCheckBox						mSaveChkBox;

	private JButton							mBtnOK;
	private JButton							mBtnCancel;

	private StockChain					mStockChain;

	/**
	 * The parent must already provide its OK and Cancel actions, because init builds the buttons
	 * from them during construction.
	 */
	public StockChainEditorPane( StockChainDialog pParent )
	{
		super();
		mParent = pParent;
		init();
	}

	/**
	 * Builds a default chain of five ignitions linked through first children: a master at time 0,
	 * then four ignitions each with a 3000 delay, at times 3000, 6000, 9000 and 12000. The result
	 * is then loaded exactly as an existing chain would be.
	 */
	public void createNewChain()
	{
		FireworkChainedIgnition
				m = new FireworkChainedIgnition( null, 0 ),
				f = m;
		int d = 3000;
		for ( int n = 1; n <= 4; n++ )
		{
			FireworkChainedIgnition c = new FireworkChainedIgnition( null, n * d );
			c.setDelay( d );
			f.add( c );
			// f always moves to the newest tail, so the next ignition hangs below it rather than
			// beside the master.
			f = f.getChild( 0 );
		}
		editChain( new StockChain( m ) );
	}

	/**
	 * Loads a chain and derives the control states from it. The walk follows only child 0 at each
	 * level, so size counts the ignitions on that one path; the default chain gives 5. The delay
	 * check starts at the first child, so the master's own delay never counts, and effects are
	 * compared by reference against the master's effect.
	 */
	public void editChain( StockChain pChain )
	{
		// A chain without a master is refused here, before any control is changed.
		if ( pChain.getMaster() == null ) throw new NullPointerException();
		FireworkChainedIgnition f = pChain.getMaster();
		mStockChain = pChain;

		// Spara kedjan ?
		if ( pChain.getKey() > 0 ) mSaveChkBox.setText( UPDATECHAIN );
		else mSaveChkBox.setText( SAVECHAIN );
		// The save box is ticked for chains that already have a key but is left disabled, so
		// getShouldSaveChain reports false until something else enables it.
		mSaveChkBox.setSelected( pChain.getKey() > 0 );
		mSaveChkBox.setEnabled( false );

		mTable.setChain( pChain );
		mTree.showChain( pChain );

		int size = 1;
		int lInterval = -1;
		boolean	lSameDelay = true, lSameEffect = true;
		FireworkChainedIgnition ti = f;
		StockEffect te = f.getEffect();
		while ( ti.getNumChildren() > 0 )
		{
			size++;
			ti = ti.getChild( 0 );
			if ( lInterval == -1 ) lInterval = ti.getDelay();
			else if( lInterval != ti.getDelay()) lSameDelay = false;
			
			if ( te != ti.getEffect() ) lSameEffect = false;
		}
		// Setting the spinner fires stateChanged, which needs mStockChain assigned above; since
		// size matches the chain just walked, nothing is rebuilt, but the OK button state is
		// updated.
		mNumSpinner.setValue( new Integer( size ) );
		mSameDelayChkBox.setSelected( lSameDelay );
		mSameEffectChkBox.setSelected( lSameEffect );
	}

	public StockChain getCurrentChain()
	{
		return mStockChain;
	}

	public StockChainDialog getParentDialog()
	{
		return mParent;
	}

	public boolean getShouldSaveChain()
	{
		// True only while the save box is both enabled and ticked.
		return mSaveChkBox.isEnabled() && mSaveChkBox.isSelected();
	}

	public boolean getUseSameDelay()
	{
		return mSameDelayChkBox.isSelected();
	}

	public boolean getUseSameEffect()
	{
		return mSameEffectChkBox.isSelected();
	}

	/**
	 * Counts ignitions along child 0 until getChild returns null. Any chain longer than one is
	 * valid; a chain of one is accepted only if its master reports isMaster as false.
	 */
	public boolean isChainValid()
	{
		StockChain lChain = getCurrentChain();
		if ( lChain == null ) return false;
		// Master-kedjor får inte ha exakt en effekt
		int size = 1;
		FireworkChainedIgnition ti = lChain.getMaster();
		while ( ( ti = ti.getChild( 0 ) ) != null ) size++;
		return size > 1 || !lChain.getMaster().isMaster();
	}

	public void refresh()
	{
		mTable.refresh();
		mTree.showChain( getCurrentChain() );
	}

	// Format the table and tree when the number of items is changed
	public void stateChanged( ChangeEvent e )
	{
		// Called by the spinner; the chain is read without a null check, so a chain must already
		// be loaded.
		FireworkChainedIgnition f = getCurrentChain().getMaster();
		int size = ( ( Integer ) mNumSpinner.getValue() ).intValue();
		// Check current size
		int currentSize = 1;
		FireworkChainedIgnition ti = f;
		while ( ( ti = ti.getChild( 0 ) ) != null ) currentSize++;
		if ( currentSize != size )
		{
			// Not same size, rebuild chain
			while ( f.getNumChildren() > 0 ) f = f.getChild( 0 );
			// Decrease?
			if ( currentSize > size )
			{
				// Remove (current - size) ignitions.
				for ( int i = 0; i < currentSize - size; i++ )
				{
					// Trimming walks back from the tail: each step detaches the last ignition from
					// its parent, which becomes the new tail. Going from 5 to 3 removes two
					// ignitions.
					FireworkChainedIgnition g = f.getParent();
					g.removeChild( 0 );
					f = g;
				}
			}
			else
			{
				// Add (size - current) ignitions with subsequent delays.
				for ( int i = 0; i < size - currentSize; i++ )
				{
					// Each added ignition copies the tail's effect and delay and fires one delay
					// after it; a tail at 12000 with delay 3000 gets followers at 15000, then
					// 18000.
					FireworkChainedIgnition g = new FireworkChainedIgnition(
							null, f.getTime() + f.getDelay(), f.getEffect() );
					g.setDelay( f.getDelay() );
					f.add( g );
					f = g;
				}
			}
			// Refresh the dialog
			refresh();
		}
		// Runs on every spinner change, even when the size is unchanged, so the OK button always
		// reflects the current chain.
		mBtnOK.setEnabled( isChainValid() );
	}

	private void init()
	{
		setLayout( new BorderLayout() );
		JPanel wp = new JPanel( new BorderLayout() );
		wp.add( createSplitPanel(), BorderLayout.CENTER );
		wp.add( createButtonPanel(), BorderLayout.SOUTH );
		add( wp, BorderLayout.CENTER );
	}

	/**
	 * Right-aligns the two buttons: the inner panel sits on the EAST side of p, and its right and
	 * bottom edges are pinned to the Cancel button plus the border springs, which gives the panel
	 * its preferred size.
	 */
	private JPanel createButtonPanel()
	{
		JPanel p = new JPanel( new BorderLayout() );
		SpringLayout l = new SpringLayout();
		JPanel mp = new JPanel( l );
		mBtnOK = new JButton( mParent.getOKAction() );
		mBtnCancel = new JButton( mParent.getCancelAction() );

		mp.add( mBtnOK );
		mp.add( mBtnCancel );
		l.getConstraints( mBtnOK ).setY( VERTBORDERSPRING );
		SpringLayoutHelper.makeSameWidth( l, new Component[] {
				mBtnOK, mBtnCancel }, 2 );
		SpringLayoutHelper.layoutHorizontally( l, new Component[] {
				mBtnOK, mBtnCancel }, 2, true );
		l.putConstraint( SpringLayout.EAST, mp, HORZBORDERSPRING,
				SpringLayout.EAST, mBtnCancel );
		l.putConstraint( SpringLayout.SOUTH, mp, VERTBORDERSPRING,
				SpringLayout.SOUTH, mBtnCancel );
		p.add( mp, BorderLayout.EAST );
		return p;
	}

	private JPanel createSplitPanel()
	{
		JPanel wp = new JPanel( new BorderLayout() );

		mTree = new StockChainTree();
		CustomScrollPane spTree = new CustomScrollPane( mTree );
		spTree.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder( 6, 6, 6, 6 ), spTree.getBorder() ) );

		// Create the "edit item" panel (on the right)
		mTable = new StockChainEditTable( this );
		CustomScrollPane spTbl = new CustomScrollPane( mTable );
		spTbl.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(0, 6, 0, 6), spTbl.getBorder() ) );

		JPanel pRightPanel = new JPanel( new BorderLayout( 6,6 ) );
		pRightPanel.add( createSettingsPanel(), BorderLayout.NORTH );
		pRightPanel.add( spTbl, BorderLayout.CENTER);
		pRightPanel.add( createSavePanel(), BorderLayout.SOUTH);

		mSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, spTree,
				pRightPanel );
		// The tree starts with 220 pixels; the right side stacks the settings above the table and
		// the save box below it.
		mSplitPane.setDividerLocation( 220 );
		wp.add( mSplitPane, BorderLayout.CENTER );
		wp.setBorder( BorderFactory.createEmptyBorder( 6, 6, 0, 6 ) );
		return wp;
	}
	
	/**
	 * The panel's bottom edge is set to the checkbox height so the panel is one row tall, with the
	 * checkbox held against its right edge. Its text is set by editChain.
	 */
	private JPanel createSavePanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel pPanel = new JPanel( sl );
		
		mSaveChkBox = new JCheckBox( "Teststring" );
		pPanel.add( mSaveChkBox );
		Constraints c = sl.getConstraints( mSaveChkBox );
		sl.putConstraint( SpringLayout.EAST, mSaveChkBox, 0, SpringLayout.EAST, pPanel );
		Constraints cMain = sl.getConstraints( pPanel );
		cMain.setConstraint( SpringLayout.SOUTH, c.getHeight()  );
		pPanel.setBorder( BorderFactory.createEmptyBorder( 0, 6, 6, 6 ) );
		return pPanel;
	}

	private JPanel createSettingsPanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel wp = new JPanel( sl );
		ResourceBundle
				strings = ResourceBundle.getBundle( "StockStrings", Preferences
						.getUserLocale() );
		mItemsLabel = new JLabel( strings.getString( "chainSelLblItems" )
				+ " :" );
		SpinnerModel lSM = new SpinnerModel();
		// The value is set before the spinner exists and before this pane listens, so this initial
		// 5 triggers no stateChanged while no chain is loaded.
		lSM.setValue( new Integer( 5 ) );
		mNumSpinner = new JSpinner( lSM );
		mNumSpinner.addChangeListener( this );
		mSameEffectChkBox = new JCheckBox( strings
				.getString( "chainSelCBSameEffect" ) );
		mSameDelayChkBox = new JCheckBox( strings
				.getString( "chainSelCBSameDelay" ) );

		wp.add( mItemsLabel );
		wp.add( mNumSpinner );
		wp.add( mSameEffectChkBox );
		wp.add( mSameDelayChkBox );

		Constraints c = sl.getConstraints( mNumSpinner );
		c.setWidth( Spring.constant( 50 ) );
		c = sl.getConstraints( mItemsLabel );
		c.setX( HORZBORDERSPRING );
		c.setY( VERTBORDERSPRING );
		// The returned rectangle marks the bottom of the label and spinner row, and the checkbox
		// row is placed one vertical space below it.
		Rectangle r = SpringLayoutHelper.layoutHorizontally( sl, new Component[] {
				mItemsLabel, mNumSpinner }, 2, true );

		c = sl.getConstraints( mSameDelayChkBox );
		c.setX( HORZBORDERSPRING );
		c.setY( Spring.sum( VERTSPACESPRING, Spring.constant( ( int ) r
				.getMaxY() ) ) );
		SpringLayoutHelper.makeSameWidth( sl, new Component[] {
				mSameDelayChkBox, mSameEffectChkBox }, 2 );
		SpringLayoutHelper.layoutHorizontally( sl, new Component[] {
				mSameDelayChkBox, mSameEffectChkBox }, 2, true );

		// The panel's bottom follows the delay checkbox plus a border, which fixes the panel's
		// preferred height.
		sl.putConstraint( SpringLayout.SOUTH, wp, VERTBORDERSPRING,
				SpringLayout.SOUTH, mSameDelayChkBox );
		wp.setBorder( BorderFactory.createEmptyBorder( 0, 6, 0, 6 ) );
		return wp;
	}

	// Egen SpinnerModel som har ett Integervärde utan maxvärde; föregående värde saknas under 2.
	protected class SpinnerModel extends AbstractSpinnerModel
	{
		/**
		 * Previous and next values are recomputed on every setValue; with no upper bound the next
		 * value is always one more than the current one.
		 */
		private Integer	mPrevValue, mValue, mNextValue;
		public SpinnerModel()
		{
		}

		public Object getNextValue()
		{
			return mNextValue;
		}

		public Object getPreviousValue()
		{
			return mPrevValue;
		}

		public Object getValue()
		{
			return mValue;
		}

		/**
		 * Every accepted value notifies listeners, even one equal to the current value, which is
		 * how editChain refreshes the OK button. Null is ignored without notifying.
		 */
		public void setValue( Object value )
		{
			if ( value == null ) return;
			if ( value instanceof Integer )
			{
				mValue = ( Integer ) value;
				int i = mValue.intValue();
				mPrevValue = i > 1 ? new Integer( i - 1 ) : null;
				mNextValue = new Integer( i + 1 );
				fireStateChanged();
			}
			else
			{
				throw new IllegalArgumentException( "Someone passed a "
						+ value.getClass().getName()
						+ " to SpinnerModel.setValue()!" );
			}
		}
	}
}
