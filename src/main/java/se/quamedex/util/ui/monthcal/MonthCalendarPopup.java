/*
 * Holds one MonthCalendar, sized 200x200, in the center of a BorderLayout inside a popup menu. The
 * painting and child-lookup overrides print a trace line to standard output and then delegate to
 * JPopupMenu. paintComponent also paints the calendar directly with the popup's Graphics.
 */
package se.quamedex.util.ui.monthcal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPopupMenu;

/**
* Description: Pop-up window som kommer upp i MonthCalendarComboBox.<br>
*/
public class MonthCalendarPopup extends JPopupMenu 
{
    private MonthCalendar mMonthCalendar = new MonthCalendar();

    public MonthCalendarPopup() 
    {
        mMonthCalendar.setMinimumSize(new Dimension(200,200));
        // The popup is fixed to the same 200x200 that the calendar asks for as its minimum size.
        setPopupSize(200, 200);
        setLayout(new BorderLayout());
        add(mMonthCalendar, BorderLayout.CENTER);
    }

    public void paintComponent(Graphics g)
    {
        System.out.println("MonthCalendarPopup.paintComponent()");
        super.paintComponent(g);
        // This draws the calendar straight onto the popup's Graphics, in addition to the normal
        // paint pass over the popup's children.
        mMonthCalendar.paintComponent(g);
    }

    public Component getComponent(int index)
    {
        System.out.println("MonthCalendarPopup.getComponent(" + index + ")!");
        Component c = super.getComponent(index);
        if (c != null)
        {
            // Prints the class name and the toString of the child that is about to be returned.
            System.out.println("Returns: " + c.getClass().getName() + " (" + c + ")");
        }
        return c;
    }

    public int getComponentCount()
    {
        System.out.println("MonthCalendarPopup.getComponentCount!");
        return super.getComponentCount();
    }

}
