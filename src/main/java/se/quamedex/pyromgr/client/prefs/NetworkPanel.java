/*
 * Tab panel holding one checkbox for the automatic update check. init() seeds the checkbox from
 * the stored flag, reset() reloads it each time the dialog is shown, and save() copies its state
 * back through the Preferences setter.
 */
package se.quamedex.pyromgr.client.prefs;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import se.quamedex.util.SpringLayoutHelper;

public class NetworkPanel extends JPanel
{

	public NetworkPanel(Preferences prefs)
	{
		super();
		mPrefs = prefs;
		init();
	}

	public void reset()
	{
		mAutoUpdateChkBox.setSelected(Preferences.getUpdateAutoCheck());
	}
	
	public void save()
	{
		mPrefs.setUpdateAutoCheck(mAutoUpdateChkBox.isSelected());
	}
	
	private void init()
	{
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		mAutoUpdateChkBox = new JCheckBox(bundle.getString("autoCheckForUpdates"), Preferences.getUpdateAutoCheck());
		add(mAutoUpdateChkBox);
		SpringLayout.Constraints cons = layout.getConstraints(mAutoUpdateChkBox);
		// The checkbox sits at the top-left, inset by three border springs, like the first row of
		// the appearance panel.
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 3));
		cons.setY(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTBORDERSPRING, 3));
	}
	
	private JCheckBox				mAutoUpdateChkBox;
	private Preferences mPrefs;
}
