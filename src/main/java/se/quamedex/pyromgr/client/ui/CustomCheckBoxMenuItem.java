package se.quamedex.pyromgr.client.ui;

import java.awt.Component;

import javax.swing.JCheckBoxMenuItem;

/**
 * CustomCheckBoxMenuItem
 *
 * @see BaseAction
 */
public class CustomCheckBoxMenuItem extends JCheckBoxMenuItem
{
    public CustomCheckBoxMenuItem(BaseAction action, boolean isSelected)
    {
        super(action);
        setState(isSelected);
    }

    /**
     * Refreshes the action's enabled state and this item's check state before returning the component
     */
    public Component getComponent()
    {
        // The action must be a BaseAction; any other Action causes a ClassCastException here.
        BaseAction action = (BaseAction) getAction();
        assert action != null;
        if (action != null)
        {
            action.updateEnabledState();
            setState(action.getState());
        }

        return super.getComponent();
    }
}
