/*
 * Menu item built from a BaseAction that can re-apply that action's properties on request.
 */
package se.quamedex.pyromgr.client.ui;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class CustomMenuItem extends JMenuItem {

    public CustomMenuItem(BaseAction action) {
        super(action);
    }

    /**
     * Uses getAction(), so an action set after construction is the one reapplied.
     */
    public void updateFromBaseAction() {
        Action action = getAction();

        // Re-read the properties from the action
        configurePropertiesFromAction(action);
    }
}
