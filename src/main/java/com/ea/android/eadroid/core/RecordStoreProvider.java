/*
 * Record stores live in an "rms" subdirectory, one file each, named by the URL-encoded store name
 * plus ".rms". The provider keeps an open FileRecordStore per name, so every open of that name
 * shares one object until its count falls to zero. After that, the next open reads the file again.
 * Each add, set or delete rewrites the whole file through a temporary file. Provider methods lock
 * the provider, store methods lock the store, and close takes both locks.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import unnamed.InvalidRecordException;
import unnamed.RecordStore;
import unnamed.RecordStoreException;
import unnamed.RecordStoreFullException;
import unnamed.RecordStoreNotOpenException;

/**
 * Record stores kept as files under the application's files directory ("rms", one file a store).
 * A store that is already open is handed out again and counts its opens; the last close closes
 * it. Every change is written to the file at once.
 */
public final class RecordStoreProvider {

	/**
	 * Static, so it is shared by every provider; each successful open sets it, a re-open of a
	 * store already open included.
	 */
	private static String storeName;

	private final File directory;

	/**
	 * Maps each store name to its FileRecordStore, from the first open until the close that brings
	 * its count to zero.
	 */
	private final Map openStores = new HashMap();

	public RecordStoreProvider(Activity activity) {
		directory = new File(activity.getFilesDir(), "rms");
	}

	/**
	 * Name of the store opened last.
	 */
	public static String getStoreName() {
		return storeName;
	}

	/**
	 * A missing store is created if asked for, else InvalidRecordException (not found).
	 */
	public synchronized RecordStore openRecordStore(String name, boolean createIfNecessary)
			throws RecordStoreException {
		FileRecordStore store = (FileRecordStore) openStores.get(name);
		if (store == null) {
			File file = fileOf(name);
			// Checked before anything is made, so a refused open leaves neither a file nor a map
			// entry.
			if (!file.exists() && !createIfNecessary)
				throw new InvalidRecordException(name);
			store = new FileRecordStore(this, name, file);
			// A new store is written at once, with nextId 1 and no records, so listRecordStores
			// shows it before any record is added.
			if (file.exists())
				store.load();
			else
				store.save();
			openStores.put(name, store);
		}
		store.openCount++;
		storeName = name;
		return store;
	}

	/**
	 * An open store cannot be deleted; a missing one gives InvalidRecordException.
	 */
	public synchronized void deleteRecordStore(String name) throws RecordStoreException {
		// Deletion is refused until every open of the store has been closed.
		if (openStores.containsKey(name))
			throw new RecordStoreException("Record store is open: " + name);
		File file = fileOf(name);
		if (!file.exists())
			throw new InvalidRecordException(name);
		if (!file.delete())
			throw new RecordStoreException("Cannot delete record store: " + name);
	}

