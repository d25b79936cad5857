/*
 * Shows a firework's effects table in a scroll pane above a right-aligned button that opens a
 * stock checkout dialog for that firework. The parent view interface supplies the table's owner
 * and the connection, frame and firework that the dialog needs. The button is disabled when that
 * connection is offline. A SpringLayout keeps the table filling the space between the top border
 * and the button row.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.ui.StockCheckoutDialog;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class FireworkViewEffectsTab extends JPanel implements ActionListener {
	/**
	 * The button label is read once, when the class loads, from the StockStrings bundle in the
	 * user's locale. A missing key throws, and the class then fails to initialise.
	 */
	private static final String COFX = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale()).getString("checkoutEffects");
	protected FireworkViewInterface mParent;
	protected FireworkEffectsTable mEffectsTable;
	protected JButton mBtnCheckOut;
	
	public FireworkViewEffectsTab(FireworkViewInterface parent) {
		init(parent);
	}
	
	public void actionPerformed(ActionEvent e) {
		// In the shown code the checkout button is the only component this panel is registered on,
		// but the source is still compared before the dialog opens.
		if (e.getSource() == mBtnCheckOut) {
			new StockCheckoutDialog(mParent.getConnection().getStock(),mParent.getFrame(),mParent.getFirework()).setVisible(true);
		}
	}
	
	public FireworkEffectsTable getTable() {
		return mEffectsTable;
	}

	private void init(FireworkViewInterface parent) {
		SpringLayout mainLayout = new SpringLayout();
		this.setLayout(mainLayout);

		mEffectsTable = new FireworkEffectsTable(parent);
		mParent = parent;
		CustomScrollPane jscrollpane = new CustomScrollPane(mEffectsTable);
		mEffectsTable.setScrollPane(jscrollpane);
		jscrollpane.setBorder(BorderFactory.createLoweredBevelBorder());
		add(jscrollpane);
		
		mBtnCheckOut = new JButton(COFX+"...");
		mBtnCheckOut.addActionListener(this);
		// The offline state is checked only at construction, so nothing here re-enables the button
		// if the connection later comes online.
		if (mParent.getConnection().isOffline()) {
			mBtnCheckOut.setEnabled(false);
		}
		SpringLayout panelLayout = new SpringLayout();
		JPanel btnpanel = new JPanel(panelLayout);
		btnpanel.add(mBtnCheckOut);
		panelLayout.putConstraint(SpringLayout.EAST, mBtnCheckOut, 0, SpringLayout.EAST, btnpanel);
		add(btnpanel);
		SpringLayout.Constraints mainBtnPanelConsts = mainLayout.getConstraints(btnpanel);
		mainBtnPanelConsts.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));
		mainBtnPanelConsts.setHeight(panelLayout.getConstraints(mBtnCheckOut).getHeight());
		mainLayout.putConstraint(SpringLayout.WEST, btnpanel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
		mainLayout.putConstraint(SpringLayout.EAST, btnpanel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
		mainLayout.putConstraint(SpringLayout.SOUTH, btnpanel, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, this);

		SpringLayout.Constraints tableConsts = mainLayout.getConstraints(jscrollpane);
		tableConsts.setConstraint(SpringLayout.EAST, Spring.constant(75,200,20000));
		tableConsts.setConstraint(SpringLayout.SOUTH, Spring.constant(75,200,20000));
		mainLayout.putConstraint(SpringLayout.NORTH, jscrollpane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, this);
		mainLayout.putConstraint(SpringLayout.WEST, jscrollpane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
		mainLayout.putConstraint(SpringLayout.EAST, jscrollpane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
		// Anchoring the table's bottom one spacing above the button panel's top makes the table
		// take all the remaining height as the tab grows.
		mainLayout.putConstraint(SpringLayout.SOUTH, jscrollpane, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, btnpanel);
	}
}
