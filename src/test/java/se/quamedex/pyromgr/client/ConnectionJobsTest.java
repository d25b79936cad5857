/*
 * Runs the program's start once per class in a child JVM and keeps what it printed; the first two
 * tests only match lines in that output. In the child, Driver.main starts a server from
 * stubs/server-data.txt with a handler for request 0x1000C that answers partly and then blocks on
 * a latch. It announces the server and hands control to drive on a second thread, while the
 * child's main thread runs the program. drive logs in through the dialog, waits for sinfo.bin,
 * starts the request and reads the task panel, then opens the latch. The refusal test runs in this
 * JVM with its own StandIn and ServerConnection.
 */
package se.quamedex.pyromgr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskHandler;
import se.quamedex.pyromgr.client.task.ui.TaskTable;
import standin.server.Server;

/**
 * Login from the login dialog (server picked from the ZeroConf list) to the main window,
 * and the main window's task panel, in a child JVM (the program's start owns static state and
 * quits with System.exit); a refused login in this JVM.
 */
public class ConnectionJobsTest {
    static String output;

    @BeforeClass
    public static void runProgram() throws Exception {
        // Shared by every test; runChild fails the whole class unless the child exits with code 0
        // within 90 s.
        output = runChild(Driver.class, Files.createTempDirectory("home").toFile());
    }

    @Test
    public void loginFromDialogOpensMainWindowAndWritesServerInfo() {
        assertTrue(output, output.contains("login: main window, connected"));
        assertTrue(output, output.contains("login: sinfo name=Stand-in Server|sid=PYROSTANDIN-0001-0000-0000001|addr="));
    }

    @Test
    public void taskPanelShowsRunningRequest() {
        // (?s) lets .* cross line breaks, and \S requires a non-blank label text after "50% ".
        assertTrue(output, output.matches("(?s).*task: running 50% \\S.*")); // half done, with its description
        assertTrue(output, output.contains("task: finished"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        StandIn s = new StandIn();
        ServerConnection c = new ServerConnection(TaskHandler.getInstance(), "127.0.0.1", s.server.port(), "admin", "wrong");
        c.addConnectionListener(s);
        c.start();
        // StandIn.connectionFailed stores the reason in failure; await polls it for up to 30 s.
        await("refusal", () -> s.failure != null);
        // The expected text comes from the same bundle and user locale, so the test holds in any
        // language.
        assertEquals(ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("loginFailed"), s.failure);
        c.close(true);
        s.close();
    }

    /** The child JVM: the stand-in, announced, and the program, whose dialogs it answers. */
    public static class Driver {
        public static void main(String[] args) throws Exception {
            Server server = new Server(0, new File("stubs/server-data.txt"));
            CountDownLatch release = new CountDownLatch(1);
            server.on(0x1000C, (from, task, p) -> { // GETCONTACTS held open, half done, until released
                from.send(0x20003, task, ByteBuffer.allocate(8).putInt(1).putInt(2).array());
                // Blocking here keeps the task in the panel while drive reads it; without the
                // countDown in drive the child would hang until the 90 s limit.
                release.await();
                from.result(task);
            });
            server.start();
            server.announce();
            // startProgram runs drive on a daemon thread that calls System.exit(0) once drive
            // ends, even if it threw; failures show only as printed stack traces and missing
            // lines.
            startProgram(main -> drive(server.port(), release, main));
        }

        static void drive(int port, CountDownLatch release, Thread main) throws Exception {
            ServerSelectionDialog d = loginDialog(main);
            JComboBox<?> servers = get(d, "mSelServerCB");
            // Matched by port, because the list may also hold other announced servers.
            await("announced server", () -> item(servers, port) != null);
            // Selecting and logging in form one event-thread task, so the address filled in by the
            // selection is in place before Connect is clicked.
            edt(() -> {
                servers.setSelectedItem(item(servers, port)); // fills in the address
                login(d, "pyro");
                return null;
            });
            await("main window", () -> Pyro_Manager.getInstance().isShowing() && Pyro_Manager.hasActiveConnection());
            System.out.println("login: main window, connected");
            ServerConnection c = (ServerConnection) Pyro_Manager.getConnection();
            File sinfo = new File(Preferences.getHomeDirectory(), "PYROSTANDIN-0001-0000-0000001/sinfo.bin");
            // The file may exist before it holds "visit=", so it is read again on each poll; an
            // IOException counts as not ready yet.
            await("server info", () -> { // written while the main window opens
                try { return Files.readString(sinfo.toPath()).contains("visit="); } catch (java.io.IOException e) { return false; }
            });
            System.out.println("login: sinfo " + Files.readString(sinfo.toPath()).replace('\n', '|'));
            TaskTable tasks = find(Pyro_Manager.getInstance(), TaskTable.class, x -> true);
            edt(c::getContactsHandler); // as View > Contacts does first
            // Indeterminate bars are skipped; only a bar showing a percentage counts as the
            // running request.
            await("task entry", () -> find(tasks, JProgressBar.class, b -> !b.isIndeterminate()) != null);
            System.out.println("task: running " + edt(() -> find(tasks, JProgressBar.class, b -> true).getValue()) + "% "
                + edt(() -> find(tasks, JLabel.class, l -> true).getText()));
            release.countDown();
            // The bar is expected to leave the panel once the handler sends its result.
            await("task gone", () -> find(tasks, JProgressBar.class, b -> true) == null);
            System.out.println("task: finished");
        }

        /** Connects as admin with that password to the address the login dialog shows. */
        static void login(ServerSelectionDialog d, String password) throws Exception {
            edt(() -> {
                ((JTextField) get(d, "mUserTF")).setText("admin");
                ((JPasswordField) get(d, "mPassPF")).setText(password);
                ((JButton) get(d, "mBtnConnect")).doClick();
                return null;
            });
        }

        static Object item(JComboBox<?> servers, int port) {
            // Null entries are skipped; every other entry is cast to ServerSelectionServer.
            for (int i = 0; i < servers.getItemCount(); i++)
                if (servers.getItemAt(i) != null && ((ServerSelectionServer) servers.getItemAt(i)).port() == port) return servers.getItemAt(i);
            return null;
        }
    }
}
