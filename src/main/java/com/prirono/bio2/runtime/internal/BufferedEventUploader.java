/*
 * Holds session event records in memory until they can be submitted through an orchestration
 * client, optionally mirroring the queue to a file-backed store. The store's records are loaded at
 * construction, enqueue appends to the queue, and flush drains it in insertion order, stopping at
 * the first rejected submission. Every public method is synchronized on the instance, so enqueue
 * and flush never interleave.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.service.OrchestrationClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public final class BufferedEventUploader {
    private final SessionEventUploadMapper mapper;
    private final List<SessionEventRecord> pendingEvents = new ArrayList<>();
    /**
     * Null when built with the one-argument constructor; then the queue lives only in memory.
     */
    private final FileBackedPendingEventStore persistentStore;

    public BufferedEventUploader(SessionEventUploadMapper mapper) {
        this(mapper, null);
    }

    public BufferedEventUploader(
            SessionEventUploadMapper mapper,
            FileBackedPendingEventStore persistentStore
    ) {
        this.mapper = mapper;
        this.persistentStore = persistentStore;
        if (persistentStore != null) {
            try {
                // A failed restore is logged and the uploader starts empty instead of failing
                // construction.
                pendingEvents.addAll(persistentStore.load());
            } catch (IOException exception) {
                Timber.w(exception, "Unable to restore pending runtime events");
            }
        }
    }

    public synchronized void enqueue(SessionEventRecord record) {
        if (record == null) {
            return;
        }
        pendingEvents.add(record);
        // Writes the whole list on each enqueue, not just the new record.
        persistQuietly();
    }

    public synchronized int pendingCount() {
        return pendingEvents.size();
    }

    public synchronized void flush(
            OrchestrationClient orchestrationClient,
            String runtimeSessionId,
            long eventTimestampMs
    ) throws IOException {
        // Without a client or session id nothing is sent and the queue stays as it is.
        if (orchestrationClient == null || runtimeSessionId == null) {
            return;
        }

        Iterator<SessionEventRecord> iterator = pendingEvents.iterator();
        boolean changed = false;
        try {
            while (iterator.hasNext()) {
                SessionEventRecord event = iterator.next();
                // All events in one flush are mapped with the same eventTimestampMs, and a record
                // is removed only after the client reports success.
                boolean success = orchestrationClient.submitEvent(
                        runtimeSessionId,
                        mapper.map(event, eventTimestampMs)
                );
                if (!success) {
                    Timber.w("Runtime event upload deferred: type=%s id=%s", event.getEventType(), event.getEventId());
                    // Stopping here keeps the order: with five pending and the third rejected, two
                    // are removed and three wait for the next flush.
                    break;
                }
                iterator.remove();
                changed = true;
            }
        } finally {
            // Runs even when submitEvent throws, so records accepted before the exception are also
            // left out of the saved copy.
            if (changed) {
                persistQuietly();
            }
        }
    }

    private void persistQuietly() {
        if (persistentStore == null) {
            return;
        }
        try {
            persistentStore.save(pendingEvents);
        } catch (IOException exception) {
            Timber.w(exception, "Unable to persist pending runtime events");
        }
    }
}
