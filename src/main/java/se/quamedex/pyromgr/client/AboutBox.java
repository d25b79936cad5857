package se.quamedex.pyromgr.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.SpringLayoutHelper;

public class AboutBox extends JDialog
{
	protected JLabel[] aboutLabel;
	protected static final int LABELCOUNT = 6;

	public AboutBox()
	{
		addWindowListener(new SymWindow());
		ResourceBundle strings = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		setTitle(strings.getString("aboutTitle"));
		SpringLayout layout = new SpringLayout();
		getContentPane().setLayout( layout );
		//
		//	Create label array
		aboutLabel = new JLabel[LABELCOUNT];
		//
		//	Build label contents
		aboutLabel[0] = new JLabel(" ");
		// Both fonts derive from a fresh label's default font, so they keep its family and change
		// only style and size.
		Font bigFont = aboutLabel[0].getFont().deriveFont(Font.BOLD, 14f);
		Font smallFont = aboutLabel[0].getFont().deriveFont( Font.PLAIN, 10f);

		aboutLabel[1] = new JLabel( strings.getString("titleMainWindow") + " " + strings.getString("appVersion"));
		aboutLabel[1].setFont( bigFont );
		aboutLabel[2] = new JLabel( strings.getString("buildDate") + " : " + "17 Oct 2005" + " - " + "00:28:03");
		aboutLabel[2].setFont( smallFont );
		aboutLabel[3] = new JLabel("JRE " + System.getProperty("java.version"));
		aboutLabel[3].setFont( smallFont );
		aboutLabel[4] = new JLabel( strings.getString("copyright") );
		aboutLabel[4].setFont( smallFont );
		// Labels 0 and 5 hold a single space and act as blank padding rows above and below the
		// text.
		aboutLabel[5] = new JLabel(" ");
		//
		//	Align central
		Component[] is;
		is = new Component[LABELCOUNT];
		JPanel contentPane = (JPanel)getContentPane();
		for (int i = 0 ; i < LABELCOUNT ; i++)
		{
			aboutLabel[i].setHorizontalAlignment(SwingConstants.CENTER);
			is[i] = (Component)aboutLabel[i];
			contentPane.add( aboutLabel[i]);
		}
		//
		//	Make same width
		SpringLayoutHelper.makeSameWidth(layout, is, LABELCOUNT);
		//
		//	distribute vertically
		SpringLayout.Constraints lastCons = null;
		SpringLayout.Constraints cons;
		// Each label's top is bound to the previous label's bottom plus the vertical spacing
		// spring; the first label starts at the border spring.
		Spring prevSouth = SpringLayoutHelper.VERTBORDERSPRING;
		for ( int i = 0 ; i < LABELCOUNT ; i++)
		{
			cons = layout.getConstraints(aboutLabel[i]);
			//
			//	Set x
			cons.setX( SpringLayoutHelper.HORZBORDERSPRING );
			//
			//	Set y
			cons.setY( prevSouth );
			prevSouth = Spring.sum( SpringLayoutHelper.VERTSPACESPRING, cons.getConstraint( SpringLayout.SOUTH));
			//
			//	retain for resize
			lastCons = cons;
		}
		//
		//	Resize
		layout.getConstraints(contentPane).setConstraint( SpringLayout.EAST, Spring.sum( SpringLayoutHelper.HORZBORDERSPRING, lastCons.getConstraint(SpringLayout.EAST)));
		// Since all labels share one width, the last label's east edge stands for every label, and
		// the pane ends one border spring past the last label's east and south edges.
		layout.getConstraints(contentPane).setConstraint( SpringLayout.SOUTH, Spring.sum( SpringLayoutHelper.VERTBORDERSPRING  , lastCons.getConstraint(SpringLayout.SOUTH)));
		//
		//	Pack and set bounds
		pack();
		Dimension dim = getSize();
		int width = (int)dim.getWidth();
		int height = (int)dim.getHeight();
		dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The dialog is centered horizontally and placed a third of the way down; for a 1280x800
		// screen and a 400x200 dialog this gives x = (1280-400)/2 = 440 and y = (800-200)/3 = 200.
		setLocation( (int)((dim.getWidth() - width) / 2.0d), (int)(( dim.getHeight() - height) / 3.0d));
		setModal(true);
		setResizable( false );
	}

	class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			// The dialog is hidden, not disposed, so its labels and layout stay built for the next
			// showing.
			setVisible(false);
		}
	}


}
