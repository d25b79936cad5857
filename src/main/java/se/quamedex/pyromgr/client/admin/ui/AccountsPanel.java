/*
 * Shows the server's accounts in a single-selection table above Add and Delete buttons, keeping
 * them in mAccounts, which every method here locks before touching. The owning AdministrationView
 * forwards each account the connection delivers to updateAccount, which replaces the entry with
 * the same key or appends it, then refreshes the table. The inner Model reads rows straight from
 * that list, formats the creation and last-login times for the user locale, and returns the row
 * object itself for column -1. Double-clicking a row, or pressing Add, opens AccountEditorDialog
 * with that same list.
 */
package se.quamedex.pyromgr.client.admin.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.admin.AccountRequestorInterface;
import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

class AccountsPanel extends JPanel implements AccountRequestorInterface
{
  /**
   * Header texts, filled by the static initializer from the AdminStrings bundle; its length of
   * five sets the model's column count and the indices used by getValueAt and the width setup.
   */
  private static final String[]      COLUMNS        = new String[5];
  public AccountsPanel( AdministrationView parent )
  {
    mParent = parent;
    init();
  }

  /**
   * Empties the list under its lock without asking the table to refresh.
   */
  public void clear()
  {
    if( null != mAccounts )
    {
      synchronized( mAccounts )
      {
        mAccounts.clear();
      }
    }
  }
  /**
   * Linear search by key: a match is replaced in place, so its row keeps its position; otherwise
   * the account is appended as the last row. The refresh is requested while the lock is still
   * held.
   */
  public void updateAccount( ServerAccount account )
  {
    synchronized( mAccounts )
    {
      boolean done = false;
      for( int i=0, sz=mAccounts.size(); i<sz; i++ )
      {
        ServerAccount sa = (ServerAccount)mAccounts.get( i );
        if( account.getKey() == sa.getKey() )
        {
          mAccounts.set( i, account );
          done = true;
          break;
        }
      }
      if( !done )
      {
        mAccounts.add( account );
      }
      mTable.refresh( 200 );
    }
  }
  /**
   * Returns the first account whose key equals key, or null when none matches, including when the
   * list is empty.
   */
  ServerAccount getAccount( int key )
  {
    ServerAccount retVal = null;
    synchronized( mAccounts )
    {
      for( int i=0, sz=mAccounts.size(); i<sz; i++ )
      {
        ServerAccount sa = (ServerAccount)mAccounts.get( i );
        if( key == sa.getKey() )
        {
          retVal = sa;
          break;
        }
      }
    }
    return ( retVal );
  }

