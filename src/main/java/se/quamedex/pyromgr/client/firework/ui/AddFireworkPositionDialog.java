package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.NumberTextField;

/**
Provides the means of adding a position to a Firework. Position name
is the name of the position, not to be confused with the name of a Firework,
and position abbr is the optional abbreviation used for this position.
The length of the abbreviation must not exceed five characters.
@see se.quamedex.pyromgr.client.firework.ui.FireworkPropertiesDialog
*/
public class AddFireworkPositionDialog extends JDialog implements ActionListener,
                                                                  DocumentListener
{
  private JTextField mNameTF = null;
  private JTextField mAbbrTF = null;
  private NumberTextField mBasePodNTF = null;
  private NumberTextField mBaseRackNTF = null;
  private JButton mBtnCancel = null;
  private JButton mBtnOK = null;
  private boolean mWasCanceled = false;

  // Last accepted abbreviation, restored when the length limit is exceeded
  private String mAbbrBackup = "";

  /**
  Class constructor. Sets the layout manager and inits the elements of the
  class according to the layout manager.
  @param aParent The owner ui of this instance
  */
  public AddFireworkPositionDialog (FireworkPropertiesDialog aParent)
  {
    init ();
    pack ();
    setResizable (false);
    setModal (true);

    // Center over the parent, kept within the screen
    Rectangle aFrameBounds = aParent.getBounds ();
    Dimension aScreenDim =
      Toolkit.getDefaultToolkit ().getScreenSize ();
    int aScreenWidth = (int)aScreenDim.getWidth ();
    int aScreenHeight = (int)aScreenDim.getHeight ();
    Rectangle lDialogBounds = this.getBounds ();
    // For example, a 600-wide parent at x=100 and a 400-wide dialog give 100 + (600 - 400) / 2 =
    // 200.
    int aDialogX =
      (int)(aFrameBounds.getMinX () +
            ((aFrameBounds.getWidth () - lDialogBounds.getWidth ()) / 2.0));
    int aDialogY =
      (int)(aFrameBounds.getMinY () +
            ((aFrameBounds.getHeight () - lDialogBounds.getHeight ()) / 2.0));
    // Only the right and bottom edges are clamped, so a parent lying partly off the left or top of
    // the screen can still push the dialog off screen.
    if (aDialogX > aScreenWidth - lDialogBounds.getWidth ())
    {
      aDialogX = (int)(aScreenWidth - lDialogBounds.getWidth ());
    }
    if (aDialogY > aScreenHeight - lDialogBounds.getHeight ())
    {
      aDialogY = (int)(aScreenHeight - lDialogBounds.getHeight ());
    }
    this.setBounds (aDialogX,
                    aDialogY,
                    (int)lDialogBounds.getWidth (),
                    (int)lDialogBounds.getHeight ());
  }

  /**
  Invoked when an action occurs.
  @param aE The ActionEvent
  */
  public void actionPerformed (ActionEvent aE) 
  {
    if (aE.getSource () == mBtnCancel)
    {
      mWasCanceled = true;
      setVisible (false);
    }
    else if (aE.getSource () == mBtnOK)
    {
      mWasCanceled = false;
      setVisible (false);
    }
  }

  /**
  The changedUpdate is needed from DocumentListener interface.
  Call validateFields on changed document attributes.
  @param aE Document Event instance from document change
  */
  public void changedUpdate (DocumentEvent aE) 
  {
    validateFields ();
  }

  /**
  Returns the abbreviation entered by the user
  @return Abbreviation entered by user
  */
  public String getAbbr ()
  {
    // After Cancel this returns null, not an empty string, so callers can tell a cancel from an
    // empty abbreviation.
    return !mWasCanceled ? mAbbrTF.getText ().trim () : null;
  }

  /**
  Returns the name entered by the user
  @return Name entered by user
  */
  public String getName ()
  {
    return !mWasCanceled ? mNameTF.getText ().trim () : null;
  }

  /**
  Inits the components and layout
  */
  private void init ()
  {
    // Get the string resources for this language
    ResourceBundle lRB = ResourceBundle.getBundle ("FireworkStrings",
                                                   Preferences.getUserLocale ());

    JPanel lBasePanel = (JPanel)getContentPane ();

    SpringLayout lLayout = new SpringLayout ();
    lBasePanel.setLayout (lLayout);

    // Set the title
    setTitle (lRB.getString ("addpositiontitle"));

    // Name Label
    JLabel lLabel = new JLabel (StringConstants.NAME + " :");

    // Name text field
    mNameTF = new JTextField ("");
    mNameTF.getDocument ().addDocumentListener (this);

    // Abbr Label
    JLabel lAbbrLabel =
      new JLabel (lRB.getString ("posAbbrString") + " :");

    // Abbreviation text field
    mAbbrTF = new JTextField ("");
    mAbbrTF.getDocument ().addDocumentListener (this);

    // Cancel
    mBtnCancel = new JButton (StringConstants.CANCEL);
    mBtnCancel.addActionListener (this);

    // OK
    mBtnOK = new JButton (StringConstants.OK);
    // OK stays disabled until validateFields sees a name that is not blank.
    mBtnOK.setEnabled (false);
    mBtnOK.addActionListener (this);

    // Add to the base panel
    lBasePanel.add (lLabel);
    lBasePanel.add (mNameTF);
    lBasePanel.add (lAbbrLabel);
    lBasePanel.add (mAbbrTF);
    lBasePanel.add (mBtnCancel);
    lBasePanel.add (mBtnOK);

    Component[] lLabels = new Component[2];
    lLabels[0] = lLabel;
    lLabels[1] = lAbbrLabel;

    // Now make all labels same width
    SpringLayoutHelper.makeSameWidth (lLayout, lLabels, 2);

    // Now set the position relative its parent's border.
    SpringLayout.Constraints lMainConstraints = lLayout.getConstraints (lLabel);
    lMainConstraints.setX (SpringLayoutHelper.HORZBORDERSPRING);
    lMainConstraints.setY (SpringLayoutHelper.VERTBORDERSPRING);

    // Lay out the name row
    lLabels[1] = mNameTF;
    Rectangle lBounds = SpringLayoutHelper.layoutHorizontally (lLayout,
                                                               lLabels,
                                                               2,
                                                               true);

    // Place the abbreviation row below the name row
    lMainConstraints = lLayout.getConstraints (lAbbrLabel);
    lMainConstraints.setX (SpringLayoutHelper.HORZBORDERSPRING);
    // The abbreviation row sits one vertical space below the bottom of the name row returned by
    // the previous layout call.
    lMainConstraints.setY (Spring.sum (SpringLayoutHelper.VERTSPACESPRING,
                                       Spring.constant ((int)(lBounds.getMaxY ()))));

    lLabels[0] = lAbbrLabel;
    lLabels[1] = mAbbrTF;
    lBounds = SpringLayoutHelper.layoutHorizontally (lLayout,
                                                     lLabels,
                                                     2,
                                                     true);

    // Fixed widths for the text fields
    lMainConstraints = lLayout.getConstraints (mNameTF);
    // The fields get fixed widths after the rows are laid out; the panel's right edge is tied to
    // the name field's east edge.
    lMainConstraints.setWidth (Spring.constant (250));
    lMainConstraints = lLayout.getConstraints (mAbbrTF);
    lMainConstraints.setWidth (Spring.constant (100));

    // Place the buttons
    lLabels[0] = mBtnCancel;
    lLabels[1] = mBtnOK;
    SpringLayoutHelper.makeSameWidth (lLayout, lLabels, 2);

    // On OS X the OK button goes to the right, elsewhere Cancel does
    JButton lButton1 =
      Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnOK;
    JButton lButton2 =
      Pyro_Manager.isRunningOnOSX ? mBtnOK : mBtnCancel;

    // The second button goes below the fields
    lMainConstraints = lLayout.getConstraints (lButton2);
    lMainConstraints.setY (Spring.sum (SpringLayoutHelper.VERTSPACESPRING,
                                       Spring.constant ((int)(lBounds.getMaxY ()))));
    // ...and right justified under the name field
    lLayout.putConstraint (SpringLayout.EAST, lButton2, 0,
                           SpringLayout.EAST, mNameTF);
    // ...and the other button sits to its left on the same row
    lLayout.putConstraint (SpringLayout.NORTH, lButton1, 0,
                           SpringLayout.NORTH, lButton2);
    lLayout.putConstraint (SpringLayout.EAST, lButton1,
                           SpringLayoutHelper.HORZSPACESPRINGNEG,
                           SpringLayout.WEST, lButton2);

    // Now set the right edge of the layout manager panel
    lLayout.putConstraint (SpringLayout.EAST, lBasePanel,
                           SpringLayoutHelper.HORZBORDERSPRING,
                           SpringLayout.EAST, mNameTF);
    // .. and set the lower edge
    lLayout.putConstraint (SpringLayout.SOUTH, lBasePanel,
                           SpringLayoutHelper.VERTBORDERSPRING,
                           SpringLayout.SOUTH, lButton2);
  }

  /**
  Used by DocumentListener, invokes validateFields on document change.
  @param aE Document Event triggering this call
  */
  public void insertUpdate (DocumentEvent aE) 
  {
    validateFields ();
  }

  /**
  Part of DocumentListener, invoked on change in document
  @param aE Document Event triggering this call
  */
  public void removeUpdate (DocumentEvent aE) 
  {
    validateFields ();
  }

  /**
  Sets the visibility of the dialog and resets name, abbr and
  cancel flag if it appears.
  @param aV true if to be made visible, false otherwise
  */
  public void setVisible (boolean aV)
  {
    if (aV)
    {
      // Each time the dialog is shown it is reset, so earlier text does not carry over, and it
      // counts as canceled until OK is pressed.
      mWasCanceled = true;
      mNameTF.setText ("");
      mAbbrTF.setText ("");
      mAbbrBackup = "";
    }
    
    super.setVisible (aV);
  }

  /**
  Validates the text fields
  */
  private void validateFields ()
  {
    boolean lIsValid = true;

    // Validate name
    if (mNameTF.getText ().trim ().length () == 0)
    {
      lIsValid = false;
    }

    // Validate the abbreviation
    if (mAbbrTF.getText ().trim ().length () > 5)
    {
      final JTextField aTF = mAbbrTF;
      // The text is restored later, because a document must not be changed from inside its own
      // listener callback.
      SwingUtilities.invokeLater (new Runnable ()
      {
        public void run ()
        {
          aTF.setText (AddFireworkPositionDialog.this.mAbbrBackup);
        }
      });
      // The beep tells the user the extra input was refused.
      Toolkit.getDefaultToolkit ().beep ();
    }
    else
    {
      // The untrimmed text is stored so that the restore puts back exactly what was typed.
      mAbbrBackup = mAbbrTF.getText ();
    }

    // Only the name affects OK; a too-long abbreviation is reverted rather than blocking the
    // dialog.
    mBtnOK.setEnabled (lIsValid);
  }
}
