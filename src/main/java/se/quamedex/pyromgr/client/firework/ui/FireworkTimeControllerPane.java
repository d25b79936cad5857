package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class extends {@link JPanel JPanel} to act as a holder for the user interface of a
 * {@link se.quamedex.pyromgr.client.firework.FireworkTimeController FireworkTimeController}
 * by placing it at the top of the pane.  It's purpose is to provide handling to switching between
 * what position controller to display.
 * 
 */
public class FireworkTimeControllerPane extends JPanel
	{
	/** The current {@link Component Component} used to control the time */
	private Component mComponent = null;

	/**
	 * Creates this with no controller component.
	 */
	public FireworkTimeControllerPane()
		{ this(null); }

	/**
	 * Creates this with that specified controller component.
	 */
	public FireworkTimeControllerPane(JComponent component)
		{
		super();

		setLayout(new BorderLayout());

		// Add the controller component
		addToLayout(component);
		}

	/**
	 * Sets the new controller component, replacing any previously set.
	 * 
	 * @param component the new user interface component to use
	 */
	public void setControllerComponent(Component component)
		{ addToLayout(component); }

	/**
	 * Sets the new controller component, replacing any previously set.
	 * 
	 * @param component the new user interface component to use
	 */
	public void setControllerComponent(JComponent component)
		{ addToLayout(component); }

	/**
	 * Adds the new component to the layout.
	 * 
	 * @param component the new component
	 */
	private void addToLayout(Component component)
		{
		// Hide any previous
		if (mComponent != null)
			mComponent.setVisible(false);
		// The previous component is only hidden, never removed, so each component swapped in stays
		// in the panel.
		mComponent = component;
		if (mComponent != null)
			if (!mComponent.isVisible())
				mComponent.setVisible(true);

		// Add new
		if (component != null)
			add(component, BorderLayout.NORTH);
		}
	}
