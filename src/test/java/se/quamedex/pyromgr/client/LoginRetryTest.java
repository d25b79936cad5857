package se.quamedex.pyromgr.client;

import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.ConnectionJobsTest.Driver.item;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.prefs.Preferences;
import standin.server.Server;

/**
 * Login after a refusal, and servers announced, through the program's start in a child JVM: the
 * selected server announced again (restarted) must stay selected with its address, below another entry
 * and as the only one; a wrong password, then the right one, must end in the main window without a
 * "Connection Closed" box; a second stand-in (its own name and UID) announced while logged in must be
 * listed in the hidden login dialog while the event thread keeps answering.
 */
public class LoginRetryTest {
    static String output;

    @BeforeClass
    public static void runProgram() throws Exception {
        output = runChild(Driver.class, Files.createTempDirectory("home").toFile());
    }

    @Test
    public void wrongThenRightPasswordEndsWithoutConnectionClosedBox() {
        assertTrue(output, output.contains("RETRY connected; denied reader ended=true, closed box=false"));
    }

    @Test
    public void serverAnnouncedAfterLoginIsListedWhileEventThreadAnswers() {
        assertTrue(output, output.contains("ANNOUNCE listed Second Stand-in, browse handle kept=true"));
    }

    @Test
    public void selectedServerAnnouncedAgainStaysSelectedWithItsAddress() {
        assertTrue(output, output.contains("AGAIN below another: selected=true, address kept=true"));
        assertTrue(output, output.contains("AGAIN only entry: selected=true, address kept=true"));
    }

    /** The child JVM: the stand-in, announced, and the program, whose dialogs it answers. */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            Server server = new Server(0, new File("stubs/server-data.txt"));
            server.start();
            server.announce();
            startProgram(main -> drive(server.port(), main));
        }

        /** Logs in at the stand-in's address (its list entry may show another stand-in with the same UID). */
        static void login(ServerSelectionDialog d, int port, String password) throws Exception {
            edt(() -> { ((JTextField) get(d, "mAddrTF")).setText("127.0.0.1:" + port); return null; });
            ConnectionJobsTest.Driver.login(d, password);
        }

        /** A stand-in of its own name, UID and notes on that port (0: a free one), announced. */
        static Server announced(String name, String uid, int port, String notes) throws Exception {
            // The data file goes into user.home, the child's temp folder.
            File data = File.createTempFile("server-data", ".txt", new File(System.getProperty("user.home")));
            // Only name, UID and notes change; the replaced texts must match the stub file
            // exactly, or the copy keeps the stub's own values.
            Files.writeString(data.toPath(), Files.readString(Path.of("stubs/server-data.txt")).replace("= Stand-in Server", "= " + name)
                .replace("PYROSTANDIN-0001-0000-0000001", uid).replace("= Stand-in server for development and tests", "= " + notes));
            Server s = new Server(port, data);
            s.start();
            s.announce();
            return s;
        }

        /** The selected server announced again: restarted below another entry, and added again as the only entry. */
        static void announcedAgain(ServerSelectionDialog d) throws Exception {
            JComboBox<?> servers = get(d, "mSelServerCB");
            JTextField addr = get(d, "mAddrTF");
            // A gives the list a second entry besides B.
            Server above = announced("Again A", "PYROSTANDIN-0024-0000-000000A", 0, "above");
            Server again = announced("Again B", "PYROSTANDIN-0024-0000-000000B", 0, "first");
            await("both listed", () -> item(servers, above.port()) != null && item(servers, again.port()) != null);
            ServerSelectionServer b = edt(() -> (ServerSelectionServer) item(servers, again.port()));
            String shown = edt(() -> { servers.setSelectedItem(b); return addr.getText(); });
            again.stop(); // ZeroConf says goodbye ...
            // Same UID and port as B, so B's entry should be updated in place rather than a new
            // one added; only the notes differ.
            Server restarted = announced("Again B", "PYROSTANDIN-0024-0000-000000B", again.port(), "restarted"); // ... and finds it again
            // b is the entry object selected earlier; its notes changing shows it was updated, not
            // swapped for a new object.
            await("announced again", () -> b.notes().equals("restarted"));
            System.out.println("AGAIN below another: selected=" + edt(() -> servers.getSelectedItem() == b) + ", address kept=" + edt(() -> addr.getText().equals(shown)));
            restarted.stop();
            above.stop();

            ServerSelectionDialog alone = edt(() -> new ServerSelectionDialog(null)); // no ZeroConf: only the entries given here
            JComboBox<?> list = get(alone, "mSelServerCB");
            JTextField aloneAddr = get(alone, "mAddrTF");
            ServerSelectionServer only = new ServerSelectionServer("PYROSTANDIN-0024-0000-000000C", "127.0.0.1", 2000, "Again C", "first");
            edt(() -> { alone.addServer(only); return null; });
            String aloneShown = edt(aloneAddr::getText);
            // A failure in addServer is printed, not thrown, so the line below still reports what
            // the list holds.
            try {
                // Same UID, address and port as only, with new notes.
                edt(() -> { alone.addServer(new ServerSelectionServer("PYROSTANDIN-0024-0000-000000C", "127.0.0.1", 2000, "Again C", "again")); return null; });
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            System.out.println("AGAIN only entry: selected=" + edt(() -> list.getSelectedItem() == only && list.getItemCount() == 1)
                + ", address kept=" + edt(() -> aloneAddr.getText().equals(aloneShown) && aloneShown.equals("127.0.0.1:2000")));
        }

        static void drive(int port, Thread main) throws Exception {
            ServerSelectionDialog first = loginDialog(main);
            // Runs before any login, while main still waits in the first login dialog.
            announcedAgain(first);
            login(first, port, "wrong");
            // Non-null once the wrong-password connection is current; it is kept to tell it apart
            // from the retry's.
            await("refused connection", () -> Pyro_Manager.getConnection() != null);
            // The connection is itself its reader thread, so it can be joined and checked for
            // life.
            Thread denied = (Thread) Pyro_Manager.getConnection();
            ServerSelectionDialog again = loginDialog(denied); // after "Login failed", shown by its reader thread
            login(again, port, "pyro");
            await("main window", () -> Pyro_Manager.getConnection() != denied && Pyro_Manager.hasActiveConnection());
            // Up to 10 s for the refused connection's reader to end; isAlive below reports whether
            // it did.
            denied.join(10000);
            String closed = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("connectionClosedTitle");
            // The box is found by its localised title among the showing dialogs.
            System.out.println("RETRY connected; denied reader ended=" + !denied.isAlive() + ", closed box=" + edt(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && w instanceof Dialog && closed.equals(((Dialog) w).getTitle()))));

            Server second = announced("Second Stand-in", "PYROSTANDIN-0002-0000-0000001", 0, "second");
            JComboBox<?> servers = get(again, "mSelServerCB"); // the login dialog, hidden since the login
            // A separate thread, so the driver gives up after the join's 45 s if the event thread
            // hangs; the missing ANNOUNCE line then fails the test.
            Thread probe = new Thread(() -> { // each check runs through the event thread (invokeAndWait)
                try {
                    await("second server listed", () -> item(servers, second.port()) != null);
                    System.out.println("ANNOUNCE listed " + edt(() -> ((ServerSelectionServer) item(servers, second.port())).name())
                        + ", browse handle kept=" + (get(again, "mDNSBrowser") != null));
                } catch (Throwable e) {
                    e.printStackTrace(System.out);
                }
            });
            probe.start();
            probe.join(45000); // a spinning event thread never answers
        }
    }
}
