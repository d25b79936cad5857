/*
 * Popup menu that brings its CustomMenuItem and CustomCheckBoxMenuItem children up to date from
 * their actions when it joins the menu selection. It also logs each setSelected call to standard
 * output before delegating.
 */
package se.quamedex.pyromgr.client.ui;

import java.awt.Component;

import javax.swing.JPopupMenu;

public class CustomPopupMenu extends JPopupMenu
{

    /**
     * @see javax.swing.JPopupMenu#JPopupMenu()
     */
    public CustomPopupMenu()
    {
        super();
    }

    public CustomPopupMenu(String arg0)
    {
        super(arg0);
    }

    /**
     * This ensures that popup menu items get updated before you are able to walk over them
     * 
     */
    public void menuSelectionChanged(boolean selected)
    {
        if (selected)
        {
            // Walks every child component, so separators and other kinds pass both type checks
            // untouched.
            int count = getComponentCount();
            for (int i = 0; i < count; i++)
            {
                Component component = getComponent(i);
                if (component != null)
                {
                    if (component instanceof CustomMenuItem)
                    {
                        ((CustomMenuItem) component).updateFromBaseAction();
                    }
                    else if (component instanceof CustomCheckBoxMenuItem)
                    {
                        ((CustomCheckBoxMenuItem) component).getComponent();
                    }
                }
            }
        }
        // The refresh runs before super, so items show current states by the time the popup holds
        // the selection.
        super.menuSelectionChanged(selected);
    }

    public void setSelected(Component comp)
    {
        System.out.println("CustomPopupMenu: setSelected(" + comp + ")");
        super.setSelected(comp);
    }

}
