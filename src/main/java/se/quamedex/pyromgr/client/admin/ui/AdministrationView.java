/*
 * Admin tool window with tabs for server accounts and server logs. The constructor builds the UI
 * first, then asks the connection for the account list and the log list, passing itself as the
 * requestor. Results arrive through updateAccount and handleLogEntry, which pass each item to the
 * matching panel. The accounts panel reaches the connection again through getConnection and looks
 * accounts up by key through getAccount. createServerInfoPanel builds a name and note panel whose
 * Edit button toggles a Cancel button.
 */
package se.quamedex.pyromgr.client.admin.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.admin.AccountRequestorInterface;
import se.quamedex.pyromgr.client.admin.LogRequestorInterface;
import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.pyromgr.client.admin.ServerLogEntry;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

public final class AdministrationView extends PMFrame implements AccountRequestorInterface, ActionListener, LogRequestorInterface
{
  public AdministrationView( ServerConnectionInterface conn )
  {
    // A null connection is rejected at once, so getConnection never returns null.
    if( null == conn )
    {
      throw new NullPointerException( "AdministrationView got null connection in constructor!" );
    }
    mConnection = conn;
    PMMenuFactory menuFactory = PMMenuFactory.getInstance();
    setJMenuBar( menuFactory.getFrameMenuBar( this ) );
    // init has to run before the two requests because the callbacks write into mAccountsPanel and
    // mLogsPanel, which init creates.
    init();
    conn.getAccountList( this );
    conn.getLogList( this );
    // Centers the 600 by 350 window horizontally and places it a third of the way down; on a 1280
    // by 1024 screen, x = (1280-600)/2 = 340 and y = (1024-350)/3 = 224.
    setSize( 600, 350 );
    Dimension dim = getSize();
    int w = (int)dim.getWidth();
    int h = (int)dim.getHeight();
    Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();
    int sw = (int)sz.getWidth();
    int sh = (int)sz.getHeight();
    int x = ( sw - w ) / 2;
    int y = ( sh - h ) / 3;
    setBounds( x, y, w, h );
  }
  /**
   * Toggles edit mode: Edit relabels itself as Save and reveals Cancel, and Cancel restores the
   * "Edit..." label and hides itself again.
   */
  public void actionPerformed( ActionEvent e )
  {
    if( e.getSource() == mBtnEditInfo )
    {
mBtnEditInfo.setText( StringConstants.SAVE );
mBtnCancelEdit.setEnabled( true );
mBtnCancelEdit.setVisible( true );
    }
    else if( e.getSource() == mBtnCancelEdit )
    {
mBtnEditInfo.setText( StringConstants.EDIT + "..." );
mBtnCancelEdit.setVisible( false );
mBtnCancelEdit.setEnabled( false );
    }
  }
  /**
   * Lays out two rows, name and note, each with a label, a text field, a value label laid out
   * after the same label, and a button at the right border.
   */
  private JPanel createServerInfoPanel()
  {
    SpringLayout lm = new SpringLayout();
    JPanel infoPanel = new JPanel( lm );
    JLabel jl = new JLabel( StringConstants.NAME + ":" );
    mNameValue = new JLabel( " " );
    mNameTF = new JTextField( "" );
    JLabel jl2 = new JLabel( StringConstants.NOTE + ":" );
    mNoteValue = new JLabel( " " );
    mNoteTF = new JTextField( "" );
    infoPanel.add( jl );
    infoPanel.add( mNameValue );
    infoPanel.add( mNameTF );
    infoPanel.add( jl2 );
    infoPanel.add( mNoteValue );
    infoPanel.add( mNoteTF );
    // Save is added only so that makeSameWidth sizes Edit and Cancel to fit its label as well,
    // since actionPerformed puts the Save text on the Edit button; it is removed right afterward.
    Component comps[] = new Component[ 3 ];
    mBtnEditInfo = new JButton( StringConstants.EDIT + "..." );
    mBtnCancelEdit = new JButton( StringConstants.CANCEL );
    JButton BtnSave = new JButton( StringConstants.SAVE );
    infoPanel.add( mBtnEditInfo );
    infoPanel.add( mBtnCancelEdit );
    infoPanel.add( BtnSave );
    comps[ 0 ] = mBtnEditInfo;
    comps[ 1 ] = mBtnCancelEdit;
    comps[ 2 ] = BtnSave;
    SpringLayoutHelper.makeSameWidth( lm, comps, 3 );
    infoPanel.remove( BtnSave );
    mBtnEditInfo.addActionListener( this );
    mBtnCancelEdit.addActionListener( this );
    // The comps array is reused, and the count argument limits each helper call to its first
    // entries, so a leftover third entry is ignored by two-entry calls.
    comps[ 0 ] = jl;
    comps[ 1 ] = jl2;
    SpringLayoutHelper.makeSameWidth( lm, comps, 2 );
    lm.getConstraints( jl ).setX( SpringLayoutHelper.HORZBORDERSPRING );
    comps[ 1 ] = mNameTF;
    comps[ 2 ] = mBtnEditInfo;
    // The rectangle from this row later fixes the top of the note row; the second call lays
    // mNameValue out after the same label.
    Rectangle nameLabelRect = SpringLayoutHelper.layoutHorizontally( lm, comps, 3, true );
    comps[ 1 ] = mNameValue;
    Rectangle nameValueLabel = SpringLayoutHelper.layoutHorizontally( lm, comps, 2, true );
    // The field's east edge first gets a stretchable spring (at least 100, preferably 200), then
    // is tied between the label and the button, so the field fills the space between them.
    lm.getConstraints( mNameTF ).setConstraint( SpringLayout.EAST, Spring.constant( 100, 200, Integer.MAX_VALUE ) );
    lm.putConstraint( SpringLayout.WEST, mNameTF,
                      SpringLayoutHelper.HORZSPACESPRING,
                      SpringLayout.EAST, jl );
    lm.putConstraint( SpringLayout.EAST, mNameTF,
                      SpringLayoutHelper.HORZSPACESPRINGNEG,
                      SpringLayout.WEST, mBtnEditInfo );
    lm.putConstraint( SpringLayout.EAST, mBtnEditInfo,
                      SpringLayoutHelper.HORZBORDERSPRINGNEG,
                      SpringLayout.EAST, infoPanel );
    SpringLayout.Constraints c = lm.getConstraints( jl2 );
    c.setX( SpringLayoutHelper.HORZBORDERSPRING );
    // The note row starts one vertical space below the bottom of the name row, as measured when
    // the helper laid that row out.
    c.setY( Spring.sum( SpringLayoutHelper.VERTSPACESPRING,
                        Spring.constant( (int)nameLabelRect.getMaxY() ) ) );
    comps[ 0 ] = jl2;
    comps[ 1 ] = mNoteTF;
    comps[ 2 ] = mBtnCancelEdit;
    Rectangle noteLabelRect = SpringLayoutHelper.layoutHorizontally( lm, comps, 3, true );
    comps[ 1 ] = mNoteValue;
    SpringLayoutHelper.layoutHorizontally( lm, comps, 2, true );
    lm.getConstraints( mNoteTF ).setConstraint( SpringLayout.EAST, Spring.constant( 100, 200, Integer.MAX_VALUE ) );
    lm.putConstraint( SpringLayout.WEST, mNoteTF,
                      SpringLayoutHelper.HORZSPACESPRING,
                      SpringLayout.EAST, jl2 );
    lm.putConstraint( SpringLayout.EAST, mNoteTF,
                      SpringLayoutHelper.HORZSPACESPRINGNEG,
                      SpringLayout.WEST, mBtnCancelEdit );
    lm.putConstraint( SpringLayout.EAST, mBtnCancelEdit,
                      SpringLayoutHelper.HORZBORDERSPRINGNEG,
                      SpringLayout.EAST, infoPanel );
    infoPanel.setBorder( BorderFactory.createTitledBorder( SINFOBORDER + ":" ) );
    // The panel's height is fixed at six pixels below the bottom of the note row.
    lm.getConstraints( infoPanel ).setConstraint( SpringLayout.SOUTH,
      Spring.constant( (int)( noteLabelRect.getMaxY() + 6 ) ) );
    return ( infoPanel );
  }
  public ServerConnectionInterface getConnection()
  {
    return ( mConnection );
  }
  public void handleLogEntry( ServerLogEntry entry )
  {
    mLogsPanel.add( entry );
  }
  public void updateAccount( ServerAccount account )
  {
    mAccountsPanel.updateAccount( account );
  }
  /**
   * Delegates to the accounts panel and returns null when no account has that key.
   */
  ServerAccount getAccount( int key )
  {
    return ( mAccountsPanel.getAccount( key ) );
  }

