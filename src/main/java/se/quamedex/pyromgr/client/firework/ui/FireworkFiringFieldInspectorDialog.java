/*
 * Single always-on-top property inspector dialog, created eagerly in a static field behind a
 * private constructor and reached through getInstance. On macOS it drops native decoration in
 * favor of a frame-style root pane with Quaqua palette client properties. inspect returns false
 * for any object.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import se.quamedex.util.HostInfo;

public class FireworkFiringFieldInspectorDialog extends JDialog
{
	private final static FireworkFiringFieldInspectorDialog mInspector = new FireworkFiringFieldInspectorDialog();

	private FireworkFiringFieldInspectorDialog()
	{
		setTitle("Property Inspector");
		setAlwaysOnTop(true);
		if (HostInfo.isRunningOnOSX)
		{
			setUndecorated(true);
			getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
			getRootPane().setFont(new Font("Lucida Grande", Font.PLAIN, 11));
			getRootPane().putClientProperty("Quaqua.RootPane.isVertical", Boolean.TRUE);
			getRootPane().putClientProperty("Quaqua.RootPane.isPalette", Boolean.TRUE);
		}
		setBounds(0, 0, 200, 300);
	}
	public static FireworkFiringFieldInspectorDialog getInstance()
	{
		return mInspector;
	}
	public static boolean inspect(Object obj)
	{
		return false;
	}
}
