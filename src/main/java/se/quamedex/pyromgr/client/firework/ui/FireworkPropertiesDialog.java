/*
 * A modal dialog for editing the positions of one firework and whether it is timed by in time.
 * show copies each position of the firework into mPosList, sorts the copies by abbreviation and
 * opens the dialog, which blocks until OK or Cancel hides it. The table model, the trash-column
 * click handler, the add and delete actions and every cell editor read and change mPosList by row
 * index, so row order always equals list order. Only after OK does show write the list back to the
 * firework, updating or adding positions by key and deleting any whose key is no longer in the
 * list.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.NumberTextField;

/**
 * The inner actions, table, model and editors are inner classes that reach the dialog's fields
 * directly, so they share one working list and one target firework per dialog instance.
 */
public class FireworkPropertiesDialog extends JDialog
{

    /**
     * Resolved once, when the class is initialized, with the user locale of that moment.
     */
    private static final String DELPOSTOOLTIP = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("delPosToolTip");
    /**
     * Shared layout width: the settings panel is this wide, the button panel's east edge sits
     * here, and the table viewport is 15 pixels narrower.
     */
    private static final int PANELWIDTH = 400;

    private JCheckBox   mIgnPrefireChkBox;
    private PosTable    mPosTable;
    private JButton     mBtnAddPos;
    private JButton     mBtnOK;
    private JButton     mBtnCancel;

    /**
     * Set only by CancelAction and reset at the start of each show; show returns its negation.
     */
    private boolean     mWasCanceled;

    /**
     * Working copies of the firework's positions, held as FireworkPosition in a raw list; index i
     * is table row i.
     */
    private ArrayList       mPosList;
    /**
     * Target of the write-back in show, and the owner given to positions created by AddPosAction.
     */
    private FireworkInterface      mFirework;


    /** Creates a modal instance of FireworkPropertiesDialog */
    public FireworkPropertiesDialog(Frame parent) throws HeadlessException {
        // Delegates with modal set to true.
        this( parent, true );
    }


    /** Creates a modal instance of FireworkPropertiesDialog; the modal flag is not used */
    public FireworkPropertiesDialog(Frame parent, boolean modal) throws HeadlessException {
        super( parent, true );
        // init runs before getBounds below, so pack has already given the dialog its preferred
        // size to center.
        init();
        ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        setTitle( lResources.getString("propsDialogTitle") );

        Rectangle   parentBounds = parent.getBounds();
        Dimension   screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int         screenWidth = (int)screenSize.getWidth();
        int         screenHeight = (int)screenSize.getHeight();

        Rectangle bounds = getBounds();
        // Centers horizontally and puts the dialog a third of the way down the parent; e.g. a
        // parent at x 100 and 800 wide with a 400 wide dialog gives x = 100 + (800 - 400) / 2 =
        // 300.
        int x = (int)( parentBounds.getMinX()+( parentBounds.getWidth()-bounds.getWidth() )/2 );
        int y = (int)( parentBounds.getMinY()+( parentBounds.getHeight()-bounds.getHeight() )/3 );

        // Only the right and bottom edges are held on screen; e.g. a screen 1024 wide and a 400
        // wide dialog computed at x 700 is moved to 624.
        if ( x > screenWidth-bounds.getWidth() ) {
            x = (int)( screenWidth-bounds.getWidth() );
        }
        if ( y > screenHeight-bounds.getHeight() ) {
            y = (int)( screenHeight-bounds.getHeight() );
        }

        setBounds( x, y, (int)bounds.getWidth(), (int)bounds.getHeight() );

    }