  /**
   * Gives the content pane a SpringLayout and pins the tab pane to all four of its edges with the
   * helper's border springs, so the tabs grow and shrink with the window.
   */
  protected void init()
  {
    super.init( "administration" );
    setTitle( TITLE );
    SpringLayout lm = new SpringLayout();
    Container contentPane = getContentPane();
    ((JPanel)contentPane).setLayout( lm );
    mAccountsPanel = new AccountsPanel( this );
    mLogsPanel = new LogsPanel( this );
    mTabPane = new JTabbedPane();
    mTabPane.add( ACCTITLE, mAccountsPanel );
    mTabPane.add( LOGTITLE, mLogsPanel );
    contentPane.add( mTabPane );
    SpringLayout.Constraints sc = lm.getConstraints( mTabPane );
    sc.setConstraint( SpringLayout.EAST, Spring.constant( 100, 200, Integer.MAX_VALUE ) );
    sc.setConstraint( SpringLayout.SOUTH, Spring.constant( 100, 200, Integer.MAX_VALUE ) );
    lm.putConstraint( SpringLayout.NORTH, mTabPane,
                     SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, contentPane );
    lm.putConstraint( SpringLayout.WEST, mTabPane,
                     SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, contentPane );
    lm.putConstraint( SpringLayout.EAST, mTabPane,
                     SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, contentPane );
    lm.putConstraint( SpringLayout.SOUTH, mTabPane,
                     SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, contentPane );
  }
  private AccountsPanel         mAccountsPanel;
  private LogsPanel             mLogsPanel;
  private JTabbedPane           mTabPane;
  private JTextField            mNameTF;
  private JTextField            mNoteTF;
  private JLabel                mNameValue;
  private JLabel                mNoteValue;
  private JButton               mBtnEditInfo;
  private JButton               mBtnCancelEdit;

  private ServerConnectionInterface  mConnection;
  private static final String TITLE;
  private static final String ACCTITLE;
  private static final String LOGTITLE;
  private static final String SINFOBORDER;
  /**
   * The window and tab titles and the border caption come from the AdminStrings bundle for the
   * user locale, read once at class loading.
   */
  static
  {
    ResourceBundle rb = ResourceBundle.getBundle( "AdminStrings", Preferences.getUserLocale() );
    TITLE = rb.getString( "windowTitleAdminTools" );
    ACCTITLE = rb.getString( "accounts" );
    LOGTITLE = rb.getString( "logs" );
    SINFOBORDER = rb.getString( "serverInfoBorder" );
  }
}
