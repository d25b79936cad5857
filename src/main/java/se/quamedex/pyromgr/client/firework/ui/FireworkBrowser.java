package se.quamedex.pyromgr.client.firework.ui;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.FireworkBrowserInterface;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
Displays a list of Fireworks in a table.
@see se.quamedex.pyromgr.client.firework.FireworkBrowserInterface
@see se.quamedex.pyromgr.client.firework.ui.FireworkView
*/
public class FireworkBrowser extends PMFrame implements FireworkBrowserInterface
{
  protected FireworksHandlerInterface mFireworksHandler = null;
  protected Panel mTablePanel = null;
  protected ServerConnectionInterface mConnection = null;
  protected static final int WIDTH = 700;
  protected static final int HEIGHT = 450;

  /**
  Class constructor. Sets the layout manager and inits the elements of the
  class according to the layout manager. Makes the ui visible as well.
  @param aParent The handler providing the Fireworks
  */
  public FireworkBrowser (FireworksHandlerInterface aParent)
  {
    mFireworksHandler = aParent;
    // The handler must be non-null and already connected, since its connection is read right away.
    mConnection = mFireworksHandler.getConnection ();

    // The menu bar is set before init so that the frame's initialisation already sees it.
    setJMenuBar (PMMenuFactory.getInstance ().getFrameMenuBar (this));
    init ();
    setTitle (ResourceBundle.getBundle ("FireworkStrings",
                                        Preferences.getUserLocale ()).
                                        getString ("browserTitle"));
    setSize (WIDTH, HEIGHT);
    setVisible (true);
  }

  /**
  Gets the Firework at the row and column from the Fireworks handler
  @param aRow The row to point to
  @param aCol The column to point to
  @return the Firework instance that was found
  @see se.quamedex.pyromgr.client.firework.FireworkInterface
  */
  public FireworkInterface getFireworkAt (int aRow, int aCol)
  {
    return mFireworksHandler.getFireworkAt (aRow, aCol);
  }

  /**
  Returns the connected Fireworks handler
  @return The connected Fireworks handler
  */
  public FireworksHandlerInterface getFireworksHandler ()
  {
    return mFireworksHandler;
  }

  /**
  Gets the number of Fireworks from the Fireworks handler
  @param aMode The mode passed on to the handler
  */
  public int getNumFireworks (int aMode)
  {
    return mFireworksHandler.getNumFireworks (aMode);
  }

  /**
  Creates a new Firework in a new view
  */
  public void doNew ()
  {
    // Stock is requested from the global connection before the new view opens, not from this
    // browser's own connection.
    Pyro_Manager.getConnection ().getStock ();
    FireworkView.create (Pyro_Manager.getConnection ());
  }

  /**
  This method always returns true.
  */
  public boolean isNewEnabled ()
  {
    return true;
  }

  /**
  Refreshes the table.
  */
  public void refresh ()
  {
    // The refresh is passed 200 and is delegated to the table held by the panel.
    mTablePanel.getTable ().refresh (200);
  }

  /**
  Inits all storage and UI elements associated with this instance
  */
  protected void init ()
  {
    // The "fwkbrowser" key is passed to the PMFrame initialiser.
    super.init ("fwkbrowser");

    // Create and add the layout manager to the content pane
    SpringLayout lLayout = new SpringLayout ();
    getContentPane ().setLayout (lLayout);

    // Create the panel and place it at correct location
    mTablePanel = new Panel (this, 0);
    getContentPane ().add (mTablePanel);
    SpringLayout.Constraints lConstraints = lLayout.getConstraints (mTablePanel);
    // The spring ranges run from a minimum of 75 through a preferred 200 up to a very large
    // maximum, so the panel can grow with the window.
    lConstraints.setConstraint (SpringLayout.EAST,
                                Spring.constant (75, 200, 20000));
    lConstraints.setConstraint (SpringLayout.SOUTH,
                                Spring.constant (75, 200, 20000));
    // The panel is pinned to all four edges of the content pane with border springs, so it resizes
    // with the frame.
    lLayout.putConstraint (SpringLayout.NORTH, mTablePanel,
                           SpringLayoutHelper.VERTBORDERSPRING,
                           SpringLayout.NORTH, getContentPane ());
    lLayout.putConstraint (SpringLayout.WEST, mTablePanel,
                           SpringLayoutHelper.HORZBORDERSPRING,
                           SpringLayout.WEST, getContentPane ());
    lLayout.putConstraint (SpringLayout.EAST, mTablePanel,
                           SpringLayoutHelper.HORZBORDERSPRINGNEG,
                           SpringLayout.EAST, getContentPane ());
    lLayout.putConstraint (SpringLayout.SOUTH, mTablePanel,
                           SpringLayoutHelper.VERTBORDERSPRINGNEG,
                           SpringLayout.SOUTH, getContentPane ());
  }

  /**
   * This panel holds the browser table inside a scroll pane that stretches to fill it.
   */
  protected class Panel extends JPanel
  {
    protected FireworkBrowserTable mTable = null;

    protected Panel (FireworkBrowser aParent, int aSelectionMode)
    {
      SpringLayout lLayout = new SpringLayout ();
      setLayout (lLayout);

      // Create table and scroller and add to the Browser Panel
      mTable = new FireworkBrowserTable (aParent, aSelectionMode);
      CustomScrollPane lScroll =
        new CustomScrollPane (mTable);
      lScroll.setBorder (BorderFactory.createLoweredBevelBorder ());
      this.add (lScroll);

      // Attach the scroller edges to the panel borders
      SpringLayout.Constraints lConstraints = lLayout.getConstraints (lScroll);
      lConstraints.setConstraint (SpringLayout.SOUTH,
                                  Spring.constant (75, 200, 20000));
      // The preferred width of 350 is wider than the height of 200, while the minimum of 75 still
      // lets the panel shrink.
      lConstraints.setConstraint (SpringLayout.EAST,
                                  Spring.constant (75, 350, 20000));
      lLayout.putConstraint (SpringLayout.WEST, lScroll,
                             SpringLayoutHelper.HORZBORDERSPRING,
                             SpringLayout.WEST, this);
      lLayout.putConstraint (SpringLayout.NORTH, lScroll,
                             SpringLayoutHelper.VERTBORDERSPRING,
                             SpringLayout.NORTH, this);
      // The negative border springs keep an inset on the right and bottom edges, in the same way
      // as on the left and top.
      lLayout.putConstraint (SpringLayout.EAST, lScroll,
                             SpringLayoutHelper.HORZBORDERSPRINGNEG,
                             SpringLayout.EAST, this);
      lLayout.putConstraint (SpringLayout.SOUTH, lScroll,
                             SpringLayoutHelper.VERTBORDERSPRINGNEG,
                             SpringLayout.SOUTH, this);
    }
    
    protected FireworkBrowserTable getTable ()
    {
      return mTable;
    }
  }
}
