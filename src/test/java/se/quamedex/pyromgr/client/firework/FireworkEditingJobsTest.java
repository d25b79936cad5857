package se.quamedex.pyromgr.client.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.equipment.ui.RackCategoryList;
import se.quamedex.pyromgr.client.equipment.ui.RackTypeList;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkPodDialog;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkRackDialog;
import se.quamedex.pyromgr.client.firework.ui.AddFireworkPositionDialog;
import se.quamedex.pyromgr.client.firework.ui.FireworkFiringFieldView;
import se.quamedex.pyromgr.client.firework.ui.FireworkPropertiesDialog;
import se.quamedex.pyromgr.client.firework.ui.FireworkPositionSelector;
import se.quamedex.pyromgr.client.firework.ui.SelectBackgroundDialog;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.firework.ui.FireworkIgnitionTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkPodsTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkRacksTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewEquipTab;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewEquipmentTree;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewFieldTab;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.client.firework.ui.FireworkTimerSlider;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.stock.ui.StockEffectEditor;
import se.quamedex.pyromgr.client.stock.ui.StockEffectSelector;
import se.quamedex.pyromgr.client.stock.ui.StockChainDialog;
import se.quamedex.pyromgr.client.stock.ui.StockChainEditTable;
import se.quamedex.util.ui.FrameTextField;

/**
 * The show editor's jobs on a new show (FireworkView.create) of a client
 * logged in to the server stand-in, driven through the view's own actions, tables and dialogs.
 */
public class FireworkEditingJobsTest
{
	private static StandIn sStandIn;
	private static final ResourceBundle STRINGS = ResourceBundle.getBundle("FireworkStrings");
	private static final ResourceBundle STRINGS_PM = ResourceBundle.getBundle("Pyro_Managerstrings");
	private static final ResourceBundle STRINGS_STOCK = ResourceBundle.getBundle("StockStrings");

