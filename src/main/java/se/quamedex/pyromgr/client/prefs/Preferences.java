/*
 * Holds the client's settings in static fields and edits them through one tabbed dialog. load()
 * reads them from the java.util.prefs user node of the Pyro_Manager class's package and makes the
 * stored locale the JVM default; the static getters serve them to the client; save() writes them
 * back. The dialog, built once by getInstance(), refreshes its two panels whenever it is shown. On
 * OK it copies their values into the static fields, which persist only when save() next runs.
 * load() must run before the dialog is built, because the dialog looks up its strings with the
 * stored locale.
 */
package se.quamedex.pyromgr.client.prefs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

public final class Preferences extends JDialog
{
	protected Preferences()
	{
		super();
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		String request = "prefsTitle";
		setTitle(bundle.getString(request));
		init(bundle);
		setSize(WIDTH, HEIGHT);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is centred horizontally and placed a third of the way down the screen: on a
		// 1920x1080 screen, x = (1920-480)/2 = 720 and y = (1080-360)/3 = 240.
		setLocation((int)((d.getWidth() - (double)WIDTH) / 2), (int)((d.getHeight() - (double)HEIGHT) / 3));
		setResizable(false);
	}
	
	/**
	 * The dialog is created on the first call and reused afterwards, so its panels are built only
	 * once, with the locale current at that time.
	 */
	public static Preferences getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new Preferences();
		}
		return sInstance;
	}
	
	private class OKAction extends BaseAction
	{
		private OKAction(String label)
		{
			super(label);
		}
		
		/**
		 * Both panels are saved into the static settings before the dialog hides. Hiding does not
		 * reset the panels, so they keep the values as entered.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			mAppearancePanel.save();
			mNetworkPanel.save();
			setVisible(false);
		}		
	}	

	private class CancelAction extends BaseAction
	{
		private CancelAction(String label)
		{
			super(label);
		}
		
		/**
		 * The dialog hides without saving. The edits are lost because the next show resets both
		 * panels from the stored values.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			setVisible(false);
		}		
	}	

	public void setLastServer(String server)
	{
		sLastServer = server;
	}
	
	public void setHomeDirectory(String path)
	{
		sHomeDirPath = path;
	}
	
	void setUpdateAutoCheck(boolean on)
	{
		sUpdateAutoCheck = on;
	}
		
	void setUserLocale(Locale locale)
	{
		sLocale = locale;
	}
	
	public void setLookAndFeel(String className)
	{
		sLAFClassName = className;
	}
	
	/**
	 * Both panels are refreshed on showing, and only when the dialog goes from hidden to visible.
	 */
	public void setVisible(boolean b)
	{
		if (b && !isVisible())
		{
			mAppearancePanel.reset();
			mNetworkPanel.reset();
		}
		super.setVisible(b);
	}
		
	public static String getLastServer()
	{
		return sLastServer;
	}
	
	public static String getHomeDirectory()
	{
		return sHomeDirPath;
	}
	
	public static String getLookAndFeel()
	{
		if (sLAFClassName == null)
		{	// if we don't know better the LAF is set to system default
			// The fallback is stored, so later calls and save() see the same class name.
			sLAFClassName = UIManager.getSystemLookAndFeelClassName();
		}
		return sLAFClassName;
	}
	
	public static boolean getUpdateAutoCheck()
	{
		return sUpdateAutoCheck;
	}
	
	public static Locale getUserLocale()
	{
		return sLocale;
	}
	
	public static void load()
	{
		java.util.prefs.Preferences prefs = null;
		try {
			// The class is loaded by name to get the package whose user node holds the settings. A
			// failure is rethrown as an unchecked exception.
			Class clazz = Class.forName("se.quamedex.pyromgr.client.Pyro_Manager");
			prefs = java.util.prefs.Preferences.userNodeForPackage(clazz);
		}
		catch (ClassNotFoundException e) { throw new RuntimeException(e); }
		sLastServer = prefs.get("lastserver", null);
		sHomeDirPath = prefs.get("homedir", null);
		sLAFClassName = prefs.get("lookandfeel", UIManager.getSystemLookAndFeelClassName());
		Locale def = Locale.getDefault();
		String lang_lang = prefs.get("langlang", def.getLanguage());
		String lang_country = prefs.get("langcountry", def.getCountry());
		// An empty country gives a language-only locale: "sv" with "" gives sv, while "sv" with
		// "SE" gives sv_SE.
		if (lang_country != null && lang_country.length() > 0)
			sLocale = new Locale(lang_lang, lang_country);
		else
			sLocale = new Locale(lang_lang);
		// As the JVM default, the locale then governs later locale-sensitive lookups and
		// formatting.
		Locale.setDefault(sLocale);
		// Automatic update checking is on when nothing has been stored.
		sUpdateAutoCheck = prefs.getBoolean("autoupdatecheck", true);

		mIsLoaded = true;
	}
	
	public static void save()
	{
		java.util.prefs.Preferences prefs = null;
		try {
			Class clazz = Class.forName("se.quamedex.pyromgr.client.Pyro_Manager");
			prefs = java.util.prefs.Preferences.userNodeForPackage(clazz);
		}
		catch (ClassNotFoundException e) { throw new RuntimeException(e); }
		// Last server and home directory are written only when set, so a value stored earlier is
		// kept rather than removed.
		if (sLastServer != null)
			prefs.put("lastserver", sLastServer);
		if (sHomeDirPath != null)
			prefs.put("homedir", sHomeDirPath);
		// These writes rely on load() having set the look and feel and the locale.
		prefs.put("lookandfeel", sLAFClassName);				
		prefs.put("langlang", sLocale.getLanguage());
		prefs.put("langcountry", sLocale.getCountry());
		prefs.putBoolean("autoupdatecheck", sUpdateAutoCheck);
	}
	
	private void init(ResourceBundle bundle)
	{
		getContentPane().setLayout(new BorderLayout());
		mAppearancePanel = new AppearancePanel(this);
		mNetworkPanel = new NetworkPanel(this);
		mTabPane = new JTabbedPane();
		
		mTabPane.add(bundle.getString("appearance"), mAppearancePanel);
		mTabPane.add(bundle.getString("network"), mNetworkPanel);
		mTabPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(6, 6, 6, 6),
				mTabPane.getBorder()));
		getContentPane().add(mTabPane, BorderLayout.CENTER);
		
		SpringLayout layout = new SpringLayout();
		JPanel bottpanel = new JPanel(layout);
		mBtnSave = new JButton(new OKAction(StringConstants.OK));
		mBtnCancel = new JButton(new CancelAction(StringConstants.CANCEL));
		bottpanel.add(mBtnSave);
		bottpanel.add(mBtnCancel);
		// button order follows the platform convention
		Component[] buttons = 
			new Component[] {
				(Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnSave), 
					(Pyro_Manager.isRunningOnOSX ? mBtnSave : mBtnCancel) };
		// On OS X Cancel comes first, elsewhere Save. buttons[1] is pinned to the panel's right
		// edge and buttons[0] just to its left.
		SpringLayoutHelper.makeSameWidth(layout, buttons, 2);
		layout.putConstraint(SpringLayout.EAST, buttons[1], SpringLayoutHelper.HORZBORDERSPRINGNEG,
				SpringLayout.EAST, bottpanel);
		layout.putConstraint(SpringLayout.EAST, buttons[0], SpringLayoutHelper.HORZSPACESPRINGNEG,
				SpringLayout.WEST, buttons[1]);
		// Setting the panel's south edge to the button height plus a border gives the bottom panel
		// its height under BorderLayout.
		SpringLayout.Constraints cons = layout.getConstraints(bottpanel);
		cons.setConstraint(SpringLayout.SOUTH, Spring.sum(
			layout.getConstraints(mBtnCancel).getHeight(),
			SpringLayoutHelper.VERTBORDERSPRING));
		getContentPane().add(bottpanel, BorderLayout.SOUTH);
	}
	
	private AppearancePanel			mAppearancePanel;
	private NetworkPanel			mNetworkPanel;
	private JTabbedPane				mTabPane;
	private static Preferences		sInstance;
	private static boolean			mIsLoaded = false;
	private static String                    sLastServer;
	private static String                    sHomeDirPath;
	private static String                    sLAFClassName;
	private static Locale					sLocale;
	private static boolean                   sUpdateAutoCheck;
	protected JButton				        	mBtnSave;
	protected JButton					        mBtnCancel;
	/**
	 * Fixed dialog size in pixels, used both by setSize and by the placement arithmetic.
	 */
	protected static final int             WIDTH = 480;
	protected final static int             HEIGHT = 360;
}
