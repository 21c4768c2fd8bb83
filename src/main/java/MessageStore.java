import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * AutoMsgRecords in one record store. Positions start at 1 and follow the records' time, earliest
 * first; with activeOnly only active records are counted.
 */
public class MessageStore implements RecordFilter, RecordComparator {

	private RecordStore store;

	public MessageStore(String name) {

		this(name, true);

	}

	public MessageStore(String name, boolean create) {

		try {
			store = RecordStore.openRecordStore(name, create);
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}

	}

	public int getRecordCount(boolean activeOnly) throws RecordStoreException {

		RecordEnumeration records = store.enumerateRecords(activeOnly ? this : null, null, false);
		int count = records.numRecords();
		records.destroy();
		return count;

	}

	public byte[] getRecord(int position, boolean activeOnly) throws RecordStoreException {

		return store.getRecord(recordId(position, activeOnly));

	}

	public int addRecord(byte[] data) throws RecordStoreException {

		try {
			return store.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			return -1;
		}

	}

	public int setRecord(int position, byte[] data) throws RecordStoreException {

		int id = recordId(position, false);
		try {
			store.setRecord(id, data, 0, data.length);
		} catch (RecordStoreFullException e) {
			return -1;
		}
		return id;

	}

	public void deleteRecord(int position, boolean activeOnly) throws RecordStoreException {

		store.deleteRecord(recordId(position, activeOnly));

	}

	public void deleteAllRecords() throws RecordStoreException {

		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			store.deleteRecord(records.nextRecordId());
		}
		records.destroy();

	}

	// record id at a position, in order of time
	private int recordId(int position, boolean activeOnly) throws RecordStoreException {

		RecordEnumeration records = store.enumerateRecords(activeOnly ? this : null, this, false);
		try {
			if (position < 1 || position > records.numRecords()) {
				throw new InvalidRecordIDException();
			}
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

		long diff = read(a).time.getTime() - read(b).time.getTime();
		return diff < 0 ? PRECEDES : (diff > 0 ? FOLLOWS : EQUIVALENT);

	}

	private static AutoMsgRecord read(byte[] data) {

		AutoMsgRecord record = new AutoMsgRecord();
		try {
			record.fromByteArray(data);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return record;

	}

}