	/**
	 * Null when there is no store, as in MIDP.
	 */
	public synchronized String[] listRecordStores() {
		String[] files = directory.list();
		ArrayList names = new ArrayList();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".rms")) {
					// Cuts the four characters of ".rms" and decodes the rest: "my+save.rms" gives
					// "my save". A leftover "x.rms.tmp" does not end in ".rms" and is skipped.
					names.add(decode(files[i].substring(0, files[i].length() - 4)));
				}
			}
		}
		return names.isEmpty() ? null : (String[]) names.toArray(new String[names.size()]);
	}

	synchronized void closed(FileRecordStore store) {
		openStores.remove(store.name);
	}

	private File fileOf(String name) {
		// Encoding turns path separators into text, so "a/b" becomes "a%2Fb.rms" inside the
		// directory.
		return new File(directory, encode(name) + ".rms");
	}

	private static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The Java platform always supports UTF-8, so this branch is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String name) {
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A store in one file: the next record id, then each record's id, length and bytes. Record
	 * ids start at 1 and are not reused. A wrong record id gives RecordStoreFullException, the
	 * invalid-id error of these stores.
	 */
	static final class FileRecordStore extends RecordStore {

		private final RecordStoreProvider provider;
		final String name;
		private final File file;
		/**
		 * Keys are Integer ids; the TreeMap makes save write the records in ascending id order.
		 */
		private final TreeMap records = new TreeMap();
		private int nextId = 1;
		int openCount;

		FileRecordStore(RecordStoreProvider provider, String name, File file) {
			this.provider = provider;
			this.name = name;
			this.file = file;
		}

		void load() throws RecordStoreException {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					// nextId comes from the file and is not taken as the largest id, so ids of
					// deleted records stay unused after a reload.
					nextId = in.readInt();
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						int id = in.readInt();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						records.put(Integer.valueOf(id), data);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new RecordStoreException("Cannot read record store " + name + ": " + e);
			}
		}

		void save() throws RecordStoreException {
			try {
				// Creates the "rms" directory on the first save.
				file.getParentFile().mkdirs();
				// The ".rms" file is replaced only after the whole new content is written; if
				// writing throws, the previous file is left as it was.
				File temp = new File(file.getPath() + ".tmp");
				DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
				try {
					out.writeInt(nextId);
					out.writeInt(records.size());
					for (Iterator it = records.entrySet().iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry) it.next();
						byte[] data = (byte[]) entry.getValue();
						out.writeInt(((Integer) entry.getKey()).intValue());
						out.writeInt(data.length);
						out.write(data);
					}
				} finally {
					out.close();
				}
				if (!temp.renameTo(file))
					throw new IOException("rename failed");
			} catch (IOException e) {
				throw new RecordStoreException("Cannot write record store " + name + ": " + e);
			}
		}

		private void checkOpen() throws RecordStoreNotOpenException {
			if (openCount <= 0)
				throw new RecordStoreNotOpenException();
		}

		/**
		 * Used by set and delete only for its exception, before they change anything.
		 */
		private byte[] record(int recordId) throws RecordStoreFullException {
			byte[] data = (byte[]) records.get(Integer.valueOf(recordId));
			if (data == null)
				throw new RecordStoreFullException();
			return data;
		}

		/**
		 * The stored array is separate from the caller's. With numBytes 0 the arraycopy is
		 * skipped, so data is never read.
		 */
		private static byte[] copy(byte[] data, int offset, int numBytes) {
			byte[] copy = new byte[numBytes];
			if (numBytes > 0)
				System.arraycopy(data, offset, copy, 0, numBytes);
			return copy;
		}

		@Override
		public synchronized int addRecord(byte[] data, int offset, int numBytes)
				throws RecordStoreException {
			checkOpen();
			// If save throws, the record and the advanced id stay in memory, and the next save
			// that succeeds writes them.
			int id = nextId++;
			records.put(Integer.valueOf(id), copy(data, offset, numBytes));
			save();
			return id;
		}

		@Override
		public synchronized void setRecord(int recordId, byte[] newData, int offset, int numBytes)
				throws RecordStoreException {
			checkOpen();
			record(recordId);
			records.put(Integer.valueOf(recordId), copy(newData, offset, numBytes));
			save();
		}

		@Override
		public synchronized void deleteRecord(int recordId) throws RecordStoreException {
			checkOpen();
			record(recordId);
			records.remove(Integer.valueOf(recordId));
			save();
		}

		/**
		 * A copy of the record, or null for a record without data.
		 */
		@Override
		public synchronized byte[] readRecord(int recordId)
				throws RecordStoreFullException, RecordStoreNotOpenException {
			checkOpen();
			byte[] data = record(recordId);
			// addRecord(data, 0, 0) stores an empty array, so a later readRecord of that id
			// returns null.
			return data.length == 0 ? null : copy(data, 0, data.length);
		}

		@Override
		public synchronized void close() throws RecordStoreNotOpenException {
			// openRecordStore raises openCount under the provider lock. Holding that lock here
			// keeps the decrement and the map removal in step with any open of the same name.
			synchronized (provider) {
				checkOpen();
				if (--openCount == 0)
					provider.closed(this);
			}
		}
	}
}
