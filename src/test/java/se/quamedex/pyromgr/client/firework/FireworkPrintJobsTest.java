/*
 * Tests the show editor's print output by driving File > Print and File > Page Setup on a shared
 * view and parsing the PostScript that a stream print service writes into memory. A lookup
 * provider registered in setup puts that stream service among the system's printers. The view is
 * built once with four cues spread over two positions. Each print call resets the shared buffer,
 * picks the service and an output type in the program's dialog, and confirms it. The drawn strings
 * are then read back by regex.
 */
package se.quamedex.pyromgr.client.firework;

import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.equipment.EquipmentHandlerInterface;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.util.print.PrintDialog;

/**
 * The show editor's printing: File > Print through the program's own print dialog, each
 * output type printed by Java's own PrinterJob into PostScript (a stream print service, so no printer
 * is needed) and the strings drawn read back from it; File > Page Setup's choice reaching that print.
 */
public class FireworkPrintJobsTest {
    static StandIn s;
    static FireworkView v;
    /**
     * Shared by every print, so its contents only hold the latest job after print resets it.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final PrintService ps = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
        DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);

    @BeforeClass
    public static void open() throws Exception {
        // Registered before any view exists so the program's printer list can offer the stream
        // service, which needs no physical printer.
        PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() { // the machine's printer list gains it
            public PrintService getDefaultPrintService() { return ps; }
            public PrintService[] getPrintServices() { return new PrintService[] { ps }; }
            public PrintService[] getPrintServices(DocFlavor f, AttributeSet a) { return getPrintServices(); }
            public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] f, AttributeSet a) { return new MultiDocPrintService[0]; }
        });
        s = new StandIn();
        // The view is built only after the stock reports it is initialized.
        await("stock", () -> s.conn.getStock().isInitialized());
        v = edt(() -> { // a show with cues on pods and racks in two positions
            FireworkView view = FireworkView.create(s.conn);
            FireworkInterface fw = view.getFirework();
            EquipmentHandlerInterface eh = s.conn.getEquipmentHandler();
            fw.setFiringPanelType(eh.getFiringPanelTypeAt(0));
            fw.setName("Harbour Show");
            // Adds cues at 0, 1000, 2000 and 3000; the cue list test expects the last one as
            // 00:00:03:00.
            for (int i = 0; i < 4; i++) { view.setTime(1000 * i); view.doAddIgnition(); }
            FireworkPosition front = fw.getPosAt(0), back = fw.addPos();
            back.setName("Tower");
            FireworkPod[] pods = { front.addPod(), back.addPod() };
            FireworkRack[] racks = { front.addRack(eh.getRackType(1)), back.addRack(eh.getRackType(2)) };
            pods[1].setChan(1);
            pods[1].setXPos(20000);
            racks[1].setXPos(21000);
            StockEffect[] fx = { new StockEffect(0, "PR-75", "Gold Willow", 75, 500, 0, 3000, 1.0, 12.5),
                new StockEffect(0, "PR-100", "Red Comet", 100, 900, 0, 3000, 2.0, 20.0) }; // no category, as imported ones
            fx[0].setCategory(1);
            fx[0].setStockClass(3);
            // Cues alternate effects: 0 and 2 get Gold Willow, 1 and 3 get Red Comet. Cues 0 and 1
            // take slots 0 and 1 of the front pod and rack; cues 2 and 3 take those slots on the
            // back ones, which the pod list reports as Cues: 2.
            for (int i = 0; i < 4; i++) {
                fw.setEffect(i, fx[i % 2]);
                FireworkIgnition ign = fw.getIgnitionAtIndex(i);
                ign.setPod(pods[i / 2], i % 2);
                ign.setRack(racks[i / 2], i % 2);
            }
            return view;
        });
    }

    @AfterClass
    public static void close() throws Exception {
        // The dirty flag is cleared before closing so the close does not treat the built show as
        // unsaved work.
        edt(() -> { v.getFirework().setDirty(false); v.doClose(); return null; });
        s.close();
    }

    /** File > Print, that output type, the PostScript printer: the strings drawn, each with its y. */
    static Map<String, Double> print(int type) throws Exception { return print(v, type); }

