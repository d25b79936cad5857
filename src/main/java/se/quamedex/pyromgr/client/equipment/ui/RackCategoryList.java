/*
 * Shows a fixed set of rack categories, each a numeric key with a localized label, and passes the
 * selected key to a linked RackTypeList. Its own list model keeps the entries in label order.
 * Selection changes arrive through valueChanged, which calls showCategory on the type list
 * whenever one is set. The constructor selects the first sorted entry, so the type list is filled
 * as soon as both are wired.
 */
package se.quamedex.pyromgr.client.equipment.ui;

import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractList;

/**
 * <code>RackCategoryList</code> lists the rack categories and shows the
 * selected category in a <code>RackTypeList</code>.
 */
public class RackCategoryList extends PMAbstractList implements ListSelectionListener {

    /**
     * May be null, in which case valueChanged does nothing; setTypeList can attach the list later.
     */
    private RackTypeList mTypeList;

    /**
     * Constructor
     */
    public RackCategoryList( RackTypeList typeList ) {
        super();

        final Model model = new Model();
        setTypeList(typeList);

        // Labels follow the user's locale, so the sorted order of the entries, and with it the
        // category selected first, can differ between locales.
        final ResourceBundle strings = ResourceBundle.getBundle("EquipmentStrings", Preferences.getUserLocale());

        model.addElement(new CategoryItem(1, strings.getString("racks")));
        model.addElement(new CategoryItem(2, strings.getString("arcs")));
        model.addElement(new CategoryItem(3, strings.getString("candleRacks")));
        model.addElement(new CategoryItem(0, strings.getString("zinkBatteries")));
        model.addElement(new CategoryItem(4, strings.getString("stageRacks")));

        setModel(model);

        // The listener is registered before the first selection so that setSelectedIndex(0)
        // reaches valueChanged and fills the type list.
        addListSelectionListener(this);
        setSelectedIndex(0);
    }

    public void setTypeList(RackTypeList typeList) {
        mTypeList = typeList;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Events sent while the selection is still adjusting are skipped; only the settled
        // selection is passed on.
        if (e.getValueIsAdjusting()) {
            return;
        }
        e.getFirstIndex();

        final CategoryItem item = (CategoryItem) getSelectedValue();
        if (item != null && mTypeList != null) {
            mTypeList.showCategory(item.category);
        }
    }

    /**
     * A category key together with its display text.
     */
    private class CategoryItem {

        /**
         * Key passed to RackTypeList.showCategory; the label is used only for display and sorting.
         */
        public int category;

        public String str;


        private CategoryItem(int category, String str) {
            this.category = category;
            this.str = str;
        }

        /**
         * The list renders elements through toString, and the model sorts by it as well.
         */
        public String toString() {
            return str;
        }
    }

    /**
     * List model that keeps its elements sorted by their display text.
     */
    private class Model extends DefaultListModel {

        /**
         * Adds the element and then reorders the list by display text.
         *
         * @param o The element to add
         */
        public void addElement(Object o) {
            super.addElement(o);

            // For each index i, later elements are compared with element i, and the last one that
            // sorts before it is swapped in. Starting from a sorted list, this carries the
            // appended element to its place. For example, [a, c, d] plus b becomes [a, c, d, b],
            // then [a, b, d, c], then [a, b, c, d]. A single element needs no pass.
            final int num = getSize();
            if (num > 1) {
                firstElement();
                int num2 = num - 1;
                int num3 = num;
                int i;
                int j;
                for (i = 0; i < num2; i++) {
                    Object o2 = getElementAt(i);
                    int k = i;
                    for (j = i + 1; j < num3; j++) {
                        final Object o5 = getElementAt(j);
                        // String.compareTo orders by character code rather than locale collation,
                        // so upper-case labels sort before lower-case ones.
                        if (o5.toString().compareTo(o2.toString()) < 0) {
                            k = j;
                        }
                    }
                    if (k != i) {
                        o2 = set(k, getElementAt(i));
                        setElementAt(o2, i);
                    }
                }
            }
        }
    }
}
