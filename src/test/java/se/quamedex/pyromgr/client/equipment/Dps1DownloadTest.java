package se.quamedex.pyromgr.client.equipment;

import static org.junit.Assert.assertEquals;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.ui.FireworkView;
import standin.panel.Dps1Panel;
import standin.panel.Dps1Panel.Cue;

/** A show sent to a DPS1 panel (the stand-in standin.panel.Dps1Panel on a socat pseudo-terminal
 *  pair in a temp folder) through the show window's download, the program's controller and dialog. */
public class Dps1DownloadTest {
    static StandIn s;
    Process socat;
    String port; // the program's end of the pair, its only serial port
    FireworkView view;

    @BeforeClass
    public static void open() throws Exception { s = new StandIn(); }

    @AfterClass
    public static void close() { s.close(); }

    @After
    public void stop() throws Exception {
        socat.destroy(); // the panel stand-in's reads end with it
        // Clearing the dirty flag keeps doClose from asking whether to save.
        edt(() -> { view.getFirework().setDirty(false); view.doClose(); return null; });
    }

    /** A DPS1 show whose pod fires at 0.48 s, 1:05 and 1:02:05.48 on outlets 0-2 (the pod type's base is 0); a pty pair. Returns the panel's end. */
    String setUp() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        port = dir + "/A";
        // raw with echo=0, so bytes pass between A and B unchanged.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + dir + "/B").start();
        // socat makes the links only after it starts, so wait for both.
        await("pty pair", () -> new File(port).exists() && new File(dir, "B").exists());
        // Lets RXTX see only this path, so the dialog lists exactly one port.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        view = edt(() -> {
            s.conn.getStock();
            FireworkView v = FireworkView.create(s.conn);
            FireworkInterface fw = v.getFirework();
            fw.setFiringPanelType(s.conn.getEquipmentHandler().getFiringPanelTypeAt(0));
            // Times in ms: 480 is 0.48 s, 65000 is 1:05, and 3725480 = 3600000 + 120000 + 5480 is
            // 1:02:05.48.
            for (int t : new int[] { 480, 65000, 3725480 }) { v.setTime(t); v.doAddIgnition(); }
            FireworkPod pod = fw.getPosAt(0).addPod();
            // Ignition i goes to outlet i of the one pod.
            for (int i = 0; i < 3; i++) fw.getIgnitionAtIndex(i).setPod(pod, i);
            return v;
        });
        return dir + "/B";
    }

    static Dps1Panel switchOn(String path) throws Exception {
        Dps1Panel p = new Dps1Panel(path);
        Thread t = new Thread(p, "DPS1 panel");
        // Daemon, so a panel thread still reading cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return p;
    }

    /** Show > Download Show to Firing Panel; the dialog once it lists the port. */
    PanelControllerDPS1.DLDialog dialog() throws Exception {
        // Run later, because the download dialog stays open while the test works it.
        later(view::doDownloadFwk);
        PanelControllerDPS1.DLDialog d = showing(PanelControllerDPS1.DLDialog.class);
        JComboBox<?> ports = get(d, "mPortCombo");
        assertEquals(1, ports.getItemCount());
        assertEquals(port, ports.getItemAt(0));
        return d;
    }

    static void press(PanelControllerDPS1.DLDialog d, String button) throws Exception {
        edt(() -> { ((AbstractButton) get(d, button)).doClick(); return null; });
    }

    /**
     * Cue numbers are bank × 100 + 0..2. Each cue holds the show time as hours, minutes, seconds
     * and frames, then the outlet. 12 and 14 match the 0.48 s part at 25 and 30 frames a second
     * (12, and 14.4 cut to 14).
     */
    static List<Cue> bank(int bank, int frames) {
        return List.of(new Cue(bank * 100, 0, 0, 0, frames, 'A', 0), new Cue(bank * 100 + 1, 0, 1, 5, 0, 'A', 1),
            new Cue(bank * 100 + 2, 1, 2, 5, frames, 'A', 2));
    }

    @Test
    public void showDownloadedToBankZeroAndAgainToBankThreeInTheSameDialog() throws Exception {
        Dps1Panel panel = switchOn(setUp());
        PanelControllerDPS1.DLDialog d = dialog();
        press(d, "mBtnDownload");
        await("bank 0 stored", () -> panel.transfers == 1);
        assertEquals(bank(0, 12), new ArrayList<>(panel.cues.values()));

        edt(() -> { ((JComboBox<?>) get(d, "mBankCombo")).setSelectedIndex(3); return null; });
        press(d, "mFPS30");
        press(d, "mBtnDownload"); // the second run starts again at the first cue
        await("bank 3 stored", () -> panel.transfers == 2);
        List<Cue> both = new ArrayList<>(bank(0, 12));
        both.addAll(bank(3, 14));
        // Bank 0's cues stay stored, and bank 3's follow them.
        assertEquals(both, new ArrayList<>(panel.cues.values()));
        press(d, "mBtnCancel");
    }

    @Test
    public void portFreedAfterAStallAndCancel() throws Exception {
        String panelEnd = setUp();
        PanelControllerDPS1.DLDialog d = dialog();
        press(d, "mBtnDownload"); // the panel is off: no answer
        answer(JOptionPane.OK_OPTION); // the 5-second warning
        // The first Cancel stops the stalled download; the second closes the dialog.
        press(d, "mBtnCancel");
        press(d, "mBtnCancel");
        // The port must be listed again, so the stalled run has let it go.
        d = dialog(); // lists the port again

        press(d, "mBtnDownload");
        answer(JOptionPane.OK_OPTION);
        press(d, "mBtnCancel");
        // The panel is switched on only now, on the same pty end the stalled runs wrote to.
        Dps1Panel panel = switchOn(panelEnd);
        press(d, "mBtnDownload"); // again in the same dialog
        await("stored", () -> panel.transfers == 1);
        assertEquals(bank(0, 12), new ArrayList<>(panel.cues.values()));
        press(d, "mBtnCancel");
    }
}
