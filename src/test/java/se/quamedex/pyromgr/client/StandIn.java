package se.quamedex.pyromgr.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskHandler;
import standin.server.Server;

/**
 * Test fixture: the server stand-in (standin.server.Server) on a free loopback port with
 * stubs/server-data.txt, user.home (so the program's home folder and preferences) in a new temp
 * folder, the program's home folder set in it as main does, and the program's own ServerConnection logged in to it as admin/pyro.
 * <ul>
 * <li>{@code new StandIn()}: all of the above, waits until logged in and the equipment types arrived;
 *     {@code close()} closes the client connection and stops the server; {@code connect()}: one more
 *     logged-in client connection to the same server.</li>
 * <li>{@code server}, {@code conn}, {@code home}; {@code failure}: last connectionFailed reason.</li>
 * <li>{@code StandIn.edt(callable)}: runs on the event thread (at once if called there), returns its result.</li>
 * <li>{@code StandIn.await(what, condition)}: waits up to 30 s (polling on the event thread), else fails.</li>
 * <li>{@code StandIn.find(container, type, test)}: first component of that type passing the test, or null;
 *     {@code StandIn.window(type)}: first showing window of that type, or null;
 *     {@code StandIn.showing(type)}: waits for one.</li>
 * <li>{@code StandIn.later(code)}: runs code on the event thread without waiting (for modal dialogs).</li>
 * <li>{@code StandIn.answer(option)}: waits for a showing JOptionPane and answers it (e.g. YES_OPTION).</li>
 * <li>{@code StandIn.click(container, text)}: clicks the button with that text.</li>
 * <li>{@code StandIn.get(object, field)}: a private field of the program's object (its component).</li>
 * <li>{@code StandIn.runChild(driver, home)}: the driver's main in a child JVM, its output;
 *     {@code StandIn.loginDialog(main)}: there, the login dialog once main waits in it.</li>
 * </ul>
 */
public class StandIn implements ServerConnectionListener {
    public final Server server;
    public final ServerConnection conn;
    public final File home;
    public volatile String failure;

