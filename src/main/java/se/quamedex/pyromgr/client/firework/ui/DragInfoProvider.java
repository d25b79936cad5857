package se.quamedex.pyromgr.client.firework.ui;

import java.awt.datatransfer.DataFlavor;

//
//	Supplies the transfer data for a DragInfo.
//

public interface DragInfoProvider
{
	/**
	 * Returns the transfer data of the given flavor for the given drag.
	 */
	public Object getTransferDataForDataFlavorFromDragInfo(DataFlavor df, DragInfo dragInfo);
}