    /** Shows the dialog for the given firework and applies the edited positions unless canceled. */
    public boolean show(FireworkInterface fw) {
        // Each call starts from a fresh list and a cleared cancel flag, so the dialog can be shown
        // again for another firework.
        mWasCanceled = false;
        mPosList = new ArrayList( 20 );
        mFirework = fw;

        int numPos = fw.getNumPositions();
        FireworkPosition[] lPosList = fw.getPositions();
        for ( int i=0; i<numPos; i++ ) {
            FireworkPosition    lTmpPos = lPosList[i];
            // Copies are built with the original key, so edits stay off the firework until OK and
            // the write-back can match each copy to its source.
            FireworkPosition    lPos = new FireworkPosition( lTmpPos.getKey(), fw, lTmpPos.getName(), lTmpPos.getAbbrevation(), lTmpPos.getNote() );
            lPos.setBaseChan( lTmpPos.getBaseChan() );
            lPos.setMaxNumPods( lTmpPos.getMaxNumPods() );
            lPos.setBaseRack( lTmpPos.getBaseRack() );
            lPos.setMaxNumRacks( lTmpPos.getMaxNumRacks() );
            mPosList.add( lPos );
        }
        // Sorting before display fixes the row order that every editor and model call relies on.
        sortPosList();
        // A show timed by in time leaves the prefire out.
        mIgnPrefireChkBox.setSelected( !fw.getTimeByInTime() );

        // Blocks here because the dialog is modal; control returns once OK or Cancel hides it.
        super.setVisible( true );

        if ( !mWasCanceled ) {
            // The check box means the opposite of timeByInTime, so the two being equal means they
            // disagree; e.g. timeByInTime true with the box checked sets it to false, while
            // unchanged settings are left alone.
            if ( mFirework.getTimeByInTime() == mIgnPrefireChkBox.isSelected() ) {
                mFirework.setTimeByInTime( !mIgnPrefireChkBox.isSelected() );
            }
            int size = mPosList.size();
            for ( int i=0; i<size; i++ ) {
                FireworkPosition lSrcPos = (FireworkPosition)mPosList.get( i );
                // Copies are matched by key; a key the firework returns null for is created
                // through addPos before the fields are copied into it.
                FireworkPosition lDstPos = mFirework.getPos( lSrcPos.getKey() );
                if ( lDstPos == null ) {
                    lDstPos = mFirework.addPos( lSrcPos.getKey() );
                }
                lDstPos.setName( lSrcPos.getName() );
                lDstPos.setAbbrevation( lSrcPos.getAbbrevation() );
                lDstPos.setNote( lSrcPos.getNote() );
                lDstPos.setBaseChan( lSrcPos.getBaseChan() );
                lDstPos.setMaxNumPods( lSrcPos.getMaxNumPods() );
                lDstPos.setBaseRack( lSrcPos.getBaseRack() );
                lDstPos.setMaxNumRacks( lSrcPos.getMaxNumRacks() );
            }

            // Removal pass: a firework position whose key appears in no list entry is deleted, and
            // k and lSize are both decremented so the same index is checked again against a count
            // one lower.
            int lSize = mFirework.getNumPositions();
            for ( int k=0; k<lSize; k++ ) {
                FireworkPosition lPos = mFirework.getPosAt( k );
                int i=0;
                for ( ; i<mPosList.size(); i++ ) {
                    FireworkPosition lVerify = (FireworkPosition)mPosList.get( i );
                    if ( lVerify == null ) {
                        continue;
                    }
                    if ( lPos.getKey() == lVerify.getKey() ) {
                        break;
                    }
                }
                // The inner loop ran to the end without a break, so no list entry has this key.
                if ( i == mPosList.size() ) {
                    mFirework.delPos( lPos );
                    lSize--;
                    k--;
                }
            }
        }

        // Cleared on both outcomes, so the model reports no rows until the next show fills it.
        mPosList.clear();
        return( !mWasCanceled );
    }

    //
    //  Private API
    //

    private void init() {
        // Builds the three panels, which also creates the fields the actions use, such as
        // mPosTable and mIgnPrefireChkBox, before any show call.
        this.getContentPane().setLayout( new BorderLayout() );
        this.getContentPane().add( createSettingsPanel(), BorderLayout.NORTH );
        this.getContentPane().add( createPositionsPanel(), BorderLayout.CENTER );
        this.getContentPane().add( createButtonsPanel(), BorderLayout.SOUTH );

        this.pack();
    }