    public StandIn() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        // Set before Preferences.load, so preferences and the home folder land in the new temp
        // folder.
        System.setProperty("user.home", home.getPath());
        Preferences.load();
        Preferences.getInstance().setHomeDirectory(new File(home, "Pyro Manager").getPath()); // as main does
        server = new Server(0, new File("stubs/server-data.txt"));
        server.start();
        conn = connect();
    }

    /** Another client connection, logged in to the same server. */
    public ServerConnection connect() throws Exception {
        ServerConnection c = new ServerConnection(TaskHandler.getInstance(), "127.0.0.1", server.port(), "admin", "pyro");
        c.addConnectionListener(this);
        c.start();
        // A login alone is not enough: tests also need at least two firing panel types loaded.
        await("login", () -> c.isActive() && c.getEquipmentHandler().getFiringPanelTypeCount() >= 2);
        return c;
    }

    public void close() {
        conn.close(true);
        server.stop();
    }

    public void connectionClosed(ServerConnection c) {}
    public void connectionClosed(ServerConnection c, String reason) {}
    public void connectionEstablished(ServerConnection c) {}
    public void connectionFailed(ServerConnection c, String reason) { failure = reason; }

    public static <T> T edt(Callable<T> c) throws Exception {
        // On the event thread invokeAndWait would throw, so the call runs directly.
        if (SwingUtilities.isEventDispatchThread()) return c.call(); // already there (several steps in one go)
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failed = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // Exceptions are carried back and rethrown on the caller's thread; an Error from c
            // comes back from invokeAndWait as an InvocationTargetException.
            try { result.set(c.call()); } catch (Exception e) { failed.set(e); }
        });
        if (failed.get() != null) throw failed.get();
        return result.get();
    }

    public static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000; // a first window can take long on a loaded machine
        // The condition is read on the event thread, so it sees Swing state as Swing does; it is
        // checked every 20 ms.
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                StringBuilder showing = new StringBuilder();
                // The failure names the showing windows, to tell which dialog got in the way.
                for (Window w : Window.getWindows()) if (w.isShowing()) showing.append(' ').append(w.getClass().getSimpleName());
                throw new AssertionError("timed out waiting for " + what + "; showing:" + showing);
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
        // Depth first in component order: a match inside an earlier child wins over a later
        // sibling.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test((T) k)) return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static <T> T showing(Class<T> type) throws Exception {
        await(type.getSimpleName(), () -> window(type) != null);
        return edt(() -> window(type));
    }

    public interface Code { void run() throws Exception; }

    public static void later(Code code) {
        SwingUtilities.invokeLater(() -> {
            // A checked exception is rethrown unchecked on the event thread, not in the caller.
            try { code.run(); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    public static void answer(int option) throws Exception {
        await("a question", () -> optionPane() != null);
        // Setting the value closes the pane's dialog as if that button had been pressed.
        edt(() -> { optionPane().setValue(option); return null; });
    }

    private static JOptionPane optionPane() {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof Container) {
                JOptionPane p = find((Container) w, JOptionPane.class, x -> true);
                if (p != null) return p;
            }
        return null;
    }

    public static void click(Container c, String text) throws Exception {
        // With no button of that text, find returns null and the click fails with a
        // NullPointerException.
        edt(() -> { find(c, AbstractButton.class, b -> text.equals(b.getText())).doClick(); return null; });
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String field) throws Exception {
        // Walks up the superclasses, so inherited private fields are found too; on a name clash
        // the most derived class wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getName().equals(field)) {
                    f.setAccessible(true);
                    return (T) f.get(o);
                }
        throw new NoSuchFieldException(field);
    }

    /**
     * Runs the driver's main in a child JVM (the program's start keeps static state and quits with
     * System.exit) with user.home in the given folder; fails unless it ends within 90 s with exit
     * code 0, and returns what it printed.
     */
    public static String runChild(Class<?> driver, File home) throws Exception {
        File out = new File(home, "child.out");
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Duser.home=" + home, driver.getName());
        // stderr joins stdout in the file, so stack traces show in the returned output.
        pb.redirectErrorStream(true);
        // A file rather than a pipe, so a full pipe cannot stall the child.
        pb.redirectOutput(out);
        Process child = pb.start();
        boolean ended = child.waitFor(90, TimeUnit.SECONDS);
        // Kills a child that overran; a child that already exited is not affected.
        child.destroyForcibly();
        String output = Files.readString(out.toPath());
        // exitValue is read only when the child has ended, where it cannot throw.
        if (!ended || child.exitValue() != 0) throw new AssertionError("program did not end well:\n" + output);
        return output;
    }

    /**
     * In a child JVM: answers the no-licence-key message and waits for the login dialog, both shown
     * modally by main. Each is taken only once main waits in it: a dialog shown off the event thread
     * and hidden between its showing and its wait leaves that thread waiting for good (the login
     * dialog shows itself on the event thread, and main waits in its setVisible).
     */
    public static ServerSelectionDialog loginDialog(Thread main) throws Exception {
        await("login dialog", () -> {
            JOptionPane warning = optionPane();
            // Only answered once main waits in it; setValue(0) picks the first option.
            if (warning != null && waitsInDialog(main)) warning.setValue(0);
            return window(ServerSelectionDialog.class) != null && waitsInDialog(main);
        });
        return window(ServerSelectionDialog.class);
    }

    private static boolean waitsInDialog(Thread t) {
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals("java.awt.WaitDispatchSupport") || e.getClassName().equals(ServerSelectionDialog.class.getName())) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T> T window(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing()) return (T) w;
        return null;
    }

    /** In a child JVM: waits for a showing window of that type in which the thread waits (a modal dialog shown by main), and returns it. */
    public static <T> T waitedIn(Thread t, Class<T> type) throws Exception {
        await(type.getSimpleName() + " waited in", () -> window(type) != null && waitsInDialog(t));
        return window(type);
    }

    public interface Driving { void run(Thread main) throws Exception; }

    /** In a child JVM: starts the program (Pyro_Manager.main) with the driver on a second thread, which quits when the driver ends. */
    public static void startProgram(Driving driver) {
        // The program runs on this thread; the driver gets it to inspect its stack.
        Thread main = Thread.currentThread();
        Thread t = new Thread(() -> {
            try {
                driver.run(main);
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
            // Exits with 0 even when the driver failed; the printed trace and missing output lines
            // make the test fail instead.
            System.exit(0);
        });
        // A daemon thread does not by itself keep the JVM running.
        t.setDaemon(true);
        t.start();
        // Blocks in the program's modal dialogs while the driver answers them.
        Pyro_Manager.main(new String[0]);
    }
}
