/*
 * Shows a combo box whose only item is the current Date. Each cell is drawn by a renderer that
 * returns a newly built MonthCalendar component instead of text. The box always reports itself as
 * not editable.
 */
package se.quamedex.util.ui.monthcal;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MonthCalendarComboBox extends JComboBox 
{

    public MonthCalendarComboBox() 
    {
        setRenderer(new Renderer());
        // Only the width is fixed, at 125. The height keeps whatever the default preferred size
        // gives.
        setPreferredSize(new Dimension(125, 
            getPreferredSize().height));
        // The single item is the Date at construction time, and nothing here ever updates it.
        addItem(new Date());
    }

    public boolean isEditable()
    {
        return false;
    }

    class Renderer implements ListCellRenderer 
    {

        protected Renderer() 
        {
            
        }

        public Component getListCellRendererComponent(JList list,
                           Object value, int index,
                           boolean isSelected, boolean cellHasFocus) 
        {
            // A new MonthCalendar is created on every render call. The value, index, selection and
            // focus arguments are all ignored, so every cell looks the same.
            MonthCalendar monthControl = new MonthCalendar();
            monthControl.setMinimumSize(new Dimension (200, 200));
            return monthControl;
        }

    }

}
