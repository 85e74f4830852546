/*
 * Static entry points open, delete and list stores through one shared RecordStoreProvider. init
 * must set that provider up from an activity before any of them is called. The instance record
 * methods in this class return -1 or null or do nothing. getName returns the provider's store
 * name, whichever instance asks.
 */
package unnamed;

import android.app.Activity;

import com.ea.android.eadroid.core.RecordStoreProvider;

public class RecordStore {
	
	/**
	 * Opens a <code>RecordStore</code>
	 * @param name database name
	 * @param createIfNecessary create request
	 * @return the <code>RecordStore</code>
	 */
	public static RecordStore open(String name, boolean createIfNecessary) throws RecordStoreException {
		return store.openRecordStore(name, createIfNecessary);
	}
	
	public static void init(Activity activity) {
    	// Calling init again replaces the provider for all later static calls.
    	store = new RecordStoreProvider(activity);
	}
	
	public static void delete(String name) throws RecordStoreException {
		store.deleteRecordStore(name);
	}
	
	public static String[] listNames() {
		return store.listRecordStores();
	}

	public int getRecord(int recordId, byte[] buffer, int offset)
			throws RecordStoreFullException, RecordStoreNotOpenException {
		return -1;
	}

	public int addRecord(byte[] data, int offset, int numBytes)
			throws RecordStoreException {
		return -1;
	}

	public RecordEnumerator enumerate(Condition filter, IntSupplier comparator, boolean keepUpdated) throws
			RecordStoreNotOpenException {
		return null;
	}

	public void deleteRecord(int recordId) throws RecordStoreException {
	}

	public void setRecord(int recordId, byte[] newData, int offset,
			int numBytes) throws RecordStoreException {
	}

	public void addListener(RecordListener listener) {
	}

	public int getRecordSize(int recordId)
			throws RecordStoreFullException, RecordStoreNotOpenException {
		return -1;
	}

	public void close() throws RecordStoreNotOpenException {
	}

	public String getName() throws RecordStoreNotOpenException {
      return RecordStoreProvider.getStoreName();
	}

	public byte[] readRecord(int recordId) throws RecordStoreFullException,
			RecordStoreNotOpenException {
		return null;
	}
	public int getNumRecords() throws RecordStoreNotOpenException {
		return -1;
	}

	public int getVersion() throws RecordStoreNotOpenException {
		return -1;
	}

	/**
	 * Static, so every store in the process shares one provider; it is null until init runs.
	 */
	private static RecordStoreProvider store;
}
