/*
 * Extends the main application class for macOS: it marks the app as running there and links the
 * system application menu's About, Preferences and Quit items to the inherited about, preferences
 * and quit methods. If the Apple extension classes are missing at runtime, the
 * NoClassDefFoundError is caught and the app runs without these links.
 */
package se.quamedex.pyromgr.client;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class Pyro_ManagerOSX extends Pyro_Manager
{
	private Application fApplication;

	public Pyro_ManagerOSX()
	{
		super();
		isRunningOnOSX = true;
		//
		//	Set logic for app class
		try
		{
			Application application = new Application();
			application.setEnabledPreferencesMenu( true );
			// Opening the application does nothing; open-file and print-file events are only
			// logged to standard output.
			application.addApplicationListener( new ApplicationAdapter()
			{
				 public void handleAbout(ApplicationEvent ev)
				 {
					 about(ev);
				 }

				 public void handleOpenApplication(ApplicationEvent ev)
				 {
				 }
				 public void handleOpenFile(ApplicationEvent ev)
				 {
					 System.out.println("handleOpenFile");
				 }
				 public void handlePreferences(ApplicationEvent ev)
				 {
					 preferences(ev);
				 }
				 public void handlePrintFile(ApplicationEvent ev)
				 {
					 System.out.println("handlePrintFile");
				 }
				 public void handleQuit(ApplicationEvent ev)
				 {
					 quit(ev);
				 }
			 });
		}
		catch (NoClassDefFoundError e)
		{
		}

	}

	public void about( ApplicationEvent ev)
	{
		// Marking the event handled keeps the system from showing its default About panel
		// alongside the app's own.
		ev.setHandled(true);
		about();
	}

	public void preferences( ApplicationEvent ev)
	{
		preferences();
	}

	public void quit( ApplicationEvent ev)
	{
		quit();
	}
}
