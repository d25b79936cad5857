/*
 * A test program: main opens a 300x300 frame whose content pane holds one MonthCalendar filling
 * the center area.
 */
package se.quamedex.util.ui.monthcal;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
* Description: Testprogram för MonthControl.
*/
public class MonthViewer extends JFrame
{

    public MonthViewer()
    {
        super ("MonthControl Viewer Application 1.0");

        getContentPane().setLayout (new BorderLayout());
        getContentPane().add(new MonthCalendar(), BorderLayout.CENTER);
        setSize(300,300);
        setVisible(true);
    }

    public static void main(String[] args)
    {
        // The constructor makes the frame visible itself, so no reference to it needs to be kept.
        new MonthViewer();
    }
}
