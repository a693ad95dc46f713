/*
 * Collects NetworkEvents in memory and hands batches to an EventDispatcher. A batch goes out when
 * the queue reaches 10 events or when a "session-started" event arrives. The dispatcher returns
 * lists through onEventsReady, which are written as JSON to one file in internal storage. The next
 * flush reads that file, deletes it and merges its events into the batch. enqueue, flushAsync and
 * persistAsync post their work to one dedicated handler, so file and queue work posted that way
 * runs on a single thread. The queue itself is an unsynchronized ArrayList.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Queues events that need to be sent to the backend.
 * <p>
 * Events are handed to the {@link EventDispatcher} once ten have been queued, or right away
 * when a session starts.
 * <p>
 * Lists handed back through {@link #onEventsReady(List)} are written to a file in internal
 * storage. That file is read, deleted and dispatched along with the queue on the next
 * {@link #flush()}.
 */
class EventQueue implements EventDispatcher.Listener {
    /**
     * Size limit for the queue file, 1 MiB; writeQueue keeps trimming and rewriting the file until
     * it fits.
     */
    private final int maxFileBytes;
    private final int maxQueueSize;

    private final Context context;
    private final List<NetworkEvent> queue;
    private final EventDispatcher dispatcher;
    private final EventSerializer serializer;

    final private Handler handler;

    /**
     * Set when a session-start flush happens; cleared when the dispatcher returns a list
     * containing a "session-started" event, so startSessionIfNeeded will flush again.
     */
    private Boolean sessionStarted = false;

    @SuppressLint("HardwareIds")
    public EventQueue(
            Context context,
            EventDispatcher dispatcher,
            EventSerializer serializer
    ) {
        // The application context outlives any single activity, so this long-lived object never
        // keeps an activity alive.
        this.context = context.getApplicationContext();
        this.maxFileBytes = 1024 * 1024;
        this.maxQueueSize = 10;
        this.queue = new ArrayList<>();

        // Use dedicated handler for persistence
        this.handler = Utils.createHandler("EventManager");

        this.serializer = serializer;
        this.dispatcher = dispatcher;
        // Registers this queue as the dispatcher's listener, which is how returned lists reach
        // onEventsReady.
        dispatcher.register(this);
    }

    private void persistAsync(final List<NetworkEvent> toPersist) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    writeQueue(toPersist);
                } catch (IOException e) {
                    Logger.log("Failed to save event queue to disk: %s", e.getMessage());
                }
            }
        });
    }

    void writeQueue(List<NetworkEvent> toPersist) throws IOException {
        // Write queue contents to file in internal storage
        File queueFile = getQueueFile();
        // FileWriter without append replaces the file, so it only ever holds the most recently
        // persisted list.
        try (FileWriter writer = new FileWriter(queueFile)) {
            writer.write(serializer.serialize(toPersist));
            writer.flush();
        }

        // Make sure queue file does not grow indefinitely
        if(queueFile.length() > maxFileBytes) {
            // Keeps the list from the 90% index up to but not including the last element. For
            // example, 100 events become indices 90 to 98, which is 9 events. The call then
            // recurses until the file fits; a list of size 0 or 1 becomes empty.
            List<NetworkEvent> truncatedList = toPersist.subList(
                    (int) (0.9 * toPersist.size()),
                    (toPersist.size() > 0 ? toPersist.size() - 1 : 0));

            writeQueue(truncatedList);
        }
    }

    private List<NetworkEvent> readQueue() {
        List<NetworkEvent> events;

        try {
            File file = getQueueFile();
            // No file means nothing was persisted, so flush just gets an empty list.
            if (!file.exists()) {
                events = Collections.emptyList();

            } else {
                try (FileReader reader = new FileReader(file)) {
                    events = serializer.deserialize(reader, new TypeToken<List<NetworkEvent>>() {}.getType());
                }

                // The file is deleted only after a successful read, so its events are not
                // dispatched twice; if the delete fails, they are read again on the next flush.
                if (!file.delete()) {
                    Logger.log("Could not delete event queue from disk");
                }
            }
        } catch (IOException e) {
            Logger.log("Failed to restore event queue from file: %s", e.getMessage());
            events = Collections.emptyList();
        } catch (JsonParseException e) {
            Logger.log("Got invalid JSON in event queue on disk, skipping: %s", e.getMessage());
            events = Collections.emptyList();
        }

        return events;
    }

    /**
     * Builds the path under the app's files directory and creates the parent directory on every
     * call; the mkdirs result is ignored because the directory may already exist.
     */
    File getQueueFile() {
        File directory = new File(context.getFilesDir(), "Garlador");
        File file = new File(directory, "event-queue.json");
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        return file;
    }

    public void enqueue(@NonNull final NetworkEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                addToQueue(event);
            }
        });
    }

    void addToQueue(@NonNull NetworkEvent event) {
        queue.add(event);
        Logger.log("Event added to queue: " + event.name);

        // Checked after the add, so the tenth queued event triggers the flush.
        boolean thresholdReached = queue.size() >= maxQueueSize;

        // A "session-started" event flushes immediately whatever the queue size, so session starts
        // are never held back waiting for ten events.
        if (event.name.equals("session-started")) {
            sessionStarted = true;
            flush();
        } else if (thresholdReached) {
            flush();
        }
    }

    void flushAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    /**
     * In-memory events come first, then events restored from disk. The queue is cleared only when
     * something is dispatched, and the dispatcher gets a new list, so clearing the queue does not
     * change what it received.
     */
    void flush() {
        List<NetworkEvent> eventsToDispatch = new ArrayList<>();

        // Enqueue all events in queue
        eventsToDispatch.addAll(queue);

        // Enqueue all events from queue saved on disk
        List<NetworkEvent> restoredEvents = readQueue();
        if(restoredEvents != null && !restoredEvents.isEmpty()) {
            eventsToDispatch.addAll(restoredEvents);
        }

        // Only dispatch if there is any data
        if (eventsToDispatch.size() != 0) {
            queue.clear();
            dispatcher.dispatch(eventsToDispatch);
        }
    }

    @Override
    public void onEventsReady(List<NetworkEvent> events) {
        for(NetworkEvent event : events) {
            if(event.name.equals("session-started")) {
                sessionStarted = false;
            }
        }
        persistAsync(events);
    }

    /**
     * Unlike enqueue, this calls flush directly on the caller's thread.
     */
    void startSessionIfNeeded() {
        if (!isSessionStarted()) {
            sessionStarted = true;
            flush();
        }
    }

    Boolean isSessionStarted() {
        return sessionStarted;
    }
}
