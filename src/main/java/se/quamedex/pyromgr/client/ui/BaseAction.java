package se.quamedex.pyromgr.client.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * BaseAction: Extends AbstractAction to add some basic functionality needed in pretty much every action
 */
public class BaseAction extends AbstractAction
{

    public BaseAction(String arg0)
    {
        super(arg0);
    }

    public BaseAction(String arg0, Icon arg1)
    {
        super(arg0, arg1);
    }

    public BaseAction(String name, KeyStroke accelerator)
    {
        super(name);
        // Stores the keystroke so menu items built from this action show and use it as
        // accelerator.
        putValue(ACCELERATOR_KEY, accelerator);
    }

    public void actionPerformed(ActionEvent arg0)
    {
        System.out.println(getValue(NAME));
    }

    /**
     * getState: Must be overridden for CustomCheckBoxMenuItem's state to properly represent the underlying checkable
     * state
     * 
     * @return boolean
     */
    public boolean getState()
    {
        // Default reports checked; check-box items copy this into their state each time they are
        // refreshed.
        return true;
    }

    /**
     * updateEnabledState: Called before a menu item is rendered to refresh this action's enabled state
     */
    public void updateEnabledState()
    {
        // Re-applies the current value, which fires a property change only if isEnabled is
        // overridden to compute a new one.
        setEnabled(isEnabled());
    }
}