  private void init()
  {
    setLayout( new BorderLayout() );
    mTable = new AccountsTable();
    CustomScrollPane scrollPane = new CustomScrollPane( mTable );
    mTable.setScrollPane( scrollPane );
    mTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    // A double click opens the editor for the first selected row; the dialog receives mAccounts,
    // so it works on the same list this panel shows.
    mTable.addMouseListener(
      new MouseAdapter()
      {
        public void mouseClicked( MouseEvent e )
        {
          int numSelRows = mTable.getSelectedRowCount();
          if( e.getClickCount() == 2 )
          {
            int selRows[] = mTable.getSelectedRows();
            if( null != selRows && selRows.length > 0 )
            {
              int row = selRows[ 0 ];
              // column -1 yields the row's ServerAccount itself
              ServerAccount sa = (ServerAccount)mTable.getModel().getValueAt( row, -1 );
              if( null != sa )
              {
                AccountEditorDialog.getInstance( mParent, mParent.getConnection(), mAccounts, sa ).setVisible( true );
              }
            }
          }
        }
      }
    );
    scrollPane.setBorder(BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ), scrollPane.getBorder()));
    add( scrollPane, BorderLayout.CENTER );
    mBtnDelete = new JButton( new DeleteAction( StringConstants.DELETE ) );
    mBtnDelete.setEnabled( false );
    mBtnAdd = new JButton( new AddAction( StringConstants.ADD ) );
    SpringLayout lm = new SpringLayout();
    JPanel bp = new JPanel( lm );
    bp.add( mBtnDelete );
    bp.add( mBtnAdd );
    Component comps[] = new Component[]{ mBtnDelete, mBtnAdd };
    // Both buttons get a common width, then Add is pinned to the right border and Delete to the
    // left; the strip's height is the button height plus the vertical border spring.
    SpringLayoutHelper.makeSameWidth( lm, comps, 2 );
    lm.putConstraint( SpringLayout.EAST, mBtnAdd,
                      SpringLayoutHelper.HORZBORDERSPRINGNEG,
                      SpringLayout.EAST, bp );
    lm.putConstraint( SpringLayout.WEST, mBtnDelete,
                      SpringLayoutHelper.HORZBORDERSPRING,
                      SpringLayout.WEST, bp );
    lm.getConstraints( bp ).setConstraint( SpringLayout.SOUTH,
      Spring.sum( lm.getConstraints( mBtnDelete ).getHeight(),
                  SpringLayoutHelper.VERTBORDERSPRING ) );
    add( bp, BorderLayout.SOUTH );
  }

  /**
   * Column widths are fixed from font measurements at construction: column 0 ranges between the
   * widths of two sample strings, and column 1 is locked to its header width but at least 70
   * pixels. Columns 2 and 3 are locked to the width of the current short date-time with a "Z" on
   * each side as padding, and column 4 is left unconstrained.
   */
  private class AccountsTable extends PMAbstractTable
  {
    private AccountsTable()
    {
      super();
      AbstractTableModel model = new Model();
      setModel( model );
      TableColumnModel cm = getColumnModel();
      FontMetrics fm = getFontMetrics( getFont() );
      TableColumn col = cm.getColumn( 0 );
      col.setMinWidth( fm.stringWidth( "This is a short one" ) );
      col.setMaxWidth( fm.stringWidth( "Thisisareallylongnameforauser" ) );
      col = cm.getColumn( 1 );
      col.setMinWidth( fm.stringWidth( COLUMNS[ 1 ] ) );
      if( col.getMinWidth() < 70 )
      {
        col.setMinWidth( 70 );
      }
      col.setMaxWidth( col.getMinWidth() );
      DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale() );
      String test = new StringBuffer().append( "Z" ).append( df.format( new Date() ) ).append( "Z" ).toString();
      col = cm.getColumn( 2 );
      col.setMinWidth( fm.stringWidth( test ) );
      col.setMaxWidth( col.getMinWidth() );
      col = cm.getColumn( 3 );
      col.setMinWidth( cm.getColumn( 2).getMinWidth() );
      col.setMaxWidth( col.getMinWidth() );
    }
    /**
     * Columns 1 to 3 (user and the two times) are centered; every other column uses the superclass
     * alignment.
     */
    public int getCellAlignment( int row, int col )
    {
      int retVal = SwingConstants.LEFT;
      if( col >=1 && col <= 3 )
      {
        retVal = SwingConstants.CENTER;
      }
      else
      {
        retVal = super.getCellAlignment( row, col );
      }
      return ( retVal );
    }
    public String getToolTipText( int row, int col )
    {
      return ( (String)getValueAt( row, col ) );
    }
  }

  /**
   * Each call locks the list only for its own access, so the row count and later row lookups are
   * separate snapshots.
   */
  private class Model extends AbstractTableModel
  {
    public int getColumnCount()
    {
      return ( COLUMNS.length );
    }
    public String getColumnName( int col )
    {
      return ( COLUMNS[ col] );
    }
    public int getRowCount()
    {
      int cnt = 0;
      synchronized( mAccounts )
      {
        cnt = mAccounts.size();
      }
      return ( cnt );
    }
    /**
     * Column -1 is not a visible column: it returns the ServerAccount itself, which the
     * double-click handler uses. Any column outside -1 to 4 yields "ERR!".
     */
    public Object getValueAt( int row, int col )
    {
      Object retVal = "ERR!";
      ServerAccount sa = null;
      synchronized( mAccounts )
      {
        sa = (ServerAccount)mAccounts.get( row );
      }
      switch( col )
      {
        case -1:
          retVal = sa;
        break;

        case 0:
          retVal = sa.getName();
        break;
        case 1:
          retVal = sa.getUser();
        break;
        case 2:
        {
          long created = sa.getCreated();
          // A creation time of -1 shows as an empty cell; any other value is in seconds and is
          // converted to milliseconds.
          if( created == -1 )
          {
            retVal = "";
            break;
          }
          created *= 1000L;
          DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale() );
          // Adds the default zone's offset at that instant, then formats in GMT, so the local
          // wall-clock time is printed; in a zone one hour ahead of GMT, 3,600,000 ms are added
          // first. mDate is a single Date reused for every formatted cell.
          created += TimeZone.getDefault().getOffset( created );
          df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
          mDate.setTime( created );
          retVal = df.format( mDate );
        }
        break;
        case 3:
        {
          long ll = sa.getLastLogin();
          if( ll == -1 )
          {
            retVal = "";
            break;
          }
          // A last login of 0 shows the localized "never" text and -1 an empty cell; any other
          // value is converted the same way as the creation time.
          if( ll == 0 )
          {
            retVal = NEVER;
          }
          else
          {
            ll *= 1000L;
            DateFormat df = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale() );
            ll += TimeZone.getDefault().getOffset( ll );
            df.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            mDate.setTime( ll );
            retVal = df.format( mDate );
          }
        }
        break;
        case 4:
          retVal = sa.getNote();
        break;
      }
      return ( retVal );
    }
  }

  private class AddAction extends BaseAction
  {
    private AddAction( String key )
    {
      super( key );
    }
    public void actionPerformed( ActionEvent e )
    {
      AccountEditorDialog.getInstance( mParent, mParent.getConnection(), mAccounts, (ServerAccount)null ).setVisible( true );
    }
    /**
     * The action reports itself enabled only while Pyro_Manager.getHASPKey() returns non-null; it
     * opens the editor with a null account.
     */
    public boolean isEnabled()
    {
      return ( null != Pyro_Manager.getHASPKey() );
    }
  }

  private class DeleteAction extends BaseAction
  {
    private DeleteAction( String key )
    {
      super( key );
    }
    public void actionPerformed( ActionEvent e )
    {
    }
  }

  /**
   * Also handed to AccountEditorDialog; every access in this class holds its lock.
   */
  private ArrayList     mAccounts = new ArrayList( 64 );
  private AccountsTable mTable;
  private Date          mDate     = new Date();
  private JButton       mBtnDelete;
  private JButton       mBtnAdd;
  private AdministrationView mParent;
  private static final String        NEVER;
  /**
   * Runs once at class loading, so the headers and the "never" text follow the user locale at that
   * moment.
   */
  static
  {
    ResourceBundle rb = ResourceBundle.getBundle( "AdminStrings", Preferences.getUserLocale() );
    COLUMNS[ 0 ] = StringConstants.NAME;
    COLUMNS[ 1 ] = rb.getString( "user" );
    COLUMNS[ 2 ] = StringConstants.CREATED;
    COLUMNS[ 3 ] = rb.getString( "loggedin" );
    COLUMNS[ 4 ] = StringConstants.NOTE;
    NEVER = rb.getString( "never" );
  }
}
