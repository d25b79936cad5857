package se.quamedex.pyromgr.client.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.ToIntFunction;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.contacts.Contact;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.stock.ui.StockEffectEditor;
import se.quamedex.pyromgr.client.stock.ui.StockWindow;

/** Stock jobs and the stock import through the stock window of a client logged in to the server stand-in. */
public class StockJobsTest {
    static StandIn s;
    /**
     * The connection's stock, shared by all tests; tests that count or sort rows therefore compare
     * against the whole stock, not only their own effects.
     */
    static Stock stock;

    @BeforeClass
    public static void open() throws Exception {
        s = new StandIn();
        stock = (Stock) s.conn.getStock();
        // Tests read counts and rows right away, so the stock must have loaded before the first
        // one runs.
        await("stock", stock::isInitialized);
    }

    @AfterClass
    public static void close() { s.close(); }

    /** An effect committed as the editor does and echoed back with its server key. */
    static StockEffect add(String artNo, String name, int size, int count) throws Exception {
        // Key 0 marks a new effect, so the server assigns the key; add therefore returns the
        // stock's echoed instance found by article number, not e.
        StockEffect e = new StockEffect(0, artNo, name, size, 0, 100, 2000, 1.0, 10.0);
        e.setStockCount(count);
        stock.commit(e);
        await(artNo, () -> effect(artNo) != null);
        return effect(artNo);
    }

    /** The effect with that article number (the online stock looks effects up by key only). */
    static StockEffect effect(String artNo) {
        // Scans every effect in stock order; the first match wins, and null means the echo has not
        // arrived or the effect was deleted.
        for (int i = 0; i < stock.getStockCount(); i++)
            if (artNo.equals(stock.getEffectAt(i).getArtNo())) return stock.getEffectAt(i);
        return null;
    }

    static StockEffectEditor editor() throws Exception {
        return showing(StockEffectEditor.class);
    }

    static void ok(StockEffectEditor d) throws Exception {
        // A click on a disabled button fires no action, so the test waits until the editor's
        // fields have enabled OK.
        JButton ok = get(d, "mBtnOK");
        await("OK enabled", ok::isEnabled);
        edt(() -> { ok.doClick(); return null; });
    }

