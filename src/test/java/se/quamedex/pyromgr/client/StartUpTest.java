package se.quamedex.pyromgr.client;

import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.Test;

import se.quamedex.pyromgr.client.ui.StringConstants;
import standin.server.Server;

/**
 * The program's start (Pyro_Manager.main) up to the login dialog, in a child JVM, because Cancel ends
 * the program with System.exit. The child also runs the server stand-in, which announces itself through
 * ZeroConf, so the login dialog has to list it.
 */
public class StartUpTest
{
	@Test
	public void startOpensLoginDialogListingAnnouncedServerAndCancelQuits() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		String output = runChild(Driver.class, home);
		// Only the start of the line is checked; the titles follow it in the output.
		assertTrue(output, output.contains("STARTUP login ServerSelectionDialogZC owner=Pyro_Manager qt=true zc=true"));
		assertTrue(output, output.contains("STARTUP listed Stand-in Server"));
		// The program's start creates its home folder in the child's user.home.
		assertTrue(new File(home, "Pyro Manager").isDirectory());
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
			Thread watcher = new Thread(() -> {
				try
				{
					watch(server.port(), main);
					// If Cancel does not quit in time, the exit code 2 below makes runChild fail.
					Thread.sleep(20000); // Cancel quits before this
				}
				catch (Throwable e)
				{
					e.printStackTrace(System.out);
				}
				System.out.println("STARTUP timed out");
				System.exit(2);
			});
			watcher.setDaemon(true);
			watcher.start();
			// Reached only if the program did not quit; exit code 3 then fails runChild.
			Pyro_Manager.main(new String[0]);
			System.out.println("STARTUP main returned without quitting");
			System.exit(3);
		}

		private static void watch(int port, Thread main) throws Exception
		{
			ServerSelectionDialog dialog = loginDialog(main);
			Frame owner = (Frame) dialog.getOwner();
			System.out.println("STARTUP login " + dialog.getClass().getSimpleName() + " owner=" + owner.getClass().getSimpleName()
				+ " qt=" + Pyro_Manager.isQuickTimeEnabled + " zc=" + Pyro_Manager.isRendezvousEnabled
				+ " title=" + dialog.getTitle() + " main=" + owner.getTitle());
			JComboBox<?> servers = get(dialog, "mSelServerCB");
			await("announced server", () -> ConnectionJobsTest.Driver.item(servers, port) != null);
			ServerSelectionServer s = (ServerSelectionServer) ConnectionJobsTest.Driver.item(servers, port);
			System.out.println("STARTUP listed " + s.name() + " " + s.uid() + " " + s.addr() + ":" + s.port());
			// Clicked later: Cancel quits from inside the modal dialog, so waiting for the click
			// would never return.
			later(() -> click(dialog, StringConstants.CANCEL));
		}
	}
}
