/*
 * Each public method takes the shared lock, opens the record store, works on it and closes it in a
 * finally block, so no call leaves the store open. Positions become record ids through recordId,
 * which enumerates the store using this object as the comparator and, when activeOnly is set, as
 * the filter. Both of those decode every record they look at with read. When the store is full,
 * addRecord and setRecord return -1 instead of throwing.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * AutoMsgRecords in one record store. Positions start at 1 and follow the records' time, earliest
 * first; with activeOnly only active records are counted. The record store is opened for each
 * call, so every MessageStore of the same name sees the others' changes.
 */
public class MessageStore implements RecordFilter, RecordComparator {

	// MicroEmulator closes a record store at the first close, however often it was opened
	private static final Object lock = new Object();

	private String name;

	/**
	 * Passed to every open. When false, a store that does not exist makes the open fail instead of
	 * creating it.
	 */
	private boolean create;

	public MessageStore(String name) {

		this(name, true);

	}

	public MessageStore(String name, boolean create) {

		this.name = name;
		this.create = create;
		try {
			synchronized (lock) {
				// Opens and closes once, so with create the store exists from construction on.
				// Without create, a missing store makes the constructor throw a RuntimeException.
				open().closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}

	}

	public int getRecordCount(boolean activeOnly) throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				// Only the number of records matters here, so no comparator is given. With
				// activeOnly, each record is still decoded by matches to apply the filter.
				RecordEnumeration records = store.enumerateRecords(activeOnly ? this : null, null, false);
				int count = records.numRecords();
				records.destroy();
				return count;
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public byte[] getRecord(int position, boolean activeOnly) throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				// Position 1 is the earliest record among those counted, which is all records or
				// only the active ones.
				return store.getRecord(recordId(store, position, activeOnly));
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public int addRecord(byte[] data) throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				// The returned value is the record id the store assigns, not a position.
				return store.addRecord(data, 0, data.length);
			} catch (RecordStoreFullException e) {
				return -1;
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public int setRecord(int position, byte[] data) throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				// Positions here always count every record, active or not, unlike getRecord and
				// deleteRecord, which can count only active ones.
				int id = recordId(store, position, false);
				store.setRecord(id, data, 0, data.length);
				return id;
			} catch (RecordStoreFullException e) {
				return -1;
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public void deleteRecord(int position, boolean activeOnly) throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				store.deleteRecord(recordId(store, position, activeOnly));
			} finally {
				store.closeRecordStore();
			}
		}

	}

	public void deleteAllRecords() throws RecordStoreException {

		synchronized (lock) {
			RecordStore store = open();
			try {
				// The enumeration is not kept updated, so the ids it hands out come from the
				// records present at the start, and deleting them as they come does not disturb
				// it.
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					store.deleteRecord(records.nextRecordId());
				}
				records.destroy();
			} finally {
				store.closeRecordStore();
			}
		}

	}

	private RecordStore open() throws RecordStoreException {

		return RecordStore.openRecordStore(name, create);

	}

	// record id at a position, in order of time
	private int recordId(RecordStore store, int position, boolean activeOnly) throws RecordStoreException {

		RecordEnumeration records = store.enumerateRecords(activeOnly ? this : null, this, false);
		try {
			// An out-of-range position fails before any iteration. This covers 0, negative
			// positions, and any position on an empty store or an empty active subset.
			if (position < 1 || position > records.numRecords()) {
				throw new InvalidRecordIDException();
			}
			// Skips position - 1 ids. For example, position 3 skips the two earliest records and
			// returns the third.
			for (int i = 1; i < position; i++) {
				records.nextRecordId();
			}
			return records.nextRecordId();
		} finally {
			records.destroy();
		}

	}

	public boolean matches(byte[] candidate) {

		return read(candidate).active;

	}

	public int compare(byte[] a, byte[] b) {

		// Two records with the same time compare as EQUIVALENT, so their relative order is left to
		// the enumeration.
		long diff = read(a).time.getTime() - read(b).time.getTime();
		return diff < 0 ? PRECEDES : (diff > 0 ? FOLLOWS : EQUIVALENT);

	}

	private static AutoMsgRecord read(byte[] data) {

		AutoMsgRecord record = new AutoMsgRecord();
		try {
			record.fromByteArray(data);
		} catch (Exception e) {
			// Wrapped as unchecked because matches and compare cannot throw checked exceptions. A
			// corrupt record therefore fails the whole enumeration.
			throw new RuntimeException(e.toString());
		}
		return record;

	}

}
