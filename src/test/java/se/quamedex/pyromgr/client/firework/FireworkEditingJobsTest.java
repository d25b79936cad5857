package se.quamedex.pyromgr.client.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.ServerConnection;
import se.quamedex.pyromgr.client.ServerConnectionListener;
import se.quamedex.pyromgr.client.task.TaskHandler;
import standin.server.Server;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.equipment.ui.RackCategoryList;
import se.quamedex.pyromgr.client.equipment.ui.RackTypeList;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkPodDialog;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkRackDialog;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkPositionDialog;
import se.quamedex.pyromgr.client.firework.ui.FireworkPropertiesDialog;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkIgnitionTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewEquipTab;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewEquipmentTree;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.client.firework.ui.FireworkTimerSlider;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;

/**
 * The show editor's jobs G8-G13 and G15-G20 on a new show (FireworkView.create, job G5) of a client
 * logged in to the server stand-in, driven through the view's own actions, tables and dialogs.
 */
public class FireworkEditingJobsTest
{
	private static Fixture sStandIn;
	private static final ResourceBundle STRINGS = ResourceBundle.getBundle("FireworkStrings");
	private static final ResourceBundle STRINGS_PM = ResourceBundle.getBundle("Pyro_Managerstrings");

	private FireworkView mView;
	private FireworkInterface mShow;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sStandIn = new Fixture();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		sStandIn.close();
	}

	@Before
	public void openNewShow() throws Exception
	{
		mView = edt(() -> FireworkView.create(sStandIn.connection()));
		mShow = mView.getFirework();
	}

	@After
	public void closeShow() throws Exception
	{
		edt(() -> { table().clearSelection(); mShow.setDirty(false); mView.doClose(); return null; });
	}

	// ---------------------------------------------------------------- G8

	@Test
	public void addDeleteAndDuplicateIgnitions() throws Exception
	{
		FireworkIgnitionTable table = edt(() -> {
			mView.doAddIgnition();
			mView.setTime(2000);
			mView.doAddIgnition();
			mView.setTime(1000);
			mView.doAddIgnition();
			return table();
		});
		assertEquals(3, table.getRowCount());
		assertTimes(0, 1000, 2000);
		assertEquals("and the next cue's delay follows it", 1000, mShow.getIgnitionAtIndex(2).getDelay());
		assertTrue(mShow.isDirty());

		edt(() -> { table.setRowSelectionInterval(1, 1); mView.doDupIgnition(); return null; });
		assertTimes(0, 1000, 1000, 2000);

		// Delete asks first; No keeps the cues, Yes deletes them and renumbers the rest.
		edt(() -> { table.setRowSelectionInterval(1, 2); return null; });
		later(mView::doDelIgnition);
		answer(JOptionPane.NO_OPTION);
		edt(() -> null);
		assertEquals(4, mShow.getNumIgnitions());
		later(mView::doDelIgnition);
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertTimes(0, 2000);
		assertEquals(2, mShow.getIgnitionAtIndex(1).getID());
		assertEquals(2000, mShow.getIgnitionAtIndex(1).getDelay());
	}

	// ---------------------------------------------------------------- G9

	@Test
	public void cueCellsEditedInline() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); mView.setTime(2000); mView.doAddIgnition(); return null; });
		// Note, then the time: the cue moves behind the other one and the delays follow.
		editText(0, 4, "Finale");
		editText(0, 7, "00:00:03:00");
		assertTrue(mShow.isAddIgnitionEnabled());
		assertTimes(2000, 3000);
		assertEquals("Finale", mShow.getIgnitionAtIndex(1).getNote());
		assertEquals(1000, mShow.getIgnitionAtIndex(1).getDelay());
		// A longer delay moves the cue and every later one.
		editText(0, 6, "2.5");
		assertTimes(2500, 3500);
		edt(() -> {
			table().editCellAt(1, 5);
			JComboBox<?> angles = (JComboBox<?>) table().getEditorComponent();
			angles.setSelectedIndex(6);
			angles.firePopupMenuWillBecomeInvisible();
			return null;
		});
		assertEquals(30, mShow.getIgnitionAtIndex(1).getPreferredAngle());
		assertFalse("the pod cell needs a firing system", edt(() -> table().isCellEditable(0, 11)));
	}

	// ---------------------------------------------------------------- G11

	@Test
	public void cuesCombinedIntoAChainAndBack() throws Exception
	{
		edt(() -> {
			for (int t = 0; t <= 2000; t += 1000)
			{
				mView.setTime(t);
				mView.doAddIgnition();
			}
			table().setRowSelectionInterval(1, 2);
			popupItem("combChainItem").doClick();
			return null;
		});
		assertEquals(3, mShow.getNumIgnitions());
		FireworkChainedIgnition master = (FireworkChainedIgnition) mShow.getIgnitionAtIndex(1);
		FireworkIgnition link = mShow.getIgnitionAtIndex(2);
		assertTrue(master.isMaster());
		assertTrue(link.isChained());
		assertSame(master, ((FireworkChainedIgnition) link).getMaster());
		assertEquals("2:2", link.getIDStr());
		assertEquals(1000, link.getDelay());

		// Chain rows, the master too, are left out of delete and duplicate; moving the master moves the chain.
		for (int row = 1; row <= 2; row++)
		{
			int r = row;
			assertFalse(edt(() -> { table().setRowSelectionInterval(r, r); return mView.isDelIgnitionEnabled() || mView.isDupIgnitionEnabled(); }));
		}
		editText(1, 7, "00:00:01:10");
		assertTimes(0, 1400, 2400);

		// Remove chain needs chain rows only; it leaves the master as a plain cue.
		edt(() -> { table().setRowSelectionInterval(0, 2); assertFalse(popupItem("remChainItem").isEnabled());
			table().setRowSelectionInterval(1, 2); popupItem("remChainItem").doClick(); return null; });
		assertTimes(0, 1400);
		assertFalse(mShow.getIgnitionAtIndex(1) instanceof FireworkChainedIgnition);
	}

	// ---------------------------------------------------------------- G13

	@Test
	public void simulationTimerRunsPausesStopsAndFollowsTheSlider() throws Exception
	{
		FireworkTimerSlider slider = edt(() -> {
			mView.doAddIgnition();
			mView.setTime(3000);
			mView.doAddIgnition();
			mView.doResetTimer();
			mView.doRun();
			return find(mView, FireworkTimerSlider.class, s -> true);
		});
		assertEquals(Boolean.FALSE, edt(() -> table().isCellEditable(0, 4)));
		awaitTime(t -> t > 60);
		long paused = edt(() -> { mView.doPause(); return mView.getTime(); });
		assertTrue(edt(() -> mView.isPaused() && mView.isRunEnabled() && mView.isStopEnabled()));
		Thread.sleep(100);
		assertEquals(paused, (long) edt(mView::getTime));

		// Dragging the slider while paused moves the point the run resumes from.
		edt(() -> { slider.setValue(2500); mView.doRun(); return null; });
		awaitTime(t -> t > 2560);

		// Stop, also from a pause, ends the run and resets the timer.
		edt(() -> { mView.doPause(); mView.doStop(); return null; });
		Thread.sleep(100);
		assertEquals(0L, (long) edt(mView::getTime));
		assertFalse(edt(() -> mView.isSimulating() || mView.isPaused() || mView.isStopEnabled()));
		assertEquals(Boolean.TRUE, edt(() -> table().isCellEditable(0, 4)));

		edt(() -> { table().setRowSelectionInterval(1, 1); popupItem("fireCtxtMoveTimerHere").doClick(); return null; });
		assertEquals(3000L, (long) edt(mView::getTime));
	}

	// ---------------------------------------------------------------- G16, G17, G12, G19 (pods)

	@Test
	public void firingSystemPodsAndAddresses() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); mView.setTime(1000); mView.doAddIgnition(); return null; });
		FireworkViewEquipTab tab = find(mView, FireworkViewEquipTab.class, t -> true);
		selectEquipment(tab, "PanelNode");
		JComboBox<?> panels = find(tab, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof FiringPanelType);
		assertFalse(edt(mView::isAddPodEnabled));

		// G16: the box takes the combo's type (the types the server pushed); the combo changes it.
		edt(() -> { find(tab, JCheckBox.class, b -> true).doClick(); return null; });
		assertSame(panels.getItemAt(0), mShow.getFiringPanelType());
		edt(() -> { panels.setSelectedIndex(1); return null; });
		assertEquals("DPS2", mShow.getFiringPanelType().toString());
		assertTrue(edt(() -> mView.isAddPodEnabled() && mView.isDownloadFwkEnabled()));

		// G17: two pods of the panel's pod type at the cues' position, on the first free channels.
		later(mView::doAddPod);
		AddFireworkPodDialog pods = dialog(AddFireworkPodDialog.class, d -> true);
		edt(() -> { button(pods, STRINGS_PM.getString("add")).doClick(); button(pods, STRINGS_PM.getString("add")).doClick();
			button(pods, StringConstants.OK).doClick(); return null; });
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals(2, edt(pos::getNumPods).intValue());
		FireworkPod first = pos.getPods()[0];
		assertEquals(0, first.getChan());

		// G12: the selected cues get free outlets of the position's pods, the first cue the first pod's.
		edt(() -> { table().setRowSelectionInterval(0, 1); popupItem("reassAddrItem").doClick(); return null; });
		FireworkIgnition a = mShow.getIgnitionAtIndex(0), b = mShow.getIgnitionAtIndex(1);
		assertSame(first, a.getPod());
		assertNotNull(b.getPod());
		assertTrue(a.getPod() != b.getPod() || a.getPodIdx() != b.getPodIdx());

		// G19: the pod chosen in the equipment tree is removed with its confirmation; its cues lose it.
		selectEquipment(tab, "PodNode");
		AbstractButton remove = button(tab, STRINGS.getString("removePod"));
		assertTrue(remove.isEnabled());
		later(remove::doClick);
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertEquals(1, pos.getNumPods());
		assertNull(a.getPod());
	}

	// ---------------------------------------------------------------- G18, G19 (racks)

	@Test
	public void racksAddedAndRemoved() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); return null; });
		later(mView::doAddRack);
		AddFireworkRackDialog add = dialog(AddFireworkRackDialog.class, d -> true);
		String racks = ResourceBundle.getBundle("EquipmentStrings").getString("racks");
		edt(() -> {
			RackCategoryList categories = find(add, RackCategoryList.class, l -> true);
			for (int i = 0; i < categories.getModel().getSize(); i++)
				if (racks.equals(categories.getModel().getElementAt(i).toString()))
					categories.setSelectedIndex(i);
			assertEquals("Rack 3x75", find(add, RackTypeList.class, l -> true).getSelectedType().getName());
			button(add, StringConstants.ADD).doClick();
			button(add, StringConstants.OK).doClick();
			return null;
		});
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals(1, edt(pos::getNumRacks).intValue());
		FireworkRack rack = pos.getRacks()[0];
		assertEquals(3, rack.getType().getNumMortars());

		FireworkViewEquipTab tab = find(mView, FireworkViewEquipTab.class, t -> true);
		selectEquipment(tab, "RackNode");
		AbstractButton remove = button(tab, STRINGS.getString("removeRack"));
		assertTrue(remove.isEnabled());
		later(remove::doClick);
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertEquals(0, pos.getNumRacks());
	}

	// ---------------------------------------------------------------- G15

	@Test
	public void showPropertiesAddEditAndDeletePositions() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); mShow.setDirty(false); return null; });
		later(mView::doEditFireworkProperties);
		FireworkPropertiesDialog props = dialog(FireworkPropertiesDialog.class, d -> true);
		later(button(props, StringConstants.ADD + "...")::doClick);
		AddFireworkPositionDialog add = dialog(AddFireworkPositionDialog.class, d -> true);
		edt(() -> {
			find(add, JTextField.class, f -> true).setText("Left");
			find(add, JTextField.class, f -> f.getText().isEmpty()).setText("L");
			button(add, StringConstants.OK).doClick();
			return null;
		});
		PMAbstractTable positions = find(props, PMAbstractTable.class, t -> true);
		int left = edt(() -> row(positions, "Left")), first = edt(() -> row(positions, "1"));
		// The pod base of the new position is edited in its cell; the old position goes by its trash cell.
		edt(() -> {
			positions.editCellAt(left, 2);
			JTextField cell = (JTextField) positions.getEditorComponent();
			cell.setText("20");
			cell.postActionEvent();
			return null;
		});
		later(() -> {
			java.awt.Rectangle r = positions.getCellRect(first, 4, true);
			positions.dispatchEvent(new java.awt.event.MouseEvent(positions, java.awt.event.MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
		answer(JOptionPane.YES_OPTION);
		edt(() -> { button(props, StringConstants.OK).doClick(); return null; });
		edt(() -> null);
		assertEquals(1, mShow.getNumPositions());
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals("Left", pos.getName());
		assertEquals("L", pos.getAbbrevation());
		assertEquals(20, pos.getBaseChan());
		assertTrue(mShow.isDirty());
	}

	// ---------------------------------------------------------------- helpers

	private static int row(javax.swing.JTable t, String firstCell)
	{
		for (int r = 0; r < t.getRowCount(); r++)
			if (firstCell.equals(t.getValueAt(r, 0)))
				return r;
		throw new AssertionError(firstCell);
	}

	private void awaitTime(java.util.function.LongPredicate p) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!p.test(edt(mView::getTime)))
		{
			assertTrue("timer at " + edt(mView::getTime), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Stand-in server plus a logged-in client connection; to be replaced by srv1's StandIn fixture once it exists. */
	static class Fixture implements ServerConnectionListener
	{
		Server server; ServerConnection conn;
		Fixture() throws Exception
		{
			java.io.File home = java.nio.file.Files.createTempDirectory("home").toFile();
			System.setProperty("user.home", home.getPath());
			se.quamedex.pyromgr.client.prefs.Preferences.load();
			server = new Server(0, new java.io.File("stubs/server-data.txt"));
			server.start();
			conn = new ServerConnection(TaskHandler.getInstance(), "127.0.0.1", server.port(), "admin", "pyro");
			conn.addConnectionListener(this);
			conn.start();
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && (!conn.isActive() || conn.getEquipmentHandler() == null || conn.getEquipmentHandler().getFiringPanelTypeCount() < 2))
				Thread.sleep(20);
			assertTrue(conn.isActive());
		}
		ServerConnection connection() { return conn; }
		void close() { conn.close(true); server.stop(); }
		public void connectionClosed(ServerConnection c) {}
		public void connectionClosed(ServerConnection c, String r) {}
		public void connectionEstablished(ServerConnection c) {}
		public void connectionFailed(ServerConnection c, String r) { System.err.println("FAILED " + r); }
	}


	/** Selects the first node of the given kind in the equipment tree, as a click does. */
	private static void selectEquipment(FireworkViewEquipTab tab, String node) throws Exception
	{
		edt(() -> {
			FireworkViewEquipmentTree tree = find(tab, FireworkViewEquipmentTree.class, t -> true);
			for (int row = 0; row < tree.getRowCount(); row++)
				tree.expandRow(row);
			for (int row = 0; row < tree.getRowCount(); row++)
				if (tree.getPathForRow(row).getLastPathComponent().getClass().getSimpleName().equals(node))
				{
					tree.setSelectionRow(row);
					return null;
				}
			throw new AssertionError(node);
		});
	}

	/** Edits a text cell of the cue table as typing and Enter do. */
	private void editText(int row, int col, String text) throws Exception
	{
		edt(() -> {
			assertTrue(table().editCellAt(row, col));
			JTextField cell = (JTextField) table().getEditorComponent();
			cell.setText(text);
			cell.postActionEvent();
			return null;
		});
	}

	private FireworkIgnitionTable table()
	{
		return find(mView, FireworkIgnitionTable.class, t -> true);
	}

	private void assertTimes(int... times) throws Exception
	{
		int[] actual = edt(() -> {
			int[] t = new int[mShow.getNumIgnitions()];
			for (int i = 0; i < t.length; i++)
				t[i] = mShow.getIgnitionAtIndex(i).getTime();
			return t;
		});
		assertEquals(java.util.Arrays.toString(times), java.util.Arrays.toString(actual));
	}

	static <T> T edt(Callable<T> c) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(c.call());
			}
			catch (Exception e)
			{
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static void later(Runnable r)
	{
		SwingUtilities.invokeLater(r);
	}

	/** Waits for a showing modal dialog of the given type (the code behind it runs from later()). */
	static <T extends Window> T dialog(Class<T> type, Predicate<T> which) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			T found = edt(() -> {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w)))
						return type.cast(w);
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(20);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showed");
	}

	/** Answers the showing option pane. */
	static void answer(int option) throws Exception
	{
		JDialog d = dialog(JDialog.class, w -> find(w, JOptionPane.class, p -> true) != null);
		edt(() -> { find(d, JOptionPane.class, p -> true).setValue(option); return null; });
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> which)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && which.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, which);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The ignition table's popup item with the given FireworkStrings key, from the popup as it shows. */
	private AbstractButton popupItem(String key)
	{
		JPopupMenu menu = table().getPopupMenu(0, 0);
		menu.show(table(), 5, 5);
		for (MenuElement e : menu.getSubElements())
			if (e.getComponent() instanceof AbstractButton && STRINGS.getString(key).equals(((AbstractButton) e.getComponent()).getText()))
				return (AbstractButton) e.getComponent();
		throw new AssertionError(key);
	}
}
