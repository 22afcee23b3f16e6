/*
 * Persists a list of session event records to one file and reads it back with Java object streams,
 * writing each record field by field instead of as a whole object. save rewrites the whole file as
 * an int count followed by each record's fields in a fixed order. load reads the count and
 * rebuilds each record by reading the fields back in that same order. Enum fields are stored by
 * constant name, and both public methods are synchronized on the store, so a load never
 * interleaves with a save on the same instance.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.model.TherapeuticState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Simple file-backed queue without third-party serialization dependencies. */
public final class FileBackedPendingEventStore {
    /**
     * The single file that holds the whole queue; save creates its parent directory on demand.
     */
    private final File queueFile;

    public FileBackedPendingEventStore(File queueFile) {
        this.queueFile = queueFile;
    }

    public synchronized List<SessionEventRecord> load() throws IOException {
        // A missing file means nothing has been saved yet, so load returns an empty mutable list
        // instead of failing.
        if (!queueFile.exists()) {
            return new ArrayList<SessionEventRecord>();
        }

        final FileInputStream fileInput = new FileInputStream(queueFile);
        final ObjectInputStream input;
        try {
            input = new ObjectInputStream(fileInput);
        } catch (IOException exception) {
            // If the stream header cannot be read, as with an empty or truncated file, there is no
            // ObjectInputStream to close, so the raw file stream is closed here before the
            // exception propagates.
            fileInput.close();
            throw exception;
        }
        try {
            // The count written by save sizes the list and bounds the loop, and each readRecord
            // call consumes exactly one record's fields.
            final int count = input.readInt();
            final List<SessionEventRecord> records = new ArrayList<SessionEventRecord>(count);
            for (int i = 0; i < count; i++) {
                records.add(readRecord(input));
            }
            return records;
        } catch (ClassNotFoundException exception) {
            throw new IOException("Unable to restore pending event queue", exception);
        } finally {
            // Closing the object stream also closes the file stream beneath it.
            input.close();
        }
    }

    public synchronized void save(List<SessionEventRecord> records) throws IOException {
        ensureParent();
        // A null list is saved as a count of 0, which load turns back into an empty list.
        final List<SessionEventRecord> safeRecords =
            records == null ? Collections.<SessionEventRecord>emptyList() : records;
        // Opening with append set to false truncates the file, so every save replaces the whole
        // queue instead of adding to it.
        final ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(queueFile, false));
        try {
            output.writeInt(safeRecords.size());
            for (SessionEventRecord record : safeRecords) {
                writeRecord(output, record);
            }
        } finally {
            output.close();
        }
    }

    private void ensureParent() throws IOException {
        final File parentDir = queueFile.getParentFile();
        // getParentFile returns null for a bare file name, and then no directory is needed; if
        // mkdirs fails and the directory is still absent, the result is an IOException.
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Unable to create queue directory: " + parentDir);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeRecord(ObjectOutputStream output, SessionEventRecord record) throws IOException {
        // The order of these writes is the file format: readRecord must read the same fields in
        // the same order with matching primitive or object calls, or every later field is misread.
        output.writeObject(record.getEventId());
        output.writeObject(record.getSessionId());
        output.writeLong(record.getEventTimeMs());
        output.writeObject(record.getEventType());
        output.writeObject(record.getEventSource());
        // Enums are stored by name, so renaming a constant makes older files fail in valueOf on
        // load, while reordering constants does not; an absent state is written as null.
        output.writeObject(record.getSeverity().name());
        output.writeObject(record.getStateBefore() == null ? null : record.getStateBefore().name());
        output.writeObject(record.getStateAfter() == null ? null : record.getStateAfter().name());
        output.writeObject(record.getReasonCode());
        // The payload is copied into a LinkedHashMap before writing, and its keys and values must
        // be Serializable or writeObject throws NotSerializableException.
        output.writeObject(new LinkedHashMap<String, Object>(record.getPayload()));
        output.writeBoolean(record.isRequiresBackendSync());
        output.writeBoolean(record.isRequiresTherapistReview());
    }

    @SuppressWarnings("unchecked")
    private static SessionEventRecord readRecord(ObjectInputStream input) throws IOException, ClassNotFoundException {
        // Java evaluates constructor arguments left to right, so these reads consume the stream in
        // exactly the order writeRecord produced them.
        return new SessionEventRecord(
            (String) input.readObject(),
            (String) input.readObject(),
            input.readLong(),
            (String) input.readObject(),
            (String) input.readObject(),
            SessionEventRecord.Severity.valueOf((String) input.readObject()),
            toState((String) input.readObject()),
            toState((String) input.readObject()),
            (String) input.readObject(),
            castPayload(input.readObject()),
            input.readBoolean(),
            input.readBoolean()
        );
    }

    private static TherapeuticState.StateName toState(String value) {
        // Null, empty, and the literal text null all mean no state; any other text must match a
        // StateName constant name.
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return null;
        }
        return TherapeuticState.StateName.valueOf(value);
    }

    private static Map<String, Object> castPayload(Object value) {
        // Anything that is not a Map, null included, becomes an empty map; a Map is copied into a
        // new LinkedHashMap.
        if (!(value instanceof Map)) {
            return Collections.emptyMap();
        }

        return new LinkedHashMap<String, Object>((Map<String, Object>) value);
    }
}