	private FireworkView mView;
	private FireworkInterface mShow;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sStandIn = new StandIn();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		sStandIn.close();
	}

	@Before
	public void openNewShow() throws Exception
	{
		mView = edt(() -> FireworkView.create(sStandIn.conn));
		mShow = mView.getFirework();
	}

	@After
	public void closeShow() throws Exception
	{
		edt(() -> { table().clearSelection(); mShow.setDirty(false); mView.doClose(); return null; });
	}

	// ---------------------------------------------------------------- ignitions

	@Test(timeout = 60000)
	public void addDeleteAndDuplicateIgnitions() throws Exception
	{
		FireworkIgnitionTable table = edt(() -> {
			mView.setTime(2000);
			mView.doAddIgnition();
			mView.setTime(0);
			mView.doAddIgnition();
			mView.setTime(1000);
			mView.doAddIgnition();
			return table();
		});
		assertEquals(3, table.getRowCount());
		assertTimes(0, 1000, 2000);
		for (int i = 0; i < 3; i++)
			assertEquals("a cue put first or between takes the next ID and the later ones shift", i + 1, mShow.getIgnitionAtIndex(i).getID());
		assertEquals("and the next cue's delay follows it", 1000, mShow.getIgnitionAtIndex(2).getDelay());
		assertTrue(mShow.isDirty());
		assertEquals("a cue not in the show is not found", -1, mShow.getIndexForIgnition(new FireworkIgnition(mShow, 500)));

		edt(() -> { table.setRowSelectionInterval(1, 1); mView.doDupIgnition(); return null; });
		assertTimes(0, 1000, 1000, 2000);
		for (int i = 0; i < 4; i++)
			assertEquals("the copy and the cues after it are renumbered", i + 1, mShow.getIgnitionAtIndex(i).getID());

		// Delete asks first; No keeps the cues, Yes deletes them and renumbers the rest.
		// (The table's refresh, which the copy put off 200 ms and which clears the selection, is done first.)
		edt(() -> { table.refresh(); table.setRowSelectionInterval(1, 2); return null; });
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

	// ---------------------------------------------------------------- cue cells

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

		// Time and in-time edits that keep the order still set this cue's delay and the next one's,
		// so a later delay edit moves the cue to the delay typed.
		editText(0, 7, "00:00:03:00");
		assertEquals(3000, mShow.getIgnitionAtIndex(0).getDelay());
		assertEquals(500, mShow.getIgnitionAtIndex(1).getDelay());
		editText(1, 8, "00:00:04:00");
		assertEquals(1000, mShow.getIgnitionAtIndex(1).getDelay());
		editText(1, 6, "2");
		assertTimes(3000, 5000);

		// Leaving a delay, time or in-time cell without Enter enables Add Cue again.
		for (int col = 6; col <= 8; col++)
		{
			int c = col;
			edt(() -> {
				table().editCellAt(0, c);
				assertFalse(mShow.isAddIgnitionEnabled());
				Component field = table().getEditorComponent();
				for (FocusListener l : field.getFocusListeners())
					l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
				// checked before the edit ends, as ending it enables Add Cue too
				assertTrue(mShow.isAddIgnitionEnabled());
				table().getCellEditor().cancelCellEditing();
				return null;
			});
		}

		// The size cell gives the cue the first stock effect of the size picked.
		await("the stock", sStandIn.conn.getStock()::isInitialized);
		sStandIn.conn.getStock().commit(new StockEffect(0, "G9-1", "Gold", 125, 0, 100, 2000, 1.0, 10.0));
		await("the effect", () -> effect("G9-1") != null);
		edt(() -> {
			assertTrue(table().editCellAt(0, 1));
			JComboBox<?> sizes = (JComboBox<?>) table().getEditorComponent();
			sizes.setSelectedItem("125");
			sizes.firePopupMenuWillBecomeInvisible();
			return null;
		});
		assertSame(effect("G9-1"), mShow.getIgnitionAtIndex(0).getEffect());

		// At 30 fps a time typed as frame 01 is stored in that frame; a malformed time is refused.
		edt(() -> { mShow.setFPS(30); return null; });
		editText(0, 7, "00:00:00:01");
		assertEquals("00:00:00:01", FrameTextField.toString(mShow.getIgnitionAtIndex(0).getTime(), 30));
		editText(0, 7, "123:45:67:8");
		assertEquals("00:00:00:01", FrameTextField.toString(mShow.getIgnitionAtIndex(0).getTime(), 30));
	}

	/**
	 * A selected Note, Delay, Time or In time cell edited by typing, without a click into the field,
	 * ends on Enter as a click edit does: the value is stored and Add Cue is enabled again.
	 */
	@Test
	public void cueCellsEditedByTyping() throws Exception
	{
		FireworkIgnitionTable table = edt(() -> { mView.doAddIgnition(); mView.setTime(3000); mView.doAddIgnition(); return table(); });
		edt(() -> { SwingUtilities.getWindowAncestor(table).toFront(); table.requestFocus(); return null; });
		await("the table's focus", table::isFocusOwner);
		type(table, 0, 4, "Finale");
		assertEquals("Finale", mShow.getIgnitionAtIndex(0).getNote());
		type(table, 0, 7, "00:00:01:00");
		assertTimes(1000, 3000);
		type(table, 1, 6, "3.5");
		assertTimes(1000, 4500);
		type(table, 0, 8, "00:00:02:00");
		assertTimes(2000, 4500);

		// A mistyped or incomplete time keeps the cue's own time, not the one of the field's last edit.
		type(table, 1, 7, "ab");
		editText(1, 8, "00:05");
		assertTimes(2000, 4500);
		// Escape ends an edit started by typing with nothing stored and Add Cue enabled again.
		for (int col : new int[] {4, 6, 7, 8})
			type(table, 1, col, "1", KeyEvent.VK_ESCAPE);
		assertTimes(2000, 4500);
		assertEquals("", mShow.getIgnitionAtIndex(1).getNote());
	}

	// ---------------------------------------------------------------- effects

	@Test
	public void effectsSelectedRemovedAndEdited() throws Exception
	{
		StockInterface stock = sStandIn.conn.getStock();
		await("the stock", stock::isInitialized);
		for (String[] e : new String[][] {{"G10-1", "Red", "30"}, {"G10-2", "Blue", "50"}})
			stock.commit(new StockEffect(0, e[0], e[1], Integer.parseInt(e[2]), 0, 100, 2000, 1.0, 10.0));
		await("the effects", () -> effect("G10-1") != null && effect("G10-2") != null);
		edt(() -> { mView.doAddIgnition(); return null; });

		// The selector lists the effects of the chosen size; a cue without an effect is not asked about.
		selectEffect("50");
		assertSame(effect("G10-2"), mShow.getIgnitionAtIndex(0).getEffect());
		// Replacing an effect asks first: No keeps it, Yes replaces it.
		selectEffect("30");
		answer(JOptionPane.NO_OPTION);
		edt(() -> null);
		assertSame(effect("G10-2"), mShow.getIgnitionAtIndex(0).getEffect());
		selectEffect("30");
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertSame(effect("G10-1"), mShow.getIgnitionAtIndex(0).getEffect());

		// Edit effect opens the stock editor on the cue's effect.
		later(() -> { table().setRowSelectionInterval(0, 0); popupItem("editEffectItem").doClick(); });
		StockEffectEditor editor = showing(StockEffectEditor.class);
		assertEquals("Red", edt(() -> ((JTextField) get(editor, "mNameTF")).getText()));
		edt(() -> { ((JButton) get(editor, "mBtnCancel")).doClick(); return null; });

		edt(() -> { table().setRowSelectionInterval(0, 0); popupItem("fireCtxtRemEffect").doClick(); return null; });
		assertNull(mShow.getIgnitionAtIndex(0).getEffect());
	}

	// ---------------------------------------------------------------- chains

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

		// Edit chain: the art. no. cell of a row without an effect opens on the (empty) list of its
		// size, and the connection that brought the list stays up.
		later(() -> { table().setRowSelectionInterval(1, 1); popupItem("editChainItem").doClick(); });
		StockChainDialog dialog = showing(StockChainDialog.class);
		StockChainEditTable rows = find(dialog, StockChainEditTable.class, t -> true);
		edt(() -> rows.editCellAt(0, 2));
		await("the art. no. list", rows::isEditing);
		assertTrue(sStandIn.conn.isActive());
		edt(() -> { dialog.getCancelAction().actionPerformed(null); return null; });

		// Closing the window with its X after an edit applies nothing, as Cancel does.
		later(() -> { table().setRowSelectionInterval(1, 1); popupItem("editChainItem").doClick(); });
		StockChainDialog closed = showing(StockChainDialog.class);
		edt(() -> {
			find(closed, JSpinner.class, s -> true).setValue(4);
			closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		edt(() -> null);
		assertEquals("the chain as it was", 3, mShow.getNumIgnitions());

		// Remove chain needs chain rows only; it leaves the master as a plain cue.
		edt(() -> { table().setRowSelectionInterval(0, 2); assertFalse(popupItem("remChainItem").isEnabled());
			table().setRowSelectionInterval(1, 2); popupItem("remChainItem").doClick(); return null; });
		assertTimes(0, 1400);
		assertFalse(mShow.getIgnitionAtIndex(1) instanceof FireworkChainedIgnition);
	}

	// ---------------------------------------------------------------- simulation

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
		await("the timer", () -> mView.getTime() > 60);
		long paused = edt(() -> { mView.doPause(); return mView.getTime(); });
		assertTrue(edt(() -> mView.isPaused() && mView.isRunEnabled() && mView.isStopEnabled()));
		Thread.sleep(100);
		assertEquals(paused, (long) edt(mView::getTime));

		// Dragging the slider while paused moves the point the run resumes from.
		edt(() -> { slider.setValue(2500); mView.doRun(); return null; });
		await("the timer past the slider", () -> mView.getTime() > 2560);

		// Stop, also from a pause, ends the run and resets the timer.
		edt(() -> { mView.doPause(); mView.doStop(); return null; });
		Thread.sleep(100);
		assertEquals(0L, (long) edt(mView::getTime));
		assertFalse(edt(() -> mView.isSimulating() || mView.isPaused() || mView.isStopEnabled()));
		assertEquals(Boolean.TRUE, edt(() -> table().isCellEditable(0, 4)));

		edt(() -> { table().setRowSelectionInterval(1, 1); popupItem("fireCtxtMoveTimerHere").doClick(); return null; });
		assertEquals(3000L, (long) edt(mView::getTime));
	}

	// ---------------------------------------------------------------- firing system, pods and addresses

	@Test
	public void firingSystemPodsAndAddresses() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); mView.setTime(1000); mView.doAddIgnition(); return null; });
		FireworkViewEquipTab tab = find(mView, FireworkViewEquipTab.class, t -> true);
		selectEquipment(tab, "PanelNode");
		JComboBox<?> panels = find(tab, JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof FiringPanelType);
		assertFalse(edt(mView::isAddPodEnabled));

		// The box takes the combo's type (the types the server pushed); the combo changes it.
		edt(() -> { find(tab, JCheckBox.class, b -> true).doClick(); return null; });
		assertSame(panels.getItemAt(0), mShow.getFiringPanelType());
		edt(() -> { panels.setSelectedIndex(1); return null; });
		assertEquals("DPS2", mShow.getFiringPanelType().toString());
		assertTrue(edt(() -> mView.isAddPodEnabled() && mView.isDownloadFwkEnabled()));

		// Two pods of the panel's pod type at the cues' position, on the first free channels.
		later(mView::doAddPod);
		AddFireworkPodDialog pods = showing(AddFireworkPodDialog.class);
		click(pods, STRINGS_PM.getString("add"));
		click(pods, STRINGS_PM.getString("add"));
		click(pods, StringConstants.OK);
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals(2, edt(pos::getNumPods).intValue());
		FireworkPod first = pos.getPods()[0];
		assertEquals(0, first.getChan());

		// A pod type chosen in the tree lists only the pods of that type, also beside a pod of another type.
		FireworkPod odd = edt(() -> pos.addPod(0, ((FiringPanelType) panels.getItemAt(0)).getDefaultPodType()));
		assertTrue(odd.getType() != first.getType());
		selectEquipment(tab, "PodTypeNode");
		FireworkPodsTable ofType = find(tab, FireworkPodsTable.class, t -> true);
		assertTrue("rows of pods only", edt(() -> {
			for (int r = 0; r < ofType.getRowCount(); r++)
				if (!(ofType.getModel().getValueAt(r, -1) instanceof FireworkPod))
					return false;
			return true;
		}));
		edt(() -> { pos.deletePod(odd.getKey()); return null; });

		// The selected cues get free outlets of the position's pods, the first cue the first pod's,
		// and the table repaints their Pod and Outlet cells at once.
		Rectangle repainted = edt(() -> {
			table().setRowSelectionInterval(0, 1);
			RepaintManager painter = RepaintManager.currentManager(table());
			painter.markCompletelyClean(table());
			popupItem("reassAddrItem").doClick();
			return painter.getDirtyRegion(table());
		});
		for (int row = 0; row < 2; row++)
			for (int col = 11; col <= 12; col++)
				assertTrue(repainted.contains(table().getCellRect(row, table().convertColumnIndexToView(col), false)));
		FireworkIgnition a = mShow.getIgnitionAtIndex(0), b = mShow.getIgnitionAtIndex(1);
		assertSame(first, a.getPod());
		assertNotNull(b.getPod());
		assertTrue(a.getPod() != b.getPod() || a.getPodIdx() != b.getPodIdx());

		// The pod chosen in the equipment tree is removed with its confirmation; its cues lose it.
		selectEquipment(tab, "PodNode");
		AbstractButton remove = button(tab, STRINGS.getString("removePod"));
		assertTrue(remove.isEnabled());
		later(remove::doClick);
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertEquals(1, pos.getNumPods());
		assertNull(a.getPod());

		// Edits typed into the pods table's Note and Channel cells are stored on Enter, not on
		// Escape; after each Add Cue is enabled again.
		selectEquipment(tab, "PodNode");
		FireworkPodsTable podsTable = focus(tab, FireworkPodsTable.class);
		FireworkPod typed = edt(() -> (FireworkPod) podsTable.getModel().getValueAt(0, -1));
		type(podsTable, 0, 5, "stage left");
		type(podsTable, 0, 1, "\b\b\b7"); // typing adds to the shown three-digit channel; backspace first
		for (int col : new int[] {1, 5})
			type(podsTable, 0, col, "1", KeyEvent.VK_ESCAPE);
		assertEquals("stage left", typed.getNotes());
		assertEquals(7, typed.getChan());

		// Lowering the position's pod limit deletes the pods past it, and every cue in them loses its
		// pod: two in one outlet, and one in an outlet past the type's ten addresses.
		FireworkIgnition late = edt(() -> {
			FireworkPod over = pos.addPod();
			over.setChan(8);
			mView.setTime(2000);
			mView.doAddIgnition();
			FireworkIgnition c = mShow.getIgnitionAtIndex(2);
			a.setPod(over, 0);
			b.setPod(over, 0);
			c.setPod(over, 12);
			pos.setMaxNumPods(1);
			return c;
		});
		assertEquals(1, pos.getNumPods());
		for (FireworkIgnition cue : new FireworkIgnition[] {a, b, late})
			assertNull("cue " + cue.getIDStr(), cue.getPod());
	}

	// ---------------------------------------------------------------- racks

	@Test
	public void racksAddedAndRemoved() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); return null; });
		later(mView::doAddRack);
		AddFireworkRackDialog add = showing(AddFireworkRackDialog.class);
		String racks = ResourceBundle.getBundle("EquipmentStrings").getString("racks");
		edt(() -> {
			RackCategoryList categories = find(add, RackCategoryList.class, l -> true);
			for (int i = 0; i < categories.getModel().getSize(); i++)
				if (racks.equals(categories.getModel().getElementAt(i).toString()))
					categories.setSelectedIndex(i);
			assertEquals("Rack 3x75", find(add, RackTypeList.class, l -> true).getSelectedType().getName());
			return null;
		});
		click(add, StringConstants.ADD);
		click(add, StringConstants.OK);
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals(1, edt(pos::getNumRacks).intValue());
		FireworkRack rack = pos.getRacks()[0];
		assertEquals(3, rack.getType().getNumMortars());

		FireworkViewEquipTab tab = find(mView, FireworkViewEquipTab.class, t -> true);
		selectEquipment(tab, "RackNode");
		// A note typed into the racks table is stored on Enter, not on Escape; Add Cue is enabled again.
		FireworkRacksTable racksTable = focus(tab, FireworkRacksTable.class);
		type(racksTable, 0, 7, "left rack");
		type(racksTable, 0, 7, "x", KeyEvent.VK_ESCAPE);
		assertEquals("left rack", rack.getNotes());
		AbstractButton remove = button(tab, STRINGS.getString("removeRack"));
		assertTrue(remove.isEnabled());
		later(remove::doClick);
		answer(JOptionPane.YES_OPTION);
		edt(() -> null);
		assertEquals(0, pos.getNumRacks());
	}

	// ---------------------------------------------------------------- show properties

	@Test
	public void showPropertiesAddEditAndDeletePositions() throws Exception
	{
		edt(() -> { mView.doAddIgnition(); mShow.setDirty(false); return null; });
		later(mView::doEditFireworkProperties);
		FireworkPropertiesDialog props = showing(FireworkPropertiesDialog.class);
		JCheckBox prefire = get(props, "mIgnPrefireChkBox");
		assertTrue("a new show uses the prefire time", edt(prefire::isSelected));
		edt(() -> { prefire.doClick(); return null; });
		later(button(props, StringConstants.ADD + "...")::doClick);
		AddFireworkPositionDialog add = showing(AddFireworkPositionDialog.class);
		edt(() -> {
			find(add, JTextField.class, f -> true).setText("Left");
			find(add, JTextField.class, f -> f.getText().isEmpty()).setText("L");
			return null;
		});
		click(add, StringConstants.OK);
		PMAbstractTable positions = find(props, PMAbstractTable.class, t -> true);
		// The pod base of the new position is edited in its cell.
		edt(() -> {
			positions.editCellAt(row(positions, "Left"), 2);
			JTextField cell = (JTextField) positions.getEditorComponent();
			cell.setText("20");
			cell.postActionEvent();
			return null;
		});
		click(props, StringConstants.OK);
		edt(() -> null);
		assertTrue("OK stores the unticked box", mShow.getTimeByInTime());
		assertTrue("the Equipment tree names the new position", edt(() -> {
			FireworkViewEquipmentTree tree = find(mView, FireworkViewEquipmentTree.class, t -> true);
			for (int r = 0; r < tree.getRowCount(); r++)
				if ("Left".equals(tree.getPathForRow(r).getLastPathComponent().toString()))
					return true;
			return false;
		}));

		// The old position goes by its trash cell.
		later(mView::doEditFireworkProperties);
		FireworkPropertiesDialog again = showing(FireworkPropertiesDialog.class);
		assertFalse("the box shows the stored timing", edt(((JCheckBox) get(again, "mIgnPrefireChkBox"))::isSelected));
		PMAbstractTable rows = find(again, PMAbstractTable.class, t -> true);
		later(() -> {
			Rectangle r = rows.getCellRect(row(rows, "1"), 4, true);
			rows.dispatchEvent(new MouseEvent(rows, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
		});
		answer(JOptionPane.YES_OPTION);
		click(again, StringConstants.OK);
		edt(() -> null);
		assertEquals(1, mShow.getNumPositions());
		FireworkPosition pos = mShow.getPosAt(0);
		assertEquals("Left", pos.getName());
		assertEquals("L", pos.getAbbrevation());
		assertEquals(20, pos.getBaseChan());
		assertTrue(mShow.isDirty());
	}

	// ---------------------------------------------------------------- firing field

	@Test
	public void firingFieldLaidOut() throws Exception
	{
		FireworkViewFieldTab tab = find(mView, FireworkViewFieldTab.class, t -> true);
		FireworkFiringFieldView view = find(tab, FireworkFiringFieldView.class, v -> true);
		FireworkPositionSelector selector = find(tab, FireworkPositionSelector.class, p -> true);
		FireworkRack[] racks = edt(() -> {
			mView.doAddIgnition();
			FireworkPosition pos = mShow.getPosAt(0);
			FireworkRack a = pos.addRack(sStandIn.conn.getEquipmentHandler().getRackType(1));
			FireworkRack b = pos.addRack(sStandIn.conn.getEquipmentHandler().getRackType(2));
			b.setLocation(1000, 1000);
			((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
			mShow.setDirty(false);
			return new FireworkRack[] {a, b};
		});
		FireworkRack a = racks[0], b = racks[1];
		FireworkFiringField field = view.getCurrentField();

		// Ticking the position in the selector shows it; the view fits itself to it.
		tickPosition(selector);
		assertTrue(field.contains(mShow.getPosAt(0)));
		await("the field fitted", () -> field.getScale() > 0);
		assertFalse(mShow.isDirty());

		// Click selects one rack, Ctrl-click adds the other; arrow keys move both (Shift x10): dirty.
		mouse(view, MouseEvent.MOUSE_CLICKED, a, 150, 50, 0);
		mouse(view, MouseEvent.MOUSE_CLICKED, b, 100, 50, InputEvent.CTRL_DOWN_MASK);
		assertTrue(a.isSelected() && b.isSelected());
		key(view, KeyEvent.VK_RIGHT, 0);
		key(view, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(10, a.getXPos());
		assertEquals(100, a.getYPos());
		assertEquals(1010, b.getXPos());
		assertTrue(mShow.isDirty());

		// Rotate, tilt and align act on the selection.
		tool(tab, "fieldBtnRotateLeftTT");
		tool(tab, "fieldBtnTiltRightTT");
		tool(tab, "fieldBtnAlignLeftTT");
		assertEquals(90, b.getRotation());
		assertEquals(5.0, a.getTiltAngle(), 0.0);
		assertEquals(10, b.getXPos());

		// Escape clears the selection; a rubber band from empty space selects what it touches.
		key(view, KeyEvent.VK_ESCAPE, 0);
		assertFalse(a.isSelected() || b.isSelected());
		// In one go, so that no crossing event of the real pointer comes in between and ends the pending gesture.
		edt(() -> {
			mouse(view, MouseEvent.MOUSE_PRESSED, a, -200, 0, InputEvent.BUTTON1_DOWN_MASK);
			mouse(view, MouseEvent.MOUSE_DRAGGED, a, 50, -100, InputEvent.BUTTON1_DOWN_MASK);
			mouse(view, MouseEvent.MOUSE_DRAGGED, a, 50, -150, InputEvent.BUTTON1_DOWN_MASK);
			mouse(view, MouseEvent.MOUSE_RELEASED, a, 50, -150, 0);
			return null;
		});
		assertTrue(a.isSelected());
		assertFalse(b.isSelected());

		// Zoom in doubles the scale, zoom out halves it, zoom to fit has the next paint fit the view again.
		double fit = field.getScale();
		assertEquals(2 * fit, tool(tab, "fieldBtnZoomInTT"), 1e-9);
		assertEquals(fit, tool(tab, "fieldBtnZoomOutTT"), 1e-9);
		assertEquals(-1.0, tool(tab, "fieldBtnZoomToFitTT"), 0.0);
		await("the field refitted", () -> field.getScale() > 0);

		// Unticking hides the position again.
		tickPosition(selector);
		assertFalse(field.contains(mShow.getPosAt(0)));
	}

	// ---------------------------------------------------------------- field background

	@Test
	public void fieldBackgroundImage() throws Exception
	{
		File png = new File(sStandIn.home, "field.png");
		BufferedImage green = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics g = green.getGraphics();
		g.setColor(new Color(0, 160, 0));
		g.fillRect(0, 0, 200, 100);
		ImageIO.write(green, "png", png);
		FireworkViewFieldTab tab = find(mView, FireworkViewFieldTab.class, t -> true);
		FireworkFiringFieldView view = find(tab, FireworkFiringFieldView.class, v -> true);
		edt(() -> {
			mView.doAddIgnition();
			mShow.getPosAt(0).addRack(sStandIn.conn.getEquipmentHandler().getRackType(1));
			((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
			return null;
		});
		tickPosition(find(tab, FireworkPositionSelector.class, p -> true));
		await("the field fitted", () -> view.getCurrentField().getScale() > 0);
		Pyro_Manager.isQuickTimeEnabled = true; // as main finds QuickTime (here its stand-in)
		try
		{
			// Field popup > Select Background Image..., then the file chooser the dialog opens.
			later(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 20, 20, 1, true, MouseEvent.BUTTON3));
				find((JPopupMenu) get(view, "mPopupMenu"), AbstractButton.class, b -> STRINGS.getString("selectBGImage").equals(b.getText())).doClick();
			});
			JFileChooser chooser = FireworkJobsTest.until(() -> {
				for (Window w : Window.getWindows())
				{
					JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, x -> true) : null;
					if (c != null)
						return c;
				}
				return null;
			});
			edt(() -> { chooser.setSelectedFile(png); chooser.approveSelection(); return null; });
			SelectBackgroundDialog dialog = showing(SelectBackgroundDialog.class);
			// 1 pixel is 100 field units; a line measured on the image shows its length beside the buttons.
			JLabel readout = get(dialog, "mDragInfoValue");
			edt(() -> {
				((JTextField) get(dialog, "mRatioNTF")).setText("100");
				Component image = get(dialog, "mImgDrawer");
				image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
				image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_MOVED, 0, 0, 110, 10, 1, false, MouseEvent.BUTTON1));
				dialog.validate();
				return null;
			});
			assertTrue(edt(() -> readout.getText().contains("100") && readout.getWidth() >= readout.getPreferredSize().width));
			// Backspace on the 1 of 10 leaves 0 (below the range, yet on the way to a number in it), then 2 typed before it.
			JTextField pixels = get(dialog, "mPixelsNTF");
			edt(() -> { pixels.setText("10"); pixels.getDocument().remove(0, 1); return null; });
			edt(() -> { pixels.getDocument().insertString(0, "2", null); return null; }); // after what the field queued
			assertEquals("20", edt(pixels::getText));
			assertEquals(0.2, dialog.getScale(), 1e-9);
			edt(() -> { pixels.setText("1"); return null; });
			click(dialog, StringConstants.OK);
		}
		finally
		{
			Pyro_Manager.isQuickTimeEnabled = false;
		}
		// The view, drawn into an image, shows the background (half-transparent over the field's near white).
		await("the background in the view", () -> {
			BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics v = shot.getGraphics();
			view.paint(v);
			v.dispose();
			int found = 0;
			for (int x = 0; x < shot.getWidth(); x++)
				for (int y = 0; y < shot.getHeight(); y++)
				{
					Color c = new Color(shot.getRGB(x, y));
					if (c.getGreen() > 180 && c.getRed() < 160 && c.getBlue() < 160)
						found++;
				}
			return found > shot.getWidth() * shot.getHeight() / 2;
		});
	}

	// ---------------------------------------------------------------- helpers

	private static int row(javax.swing.JTable t, String firstCell)
	{
		for (int r = 0; r < t.getRowCount(); r++)
			if (firstCell.equals(t.getValueAt(r, 0)))
				return r;
		throw new AssertionError(firstCell);
	}

	/** Toggles the first position's checkbox in the position selector, as a click on it does. */
	private static void tickPosition(FireworkPositionSelector selector) throws Exception
	{
		edt(() -> {
			assertTrue(selector.editCellAt(0, 0));
			((AbstractButton) selector.getEditorComponent()).doClick();
			return null;
		});
	}

	/**
	 * A mouse event on the field view at (dx, dy) field units from the item's position. Presses, drags
	 * and releases go to the view's window, which hands them on as it does the pointer's: sent
	 * straight to the view, a drag makes the window's enter/exit tracking send the view an enter
	 * event, which ends a pending drag gesture. A lone click goes straight to the view, as the window
	 * passes a click only to the component that got the press.
	 */
	private static void mouse(FireworkFiringFieldView view, int id, FireworkEquipment item, int dx, int dy, int modifiers) throws Exception
	{
		edt(() -> {
			FireworkFiringField f = view.getCurrentField();
			Insets in = view.getInsets();
			int x = in.left + (int) ((item.getXPos() + dx - f.getLeft()) * f.getScale());
			int y = in.top + (int) ((item.getYPos() + dy - f.getTop()) * f.getScale());
			Component to = id == MouseEvent.MOUSE_CLICKED ? view : SwingUtilities.getWindowAncestor(view);
			Point p = SwingUtilities.convertPoint(view, x, y, to);
			to.dispatchEvent(new MouseEvent(to, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	private static void key(FireworkFiringFieldView view, int code, int modifiers) throws Exception
	{
		edt(() -> {
			view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	/** Clicks the Field tab's tool button with the given tooltip key; returns the field's scale right after. */
	private static double tool(FireworkViewFieldTab tab, String key) throws Exception
	{
		return edt(() -> {
			find(tab, AbstractButton.class, b -> STRINGS.getString(key).equals(b.getToolTipText())).doClick();
			return find(tab, FireworkFiringFieldView.class, v -> true).getCurrentField().getScale();
		});
	}

	/** Picks the first effect of the given size in the selector that "Select effect..." on the first cue opens. */
	private void selectEffect(String size) throws Exception
	{
		later(() -> { table().setRowSelectionInterval(0, 0); popupItem("fireCtxtSelEffect").doClick(); });
		StockEffectSelector selector = showing(StockEffectSelector.class);
		JButton ok = get(selector, "mBtnOK");
		JComboBox<?> sizes = get(selector, "mSizeCombo"), names = get(selector, "mNameCombo");
		await("the lists", ok::isEnabled);
		edt(() -> { sizes.setSelectedItem(size); sizes.firePopupMenuWillBecomeInvisible(); return null; });
		await("the lists of that size", () -> names.isEnabled() && ok.isEnabled());
		later(ok::doClick);
		edt(() -> null);
	}

	/** The stock effect with that article number. */
	private static StockEffect effect(String artNo)
	{
		StockInterface stock = sStandIn.conn.getStock();
		for (int i = 0; i < stock.getStockCount(); i++)
			if (artNo.equals(stock.getEffectAt(i).getArtNo()))
				return stock.getEffectAt(i);
		return null;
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

	/** Shows the equipment tab and gives its table of the given class the focus, as a click does. */
	private static <T extends javax.swing.JTable> T focus(FireworkViewEquipTab tab, Class<T> type) throws Exception
	{
		T table = find(tab, type, t -> true);
		edt(() -> {
			((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
			SwingUtilities.getWindowAncestor(tab).toFront();
			table.requestFocus();
			return null;
		});
		await("the table's focus", table::isFocusOwner);
		return table;
	}

	private void type(javax.swing.JTable table, int row, int col, String text) throws Exception
	{
		type(table, row, col, text, KeyEvent.VK_ENTER);
	}

	/**
	 * Selects the cell and types the text and then Enter or Escape as keys that go to the focused
	 * window; the edit they start must end with Add Cue enabled again.
	 */
	private void type(javax.swing.JTable table, int row, int col, String text, int end) throws Exception
	{
		edt(() -> { table.changeSelection(row, col, false, false); return null; });
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		for (char c : (text + (char) end).toCharArray())
		{
			int code = c == end ? end : KeyEvent.getExtendedKeyCodeForChar(c);
			long when = System.currentTimeMillis();
			queue.postEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, when, 0, code, c));
			queue.postEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
			queue.postEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, when, 0, code, c));
			// twice: the time field completes what is typed a moment later
			edt(() -> null);
			edt(() -> null);
		}
		assertFalse(edt(table::isEditing));
		Action addCue = get(PMMenuFactory.getInstance(), "addIgnAction");
		assertTrue(edt(addCue::isEnabled));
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

	static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The ignition table's popup item with the given FireworkStrings (or StockStrings) key, from the popup as it shows. */
	private AbstractButton popupItem(String key)
	{
		String text = STRINGS.containsKey(key) ? STRINGS.getString(key) : STRINGS_STOCK.getString(key);
		JPopupMenu menu = table().getPopupMenu(0, 0);
		menu.show(table(), 5, 5);
		for (MenuElement e : menu.getSubElements())
			if (e.getComponent() instanceof AbstractButton && text.equals(((AbstractButton) e.getComponent()).getText()))
				return (AbstractButton) e.getComponent();
		throw new AssertionError(key);
	}
}