    @Test
    public void viewStockShowsEffectsAndCheckouts() throws Exception {
        StockEffect e = add("F1-1", "Viewed", 30, 4);
        // View > Stock; getView gives the window, which the test shows itself.
        StockWindow w = edt(() -> { StockWindow v = (StockWindow) stock.getView(); v.setVisible(true); return v; }); // View > Stock
        JTable effects = get(w, "mStockTable"), checkouts = get(w, "mCheckoutTable");
        await("effect row", () -> effects.getRowCount() == stock.getStockCount() && effects.getRowCount() > 0);
        assertEquals(2, ((JTabbedPane) get(w, "mTabPane")).getTabCount());
        edt(() -> { ((JTabbedPane) get(w, "mTabPane")).setSelectedIndex(1); return null; }); // the Check-outs tab
        // A check-out of one F1-1 effect, which brings its count from the 4 given to add down to
        // the 3 asserted at the end.
        StockCheckout co = new StockCheckout();
        co.add(e);
        co.setNote("F1");
        TimeZone zone = TimeZone.getDefault();
        // With a zone off UTC, a date shown without conversion to the user's zone would differ
        // from the expected text; the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm")); // a user's zone off UTC
        try {
            stock.commit(co); // from the open window
            // The height check waits until the table has laid out every row, not only received
            // them.
            await("checkout row shown", () -> checkouts.getRowCount() > 0 && checkouts.getHeight() >= checkouts.getRowCount() * checkouts.getRowHeight());
            // Other tests may also leave check-outs, so the row is found by its note; this reads
            // the model at the stock's index, so both are taken to share one order.
            int row = 0;
            while (!"F1".equals(stock.getCheckoutAt(row).getNote())) row++;
            DateFormat local = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            // the server's UTC seconds, shown in the user's zone
            assertEquals(local.format(new Date(stock.getCheckoutAt(row).getCreated() * 1000L)), checkouts.getModel().getValueAt(row, 2));
            assertEquals(local.format(new Date(stock.getCheckoutAt(row).getModified() * 1000L)), checkouts.getModel().getValueAt(row, 3));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(3, effect("F1-1").getStockCount());
    }

    @Test
    public void checkoutListStaysSortedWhenAddingAndCounting() throws Exception {
        StockEffect[] e = new StockEffect[3];
        int[] sizes = {30, 75, 50};
        // Keys 1 to 3 are local and never committed; sizes 30, 75, 50 are added out of order on
        // purpose.
        for (int i = 0; i < 3; i++) e[i] = new StockEffect(i + 1, "S-" + i, "Sorted", sizes[i], 0, 100, 2000, 1.0, 10.0);
        StockCheckout co = new StockCheckout();
        co.add(e[0]);
        co.add(e[1]);
        // The sort order is set after two adds, so the third effect (50) must be inserted between
        // 30 and 75 for the list to pass.
        co.setSortOrder(2); // by size, as the check-out dialog's column header does
        co.add(e[2]);
        assertTrue("sizes in order", inOrder(co, c -> c.getEffect().getSize()));
        co.setSortOrder(5); // by count
        // Adding e[2] again raises its counter instead of adding a row, giving counts 1, 1, 2,
        // which must also come out ordered.
        co.add(e[2]); // the same effect again: counted
        assertTrue("counts in order", inOrder(co, StockEffectCounter::getCount));
    }

    /** The counters' values rise or fall along the whole list. */
    static boolean inOrder(StockCheckout co, ToIntFunction<StockEffectCounter> value) {
        // Equal neighbours count as neither up nor down; a list passes if one direction never
        // occurs, so ascending and descending both pass, as do lists of zero or one counter.
        // Example: 30, 50, 75 gives up 2, down 0, true; 30, 75, 50 gives up 1, down 1, false.
        int up = 0, down = 0;
        for (int i = 1; i < co.getEffectCount(); i++) {
            int d = Integer.compare(value.applyAsInt(co.getCounterAt(i - 1)), value.applyAsInt(co.getCounterAt(i)));
            if (d < 0) up++;
            if (d > 0) down++;
        }
        return up == 0 || down == 0;
    }

    @Test
    public void columnHeaderSortsAscendingAndDescending() throws Exception {
        add("F2-1", "Bravo", 75, 1);
        add("F2-2", "Alpha", 75, 1);
        add("F2-3", "Charlie", 75, 1);
        StockWindow w = edt(() -> { StockWindow v = (StockWindow) stock.getView(); v.setVisible(true); return v; });
        JTable t = get(w, "mStockTable");
        short[] sort = get(t, "SORTVALUES");
        int col = 0;
        while (sort[col] != 0xF4) col++;
        // The header may show columns in another order, so the model index is converted before
        // asking for the header's rectangle.
        int view = t.convertColumnIndexToView(col);
        JTableHeader h = t.getTableHeader();
        Rectangle r = edt(() -> h.getHeaderRect(view));
        // The first click is expected to sort ascending, the second descending.
        for (boolean ascending : new boolean[] {true, false}) {
            // A single left click three pixels inside the header cell.
            edt(() -> { h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 3, r.y + 3, 1, false, MouseEvent.BUTTON1)); return null; });
            await("sorted", () -> {
                // Names are lower-cased, so the expected order ignores case; the count check makes
                // sure no row is hidden from the visible list.
                String[] names = new String[stock.getVisibleCount()];
                for (int i = 0; i < names.length; i++) names[i] = stock.getVisibleEffectAt(i).getName().toLowerCase();
                String[] sorted = names.clone();
                Arrays.sort(sorted);
                if (!ascending) java.util.Collections.reverse(Arrays.asList(sorted));
                return names.length == stock.getStockCount() && Arrays.equals(sorted, names);
            });
        }
    }

    @Test
    public void newEffectWithItsSupplier() throws Exception {
        Contact c = new Contact(0);
        c.setName("Supplier F3");
        c.setSupplier(true);
        // Empty strings, not null, are what the editor's blank fields produce.
        c.getSupplierInfo().setBIC(""); // as the contact editor's empty fields give
        c.getSupplierInfo().setIBAN("");
        s.conn.getContactsHandler().commit(c);
        // supplier() only accepts a contact with a server key, so this waits for the echo rather
        // than the local copy with key 0.
        await("supplier", () -> supplier("Supplier F3") != null);
        // Queued with later so the test thread is free to find and fill the editor it opens.
        later(() -> ((StockWindow) stock.getView()).doNewEffect()); // Stock > New Effect
        StockEffectEditor d = editor();
        JComboBox<?> suppliers = get(d, "mManufacturerCB");
        // Selecting is only done once the supplier combo is enabled.
        await("suppliers", suppliers::isEnabled);
        edt(() -> {
            ((JTextField) get(d, "mArtNoTF")).setText("F3-1");
            ((JTextField) get(d, "mNameTF")).setText("Created");
            ((JTextField) get(d, "mSizeTF")).setText("50");
            ((JTextField) get(d, "mStockTF")).setText("12");
            suppliers.setSelectedItem(supplier("Supplier F3"));
            return null;
        });
        ok(d);
        await("new effect", () -> effect("F3-1") != null);
        StockEffect e = effect("F3-1");
        // A positive key shows the effect came back from the server.
        assertTrue(e.getKey() > 0);
        assertEquals(50, e.getSize());
        assertEquals(12, e.getStockCount());
        assertEquals(supplier("Supplier F3").getKey(), e.getManufacturer().getKey());
    }

    static ContactInterface supplier(String name) {
        for (int i = 0; i < s.conn.getContactsHandler().getNumContacts(); i++) {
            ContactInterface c = s.conn.getContactsHandler().getContactAt(i);
            // Key 0 is a contact not yet echoed by the server; such entries are skipped.
            if (name.equals(c.getName()) && c.getKey() > 0) return c;
        }
        return null;
    }

    @Test
    public void editOneEffectThenABatch() throws Exception {
        StockEffect a = add("F4-1", "Before", 100, 1), b = add("F4-2", "Other", 100, 1);
        // The notes are committed first so the later check shows that renaming in the editor keeps
        // them.
        a.setNotes("Keep dry");
        stock.commit(a);
        later(() -> stock.edit(a)); // double-click / Stock > Edit Effect
        StockEffectEditor d = editor();
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText("After"); return null; });
        ok(d);
        await("renamed", () -> "After".equals(effect("F4-1").getName()));
        assertEquals("Keep dry", effect("F4-1").getNotes());
        // Both effects in one editor; only fields whose check box is ticked are applied, here the
        // stock count.
        later(() -> stock.edit(List.of(effect("F4-1"), b)));
        StockEffectEditor batch = editor();
        edt(() -> {
            ((javax.swing.JCheckBox) get(batch, "mStockChkBox")).setSelected(true);
            ((JTextField) get(batch, "mStockTF")).setText("40");
            return null;
        });
        ok(batch);
        await("batch", () -> effect("F4-1").getStockCount() == 40 && effect("F4-2").getStockCount() == 40);
        // The batch changed the count only, so the earlier rename survives.
        assertEquals("After", effect("F4-1").getName());
        later(() -> ((StockWindow) stock.getView()).doNewEffect()); // the same editor, for a new effect
        StockEffectEditor fresh = editor();
        // OK's state is read before Cancel is clicked, and asserted afterwards, so the dialog
        // closes even when the assertion fails.
        boolean okEnabled = edt(() -> ((JButton) get(fresh, "mBtnOK")).isEnabled());
        edt(() -> { ((JButton) get(fresh, "mBtnCancel")).doClick(); return null; });
        assertFalse("OK enabled with no article number or name", okEnabled);
    }

    @Test
    public void deleteEffect() throws Exception {
        StockEffect e = add("F5-1", "Doomed", 30, 1);
        later(() -> stock.edit(e));
        StockEffectEditor d = editor();
        // Delete asks for confirmation, so it is clicked with later and answered Yes from the test
        // thread.
        later(() -> ((JButton) get(d, "mBtnDelete")).doClick());
        answer(JOptionPane.YES_OPTION);
        // The effect is gone both by its key and by its article number.
        await("deleted", () -> stock.getEffect(e.getKey()) == null);
        assertNull(effect("F5-1"));
    }

    @Test
    public void chainOfOneIgnitionIsStored() throws Exception {
        int before = stock.getStockChainCount();
        // A chain of one ignition, with no followers, must still raise the chain count by exactly
        // one.
        s.conn.saveChain(new StockChain(new FireworkChainedIgnition(0, null, 0, null)));
        await("chain stored", () -> stock.getStockChainCount() == before + 1);
    }

    @Test
    public void storedChainWithUnevenStepsListsEveryDelay() throws Exception {
        // Delays 100, 200, 500, 600 have uneven steps (100, 300, 100); 100, 200, 300, 400 step by
        // 100 each time.
        StockChain uneven = storedChain(100, 200, 500, 600), even = storedChain(100, 200, 300, 400);
        assertFalse("uneven delays shown as " + uneven.getDelayStr(), uneven.hasSameDelay() || uneven.getDelayStr().contains("..."));
        assertEquals(5, uneven.getDelayStr().split(" ").length); // the chain delay and four delays
        assertTrue(even.getDelayStr(), even.hasSameDelay() && even.getDelayStr().endsWith("..."));
    }

    /** A chain whose ignitions follow each other with these delays, saved and as the stock has it back. */
    static StockChain storedChain(int... delays) throws Exception {
        // The master has key 1 and followers keys 2 upward; each follower is added to the previous
        // one, so they form one line rather than all hanging off the master.
        FireworkChainedIgnition master = new FireworkChainedIgnition(1, null, 0, null), last = master;
        for (int i = 0; i < delays.length; i++) {
            FireworkChainedIgnition next = new FireworkChainedIgnition(i + 2, null, 0, null);
            next.setDelay(delays[i]);
            last.add(next);
            last = next;
        }
        // The chains before saving are kept so the new one can be found as the one not among them;
        // null is returned if none is.
        List<?> before = stock.getChains(new ArrayList<>());
        s.conn.saveChain(new StockChain(master));
        await("chain stored", () -> stock.getStockChainCount() == before.size() + 1);
        for (Object c : stock.getChains(new ArrayList<>())) if (!before.contains(c)) return (StockChain) c;
        return null;
    }

    @Test
    public void importStockSkipsKnownArticleNumbers() throws Exception {
        add("K3-1", "Known", 30, 7);
        File f = new File(s.home, "stock.xdb");
        // Tab-separated CRLF lines in ISO-8859-1: the first repeats the known K3-1 and must be
        // skipped, the second is new, and the third has an unknown type XX and is ignored.
        Files.write(f.toPath(), ("FW\tK3-1\tDuplicate\t30\t0\t5\t0.5\t2\t1\t3\t1.5\t9.5\t0\t\r\n"
            + "FW\tK3-2\tImported\t75\t2\t10\t1.5\t3.25\t1\t8\t2\t20\t0\tnote\r\n"
            + "XX\tignored\r\n").getBytes(StandardCharsets.ISO_8859_1));
        stock.importFromFile(f); // File > Import Stock
        await("imported", () -> effect("K3-2") != null);
        StockEffect e = effect("K3-2");
        assertEquals("Imported", e.getName());
        // The 1.5 and 3.25 fields of the K3-2 line are read as seconds and stored as 1500 and 3250
        // milliseconds; its count 8 comes from the field after the first 1.
        assertEquals(1500, e.getPrefire());
        assertEquals(3250, e.getDuration());
        assertEquals(8, e.getStockCount());
        // A skipped line leaves no event to await, so a short pause gives the import time to
        // overwrite K3-1 before checking that its name and count of 7 stayed.
        Thread.sleep(300);
        assertEquals("Known", effect("K3-1").getName());
        assertEquals(7, effect("K3-1").getStockCount());
    }
}
