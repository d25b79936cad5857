/*
 * Swing panel for browsing fireworks: a directory tree on the left and a firework table on the
 * right, inside a split pane, all laid out with SpringLayout. Selecting a directory in the tree
 * calls fireworkDirSelected, which sets the current directory on the connection's fireworks
 * handler and then refreshes the table. Firework lookups go through the connection obtained from
 * Pyro_Manager, and the constructor asks the handler for fireworks when it is not yet initialized.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.FireworkBrowserInterface;
import se.quamedex.pyromgr.client.firework.FireworkDirInterface;
import se.quamedex.pyromgr.client.firework.FireworkDirSelectionListener;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.SpringLayoutHelper;

public class FireworkBrowserPanel extends JPanel implements FireworkBrowserInterface, FireworkDirSelectionListener
{
	protected FireworkBrowserTree	mFwksTree;
	protected FireworkBrowserTable	mFwksTable;
	protected JSplitPane			mSplitter;

	public FireworkBrowserPanel()
	{
		// init must run first so that mSplitter exists before the resize listener can read it.
		init();
		addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				// A proportional divider position only takes effect once the split pane has a
				// size, so on resize a divider under 5 pixels is reset to give the tree a quarter
				// of the width.
				if (mSplitter.getDividerLocation() < 5)
					mSplitter.setDividerLocation(0.25);
			}
		});
		// Unlike the lookup methods below, this call needs Pyro_Manager.getConnection() to be
		// non-null at construction.
		if (!getConnection().getFireworksHandler().isInitialized())
			getConnection().getFireworksHandler().requestFireworks();
	}

	public ServerConnectionInterface getConnection()
	{
		return Pyro_Manager.getConnection();
	}

	public FireworkInterface getFireworkAt(int pos)
	{
		// Returns null, and getNumFireworks returns 0, when there is no connection, so callers can
		// query before connecting.
		return getConnection() != null ? getConnection().getFireworksHandler().getFireworkAt(pos) : null;
	}

	public FireworksHandlerInterface getFireworksHandler()
	{
		return getConnection() != null ? getConnection().getFireworksHandler() : null;
	}

	public int getNumFireworks()
	{
		return getFireworksHandler() != null ? getFireworksHandler().getNumFireworks() : 0;
	}

	/**
	 * The current directory is set on the handler before refresh, so the refresh runs after the
	 * handler holds the new selection.
	 */
	public void fireworkDirSelected(FireworkDirInterface group, int numRows)
	{
		getConnection().getFireworksHandler().setCurrentFireworkDir(group);
		refresh();
	}

	public void doNew()
	{
		Pyro_Manager.getConnection().getStock();
		FireworkView.create(Pyro_Manager.getConnection());
	}

	@Override
	public boolean isNewEnabled()
	{
		return true;
	}

	public void refresh()
	{
		mFwksTable.refresh(200);
	}

	//	INIT
	protected void init()
	{
		SpringLayout sl = new SpringLayout();
		setLayout(sl);
		// getTreePanel and getTablePanel run here as arguments and create mFwksTree and
		// mFwksTable; the tree goes in the left pane.
		mSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getTreePanel(), getTablePanel());
		add(mSplitter);
		SpringLayout.Constraints sc = sl.getConstraints(mSplitter);
		// Initial spring bounds for the right and bottom edges are a minimum of 75, a preferred
		// 200 and no maximum; the putConstraint calls below then tie all four edges to the panel's
		// border springs.
		sc.setConstraint(SpringLayout.EAST, Spring.constant(75, 200, Integer.MAX_VALUE));
		sc.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 200, Integer.MAX_VALUE));
		sl.putConstraint(SpringLayout.NORTH, mSplitter, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, this);
		sl.putConstraint(SpringLayout.WEST, mSplitter, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
		sl.putConstraint(SpringLayout.EAST, mSplitter, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
		sl.putConstraint(SpringLayout.SOUTH, mSplitter, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, this);
	}
	private JPanel getTablePanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel panel = new JPanel(sl);
		mFwksTable = new FireworkBrowserTable(this);
		CustomScrollPane tp = new CustomScrollPane(mFwksTable);
		panel.add(tp);
		SpringLayout.Constraints sc = sl.getConstraints(tp);
		sc.setConstraint(SpringLayout.EAST, Spring.constant(75, 200, Integer.MAX_VALUE));
		sc.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 200, Integer.MAX_VALUE));
		sl.putConstraint(SpringLayout.NORTH, tp, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		sl.putConstraint(SpringLayout.WEST, tp, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		sl.putConstraint(SpringLayout.EAST, tp, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		sl.putConstraint(SpringLayout.SOUTH, tp, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);
		return panel;
	}
	private JPanel getTreePanel()
	{
		SpringLayout sl = new SpringLayout();
		JPanel panel = new JPanel(sl);
		mFwksTree = new FireworkBrowserTree(this);
		// Registers this panel so that tree selections arrive at fireworkDirSelected.
		mFwksTree.addDirSelectionListener(this);
		CustomScrollPane tp = new CustomScrollPane(mFwksTree);
		tp.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(tp);
		SpringLayout.Constraints sc = sl.getConstraints(tp);
		sc.setX(SpringLayoutHelper.HORZBORDERSPRING);
		sc.setY(SpringLayoutHelper.VERTBORDERSPRING);
		// The tree pane's springs use smaller bounds than the table's (a minimum of 50 and a
		// preferred 100), so its preferred size is the smaller of the two.
		sc.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
		sc.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 100, Integer.MAX_VALUE));
		sl.putConstraint(SpringLayout.NORTH, tp, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		sl.putConstraint(SpringLayout.WEST, tp, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		sl.putConstraint(SpringLayout.EAST, tp, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		sl.putConstraint(SpringLayout.SOUTH, tp, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);
		return panel;
	}

}
