/*
 * JList base with striped rows, per-row popup menus and tooltips that appear only for text too
 * wide for the cell. The constructor installs a CellRenderer kept in this class's own field, which
 * getCellRenderer returns, and registers the list as its own mouse listener. Mouse events that are
 * popup triggers over a row show the menu from getPopupMenu(index). getToolTipText(MouseEvent)
 * maps the pointer to a row index, asks the overridable getToolTipText(int) for text, then drops
 * it if it fits. Subclasses supply tooltip text and, if needed, per-row menus.
 */
package se.quamedex.pyromgr.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

/**
 * PMAbstractList: A base list class designed for easy readability, with striped rows.
 */

public class PMAbstractList extends JList implements MouseListener
{

    /**
     * Fill for odd-indexed rows; even rows keep the list's own background.
     */
    protected static final Color COLORLISTSTRIPES = new Color(230, 230, 250); // lavender

    private ListCellRenderer mCellRenderer;

    /**
     * Reused on every tooltip query, so no Point is allocated per mouse move.
     */
    private Point mToolTipPoint = new Point(0, 0);

    private JPopupMenu mPopupMenu = null;

    public PMAbstractList()
    {
        setupBasicProperties();
        // The renderer lives in this field, and getCellRenderer returns it, which is what the
        // list's UI paints with.
        mCellRenderer = new CellRenderer(SwingConstants.LEFT);
        addMouseListener(this);
    }

    public void setModel(ListModel model)
    {
        super.setModel(model);
    }

    public ListCellRenderer getCellRenderer()
    {
        return mCellRenderer;
    }

    public void setCellRenderer(ListCellRenderer renderer)
    {
        // Stores the renderer only in the field; JList's own setter and its property change are
        // not invoked.
        mCellRenderer = renderer;
    }

    public JPopupMenu getPopupMenu(int index)
    {
        // The index is ignored here, so every row gets the same menu unless a subclass overrides
        // this per row.
        return mPopupMenu;
    }

    public void setPopupMenu(JPopupMenu menu)
    {
        // Meant to be set once: a second call trips the assert when assertions are enabled, and
        // otherwise replaces the menu.
        assert mPopupMenu == null;
        mPopupMenu = menu;
    }

    /**
     * getToolTipText
     * 
     * 
     * @returns String: List text if current text is not narrower than the fixed cell width, else null
     * 
     */
    public String getToolTipText(MouseEvent event)
    {
        mToolTipPoint.setLocation(event.getX(), event.getY());
        // locationToIndex returns -1 only for an empty list. Points below the last row map to the
        // nearest row.
        int index = locationToIndex(mToolTipPoint);
        if (index == -1)
        {
            return null;
        }

        String tip = getToolTipText(index);
        if (tip != null)
        {
            FontMetrics fm = getFontMetrics(getFont());
            int sw = fm.stringWidth(tip);
            // Text that fits is suppressed. With a fixed cell width of 120, a 90-pixel string
            // gives no tooltip, while a 150-pixel one does.
            if (sw < getFixedCellWidth())
            {
                tip = null;
            }
            else if (tip.compareTo("") == 0)
            {
                // An empty string reaches this check only when its zero width is not below the
                // fixed cell width, and it is dropped too.
                tip = null;
            }
        }
        return tip;
    }

    /**
     * getToolTipText: Virtual function that can be overridden to do tool tip at a cell index
     * 
     * @param int index: Index of entry in list
     * @returns String: Tool tip text applicable for cell at index
     * 
     */
    protected String getToolTipText(int index)
    {
        // The default of null means no tooltips at all.
        return null;
    }

    // *****************************************************************************

    private void maybeShowPopup(MouseEvent event)
    {
        // Checked on press, release and click because platforms differ in which of these reports
        // isPopupTrigger.
        if (event.isPopupTrigger())
        {
            Point p = event.getPoint();
            int index = locationToIndex(p);
            // -1 when there is no entry at the point
            if (index >= 0)
            {
                JPopupMenu pop = getPopupMenu(index);
                if (pop != null)
                {
                    pop.show(this, event.getX(), event.getY());
                }
            }
        }
    }

    public void mouseClicked(MouseEvent event)
    {
        maybeShowPopup(event);
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mousePressed(MouseEvent event)
    {
        maybeShowPopup(event);
    }

    public void mouseReleased(MouseEvent event)
    {
        maybeShowPopup(event);
    }

    // *****************************************************************************
    private void setupBasicProperties()
    {
        setSelectionBackground(SystemColor.textHighlight);
        setSelectionForeground(SystemColor.textHighlightText);
    }

    // *****************************************************************************
    // *****************************************************************************

    protected class IconRenderer extends CellRenderer
    {
        public IconRenderer(Icon cellicon)
        {
            // Centres a fixed icon; the text is still set from each value.
            super(SwingConstants.CENTER, cellicon);
        }
    }

    // *****************************************************************************
    // *****************************************************************************

    public class CellRenderer extends JLabel implements ListCellRenderer
    {

        public CellRenderer(int alignment)
        {
            this(alignment, null);
        }

        public CellRenderer(int alignment, Icon cellicon)
        {
            setHorizontalAlignment(alignment);
            setIcon(cellicon);
        }

        // *************************************************************************

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            Color bg;
            // Rows 0, 2 and 4 get the list background, and rows 1, 3 and 5 get lavender. Selection
            // colours override both.
            if (index % 2 == 0) // assuming that the first row index == 0
            {
                bg = list.getBackground();
            }
            else
            {
                bg = COLORLISTSTRIPES;
            }
            if (!isSelected)
            {
                setBackground(bg);
                setForeground(list.getForeground());
            }
            else
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }

            // A null value renders as empty text.
            setText((value != null) ? value.toString() : "");

            return this;
        }

        public boolean isOpaque()
        {
            // Reported opaque so the stripe colour is actually filled; a plain JLabel does not
            // paint its background.
            return true;
        }

        // *************************************************************************

        // Overridden as no-ops for rendering performance
        public void repaint(long tm, int x, int y, int width, int height)
        {
        }

        // *************************************************************************

        public void repaint(Rectangle r)
        {
        }

        // *************************************************************************

        public void revalidate()
        {
        }

        // *************************************************************************

        public void validate()
        {
        }

    }

}
