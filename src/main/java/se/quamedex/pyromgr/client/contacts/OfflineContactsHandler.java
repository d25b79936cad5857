package se.quamedex.pyromgr.client.contacts;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * <p>Title: OfflineContactsHandler.java</p>
 * <p>Description: Adjusts ContactsHandler for offline use</p>
 */

public class OfflineContactsHandler extends ContactsHandler {

	public OfflineContactsHandler(ServerConnectionInterface conn) {
		super(conn);
	}

	/**
	 * <p>Loads all contacts from the "CTIT" files in the given directory.
	 * When called on the event dispatch thread, loading is done on a
	 * separate thread.</p>
	 */

	public boolean initFrom(File path) {
		// Off the event dispatch thread the files are read here; on it, the same method is run
		// again on a new thread so the UI is not blocked.
		if (!SwingUtilities.isEventDispatchThread()) {
			File[] f = path.listFiles();
			// listFiles returns null for a missing or unreadable directory; this counts as no
			// files, and the handler is still marked initialized.
			int fsize = (f != null ? f.length : 0);

			try {
				XMLReader reader = XMLReaderFactory.createXMLReader();
				ServerConnectionInterface conn = getConnection();

				for (int i = 0; i < fsize; i++) {
					if (f[i].getName().startsWith("CTIT")) {
						XMLContactsHandler.loadContact(f[i], conn, reader);
					}
				}

				setIsInitialized(true);
			}
			catch (SAXException se) {
				// A parser setup failure is rethrown unchecked; on the background thread it only
				// ends that thread.
				throw new RuntimeException(se);
			}
		}
		else {
			new Thread(new Runnable() {
				public void run() {
					initFrom(path);
				}
			}).start();
		}

		// Always true, even when loading was only started and has not finished.
		return true;
	}

	/**
	 * <p>This method is unsupported in this implementation.</p>
	 */

	public void getNoCESDataIDList(int nameOnly, String pattern, ContactIDListRequestor req) {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>Compiles the list of supplier keys from the contacts in memory
	 * on a separate thread and hands it to the requestor.</p>
	 */

	public void getSupplierIDList(int autoKey, String pattern, ContactIDListRequestor req) {
		final int threadAutoKey = autoKey;
		final String threadPattern = pattern;
		final ContactIDListRequestor requestor = req;

		new Thread(new Runnable() {
			public void run() {
				// The scan runs until getContactAt returns null, so contacts added meanwhile are
				// included and the list may grow past its first capacity.
				ArrayList tempList = new ArrayList(getNumContacts());
				ContactInterface ci = getContactAt(0);
				int idx = 1;

				while (ci != null) {
					if (ci.isSupplier()) {
						tempList.add(ci);
					}

					ci = getContactAt(idx++);
				}

				int numKeys = tempList.size();
				IntBuffer idList = IntBuffer.allocate(numKeys);

				if (numKeys > 0) {
					for (int i = 0; i < numKeys; i++) {
						idList.put(((ContactInterface) tempList.get(i)).getKey());
					}

					// flip sets the limit to the number of keys written; with no suppliers an
					// empty buffer is passed on as is.
					idList.flip();
				}

				// The requestor is called on this worker thread, not the event dispatch thread.
				requestor.setIDList(threadAutoKey, idList);
			}
		}).start();
	}

	/**
	 * <p>This method is unsupported in this implementation.</p>
	 */

	public void getEmployeeIDList(int autoKey, String pattern, ContactIDListRequestor req) {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>This method is unsupported in this implementation.</p>
	 */

	public void getCustomerIDList(int autoKey, String pattern, ContactIDListRequestor req) {
		throw new UnsupportedOperationException();
	}

	/**
	 * <p>This method is unsupported in this implementation.</p>
	 */

	public void getContactIDList(int autoKey, String pattern, int limit, ContactIDListRequestor req) {
		throw new UnsupportedOperationException();
	}

}
