/*
 * Menu that, each time it becomes selected, first refreshes its items from their actions. For
 * CustomMenuItem entries it calls updateFromBaseAction. For CustomCheckBoxMenuItem entries it
 * calls getComponent, whose override refreshes enabled and check state. Other items are left
 * alone.
 */
package se.quamedex.pyromgr.client.ui;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CustomMenu extends JMenu
{
    public CustomMenu()
    {
        super();
    }

    public CustomMenu(String s)
    {
        super(s);
    }

    public CustomMenu(String s, boolean b)
    {
        super(s, b);
    }

    public CustomMenu(Action a)
    {
        super(a);
    }

    /**
     * @see javax.swing.JMenu#setSelected(boolean)
     */
    public void setSelected(boolean aflag)
    {
        // When selected, update all menu items as to their appropriate enabled states and get() their current states
        if (aflag)
        {
            // Separators make getItem return null and are skipped. Refreshing before
            // super.setSelected lets the menu open showing current states, and deselection does no
            // refresh.
            int count = getItemCount();
            for (int i = 0; i < count; i++)
            {
                JMenuItem item = getItem(i);
                if (item != null)
                {
                    if (item instanceof CustomMenuItem)
                    {
                        ((CustomMenuItem) item).updateFromBaseAction();
                    }
                    else if (item instanceof CustomCheckBoxMenuItem)
                    {
                        ((CustomCheckBoxMenuItem) item).getComponent();
                    }
                }
            }
        }
        super.setSelected(aflag);
    }

}
