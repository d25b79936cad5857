package se.quamedex.pyromgr.client.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.ServerConnection;
import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.firework.ui.FireworkBrowserTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkIgnitionTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.firework.ui.FireworkViewEffectsTab;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.Stock;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.ui.StockCheckoutDialog;
import se.quamedex.pyromgr.client.task.TaskHandler;

/** Show jobs, the effects summary with its check-out and the show import of a client logged in to the server stand-in,
 *  and the server's rules they rest on: new parts re-keyed on save, locks, chained ignitions. */
public class FireworkJobsTest {
    static StandIn s;
    /**
     * The first client's fireworks handler, kept so tests can ask whether a key is still listed
     * and can close shows opened through openIn.
     */
    static FireworksHandlerInterface h;

    @BeforeClass
    public static void open() throws Exception {
        s = new StandIn();
        h = s.conn.getFireworksHandler();
        // Stock must be initialized before any test, because effect() commits to it and the
        // check-out test reads its counts.
        await("stock", () -> s.conn.getStock().isInitialized());
    }

    @AfterClass
    public static void close() { s.close(); }

    /** File > New > Firework, with cues at the given times. */
    static FireworkView newShow(int... times) throws Exception {
        return edt(() -> {
            s.conn.getStock();
            FireworkView v = FireworkView.create(s.conn);
            // Each time moves the playhead and adds one cue there, so newShow(0, 1000) gives two
            // ignitions in that order and newShow() gives an empty show.
            for (int t : times) { v.setTime(t); v.doAddIgnition(); }
            return v;
        });
    }

