/*
 * Radio-button menu item tied to a BaseAction. Each getComponent call refreshes the action's
 * enabled state but, unlike the check-box item, leaves the selection unchanged.
 */
package se.quamedex.pyromgr.client.ui;

import java.awt.Component;

import javax.swing.JRadioButtonMenuItem;

public class CustomRadioButtonMenuItem extends JRadioButtonMenuItem
{
    public CustomRadioButtonMenuItem(BaseAction action, boolean isSelected)
    {
        super(action);
        setSelected(isSelected);
    }

    /**
     * Refreshes the action's enabled state before returning the component
     */
    public Component getComponent()
    {
        // The cast relies on the action being a BaseAction, as the constructor requires.
        BaseAction action = (BaseAction) getAction();
        assert action != null;
        if (action != null)
        {
            action.updateEnabledState();
        }
        return super.getComponent();
    }

}