    /**
     * Lays out Cancel flush to the right edge and OK to its left with a spring gap, both at the
     * top border offset.
     */
    private JPanel createButtonsPanel() {
        SpringLayout            lLay;
        JPanel                  lPan;

        lLay = new SpringLayout();
        lPan = new JPanel( lLay );
        ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());

        SpringLayout.Constraints lCons = lLay.getConstraints( lPan );
        // Pinning the panel's east edge to a constant gives the panel its width.
        lCons.setConstraint( SpringLayout.EAST, Spring.constant( PANELWIDTH ) );

        mBtnOK = new JButton( new OKAction( StringConstants.OK ) );
        mBtnCancel = new JButton( new CancelAction( StringConstants.CANCEL ) );
        lPan.add( mBtnOK );
        lPan.add( mBtnCancel );

        Component[] lSame = new Component[2];
        lSame[0] = mBtnOK;
        lSame[1] = mBtnCancel;
        SpringLayoutHelper.makeSameWidth( lLay, lSame, 2 );  //  Button row

        // Cancel is placed first because OK's east edge is defined relative to Cancel's west edge.
        lLay.putConstraint( SpringLayout.EAST, mBtnCancel, 0, SpringLayout.EAST, lPan );
        lCons = lLay.getConstraints( mBtnCancel );
        lCons.setY( SpringLayoutHelper.VERTBORDERSPRING );

        lLay.putConstraint( SpringLayout.EAST, mBtnOK, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnCancel );
        lCons = lLay.getConstraints( mBtnOK );
        lCons.setY( SpringLayoutHelper.VERTBORDERSPRING );

        // The panel's south edge follows OK's bottom plus a border, which gives the panel its
        // height.
        lLay.putConstraint( SpringLayout.SOUTH, lPan, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, mBtnOK );

