// Stand-in for the J2ME bridge's record store, which no registry serves: numbered records kept
// in a file of the activity's files folder, so that they persist across launches.
package javax.microedition.rms;

import javax.microedition.midlet.MIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordStore {
    private static String applicationName = "";

    private final File file;
    private final List<byte[]> records = new ArrayList<byte[]>();

    private RecordStore(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    records.add(record);
                }
            }
        }
    }

    public static void setApplicationName(String name) {
        applicationName = name;
    }

    /** Opens the named store; a missing one is made when createIfNecessary, else IOException. */
    public static RecordStore openRecordStore(String name, boolean createIfNecessary) throws IOException {
        File file = new File(MIDlet.DEFAULT_ACTIVITY.getFilesDir(), applicationName + "." + name + ".rms");
        if (!file.exists() && !createIfNecessary) {
            throw new IOException("no record store " + name);
        }
        return new RecordStore(file);
    }

    public int getNumRecords() {
        return records.size();
    }

    /** Records are numbered from 1. */
    public byte[] getRecord(int recordId) {
        // A bad id throws IndexOutOfBoundsException here, unlike MIDP, which throws
        // InvalidRecordIDException.
        return records.get(recordId - 1).clone();
    }

    public int addRecord(byte[] data, int offset, int length) throws IOException {
        records.add(Arrays.copyOfRange(data, offset, offset + length));
        write();
        return records.size();
    }

    public void setRecord(int recordId, byte[] data, int offset, int length) throws IOException {
        records.set(recordId - 1, Arrays.copyOfRange(data, offset, offset + length));
        write();
    }

    /**
     * Closing does nothing, so the store stays usable. In MIDP, calls on a fully closed store
     * throw RecordStoreNotOpenException.
     */
    public void closeRecordStore() {
    }

    private void write() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
        }
    }
}
