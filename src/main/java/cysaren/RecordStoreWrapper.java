package cysaren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A record store of keyed records: each record starts with its key as a UTF string (the layout
 * DataWriter.writeString gives). Errors are swallowed; a store that cannot be opened acts empty.
 */
final class RecordStoreWrapper {

	private RecordStore store;

	private RecordStoreWrapper(RecordStore store) {
		this.store = store;
	}

	static boolean storeExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Opens the store, creating it if needed; never returns null. */
	static RecordStoreWrapper open(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
		return new RecordStoreWrapper(rs);
	}

	static void delete(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** The id of the record whose leading UTF string is key, or -1. */
	private int find(String key) {
		if (store == null) {
			return -1;
		}
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] data = store.getRecord(id);
				if (data != null && data.length >= 2) {
					try {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
						if (key.equals(in.readUTF())) {
							return id;
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (re != null) {
				re.destroy();
			}
		}
		return -1;
	}

	/** Deletes every record stored under key. */
	void clearRecord(String key) {
		int id;
		while ((id = find(key)) >= 0) {
			try {
				store.deleteRecord(id);
			} catch (Exception e) {
				return;
			}
		}
	}

	/** Stores data (which begins with key) under key, replacing an earlier record. */
	void save(String key, byte[] data) {
		if (store == null || data == null) {
			return;
		}
		try {
			int id = find(key);
			if (id >= 0) {
				store.setRecord(id, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		}
	}

	/** The whole record stored under key, or null. */
	byte[] load(String key) {
		int id = find(key);
		if (id < 0) {
			return null;
		}
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			return null;
		}
	}

	void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			store = null;
		}
	}
}
