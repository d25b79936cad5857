/*
 * Transferable that carries a drag-and-drop payload: an arbitrary data object and an optional file
 * list, with the actual transfer data produced by the DragInfoProvider given at construction. It
 * advertises two flavors, a JVM-local object reference and the standard file-list flavor.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

//
//	A DragInfo object is a Transferable object which is passed as the
//	information portion of a drag and drop.
//

class DragInfo implements Transferable
{
	public Object			data;
	public List <File>		fileList;
	private DragInfoProvider	provider;

	public static final DataFlavor[] DATAFLAVORS = {null, null};
	static
	{
		try
		{
			// If creating this flavor throws, the catch below only prints the error, and this
			// array slot stays null.
			DATAFLAVORS[0] = new DataFlavor("application/x-java-jvm-local-objectref");
			DATAFLAVORS[1] = DataFlavor.javaFileListFlavor;
		}
		catch (Exception e)
		{
			System.err.println("Exception in DragInfo static init:");
			System.err.println("\t" + e.getMessage());
			e.printStackTrace();
		}
	}

	public DragInfo(DragInfoProvider p, Object data)
	{
		this.data = data;
		this.fileList = null;
		this.provider = p;
	}

	//	Transferable Interface Methods
	public Object getTransferData(DataFlavor df)
	{
		// Passes itself so the provider can read data or fileList for the requested flavor.
		return provider.getTransferDataForDataFlavorFromDragInfo(df, this);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return DATAFLAVORS;
	}

	public boolean isDataFlavorSupported(DataFlavor df)
	{
		System.out.println("DragInfo.isDataFlavorSupported(" + df.getHumanPresentableName() + ")");
		return true;
	}

}
