package se.quamedex.pyromgr.client.equipment.ui;

import javax.swing.DefaultListModel;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.ui.PMAbstractList;

/**
 * <code>RackTypeList</code> lists the rack types of one category.
 */
public class RackTypeList extends PMAbstractList {

    private ServerConnectionInterface mConnection;

    /**
     * Constructor
     *
     * @param connection The server connection
     */
    public RackTypeList(ServerConnectionInterface connection) {
        super();

        mConnection = connection;
        setModel(new Model());
    }

    /**
     * Returns null when nothing is selected; the cast holds because the model only receives rack
     * types from showCategory.
     */
    public RackType getSelectedType() {
        return (RackType) getSelectedValue();
    }

    /**
     * Fills the list with the rack types of the given category.
     *
     * @param category The category to show
     * @return The number of listed rack types
     */
    public int showCategory(int category) {
        // The count is read once; the items are then fetched one by one by index from the
        // equipment handler.
        final int num = mConnection.getEquipmentHandler().getRackTypeCount(category);
        final Model mod = (Model) getModel();
        mod.clear();

        for (int i = 0; i < num; i++) {
            mod.addElement(mConnection.getEquipmentHandler().getRackTypeAt(category, i));
        }

        // Selects the first type, or clears the selection when the category is empty.
        setSelectedIndex(0);
        return mod.getSize();
    }

    private class Model extends DefaultListModel {
    }
}