    static Map<String, Double> print(FireworkView view, int type) throws Exception {
        out.reset();
        // Started without waiting, because doPrint opens the dialog that the next line fetches and
        // fills in.
        later(view::doPrint);
        PrintDialog d = showing(PrintDialog.class);
        edt(() -> {
            JComboBox<?> printers = get(d, "mPrinterCombo");
            // Matched by the service's name; if no entry matches, the combo keeps its current
            // selection.
            for (int i = 0; i < printers.getItemCount(); i++)
                if (printers.getItemAt(i).toString().equals(ps.getName())) printers.setSelectedIndex(i);
            ((JComboBox<?>) get(get(d, "mPrintSettingsContainer"), "mOutputSelectorCB")).setSelectedIndex(type);
            return null;
        });
        click(d, "OK");
        Map<String, Double> drawn = new HashMap<>();
        // Each match takes a hex string followed by three tokens and the show operator; the third
        // of those tokens is kept as the string's y.
        Matcher m = Pattern.compile("<(\\p{XDigit}*)> \\S+ \\S+ (\\S+) S").matcher(out.toString(StandardCharsets.ISO_8859_1));
        while (m.find()) drawn.put(new String(HexFormat.of().parseHex(m.group(1)), StandardCharsets.ISO_8859_1), Double.valueOf(m.group(2)));
        return drawn;
    }

    static void assertPrinted(int type, String... data) throws Exception {
        Map<String, Double> drawn = print(type);
        // Only presence is checked, so other drawn strings do not fail the test; the message lists
        // what was drawn.
        assertTrue(drawn.keySet() + " lacks " + List.of(data), drawn.keySet().containsAll(List.of(data)));
    }

    @Test public void effectsList() throws Exception { assertPrinted(0, "Harbour Show", "Gold Willow", "PR-100", "1.4G"); }
    @Test public void schedule() throws Exception { assertPrinted(1, "Red Comet", "PR-75", "B"); }

    /** A show with no cues yet: its schedule prints no page, and the print ends. */
    @Test
    public void scheduleOfAShowWithoutCuesIsNoPage() throws Exception {
        FireworkView empty = edt(() -> FireworkView.create(s.conn));
        try {
            // An empty map means the job wrote no shown strings at all.
            assertTrue(print(empty, 1).isEmpty());
        } finally {
            edt(() -> { empty.getFirework().setDirty(false); empty.doClose(); return null; });
        }
    }

    @Test public void cueList() throws Exception { assertPrinted(2, "B", "00:00:03:00"); }
    @Test public void podList() throws Exception { assertPrinted(3, "B0 - B15 Position: Tower Cues: 2", "Red Comet", "001"); }
    @Test public void rackList() throws Exception { assertPrinted(4, "Rack: 001  Position: Tower Type: Zinc battery Battery 5x100", "B1"); }
    @Test public void firingField() throws Exception { assertPrinted(5, "A", "B", "000", "001"); }
    @Test public void loadingChart() throws Exception { assertPrinted(6, "Red Comet", "PR-100", "001:2", "B1"); }

    /** File > Page Setup: the show's A4 landscape, then portrait chosen there, reach the printed page. */
    @Test
    public void pageSetupReachesThePrint() throws Exception {
        String footer = "Pyro Manager - Effect List";
        // An absent footer gives null and fails here on unboxing. In landscape A4 the page is
        // 595.27 points tall, so the footer's y stays below 595.
        assertTrue(print(0).get(footer) < 595); // the footer sits above the short side of A4
        assertTrue(out.toString(StandardCharsets.ISO_8859_1).contains("/PageSize [595.27"));
        later(v::doPageSetup);
        JDialog d = showing(JDialog.class); // Java's page dialog
        // Portrait changes the shared view's page format, so prints from any later test run on the
        // same view use portrait.
        edt(() -> { find(d, AbstractButton.class, b -> "Portrait".equals(b.getText())).doClick(); return null; });
        click(d, "OK");
        // In portrait the page is about 842 points tall, so the footer near its bottom edge lands
        // above 595.
        assertTrue(print(0).get(footer) > 595);
    }
}
