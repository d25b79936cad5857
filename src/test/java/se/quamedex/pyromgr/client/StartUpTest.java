package se.quamedex.pyromgr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import se.quamedex.pyromgr.client.ui.StringConstants;
import standin.server.Server;

/**
 * The program's start (Pyro_Manager.main) up to the login dialog, in a child JVM under Xvfb, because
 * Cancel ends the program with System.exit. The child also runs the server stand-in, which announces
 * itself through ZeroConf, so the login dialog has to list it.
 */
public class StartUpTest
{
	@Test
	public void startOpensLoginDialogListingAnnouncedServerAndCancelQuits() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		Process xvfb = null;
		String display = System.getenv("DISPLAY");
		if (display == null || display.isEmpty())
		{
			xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp").start();
			display = ":" + new java.io.BufferedReader(new java.io.InputStreamReader(xvfb.getInputStream())).readLine().trim();
		}
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			"-Duser.home=" + home, "-Djava.awt.headless=false", Driver.class.getName());
		pb.environment().put("DISPLAY", display);
		pb.redirectErrorStream(true);
		File out = new File(home, "child.out");
		pb.redirectOutput(out);
		Process child = pb.start();
		try
		{
			boolean ended = child.waitFor(90, TimeUnit.SECONDS);
			String output = Files.readString(out.toPath(), StandardCharsets.UTF_8);
			assertTrue("program did not end:\n" + output, ended);
			assertEquals(output, 0, child.exitValue());
			assertTrue(output, output.contains("STARTUP login ServerSelectionDialogZC owner=Pyro_Manager qt=true zc=true"));
			assertTrue(output, output.contains("STARTUP listed Stand-in Server"));
			assertTrue(new File(home, "Pyro Manager").isDirectory());
		}
		finally
		{
			child.destroyForcibly();
			if (xvfb != null)
				xvfb.destroyForcibly();
			try (Stream<Path> files = Files.walk(home.toPath()))
			{
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** Runs in the child JVM: starts the server stand-in and the program, then answers its dialogs. */
	public static class Driver
	{
		public static void main(String[] args) throws Exception
		{
			Server server = new Server(0, new File("stubs/server-data.txt"));
			server.start();
			server.announce();
			Thread main = Thread.currentThread();
			Thread watcher = new Thread(() -> watch(server.port(), main));
			watcher.setDaemon(true);
			watcher.start();
			Pyro_Manager.main(new String[0]);
			System.out.println("STARTUP main returned without quitting");
			System.exit(3);
		}

		private static void watch(int port, Thread main)
		{
			long deadline = System.currentTimeMillis() + 60000;
			boolean seen = false;
			while (System.currentTimeMillis() < deadline)
			{
				for (Window w : Window.getWindows())
				{
					if (!w.isShowing())
						continue;
					if (w instanceof ServerSelectionDialog)
					{
						ServerSelectionDialog dialog = (ServerSelectionDialog) w;
						if (!seen)
						{
							seen = true;
							Window owner = dialog.getOwner();
							System.out.println("STARTUP login " + dialog.getClass().getSimpleName() + " owner=" + owner.getClass().getSimpleName()
								+ " qt=" + Pyro_Manager.isQuickTimeEnabled + " zc=" + Pyro_Manager.isRendezvousEnabled
								+ " title=" + dialog.getTitle() + " main=" + ((java.awt.Frame) owner).getTitle());
						}
						JComboBox<?> servers = find(dialog, JComboBox.class, null);
						for (int i = 0; servers != null && i < servers.getItemCount(); i++)
						{
							ServerSelectionServer s = (ServerSelectionServer) servers.getItemAt(i);
							if (s != null && s.port() == port && ConnectionJobsTest.Driver.waitsInDialog(main))
							{
								System.out.println("STARTUP listed " + s.name() + " " + s.uid() + " " + s.addr() + ":" + s.port());
								JButton cancel = find(dialog, JButton.class, StringConstants.CANCEL);
								SwingUtilities.invokeLater(cancel::doClick);
								deadline = System.currentTimeMillis() + 20000;
							}
						}
					}
					// main shows the message modally; closed before main waits in it, it leaves main waiting for good
					else if (w instanceof JDialog && find((JDialog) w, JOptionPane.class, null) != null
						&& ConnectionJobsTest.Driver.waitsInDialog(main))
					{
						System.out.println("STARTUP message " + ((JDialog) w).getTitle());
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
			System.out.println("STARTUP timed out");
			System.exit(2);
		}

		private static <T extends Component> T find(Container c, Class<T> type, String text)
		{
			for (Component child : c.getComponents())
			{
				if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText())))
					return type.cast(child);
				if (child instanceof Container)
				{
					T found = find((Container) child, type, text);
					if (found != null)
						return found;
				}
			}
			return null;
		}
	}
}