    /** The view's own save; a show never saved asks for its name first. */
    static void save(FireworkView v, String name) throws Exception {
        // The save is queued without waiting, so that this thread can find and fill in the
        // SaveDialog that an unsaved show opens.
        later(v::doSave);
        // A null name is for a show already saved, where no name dialog is expected.
        if (name != null) {
            JDialog d = until(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w.getClass().getSimpleName().equals("SaveDialog")) return (JDialog) w; return null; });
            edt(() -> { ((JTextField) get(d, "mNameTF")).setText(name); ((JButton) get(d, "mBtnSave")).doClick(); return null; });
        }
        // All three conditions are needed: waiting on isSaved alone could let the next step run
        // while the save reply is still being applied.
        await("saved", () -> v.getFirework().isSaved() && !v.isSaving() && !v.getFirework().isDirty());
    }

    static <T> T until(java.util.concurrent.Callable<T> c) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        // A null result means not yet and keeps polling; a checked exception is rethrown unchecked
        // so it ends the wait instead of counting as not yet.
        await("it", () -> { try { r.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); } return r.get() != null; });
        return r.get();
    }

    static FireworkBrowserTable browser() throws Exception {
        return edt(() -> { // View > Fireworks
            Window b = (Window) h.getBrowser();
            b.setVisible(true);
            // Shows the browser window from h.getBrowser() and returns the first
            // FireworkBrowserTable found inside it.
            return find(b, FireworkBrowserTable.class, t -> true);
        });
    }

    static int row(FireworkBrowserTable t, String name) throws Exception {
        // Polls because the list fills from server replies; with duplicate names the topmost
        // matching row is returned.
        return until(() -> { for (int r = 0; r < t.getRowCount(); r++) if (name.equals(t.getValueAt(r, 0))) return r; return null; });
    }

    static void click(FireworkBrowserTable t, int row, int col, int clicks) throws Exception {
        Rectangle r = edt(() -> t.getCellRect(row, col, true));
        // Clicks two pixels inside the cell's corner. Two clicks on column 0 open the show, and
        // one click on column 6 is the trash button.
        later(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, clicks, false, MouseEvent.BUTTON1)));
    }

    static FireworkView viewOf(int key) {
        // Returns null when no showing view holds that key, so until() keeps waiting for the
        // window.
        for (Window w : Window.getWindows())
            if (w instanceof FireworkView && w.isShowing() && ((FireworkView) w).getFirework().getKey() == key) return (FireworkView) w;
        return null;
    }

    /** A second client, logged in to the same server as another user. */
    static ServerConnection other() throws Exception {
        ServerConnection c = new ServerConnection(TaskHandler.getInstance(), "127.0.0.1", s.server.port(), "guest", "guest");
        c.addConnectionListener(s);
        c.start();
        // Login counts as done only once equipment data has arrived, since tests pick firing panel
        // types by index.
        await("second login", () -> c.isActive() && c.getEquipmentHandler().getFiringPanelTypeCount() >= 2);
        return c;
    }

    /** Opens a listed show in that client as its browser's double-click does, without the window. */
    static FireworkInterface openIn(ServerConnection c, int key) throws Exception {
        c.getStock();
        FireworksHandlerInterface ch = c.getFireworksHandler();
        // The list must be requested before getFirework(key) can return the show; the wait on
        // isInitialized covers its contents arriving after open().
        ch.requestFireworks();
        FireworkInterface fw = until(() -> ch.getFirework(key));
        ch.open(fw);
        await("opened", fw::isInitialized);
        return fw;
    }

    static StockEffect effect(String artNo, int count) throws Exception {
        Stock stock = (Stock) s.conn.getStock();
        // Key 0 marks a new effect. The test returns the stock's own instance from the polling
        // loop, not e, so later identity checks compare against what the stock holds.
        StockEffect e = new StockEffect(0, artNo, "Effect " + artNo, 75, 0, 500, 3000, 1.0, 25.0);
        e.setStockCount(count);
        stock.commit(e);
        return until(() -> { for (int i = 0; i < stock.getStockCount(); i++) if (artNo.equals(stock.getEffectAt(i).getArtNo())) return stock.getEffectAt(i); return null; });
    }

    @Test
    public void newShowSavedListedAndSavedAgainWhenClosed() throws Exception {
        FireworkView v = newShow(0, 1000);
        save(v, "Show G6");
        FireworkInterface fw = v.getFirework();
        assertTrue(fw.getKey() > 0);
        FireworkBrowserTable t = browser();
        row(t, "Show G6");
        // The browser must list the very object the view holds (==), not a second copy, with both
        // cues saved.
        await("listed once", () -> h.getFirework(fw.getKey()) == fw && fw.getNumSavedIgnitions() == 2);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally. A zone off UTC makes a wrong
        // conversion show up as a changed time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm")); // a user's zone off UTC
        int r = row(t, "Show G6");
        try { // the server's Unix seconds, shown in the user's zone
            DateFormat local = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
            // Seconds times 1000L gives the milliseconds Date expects; the long literal matters,
            // because 1,700,000,000 × 1000 overflows an int.
            assertEquals(local.format(new Date(fw.getWhenModified() * 1000L)), edt(() -> t.getValueAt(r, 4)));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A third cue makes the show dirty, so closing must prompt.
        edt(() -> { v.setTime(2000); v.doAddIgnition(); return null; });
        AtomicBoolean asked = new AtomicBoolean();
        later(() -> { v.doClose(); asked.set(true); }); // the save prompt on closing, shut by its close button
        // Shutting the prompt by its close button must cancel the close: the view stays open and
        // still dirty.
        answer(JOptionPane.CLOSED_OPTION);
        await("prompt shut", asked::get);
        assertTrue("the show stays open, unsaved", v.isShowing() && fw.isDirty());
        later(v::doClose);
        // Yes saves first and then closes, so the saved cue count reaches 3.
        answer(JOptionPane.YES_OPTION);
        await("saved and closed", () -> !v.isShowing() && fw.getNumSavedIgnitions() == 3);
    }

    @Test
    public void showOpenedFromTheBrowser() throws Exception {
        FireworkView v = newShow(0, 500, 1500);
        save(v, "Show G2");
        int key = v.getFirework().getKey();
        // The show was just saved and is not dirty, so closing is not expected to prompt.
        edt(() -> { v.doClose(); return null; });
        FireworkBrowserTable t = browser();
        click(t, row(t, "Show G2"), 0, 2);
        FireworkView opened = until(() -> viewOf(key));
        assertEquals(3, opened.getFirework().getNumIgnitions());
        // The reopened view is expected to have all four tabs and to be writable, since no other
        // client holds the show.
        assertEquals(4, ((JTabbedPane) get(opened, "mTabPane")).getTabCount());
        assertFalse(opened.getFirework().isReadOnly());
        assertFalse("a show just opened counts as unchanged", opened.getFirework().isDirty());
        edt(() -> { opened.doClose(); return null; }); // closes without asking to save
    }

    /** The show's notes as the server keeps them, read by a second client. */
    static String notesOnServer(int key) throws Exception {
        ServerConnection c = other();
        try {
            AtomicReference<FireworkInterface> info = new AtomicReference<>();
            // A fresh connection reads the notes through the callback form of getFirework, so the
            // value comes from the server and not from the first client's cached object.
            c.getFireworksHandler().getFirework(key, info::set);
            await("info", () -> info.get() != null);
            return info.get().getNotes();
        } finally {
            c.close(true);
        }
    }

    @Test
    public void notesEditedAndShowDeletedInTheList() throws Exception {
        // At 2000 characters, both texts only match if notes survive being split across packets.
        String saved = "s".repeat(2000), edited = "e".repeat(2000); // longer than a packet's fixed 1024 bytes
        FireworkView v = newShow(0);
        edt(() -> { v.getFirework().setNotes(saved); return null; });
        save(v, "Show G3");
        int key = v.getFirework().getKey();
        assertEquals(saved, notesOnServer(key));
        edt(() -> { v.doClose(); return null; });
        FireworkBrowserTable t = browser();
        int r = row(t, "Show G3");
        edt(() -> {
            // Column 5 edits the notes; postActionEvent commits the edit as Enter would, which
            // sends it to the server.
            t.editCellAt(r, 5);
            JTextField cell = (JTextField) t.getEditorComponent();
            cell.setText(edited);
            cell.postActionEvent();
            return null;
        });
        assertEquals(edited, notesOnServer(key));
        click(t, r, 6, 1); // trash
        // Confirms the delete prompt, after which the key drops out of the first client's list.
        answer(JOptionPane.YES_OPTION);
        await("deleted", () -> h.getFirework(key) == null);
    }

    @Test
    public void saveAsCopy() throws Exception {
        FireworkView v = newShow(0, 1000);
        edt(() -> { // a locked pod and rack, and the position's maxima
            // A firing panel type is set before pods and racks are added to position 0.
            v.getFirework().setFiringPanelType(s.conn.getEquipmentHandler().getFiringPanelTypeAt(0));
            FireworkPosition pos = v.getFirework().getPosAt(0);
            pos.addPod().setLocked(true);
            pos.addRack(s.conn.getEquipmentHandler().getRackType(1)).setLocked(true);
            pos.setMaxNumPods(4);
            pos.setMaxNumRacks(3);
            return null;
        });
        save(v, "Show G7");
        // Save As on a saved show still opens the name dialog, for the copy's name.
        later(v::doSaveAs);
        JDialog d = until(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w.getClass().getSimpleName().equals("SaveDialog")) return (JDialog) w; return null; });
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText("Show G7 copy"); ((JButton) get(d, "mBtnSave")).doClick(); return null; });
        // The copy opens in its own view, found by its new name.
        FireworkView copy = until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof FireworkView && w.isShowing() && "Show G7 copy".equals(((FireworkView) w).getFirework().getName())) return (FireworkView) w;
            return null;
        });
        await("copy saved", () -> copy.getFirework().isSaved() && !copy.isSaving());
        // The copy must get its own key while keeping the cues, the locked flags and both maxima.
        assertNotEquals(v.getFirework().getKey(), copy.getFirework().getKey());
        assertEquals(2, copy.getFirework().getNumIgnitions());
        FireworkPosition pos = copy.getFirework().getPosAt(0);
        assertTrue(pos.getPods()[0].isLocked() && pos.getRacks()[0].isLocked());
        assertEquals(4, pos.getMaxNumPods());
        assertEquals(3, pos.getMaxNumRacks());
        await("copy listed", () -> copy.getFirework().getNumSavedIgnitions() == 2);
        // Clearing the dirty flag lets both views close without a save prompt.
        edt(() -> { copy.getFirework().setDirty(false); copy.doClose(); v.doClose(); return null; });
    }

    @Test
    public void effectsSummaryChecksOutTheShowClampedToStock() throws Exception {
        // Only 2 in stock while the next lines put it on 3 cues, so the check-out has to clamp.
        StockEffect e = effect("G22-1", 2);
        FireworkView v = newShow(0, 1000, 2000);
        edt(() -> { for (int i = 0; i < 3; i++) v.getFirework().setEffect(i, e); return null; });
        FireworkViewEffectsTab tab = find(v, FireworkViewEffectsTab.class, x -> true);
        // The summary is rebuilt before the private field is read, so it reflects the three
        // effects just set.
        FireworkEffectSummary sum = edt(() -> { tab.getTable().updateSummary(); return get(tab.getTable(), "mSummary"); });
        int used = 0;
        // Summary rows mix group headers and Counter rows; only counters for this effect are read.
        for (int i = 0; i < sum.size(); i++)
            if (!sum.hasGroupAtRow(i) && ((FireworkEffectSummary.Counter) sum.get(i)).getEffect() == e) used = ((FireworkEffectSummary.Counter) sum.get(i)).getCount();
        assertEquals(3, used);
        // Recorded so the wait below can check that exactly one new check-out was made.
        int before = s.conn.getStock().getCheckoutCount();
        later(((JButton) get(tab, "mBtnCheckOut"))::doClick);
        StockCheckoutDialog d = showing(StockCheckoutDialog.class);
        edt(() -> { ((JTextField) get(d, "mNoteTF")).setText("Show G22"); return null; });
        later(((JButton) get(d, "mBtnOK"))::doClick);
        // Worked case: 3 wanted, 2 in stock. Answering yes cuts the counter to 2 and leaves the
        // effect's stock at 0.
        answer(JOptionPane.YES_OPTION); // more than in stock: counts are cut to the stock
        await("checked out", () -> e.getStockCount() == 0 && s.conn.getStock().getCheckoutCount() == before + 1);
        assertEquals(2, ((se.quamedex.pyromgr.client.stock.StockCheckout) get(d, "mCheckout")).getCounterAt(0).getCount());
        edt(() -> { v.getFirework().setDirty(false); v.doClose(); return null; });
    }

    @Test
    public void importDpsShow() throws Exception {
        StockEffect known = effect("K2-1", 5);
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The absolute put sets one header byte without moving the position, which stays at the
        // end of the zero header.
        b.put(new byte[0x1C]).put(0x12, (byte) 2);
        b.putInt(0x600);
        // Two effect records: the first uses an article number the stock already has, the second
        // one the stock lacks.
        field(b, 0x1610, "K2-1"); field(b, 0x1611, "Known").putShort((short) 0).putShort((short) 0);
        field(b, 0x1610, "K2-NEW"); field(b, 0x1611, "Unknown").putShort((short) 0x1612).putShort((short) 2).putShort((short) 50);
        b.putInt(0).putInt(0);
        b.putInt(0x500);
        // Two cue records, identical except for the values that depend on i and the article number
        // each one names.
        for (int i = 0; i < 2; i++) {
            b.putShort((short) 0x1521).putShort((short) 2).putShort((short) 1);
            b.putShort((short) 0x1510).putShort((short) 4).putInt(i);
            field(b, 0x1511, i == 0 ? "K2-1" : "K2-NEW");
            b.putShort((short) 0x1514).putShort((short) 4).putInt(1000 * (i + 1));
            b.putShort((short) 0x1515).putShort((short) 2).put((byte) ('A' + i)).put((byte) 1);
            b.putShort((short) 0x1516).putShort((short) 2).putShort((short) 1);
            b.putInt(0);
        }
        b.putInt(0);
        File f = new File(s.home, "Imported show.dps");
        // Only the bytes up to the buffer's position are written, not the whole 4096-byte array.
        Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
        // File > Import Firework: the importer for the chosen file, then a view of its show
        FireworkView v = edt(() -> FireworkView.create(s.conn, FireworkImporterFactory.getImporterForFile(f).importFirework(s.conn)));
        FireworkInterface fw = v.getFirework();
        // The show's name comes from the file name without its extension: "Imported show.dps"
        // gives "Imported show".
        assertEquals("Imported show", fw.getName());
        assertEquals(2, fw.getNumIgnitions());
        // The known article number resolves to the stock's own instance, while the unknown one
        // still yields an effect carrying that article number.
        assertSame(known, fw.getIgnitionAtIndex(0).getEffect());
        assertEquals("K2-NEW", fw.getIgnitionAtIndex(1).getEffect().getArtNo());
        assertEquals(102, fw.getIgnitionAtIndex(1).getPod().getChan()); // position 1, rack B
        assertEquals("1", fw.getIgnitionAtIndex(1).getPos().getName());
        assertFalse(fw.isSaved());
        // Clearing the dirty flag lets the imported view close without prompting to save.
        edt(() -> { fw.setDirty(false); v.doClose(); return null; });
    }

    @Test
    public void importDpsShowWithEstimatedLengthAndNoCues() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[0x1C]).put(0x12, (byte) 2);
        b.putInt(0x100); // the timing header: estimated length, frames per second
        b.putShort((short) 0x1110).putShort((short) 4).putInt(12345678);
        b.putShort((short) 0x1111).putShort((short) 2).putShort((short) 30);
        b.putInt(0);
        // An empty cue list must give a show with zero ignitions rather than fail.
        b.putInt(0x500).putInt(0); // an empty cue list
        b.putInt(0);
        File f = new File(s.home, "Empty show.dps");
        Files.write(f.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
        FireworkView v = edt(() -> FireworkView.create(s.conn, FireworkImporterFactory.getImporterForFile(f).importFirework(s.conn)));
        FireworkInterface fw = v.getFirework();
        // The frames-per-second value from the timing header is taken over as the show's FPS.
        assertEquals(30, fw.getFPS());
        assertEquals(0, fw.getNumIgnitions());
        edt(() -> { fw.setDirty(false); v.doClose(); return null; });
    }

    static ByteBuffer field(ByteBuffer b, int id, String s) {
        byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
        // Writes the id and byte length as shorts, then the bytes. ISO-8859-1 is one byte per
        // character, so "K2-NEW" gets length 6. The buffer is returned for chaining.
        return b.putShort((short) id).putShort((short) v.length).put(v);
    }

    @Test
    public void newPartsRekeyedOnSaveAndAllBackOnReopen() throws Exception {
        StockEffect e = effect("RK-1", 10);
        FireworkView v = newShow(0, 1000, 2000, 3000);
        FireworkInterface fw = v.getFirework();
        FireworkIgnitionTable table = find(v, FireworkIgnitionTable.class, x -> true);
        edt(() -> {
            // Pods and racks are added only after a firing panel type is set.
            fw.setFiringPanelType(s.conn.getEquipmentHandler().getFiringPanelTypeAt(0));
            FireworkPosition pos = fw.getPosAt(0);
            pos.setName("Front");
            FireworkPod pod = pos.addPod();
            FireworkRack rack = pos.addRack(s.conn.getEquipmentHandler().getRackType(1));
            // Cue 0 goes on the pod's channel 0 and cue 1 on the rack's index 1, so both kinds of
            // placement are checked after reopening.
            fw.getIgnitionAtIndex(0).setPod(pod, 0);
            fw.getIgnitionAtIndex(1).setRack(rack, 1);
            // All four cues share one stock effect, so the chained child's effect key can be
            // compared with it.
            for (int i = 0; i < 4; i++) fw.setEffect(i, e);
            table.setRowSelectionInterval(2, 3); // Combine into chain
            ((Action[]) get(table, "mContextActions"))[12].actionPerformed(new ActionEvent(table, 0, ""));
            return null;
        });
        save(v, "Show rules");
        edt(() -> null);
        // Parts made before the first save are expected to carry server keys afterwards.
        assertTrue(fw.getPosAt(0).getKey() > 0);
        assertTrue(fw.getPosAt(0).getPods()[0].getKey() > 0);
        assertTrue(fw.getPosAt(0).getRacks()[0].getKey() > 0);
        for (int i = 0; i < 4; i++) assertTrue(fw.getIgnitionAtIndex(i).getKey() > 0);

        ServerConnection c = other();
        try {
            FireworkInterface back = openIn(c, fw.getKey());
            // The first client's view still holds the show, so the second client gets it
            // read-only.
            assertTrue("held by the first client", back.isReadOnly());
            assertEquals("Show rules", back.getName());
            assertEquals("Front", back.getPosAt(0).getName());
            FireworkPod pod = back.getPosAt(0).getPods()[0];
            assertEquals(fw.getPosAt(0).getPods()[0].getKey(), pod.getKey());
            assertEquals(4, back.getNumIgnitions());
            // Ignitions are looked up by the keys the first client received, which proves both
            // clients see the same keys.
            FireworkIgnition a = back.getIgnition(fw.getIgnitionAtIndex(0).getKey()), r = back.getIgnition(fw.getIgnitionAtIndex(1).getKey());
            assertSame(pod, a.getPod());
            assertEquals(0, a.getPodIdx());
            assertEquals(fw.getPosAt(0).getRacks()[0].getKey(), r.getRack().getKey());
            assertEquals(1, r.getRackIdx());
            // Combining made cue 2 the master, with cue 3 as its only child, keeping its time and
            // its effect.
            FireworkChainedIgnition master = (FireworkChainedIgnition) back.getIgnition(fw.getIgnitionAtIndex(2).getKey());
            assertTrue(master.isMaster());
            assertEquals(1, master.getNumChildren());
            assertEquals(fw.getIgnitionAtIndex(3).getKey(), master.getChild(0).getKey());
            assertEquals(fw.getIgnitionAtIndex(3).getInTime(), master.getChild(0).getInTime());
            assertEquals(e.getKey(), master.getChild(0).getEffect().getKey());
        } finally {
            c.close(true);
        }
        edt(() -> { v.doClose(); return null; });
    }

    @Test
    public void lockHeldUntilCloseOrDisconnect() throws Exception {
        FireworkView v = newShow(0);
        save(v, "Show locks");
        int key = v.getFirework().getKey();
        ServerConnection c = other(), d = null;
        try {
            FireworkInterface second = openIn(c, key);
            assertTrue(second.isReadOnly());
            // The second client gives up its read-only copy before the first one closes.
            c.getFireworksHandler().close(second);
            edt(() -> { v.doClose(); return null; }); // the first client lets go
            second = openIn(c, key);
            // With the first client gone, the second client now holds the lock.
            assertFalse(second.isReadOnly());
            d = other();
            assertTrue(openIn(d, key).isReadOnly());
            // Dropping the connection, without closing the show, is what releases the lock.
            c.close(true); // the lock goes with the connection
            d.getFireworksHandler().close(d.getFireworksHandler().getFirework(key));
            boolean free = false;
            // Up to 50 tries 100 ms apart, about five seconds, because the lock is released after
            // the disconnect arrives. Each try closes what it opened.
            for (int i = 0; i < 50 && !free; i++) {
                FireworkInterface fw = openIn(s.conn, key);
                free = !fw.isReadOnly();
                h.close(fw);
                Thread.sleep(100);
            }
            assertTrue(free);
        } finally {
            c.close(true);
            // d is assigned only after the second client's reopen, so it is null if an earlier
            // step failed.
            if (d != null) d.close(true);
        }
    }
}
