/*
 * Shows a modal, fixed-size dialog that says an update is available and asks whether to download
 * it. Choosing Yes records the choice, opens the platform's installer download in the browser and
 * hides the dialog. Choosing No just hides it. Once the dialog is hidden, the caller can read
 * isDownloadingNewVersion. All placement is done with SpringLayout constraints chained from the
 * message label.
 */
package se.quamedex.pyromgr.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.net.BrowserControl;

public class UpdateDialog extends JDialog implements ActionListener {
    /**
     * Set to true only by the Yes button; it stays false after No or if the dialog is hidden any
     * other way.
     */
    private boolean mIsDownloadingNewVersion;

    private JButton mBtnYES, mBtnNO, mBtnDetails;

    public UpdateDialog() {
        ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings",Preferences.getUserLocale());
        setTitle(bundle.getString("updateAvailableTitle"));
        SpringLayout layout = new SpringLayout();
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout(layout);
        
        JLabel label = new JLabel(bundle.getString("updateAvailable"));
        contentPane.add(label);

        mBtnYES = new JButton(StringConstants.YES);
        mBtnYES.addActionListener(this);
        contentPane.add(mBtnYES);
        
        mBtnNO = new JButton(StringConstants.NO);
        mBtnNO.addActionListener(this);
        contentPane.add(mBtnNO);
        
        mBtnDetails = new JButton(bundle.getString("showDetails"));
        mBtnDetails.setEnabled(false);
        contentPane.add(mBtnDetails);
        
        Component[] c = new Component[2];
        // c[1] is pinned to the label's right edge and c[0] sits to its left, so the buttons read
        // No, Yes on OS X and Yes, No elsewhere.
        c[0] = (Pyro_Manager.isRunningOnOSX ? mBtnNO : mBtnYES);
        c[1] = (Pyro_Manager.isRunningOnOSX ? mBtnYES : mBtnNO);
        
        SpringLayoutHelper.makeSameWidth(layout, c, 2);
        
        // Apply the spring layout
        SpringLayout.Constraints cons = layout.getConstraints(label);
        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
        
        layout.putConstraint(SpringLayout.WEST, mBtnDetails, 0, SpringLayout.WEST, label);
        layout.putConstraint(SpringLayout.NORTH, mBtnDetails, 
                SpringLayoutHelper.VERTSPACESPRING,SpringLayout.SOUTH, label);
        
        // Both buttons share the details button's top edge, so all three sit on one row under the
        // label.
        layout.putConstraint(SpringLayout.EAST, c[1], 0, SpringLayout.EAST, label);
        layout.putConstraint(SpringLayout.NORTH, c[1], 0, SpringLayout.NORTH, mBtnDetails);

        layout.putConstraint(SpringLayout.EAST, c[0], 
                SpringLayoutHelper.HORZSPACESPRINGNEG,SpringLayout.WEST, c[1]);
        layout.putConstraint(SpringLayout.NORTH, c[0], 0, SpringLayout.NORTH, c[1]);
        
        // Insert the following to make the height adjust to the contents
        layout.putConstraint(SpringLayout.EAST, contentPane, 
                SpringLayoutHelper.HORZBORDERSPRING,SpringLayout.EAST, label);
        // Tying the content pane's east and south edges to the label and the details button lets
        // pack() size the window to its contents plus the border springs.
        layout.putConstraint(SpringLayout.SOUTH, contentPane, 
                SpringLayoutHelper.VERTBORDERSPRING,SpringLayout.SOUTH, mBtnDetails);
        pack();
        setResizable(false);
        // Because the dialog is modal, a caller's setVisible(true) blocks until Yes or No hides
        // it, so the flag is final when that call returns.
        setModal(true);

        Dimension d = getSize();
        int w = (int)d.getWidth();
        int h = (int)d.getHeight();
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centred horizontally and placed a third of the way down; for example, a 400x150 dialog
        // on a 1280x800 screen lands at x = 440, y = 216.
        setBounds((int)(screenSize.getWidth()-w)/2, 
                (int)(screenSize.getHeight()-h)/3, w, h);

        mIsDownloadingNewVersion = false;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mBtnYES) {
            mIsDownloadingNewVersion = true;
            // The installer is chosen from the os.name system property: a disk image when the
            // property contains "Mac OS X", an executable otherwise.
            BrowserControl.displayURL(
            		(System.getProperty("os.name").indexOf("Mac OS X") != -1 ?
            				"https://www.vendor-downloads.example/download/PMGR%20Client%20Installer.dmg" :
            				"https://www.vendor-downloads.example/download/PMGR%20Client%20Installer.exe")
		    );
            setVisible(false);
        } else
        if (e.getSource() == mBtnNO) {
            setVisible(false);
        } else
        if (e.getSource() == mBtnDetails) {
        }
    }
    
    public boolean isDownloadingNewVersion() {
        return mIsDownloadingNewVersion;
    }
}
