/*
 * Wraps one dragged object for AWT data transfer, offering a single local object-reference flavor.
 * getTransferData returns the wrapper itself, so the receiver reads the public data field.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

class DragInfo implements Transferable {
    public static final DataFlavor[] DATAFLAVORS = new DataFlavor[1];
    public Object data;

    static {
        try {
            // If the flavor cannot be built the error is printed and the slot stays null.
            DATAFLAVORS[0] = new DataFlavor("application/x-java-jvm-local-objectref");  
        }
        catch (Exception e) {
            System.err.println("Exception in DragInfo static init:"); 
            System.err.println("\t" + e.getMessage());
            e.printStackTrace();
        }
    }

    public DragInfo(Object r) {
        data = r;
    }

    public Object getTransferData(DataFlavor flavor) {
        return this;
    } 
    public DataFlavor[] getTransferDataFlavors() { 
        return DATAFLAVORS;
    } 
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Every flavor is reported as supported, whatever the argument.
        return true;
    }
}
