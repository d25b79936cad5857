package se.quamedex.pyromgr.client.firework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;
import static se.quamedex.pyromgr.client.firework.FireworkJobsTest.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.quamedex.pyromgr.client.OfflineConnection;
import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnection;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.contacts.Contact;
import se.quamedex.pyromgr.client.contacts.SupplierInfoInterface;
import se.quamedex.pyromgr.client.contacts.XMLContactsHandler;
import se.quamedex.pyromgr.client.equipment.EquipmentStorage;
import se.quamedex.pyromgr.client.firework.ui.FireworkBrowser;
import se.quamedex.pyromgr.client.firework.ui.FireworkBrowserTable;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.Stock;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.sync.ui.SyncOfflineContentsDialog;
import se.quamedex.pyromgr.client.task.TaskHandler;

/** Offline work: Work Offline's snapshot of a show made online, an offline login from it,
 *  shows saved offline and reopened, and the upload of the offline changes. The
 *  upload deletes the offline folder, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineJobsTest {
    static StandIn t;
    static OfflineConnection off;
    static File dir;
    static int online;
    static int effect;

    @BeforeClass
    public static void goOffline() throws Exception {
        t = new StandIn();
        FireworkView v = edt(() -> { t.conn.getStock(); FireworkView x = FireworkView.create(t.conn); x.doAddIgnition(); return x; });
        save(v, "Made online");
        online = v.getFirework().getKey();
        Stock stock = (Stock) t.conn.getStock();
        stock.commit(new StockEffect(0, "OFF-1", "Offline shell", 75, 0, 100, 2000, 1.0, 10.0)); // the stock the snapshot takes
        await("effect", () -> stock.getStockCount() == 1);
        effect = stock.getEffectAt(0).getKey();
        edt(() -> { v.doClose(); new Pyro_Manager(); return null; }); // the main window, not shown
        login(t.conn);
        Firework gone = new Firework(987654, false); // still listed, but the server no longer has it
        gone.setName("Deleted meanwhile");
        ((FireworksHandler) t.conn.getFireworksHandler()).addFirework(gone);
        edt(() -> { Pyro_Manager.toggleOffline(); return null; }); // File > Work Offline, behind the licence gate
        answer(JOptionPane.OK_OPTION); // the server's error: it cannot open that show
        await("offline", () -> Pyro_Manager.getConnection().isOffline());
        off = new OfflineConnection(TaskHandler.getInstance(), t.conn.getServerUID()); // restart, log in offline
        login(off);
        dir = new File(off.getOfflinePath());
        assertTrue(new File(dir, "FWRK-" + online + ".xml").exists());
        assertFalse("refused show listed", Files.readString(new File(dir, "FIREWORKS.xml").toPath()).contains("KEY=\"987654\""));
    }

    @AfterClass
    public static void close() throws Exception {
        if (off != null) edt(() -> { off.close(true); return null; }); // closes its browser
        login(null);
        t.close();
    }

    /** Pyro_Manager.init keeps the login dialog's connection. */
    static void login(ServerConnectionInterface c) throws Exception {
        Field f = Pyro_Manager.class.getDeclaredField("sServerConnection");
        f.setAccessible(true);
        f.set(null, c);
    }

    static FireworkBrowserTable browser() throws Exception { // View > Shows
        return edt(() -> { Window b = (Window) off.getFireworksHandler().getBrowser(); b.setVisible(true); return find(b, FireworkBrowserTable.class, x -> true); });
    }

    /** The view's close prompt answered Yes; a show never saved asks for its name. */
    static void closeSaving(FireworkView v, String name) throws Exception {
        later(v::doClose);
        answer(JOptionPane.YES_OPTION);
        if (name != null) saveAs(name);
    }

    /** The name typed into the save dialog, then Save. */
    static void saveAs(String name) throws Exception {
        JDialog d = until(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w.getClass().getSimpleName().equals("SaveDialog")) return (JDialog) w; return null; });
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText(name); ((JButton) get(d, "mBtnSave")).doClick(); return null; });
    }

    @Test
    public void changedShowSavedOfflineFromTheClosePrompt() throws Exception {
        FireworkBrowserTable b = browser();
        FireworkJobsTest.click(b, row(b, "Made online"), 0, 2);
        FireworkView v = until(() -> viewOf(online));
        edt(() -> { v.setTime(1000); v.doAddIgnition(); return null; });
        closeSaving(v, null);
        await("saved and closed", () -> !v.isShowing() && new File(dir, "FWRK-" + online + ".mod.xml").exists());
    }

    /** Work Offline from an online session again: closing its question whether to overwrite the
     *  offline changes with the window's close button keeps them. */
    @Test
    public void closedOverwriteQuestionKeepsOfflineChanges() throws Exception {
        ServerConnection c = t.connect();
        login(c);
        try {
            later(Pyro_Manager::toggleOffline); // File > Work Offline
            answer(JOptionPane.CLOSED_OPTION); // the window's close button
            edt(() -> null); // toggleOffline has returned
            assertTrue("offline changes kept", new File(dir, "FWRK-" + online + ".mod.xml").exists());
        } finally {
            login(off);
            c.close(true);
        }
    }

    @Test
    public void newOfflineShowListedByName() throws Exception {
        FireworkBrowserTable b = browser();
        later(((FireworkBrowser) off.getFireworksHandler().getBrowser())::doNew); // File > New
        FireworkView v = until(() -> viewOf(-1));
        until(() -> b.getRowCount() == 2 && get(b, "mRefreshTimer") == null ? b : null); // listed, and drawn
        edt(() -> { v.doAddIgnition(); v.doAddIgnition(); b.setRowSelectionInterval(0, 0); return null; });
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm")); // a user's zone off UTC, when saving
        try {
            closeSaving(v, "Lake Offline Show");
            // the browser redraws its rows (which drops the selection)
            await("shown by name", () -> !v.isShowing() && b.getSelectedRowCount() == 0);
            int r = row(b, "Lake Offline Show");
            assertEquals("2", b.getValueAt(r, 3));
            long modified = edt(() -> (FireworkInterface) b.getValueAt(r, -1)).getWhenModified();
            assertTrue("modified now, in Unix seconds: " + modified, Math.abs(System.currentTimeMillis() / 1000 - modified) < 60);
            assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale()).format(new Date(modified * 1000)), b.getValueAt(r, 4));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertFalse(Files.readString(new File(dir, "FWRK--1.mod.xml").toPath()).contains("CREATED=\"-1\""));
    }

    /** A show made offline, listed by name, reopens by a double-click with its cues, a second time
     *  after its changes were saved, as its Save As copy does, and after an offline restart (which
     *  reads the show list back, with the ampersand in the copy's name). */
    @Test
    public void offlineShowReopenedAfterSaveAndRestart() throws Exception {
        FireworkView v = reopen(browser(), "Lake Offline Show", 2);
        edt(() -> { v.setTime(1500); v.doAddIgnition(); return null; });
        closeSaving(v, null);
        await("saved and closed", () -> !v.isShowing());
        FireworkView again = reopen(browser(), "Lake Offline Show", 3);
        later(again::doSaveAs); // File > Save As
        saveAs("Lake Copy & Co");
        FireworkView copy = until(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof FireworkView && ((FireworkView) w).getFirework().getName().equals("Lake Copy & Co")) return (FireworkView) w; return null; });
        await("copy saved", () -> !copy.getFirework().isDirty());
        edt(() -> { copy.doClose(); again.doClose(); return null; });
        reopen(browser(), "Lake Copy & Co", 3).doClose();
        edt(() -> { off.close(true); return null; }); // quit, start again and log in offline
        off = new OfflineConnection(TaskHandler.getInstance(), t.conn.getServerUID());
        login(off);
        for (String name : new String[] {"Lake Offline Show", "Lake Copy & Co"})
            reopen(browser(), name, 3).doClose();
    }

    /** Double-clicks the listed show and waits for its view, loaded with that many cues. */
    static FireworkView reopen(FireworkBrowserTable b, String name, int cues) throws Exception {
        int r = row(b, name);
        FireworkInterface fw = edt(() -> (FireworkInterface) b.getValueAt(r, -1));
        FireworkJobsTest.click(b, r, 0, 2);
        FireworkView v = until(() -> viewOf(fw.getKey()));
        await(name + " loaded", () -> fw.isInitialized() && fw.getNumIgnitions() == cues);
        return v;
    }

    /** An effect edited offline whose only change is its article number, committed as a copy
     *  under its key as the stock editor does. */
    @Test
    public void editedArticleNumberKeptInOfflineStock() throws Exception {
        StockInterface s = off.getStock();
        await("offline stock", s::isInitialized);
        StockEffect e = new StockEffect(s.getEffect(effect));
        e.setArtNo("OFF-2");
        s.commit(e);
        assertEquals("OFF-2", s.getEffect(effect).getArtNo());
    }

    /** Going offline writes the equipment: panel types and no rack or pod type yet. */
    @Test
    public void equipmentWithPanelTypesOnlyWritesThePanels() throws Exception {
        EquipmentStorage s = new EquipmentStorage(off);
        s.getFiringPanelType(7, true).setName("DPS1");
        File to = Files.createTempDirectory("equipment").toFile();
        s.saveTo(to);
        assertTrue(new File(to, "EQFP-7.xml").exists());
    }

    /** A supplier's bank details written to the offline folder and read back: an IBAN with a quote
     *  and an ampersand, and no BIC. */
    @Test
    public void supplierBankDetailsReadBackOffline() throws Exception {
        Contact c = new Contact(777001);
        c.setName("Rocket & Co");
        c.setSupplier(true);
        c.getSupplierInfo().setIBAN("SE12 \"3&4\"");
        XMLContactsHandler.saveTo(dir, c);
        SupplierInfoInterface s = XMLContactsHandler.loadContact(new File(dir, "CTIT-777001.xml"), off).getSupplierInfo();
        assertEquals("SE12 \"3&4\"", s.getIBAN());
        assertNull("no BIC", s.getBIC());
    }

    /** Two shows made offline, one after the other (the second must not take the first's key), and
     *  the reopened one and its copy; the uploading session lists them at once. An effect's notes,
     *  weight and class edited offline reach the server's effect. */
    @Test
    public void uploadCreatesTheShowsMadeOffline() throws Exception {
        for (String name : new String[] {"Made offline", "Made offline too"})
            edt(() -> {
                FireworkView v = FireworkView.create(off);
                v.doAddIgnition();
                v.setTime(500);
                v.doAddIgnition();
                v.getFirework().setName(name);
                off.getFireworksHandler().save(v.getFirework()); // File > Save
                v.doClose();
                return null;
            });
        StockInterface s = off.getStock();
        await("offline stock", s::isInitialized);
        StockEffect e = new StockEffect(s.getEffect(effect));
        e.setNotes("Keep dry");
        e.setWeight(900);
        e.setStockClass(3); // the classification tab, shown offline
        s.commit(e);
        ServerConnection c = t.connect(); // back online: the upload the login offers with the licence key
        int stale = c.getOutstandingTasks(); // the count is program-wide: requests that closed test connections left open stay in it
        SyncOfflineContentsDialog d = edt(() -> new SyncOfflineContentsDialog(c, new OfflineConnection(null, c.getServerUID())));
        JButton ok = get(d, "mBtnCommit");
        await("changes listed", ok::isEnabled);
        edt(() -> { ok.doClick(); return null; });
        await("uploaded", () -> c.getOutstandingTasks() <= stale);
        ServerConnection other = t.connect();
        try {
            String[] names = {"Made offline", "Made offline too", "Lake Offline Show", "Lake Copy & Co"};
            int[] cues = {2, 2, 3, 3};
            for (int n = 0; n < names.length; n++) {
                String name = names[n];
                assertTrue(name + " listed in the uploading session", listed(c, name) != null);
                FireworkInterface fw = until(() -> listed(other, name));
                assertEquals(name, cues[n], openIn(other, fw.getKey()).getNumIgnitions());
            }
            StockInterface stock = other.getStock();
            await("effect listed", () -> stock.isInitialized() && stock.getEffect(effect) != null);
            assertEquals("Keep dry", stock.getEffect(effect).getNotes());
            assertEquals(900, stock.getEffect(effect).getWeight());
            assertEquals(3, stock.getEffect(effect).getStockClass().getKey());
        } finally {
            other.close(true);
            c.close(true);
        }
    }

    /** The show of that name in the connection's show browser list (View > Shows). */
    static FireworkInterface listed(ServerConnection c, String name) {
        FireworksHandlerInterface h = c.getFireworksHandler();
        h.requestFireworks();
        for (int i = 0; i < h.getNumFireworks(0); i++) if (name.equals(h.getFireworkAt(i, 0).getName())) return h.getFireworkAt(i, 0);
        return null;
    }
}