        return( lPan );
    }


    /**
     * Builds the titled area holding the scrolled position table and the add button under it.
     */
    private JPanel createPositionsPanel() {
        BorderLayout            lLay;
        JPanel                  lPan;

        lLay = new BorderLayout();
        lPan = new JPanel( lLay );
        ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());

        mPosTable = new PosTable();
        CustomScrollPane        lScrollPane = new CustomScrollPane( mPosTable );
        // Six pixels of empty space outside a lowered bevel frame the scrolled table.
        Border                  lOutside = BorderFactory.createEmptyBorder( 6, 6, 6, 6 );
        Border                  lInside = BorderFactory.createLoweredBevelBorder();
        lScrollPane.setBorder( BorderFactory.createCompoundBorder( lOutside, lInside ) );

        lPan.add( lScrollPane, BorderLayout.CENTER );

        // The dialog itself is passed so the add action can parent its own sub-dialog on it.
        mBtnAddPos = new JButton( new AddPosAction( StringConstants.ADD+"...", this ) );
        Box                     lButtonBox = Box.createHorizontalBox();
        lButtonBox.add( Box.createHorizontalStrut( 6 ) );
        lButtonBox.add( mBtnAddPos );
        // Putting the box in the WEST slot of a BorderLayout keeps the add button at its preferred
        // width on the left.
        JPanel                  lPanel = new JPanel( new BorderLayout() );
        lPanel.add( lButtonBox, BorderLayout.WEST );
        lPan.add( lPanel, BorderLayout.SOUTH );

        lPan.setBorder( BorderFactory.createTitledBorder( lResources.getString("fireworkPositionsString")+" :" ) );

        return( lPan );
    }


    /**
     * Builds the titled area holding only the prefire check box, inset by the horizontal border
     * spring.
     */
    private JPanel createSettingsPanel() {
        SpringLayout            lLay;
        JPanel                  lPan;

        lLay = new SpringLayout();
        lPan = new JPanel( lLay );
        ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());

        mIgnPrefireChkBox = new JCheckBox( lResources.getString("ignPrefireItem") );
        lPan.add( mIgnPrefireChkBox );

        SpringLayout.Constraints    lCons = lLay.getConstraints( mIgnPrefireChkBox );
        lCons.setX( SpringLayoutHelper.HORZBORDERSPRING );

        lCons = lLay.getConstraints( lPan );
        // A constant width spring sizes this panel like the button panel.
        lCons.setWidth( Spring.constant( PANELWIDTH ) );

        // Height comes from the check box bottom plus the vertical border spring.
        lLay.putConstraint( SpringLayout.SOUTH, lPan, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, mIgnPrefireChkBox );

        lPan.setBorder( BorderFactory.createTitledBorder( lResources.getString("fireworkSettingsString")+" :" ) );

        return( lPan );
    }


    /** Sort the mPosList using a selection sort based on abbrevations */
    private void sortPosList() {
        // A null or empty list gives n of 0, and with n below 2 the outer loop does not run.
        int                 n = ( mPosList == null ? 0 : mPosList.size() );
        int                 i;
        int                 j;
        int                 temp;
        FireworkPosition    lTmpPos;

        for ( i=0; i<n-1; i++ )
        {   temp = i;
            for ( j=i+1; j<n; j++ )
            {
                FireworkPosition a = (FireworkPosition)mPosList.get( j );
                FireworkPosition b = (FireworkPosition)mPosList.get( temp );
                // Uses case-sensitive String.compareTo, so upper-case letters sort first; e.g.
                // "b", "a", "A" ends as "A", "a", "b".
                if ( a.getAbbrevation().compareTo( b.getAbbrevation() ) < 0 )
                {   temp = j;
                }
            }
            // Each outer pass finds the smallest remaining abbreviation and swaps it into slot i
            // only if it is not already there.
            if ( temp != i )
            {   lTmpPos = (FireworkPosition)mPosList.get( temp );
                mPosList.set( temp, mPosList.get( i ) );
                mPosList.set( i, lTmpPos );
            }
        }
    }


    //
    //  Dialog Button Actions.
    //

    class CancelAction extends BaseAction
    {
        protected CancelAction( String name ) {
            super( name );
        }
        public void actionPerformed( ActionEvent e ) {
            // The flag is set before hiding, because show reads it once setVisible returns.
            mWasCanceled = true;
            FireworkPropertiesDialog.this.setVisible( false );
        }
    }


    class OKAction extends BaseAction
    {
        protected OKAction( String name ) {
            super( name );
        }
        public void actionPerformed( ActionEvent e ) {
            // An open cell edit is ended first, so the editor's action writes the typed value into
            // mPosList before show copies it back.
            if ( mPosTable.isEditing() )
                mPosTable.getCellEditor().stopCellEditing();
            FireworkPropertiesDialog.this.setVisible( false );
        }
    }


    /** Asks for a new position and inserts it sorted by abbrevation. */
    class AddPosAction extends BaseAction
    {
        /**
         * Parent of the position-input dialog opened on each action.
         */
        private FireworkPropertiesDialog    mParent;


        protected AddPosAction( String name, FireworkPropertiesDialog parent ) {
            super( name );
            mParent = parent;
        }
        public void actionPerformed( ActionEvent e ) {
            int                     index = 0;
            boolean                 sorted;
            AddFireworkPositionDialog   posDlg = new AddFireworkPositionDialog( mParent );
            posDlg.setVisible( true );

            String                  lName = posDlg.getName();
            // A null name from the input dialog ends the action with the list unchanged.
            if ( lName == null ) {
                return;
            }

            // The new position belongs to the edited firework and is appended, then moved into
            // order by the passes below.
            FireworkPosition    lNewPos = new FireworkPosition( mFirework );
            lNewPos.setName( lName );
            lNewPos.setAbbrevation( posDlg.getAbbr() );
            mPosList.add( lNewPos );
            int lSize = mPosList.size();

            // Bubble passes with case-insensitive comparison repeat until one pass swaps nothing;
            // e.g. "A", "C" plus "b" swaps C and b in the first pass, and the second pass finds no
            // swap and stops.
            do {
                sorted = true;
                for ( int i=0; i<lSize-1; i++ ) {
                    FireworkPosition p1 = (FireworkPosition)mPosList.get( i );
                    FireworkPosition p2 = (FireworkPosition)mPosList.get( i+1 );
                    if ( p1.getAbbrevation().compareToIgnoreCase( p2.getAbbrevation() ) > 0 ) {
                        sorted=false;
                        mPosList.set( i, p2 );
                        mPosList.set( i+1, p1 );
                    }
                }
            } while ( !sorted );
            // Redraws the table from the reordered list.
            mPosTable.refresh();
        }
    }


    /** Removes the selected rows from the position list. */
    class DelPosAction extends BaseAction
    {
        protected DelPosAction( String name ) {
            super( name );
        }
        public void actionPerformed( ActionEvent e ) {
            // No selection gives an empty array and nothing is removed.
            int[] lRows = mPosTable.getSelectedRows();
            int   lsize = ( lRows != null ? lRows.length : 0 );

            // Removal runs from the last selected index backwards so earlier removals do not shift
            // rows still to be removed; e.g. rows 1 and 3 remove 3, then 1.
            for ( int i=lsize-1; i>=0; i-- ) {
                FireworkPosition lPos = (FireworkPosition)mPosList.get( lRows[i] );
                mPosList.remove( lRows[i] );
            }
            mPosTable.refresh();
        }
    }


    /** The TableModel for the position list */
    class PosModel extends AbstractTableModel
    {
        /**
         * Column headers: name, abbreviation, the two minimum values, and an empty header for the
         * trash column.
         */
        protected String[] mColumns = new String[5];

        protected PosModel() {
            ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
            mColumns[0] = StringConstants.NAME;
            mColumns[1] = lResources.getString("posAbbrString");
            mColumns[2] = lResources.getString("posPodMinString");
            mColumns[3] = lResources.getString("posRackMinString");
            mColumns[4] = "";
        }

        public int          getColumnCount() {
            return( mColumns.length );
        }

        public String       getColumnName( int column ) {
            return( mColumns[column] );
        }

        public int          getRowCount() {
            // Zero rows while no show is running, since the list is cleared or not yet created.
            return( mPosList != null ? mPosList.size() : 0 );
        }

        public Object       getValueAt( int row, int col ) {
            // Each value is read live from the list, so changes to mPosList appear on the next
            // refresh.
            FireworkPosition    lPos = (FireworkPosition)mPosList.get( row );
            switch ( col ) {
                case 0: return lPos.getName();
                case 1: return lPos.getAbbrevation();
                case 4: return "";
                // Pads to three digits; e.g. 7 gives "007", 42 gives "042", 150 stays "150" and 0
                // gives "000".
                case 2: {
                    int lVal = lPos.getBaseChan();
                    String lStr = Integer.toString( lVal );
                    if ( lVal >= 100 ) {
                        return( lStr );
                    } else if ( lVal == 0 ) {
                        return( "000" );
                    } else if ( lVal < 10 ) {
                        return( "00"+lStr );
                    } else {
                        return( "0"+lStr );
                    }
                }
                case 3: {
                    int lVal = lPos.getBaseRack();
                    String lStr = Integer.toString( lVal );
                    if ( lVal >= 100 ) {
                        return( lStr );
                    } else if ( lVal == 0 ) {
                        return( "000" );
                    } else if ( lVal < 10 ) {
                        return( "00"+lStr );
                    } else {
                        return( "0"+lStr );
                    }
                }
            }
            // Reached only for a column index outside 0 to 4.
            return( "ERR!" );
        }
    }


    /** Table of positions with a trash column for deleting rows. */
    class PosTable extends PMAbstractTable
    {
        //
        //  Cached cell editors.
        //
        protected TableCellEditor   mNameEditor = new PosNameEditor( SwingConstants.LEFT );
        /**
         * One editor instance per data column is created with the table and reused for every row.
         */
        protected TableCellEditor   mAbbrEditor = new PosAbbrEditor( SwingConstants.LEFT );
        protected TableCellEditor   mPodMinEditor = new PosPodMinEditor( this, SwingConstants.CENTER );
        protected TableCellEditor   mRackMinEditor = new PosRackMinEditor( this, SwingConstants.CENTER );

        private IconRenderer        mTrashRenderer;


        protected PosTable() {
            super();
            PosModel        lModel = new PosModel();
            setModel( lModel );

            TableColumn lCol = null;
            TableColumnModel lColModel = getColumnModel();

            // Columns 1 to 3 are fixed at 75 pixels and the trash column at 16, so column 0 takes
            // the rest of the width.
            lCol = lColModel.getColumn( 1 );
            lCol.setPreferredWidth( 75 );
            lCol.setMinWidth( lCol.getPreferredWidth() );
            lCol.setMaxWidth( lCol.getPreferredWidth() );

            lCol = lColModel.getColumn( 2 );
            lCol.setPreferredWidth( 75 );
            lCol.setMinWidth( lCol.getPreferredWidth() );
            lCol.setMaxWidth( lCol.getPreferredWidth() );

            lCol = lColModel.getColumn( 3 );
            lCol.setPreferredWidth( 75 );
            lCol.setMinWidth( lCol.getPreferredWidth() );
            lCol.setMaxWidth( lCol.getPreferredWidth() );

            lCol = lColModel.getColumn( 4 );
            lCol.setPreferredWidth( 16 );
            lCol.setMinWidth( lCol.getPreferredWidth() );
            lCol.setMaxWidth( lCol.getPreferredWidth() );

            // Shows about 125 pixels of rows inside a viewport slightly narrower than the panel.
            setPreferredScrollableViewportSize( new Dimension( PANELWIDTH-15, 125 ) );
        }

        public int          getCellAlignment( int row, int col ) {
            // Names are left aligned and every other column centered.
            if ( col == 0 ) {
                return( SwingConstants.LEFT );
            } else {
                return( SwingConstants.CENTER );
            }
        }

        /** Figure out what cell editor that should be used and return that.  */
        public TableCellEditor getCellEditor( int row, int col ) {
            // Each data column gets its own cached editor; the trash column falls to the
            // superclass, though isCellEditable keeps it from editing.
            if ( col == 0 ) {
                return( mNameEditor );
            } else if ( col == 1 ) {
                return( mAbbrEditor );
            } else if ( col == 2 ) {
                return( mPodMinEditor );
            } else if ( col == 3 ) {
                return( mRackMinEditor );
            } else {
                return( super.getCellEditor( row, col ) );
            }
        }

        /** Figure out what cell renderer that should be used and return that.  */
        public TableCellRenderer getCellRenderer( int row, int col ) {
            // Data columns use the superclass renderer; the trash column uses an icon renderer
            // built on first use.
            if ( col < 4 ) {
                return( super.getCellRenderer( row, col ) );
            } else {
                if ( mTrashRenderer == null ) {
                    // Fetch the icon from our location.
                    ClassLoader     cl = getClass().getClassLoader();
                    URL             url = cl.getResource( "se/quamedex/pyromgr/client/rsrc/trash.gif" );
                    // If the icon resource is not found the renderer stays null and the lookup is
                    // repeated on the next call.
                    if ( url != null ) {
                        mTrashRenderer = new IconRenderer( new ImageIcon( url ) );
                    }
                }
                return( mTrashRenderer );
            }
        }

        /** Tooltip for a specific cell.  */
        public String       getToolTipText( int row, int col ) {
            if ( col < 4 ) {
                // Data cells show their own text as tooltip; the cast holds because getValueAt
                // returns strings for these columns.
                return( (String)getValueAt( row, col ) );
            } else {
                return( DELPOSTOOLTIP );
            }
        }

        /** Only the data columns are editable, not the trash column.  */
        public boolean      isCellEditable( int row, int col ) {
            // Columns 0 to 3 can be edited; column 4 only reacts to clicks.
            return( col <= 3 );
        }

        /** A left click on the trash column asks to delete that position.  */
        public void         mouseClicked( MouseEvent e ) {
            // The superclass handles the click first, then this method acts only on a plain left
            // click.
            super.mouseClicked( e );

            if ( e.isPopupTrigger() || ( e.getButton() != MouseEvent.BUTTON1 ) ) {
                return;
            }

            // rowAtPoint returns -1 below the last row, which the check here skips.
            int lRow = rowAtPoint( e.getPoint() );
            if ( ( lRow >= 0 ) && ( columnAtPoint( e.getPoint() ) == 4 ) ) {
                ResourceBundle  lResources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
                FireworkPosition    lePos = (FireworkPosition)mPosList.get( lRow );
                String              lTitle = lResources.getString("confirmDelPosTitle");
                // The confirmation text is built from the resource pattern with the position's
                // abbreviation as argument.
                if ( JOptionPane.showConfirmDialog( this, se.quamedex.util.ui.StringBuilder.build( lResources.getString("confirmDelPos"), new String[] {lePos.getAbbrevation()} ), lTitle, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
                    // Only the working list changes; the firework loses this position when OK runs
                    // the removal pass in show.
                    mPosList.remove( lRow );
                    mPosTable.refresh();
                }
            }
        }
    }


    //
    //  Cell editors.
    //

    /** Name of the pos  */
    public class PosNameEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        /**
         * mCurrentRow records the row handed to getTableCellEditorComponent, so the action knows
         * which position to update.
         */
        private     JTextField  mTextField = new JTextField();
        private     int         mCurrentRow = -1;

        public PosNameEditor( int align ) {
            super();
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            // Posting the field's action event routes a programmatic stop through actionPerformed,
            // the same path as pressing Enter; it always reports success.
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            // The text comes from the position itself, not from the value argument.
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            mTextField.setText( lePos.getName() );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );
            String              lStr = mTextField.getText();
            // Names longer than 40 characters are cut to the first 40.
            if ( lStr.length() > 40 ) {
                lStr = lStr.substring( 0, 40 );
            }
            lePos.setName( lStr );
            if ( mPosTable != null ) {
                mPosTable.refresh();
            }
            // Notifies the table that editing ended after the value is already stored.
            fireEditingStopped();
        }
    }


    /** Abbrevation for the pos  */
    public class PosAbbrEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        private     JTextField  mTextField = new JTextField();
        private     int         mCurrentRow = -1;

        public PosAbbrEditor( int align ) {
            super();
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            // Remembers the row so actionPerformed writes to the same position.
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            mTextField.setText( lePos.getAbbrevation() );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );
            String              lStr = mTextField.getText();
            // Abbreviations longer than 5 characters are cut; e.g. "ABCDEFG" becomes "ABCDE".
            if ( lStr.length() > 5 ) {
                lStr = lStr.substring( 0, 5 );
            }
            lePos.setAbbrevation( lStr );
            // Re-sorting keeps row order equal to abbreviation order, so the edited row may move
            // to another index.
            sortPosList();
            if ( mPosTable != null ) {
                mPosTable.refresh();
            }
            fireEditingStopped();
        }
    }


    /** Min. chan # for the pos  */
    public class PosPodMinEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        /**
         * A numeric field set to zero decimals, so the entry is read as an integer channel.
         */
        private NumberTextField     mTextField = new NumberTextField();
        private int                 mCurrentRow = -1;
        private PosTable            mTable;


        public PosPodMinEditor( PosTable table, int align ) {
            super();
            mTable = table;
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
            mTextField.setMaxDecimals( 0 );         // No decimals for chan
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            // The field starts from the position's base channel as plain digits, without the
            // model's zero padding.
            mTextField.setText( Integer.toString( lePos.getBaseChan() ) );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            // The field's value is cast to int before use.
            int     lVal = (int)mTextField.getValue();
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );

            // A null entry in the list is skipped, while the table is still refreshed and editing
            // ended.
            if ( lePos != null ) {
                lePos.setBaseChan( lVal );
            }
            if ( mTable != null ) {
                mTable.refresh();
            }
            fireEditingStopped();
        }
    }


    /** Max. number of pods for the pos  */
    public class PosPodMaxEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        /**
         * Same pattern as the other numeric editors, but for the maximum pod count.
         */
        private NumberTextField     mTextField = new NumberTextField();
        private int                 mCurrentRow = -1;
        private PosTable            mTable;


        public PosPodMaxEditor( PosTable table, int align ) {
            super();
            mTable = table;
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
            mTextField.setMaxDecimals( 0 );         // No decimals
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            // Loads the position's maximum pod count into the field.
            mTextField.setText( Integer.toString( lePos.getMaxNumPods() ) );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            // Writes the value straight to the position for the remembered row.
            int     lVal = (int)mTextField.getValue();
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );
            lePos.setMaxNumPods( lVal );
            if ( mTable != null ) {
                mTable.refresh();
            }
            fireEditingStopped();
        }
    }


    /** Min. rack for the pos  */
    public class PosRackMinEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        /**
         * Numeric editor for the position's base rack, sharing the table it refreshes.
         */
        private NumberTextField     mTextField = new NumberTextField();
        private int                 mCurrentRow = -1;
        private PosTable            mTable;


        public PosRackMinEditor( PosTable table, int align ) {
            super();
            mTable = table;
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
            mTextField.setMaxDecimals( 0 );         // No decimals for rack
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            // Loads the base rack as plain digits, without the model's padding.
            mTextField.setText( Integer.toString( lePos.getBaseRack() ) );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            // The value is stored only when the list entry is not null.
            int     lVal = (int)mTextField.getValue();
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );

            if ( lePos != null ) {
                lePos.setBaseRack( lVal );
            }
            if ( mTable != null ) {
                mTable.refresh();
            }
            fireEditingStopped();
        }
    }


    /** Max. number of racks for the pos  */
    public class PosRackMaxEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
    {
        /**
         * Numeric editor for the maximum rack count of a position.
         */
        private NumberTextField     mTextField = new NumberTextField();
        private int                 mCurrentRow = -1;
        private PosTable            mTable;


        public PosRackMaxEditor( PosTable table, int align ) {
            super();
            mTable = table;
            mTextField.addActionListener( this );
            mTextField.setHorizontalAlignment( align );
            mTextField.setMaxDecimals( 0 );         // No decimals for rack
        }

        /** Ends an edit through the field's own action, so a typed value is stored.  */
        public boolean      stopCellEditing() {
            mTextField.postActionEvent();
            return( true );
        }

        /** Return the value that is being edited.  */
        public Object      getCellEditorValue() {
            return( mTextField.getText() );
        }

        public Component   getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column ) {
            mCurrentRow = row;
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( row );
            // Loads the position's maximum rack count into the field.
            mTextField.setText( Integer.toString( lePos.getMaxNumRacks() ) );
            return( mTextField );
        }

        public void         actionPerformed( ActionEvent e ) {
            // Writes the entered count to the remembered row's position, then refreshes and ends
            // editing.
            int     lVal = (int)mTextField.getValue();
            FireworkPosition    lePos = (FireworkPosition)mPosList.get( mCurrentRow );
            lePos.setMaxNumRacks( lVal );
            if ( mTable != null ) {
                mTable.refresh();
            }
            fireEditingStopped();
        }
    }
}
