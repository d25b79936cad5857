/*
 * Swing panel that lets the user pick a look and feel and a language for the Preferences dialog.
 * The constructor fills both combo boxes and lays them out once. reset() then selects the entries
 * that match the stored settings, and save() writes the selected entries back through the
 * Preferences setters. Each combo holds small wrapper objects: toString() gives the visible text,
 * while the wrapped class name or Locale is what gets stored.
 */
package se.quamedex.pyromgr.client.prefs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

import se.quamedex.util.SpringLayoutHelper;

public class AppearancePanel extends JPanel 
{
	private JComboBox             mLAFCombo;
	private JComboBox             mLangCombo;
	private JLabel                mLAFLabel;
	private JLabel                mLangLabel;	
	private Preferences				mPrefs;
	/**
	 * These are shared by every panel instance and filled once, by the renderer's first call, from
	 * its own label colour and font.
	 */
	private static Color           sDisabledColor;
	private static Color           sEnabledColor;
	private static Font				sDisabledFont;
	private static Font				sEnabledFont;
	
	public AppearancePanel(Preferences prefs)
	{
		super();
		mPrefs = prefs;
		init();
	}
	
	/**
	 * Look-and-feel entries match on the exact class name. If no entry matches, the combo keeps
	 * its current selection.
	 */
	public void reset()
	{
		String laf = Preferences.getLookAndFeel();
		int laf_count = mLAFCombo.getItemCount();
		for (int i = 0; i < laf_count; ++i)
		{
			LAF cur_laf = (LAF)mLAFCombo.getItemAt(i);
			if (cur_laf.getClassName().compareTo(laf) == 0)
			{
				mLAFCombo.setSelectedIndex(i);
				break;
			}
		}
		Locale locale = Preferences.getUserLocale();
		int lang_count = mLangCombo.getItemCount();
		for (int i = 0; i < lang_count; ++i)
		{
			Locale cur_locale = ((LocaleWrapper)mLangCombo.getItemAt(i)).getLocale();
			// Only the three-letter language code is compared, so the country is ignored: a stored
			// sv_SE and a plain sv both select the Swedish entry.
			if (locale.getISO3Language().compareTo(cur_locale.getISO3Language()) == 0)
			{
				mLangCombo.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * This only updates the in-memory static settings. Nothing reaches the backing store until the
	 * static Preferences.save() runs.
	 */
	public void save()
	{
		LocaleWrapper locale = (LocaleWrapper)mLangCombo.getSelectedItem();
		mPrefs.setUserLocale(locale.getLocale());
		LAF laf = (LAF)mLAFCombo.getSelectedItem();
		mPrefs.setLookAndFeel(laf.getClassName());
	}
	
	private void init()
	{
		String request = "prefsLAFLabel";
		// The bundle is looked up with the stored user locale, so Preferences.load() must have set
		// that locale before this panel is built.
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		mLAFLabel = new JLabel(new StringBuffer(bundle.getString(request)).append(" :").toString());
		mLAFCombo = new JComboBox();
		UIManager.LookAndFeelInfo[] lnfs = UIManager.getInstalledLookAndFeels();
		if (lnfs != null && lnfs.length > 0)
		{
			for (int i = 0; i < lnfs.length; ++i)
			{
				mLAFCombo.addItem(new LAF(lnfs[i].getClassName(), lnfs[i].getName()));
			}
		}
		// Quaqua is only offered when WinLAF is not available
		try {
			// Class.forName only probes whether the class can be loaded. Any failure falls through
			// to the second candidate, and if that also fails nothing extra is added.
			String winlaf = "net.java.plaf.windows.WindowsLookAndFeel";
			Class.forName(winlaf);
			mLAFCombo.addItem(new LAF(winlaf, "WinLAF 0.5.1"));
		}
		catch (Exception e) {
			try {
				String quaquaLaf = "ch.randelshofer.quaqua.QuaquaLookAndFeel";
				Class.forName(quaquaLaf);
				mLAFCombo.addItem(new LAF(quaquaLaf, "Quaqua 3.3.1"));
			}
			catch (Exception e1) { /* programmer can safely ignore this */ }
		}
		// An empty list leaves the combo disabled rather than offering nothing to pick.
		mLAFCombo.setEnabled(mLAFCombo.getItemCount() > 0);
		request = "prefsLangLabel";
		mLangLabel = new JLabel(new StringBuffer(bundle.getString(request)).append(" :").toString());
		mLangCombo = new JComboBox();
		mLangCombo.addItem(new LocaleWrapper(Locale.US));
		mLangCombo.addItem(new LocaleWrapper(new Locale("sv", "SE")));		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		add(mLAFCombo);
		add(mLAFLabel);
		add(mLangCombo);
		add(mLangLabel);
		Component[] labels = new Component[] { mLAFLabel, mLangLabel };
		SpringLayoutHelper.makeSameWidth(layout, labels, 2);
		Component[] combos = new Component[] { mLAFCombo, mLangCombo };
		SpringLayoutHelper.makeSameWidth(layout, combos, 2);
		// The language row is placed first, inset from the top-left by three border springs, even
		// though the look-and-feel components were added earlier.
		SpringLayout.Constraints cons = layout.getConstraints(mLangLabel);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 3));
		cons.setY(SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTBORDERSPRING, 3));
		Component[] horz = new Component[] { mLangLabel, mLangCombo };
		Rectangle stop = SpringLayoutHelper.layoutHorizontally(layout, horz, 2, true);
		cons = layout.getConstraints(mLAFLabel);
		cons.setX(SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZBORDERSPRING, 3));
		// The bottom edge of the returned rectangle, taken as a constant spring, puts the
		// look-and-feel row below the language row, with three vertical spacing units between
		// them.
		cons.setY(Spring.sum(
				SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING, 3), 
				Spring.constant((int)stop.getMaxY())));
		horz = new Component[] { mLAFLabel, mLAFCombo };
		SpringLayoutHelper.layoutHorizontally(layout, horz, 2, true);
	}

	/**
	 * Pairs the look-and-feel class name, which is what gets stored, with the display name that
	 * the combo shows through toString().
	 */
	private class LAF
	{
		private LAF(String className, String name)
		{
			mClassName = className;
			mName = name;
		}
		public String getClassName()
		{
			return mClassName;
		}
		public String getName()
		{
			return mName;
		}
		public String toString()
		{
			return getName();
		}
		
		private String mClassName;
		private String mName;
		
	}
	
	private class LocaleWrapper
	{
		private LocaleWrapper(Locale locale)
		{
			mLocale = locale;
			// The language name is given in its own language and then capitalised: Swedish yields
			// "svenska", which becomes "Svenska".
			mLanguage = mLocale.getDisplayLanguage(mLocale);
			mLanguage = new StringBuffer().append(mLanguage.toUpperCase().charAt(0)).append(mLanguage.substring(1)).toString();
		}
		private Locale getLocale()
		{
			return mLocale;
		}

		public String toString()
		{
			return mLanguage;
		}
		
		private Locale mLocale;
		private String mLanguage;
	}
	
	/**
	 * Even rows (0, 2, ...) get the brighter colour and italic font; odd rows get the original
	 * colour and font.
	 */
	private class LangRenderer extends JLabel implements ListCellRenderer
	{
		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (sDisabledColor == null)
			{
				sEnabledColor = getForeground();
				sDisabledColor = sEnabledColor.brighter();
				sEnabledFont = getFont();
				sDisabledFont = sEnabledFont.deriveFont(Font.ITALIC);
			}
			setText(value.toString());
			setForeground(((index % 2) == 0) ? sDisabledColor : sEnabledColor);
			setFont(((index % 2) == 0) ? sDisabledFont : sEnabledFont);
			return this;
		}
		
	}

}
