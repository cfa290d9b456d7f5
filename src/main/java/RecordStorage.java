import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * String settings kept as key/value pairs in record 1 of a record store ("rms" and "ctrl").
 */
public class RecordStorage {
    // What the last open() read; get and getInt read from here.
    private static Hashtable table = new Hashtable();
    private RecordStore store;

    /**
     * Record 1 format (DataOutputStream): int count, then count pairs of writeUTF key, writeUTF value.
     */
    public void open(String name) throws RecordStoreException, IOException {
        table.clear();
        store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int count = dis.readInt();
            for (int n = 0; n < count; n++) {
                String key = dis.readUTF();
                table.put(key, dis.readUTF());
            }
            dis.close();
        }
    }

    public void put(String key, String value) {
        table.put(key, value);
    }

    // Writes the table back as record 1 and closes the store.
    public void close() throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeInt(table.size());
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            dos.writeUTF(key);
            dos.writeUTF((String) table.get(key));
        }
        dos.close();
        byte[] data = bytes.toByteArray();
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    public static String get(String key) {
        return (String) table.get(key);
    }

    // def when the key is absent or its value is not a number.
    public static int getInt(String key, int def) {
        String value = get(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
