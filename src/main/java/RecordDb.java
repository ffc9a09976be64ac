/*
 * Wraps one MIDP record store and swallows every RecordStoreException, so failures are silent:
 * count falls back to 0 and get falls back to null. open must run first, and it creates the store
 * if it is missing.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Strings kept in a record store; record ids start at 1.
 */
public class RecordDb {
   private RecordStore store;

   public void open(String name) {
      try {
         store = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
      }
   }

   public int count() {
      try {
         return store.getNumRecords();
      } catch (RecordStoreException e) {
         return 0;
      }
   }

   public void add(String value) {
      try {
         // Strings are stored in the platform's default encoding, and get decodes them with the
         // same default.
         byte[] data = value.getBytes();
         store.addRecord(data, 0, data.length);
      } catch (RecordStoreException e) {
      }
   }

   public String get(int id) {
      try {
         return new String(store.getRecord(id));
      } catch (RecordStoreException e) {
         return null;
      }
   }

   public void set(int id, String value) {
      try {
         byte[] data = value.getBytes();
         store.setRecord(id, data, 0, data.length);
      } catch (RecordStoreException e) {
      }
   }

   public void close() {
      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
   }
}
