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
 * Login after a refusal, and a server announced after login (A3, A5), through the program's start in a
 * child JVM: a wrong password, then the right one, must end in the main window without a "Connection
 * Closed" box; a second stand-in (its own name and UID) announced while logged in must be listed in the
 * hidden login dialog while the event thread keeps answering.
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

        static void drive(int port, Thread main) throws Exception {
            login(loginDialog(main), port, "wrong");
            await("refused connection", () -> Pyro_Manager.getConnection() != null);
            Thread denied = (Thread) Pyro_Manager.getConnection();
            ServerSelectionDialog again = loginDialog(denied); // after "Login failed", shown by its reader thread
            login(again, port, "pyro");
            await("main window", () -> Pyro_Manager.getConnection() != denied && Pyro_Manager.hasActiveConnection());
            denied.join(10000);
            String closed = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("connectionClosedTitle");
            System.out.println("RETRY connected; denied reader ended=" + !denied.isAlive() + ", closed box=" + edt(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && w instanceof Dialog && closed.equals(((Dialog) w).getTitle()))));

            File data = new File(System.getProperty("user.home"), "second-server-data.txt");
            Files.writeString(data.toPath(), Files.readString(Path.of("stubs/server-data.txt"))
                .replace("= Stand-in Server", "= Second Stand-in").replace("PYROSTANDIN-0001", "PYROSTANDIN-0002"));
            Server second = new Server(0, data);
            second.start();
            second.announce();
            JComboBox<?> servers = get(again, "mSelServerCB"); // the login dialog, hidden since the login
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
