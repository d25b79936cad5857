// Stand-in for the DPS1 firing panel (a device that can't be had): sits on the far end of a
// pseudo-terminal pair made with socat, answers the byte exchange PanelControllerDPS1 speaks at
// 9600 8N1, keeps the cues it receives in its memory (one per address, 100 x bank + cue index) and
// prints each one. Usage: java standin.panel.Dps1Panel PTY   (the socat end the program does not use)
package standin.panel;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class Dps1Panel implements Runnable {
    static final int HWSTART = 0xE0, HWFINISHED = 0xD8, SENDHIADDR = 0xD1, HWOK = 0xFA, HWSTOP = 0xFB, HWNEXTCUE = 0xFC;

    /** A stored cue: h, m, s, frames, box (a character code), outlet. */
    public record Cue(int address, int hours, int minutes, int seconds, int frames, int box, int outlet) {
        @Override public String toString() {
            return String.format("bank %d cue %2d (address %3d)  %02d:%02d:%02d frame %2d  box %c outlet %d",
                address / 100, address % 100, address, hours, minutes, seconds, frames, (char) box, outlet);
        }
    }

    /** The panel's memory by address; a later download to the same address replaces the cue. */
    public final Map<Integer, Cue> cues = Collections.synchronizedMap(new TreeMap<>());
    /** Number of transfers the host ended with HWSTOP. */
    public volatile int transfers;
    private final InputStream in;
    private final OutputStream out;

    /** Switches the panel on at that end of the pair; {@link #run} answers the host. */
    public Dps1Panel(String path) throws IOException {
        in = new FileInputStream(path);
        out = new FileOutputStream(path);
        in.read(new byte[in.available()]); // bytes sent before the panel was on wait in the pty: a panel hears none
    }

    public static void main(String[] args) throws IOException {
        Dps1Panel panel = new Dps1Panel(args[0]);
        System.out.println("DPS1 panel stand-in on " + args[0]);
        panel.run();
    }

    /** Answers the host until the pseudo-terminal goes away. */
    public void run() {
        try (in; out) {
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == HWSTOP) {
                    transfers++;
                    System.out.println("transfer done; memory holds " + cues.size() + " cues");
                } else if (b == HWSTART || b == HWNEXTCUE) try {
                    send(b); // ready: the host answers with the low address byte
                    int low = echo();
                    int[] v = new int[7]; // asked for with 0xD1..0xD7: high address byte, h, m, s, frames, box, outlet
                    for (int i = 0; i < v.length; i++) {
                        send(SENDHIADDR + i);
                        v[i] = echo();
                    }
                    Cue cue = new Cue(v[0] << 8 | low, v[1], v[2], v[3], v[4], v[5], v[6]);
                    cues.put(cue.address(), cue);
                    System.out.println(cue);
                    send(HWFINISHED); // the host answers HWNEXTCUE or HWSTOP
                } catch (IllegalStateException e) {
                    System.out.println("cue dropped: " + e.getMessage()); // waits for the next start
                }
            }
        } catch (IOException e) {
            // the pseudo-terminal closed (socat ended)
        }
    }

    /** Reads a value, sends it back and expects the host's HWOK. */
    private int echo() throws IOException {
        int value = read();
        send(value);
        int ok = read();
        if (ok != HWOK) throw new IllegalStateException("expected HWOK (0xFA), got 0x" + Integer.toHexString(ok));
        return value;
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private void send(int b) throws IOException {
        out.write(b);
        out.flush();
    }
}
