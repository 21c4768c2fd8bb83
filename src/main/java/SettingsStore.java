import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * String keys and values kept in memory and written together as the one record of a record store,
 * which is opened for each read and write
 */
public class SettingsStore {

	// MicroEmulator closes a record store at the first close, however often it was opened
	private static final Object lock = new Object();

	private String name;

	/**
	 * Hashtable rejects a null key or value in put. save writes entries in no fixed order.
	 */
	private Hashtable entries = new Hashtable();

	public SettingsStore(String name) {

		this.name = name;
		try {
			// Opening with create true makes an empty store when none exists.
			refresh(true);
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}

	}

	public String get(String key) {

		return (String) entries.get(key);

	}

	public void put(String key, String value) {

		entries.put(key, value);

	}

	public int count() {

		return entries.size();

	}

	// reads the stored entries, dropping the ones in memory first when clear is true
	public void refresh(boolean clear) throws RecordStoreException {

		// Without clear, stored values replace in-memory ones with the same key. Keys held only in
		// memory are kept.
		if (clear) {
			entries.clear();
		}
		synchronized (lock) {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The entries live in record 1, the record save adds first to an empty store.
				if (store.getNumRecords() != 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					for (int i = in.readInt(); i > 0; i--) {
						entries.put(in.readUTF(), in.readUTF());
					}
				}
			} catch (IOException e) {
				throw new RecordStoreException(e.toString());
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public boolean save() throws RecordStoreException {

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout is a 4-byte count, then a UTF key and a UTF value per entry. Example:
			// {"status": "on"} takes 4 + 8 + 4 = 16 bytes.
			out.writeInt(entries.size());
			for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF(get(key));
			}
			byte[] data = bytes.toByteArray();
			synchronized (lock) {
				RecordStore store = RecordStore.openRecordStore(name, true);
				try {
					if (store.getNumRecords() == 0) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(1, data, 0, data.length);
					}
				} finally {
					store.closeRecordStore();
				}
			}
			return true;
		} catch (RecordStoreFullException e) {
			// When the store is full, the entries stay in memory, unsaved.
			return false;
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}

	}

	public void clear() throws RecordStoreException {

		// Writes an empty map with count 0 rather than removing the record.
		entries.clear();
		save();

	}

}
