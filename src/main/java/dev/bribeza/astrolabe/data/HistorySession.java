/*
 * Loads decoded snapshots for history navigation. request shares one promise per id through
 * inFlight and the decoded LRU and runs read on a virtual thread. read tries the disk cache, then
 * the source, parses against the previous snapshot, checks metadata against the index entry and
 * caches the result. select marks the foreground entry and prioritizes it at the source, while
 * preload keeps up to four workers draining a neighbor queue. Cancellation fails the promise and
 * interrupts the reader, both seen by the fetch cancel supplier.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Bounded snapshot loading, caching and preloading for history navigation. */
final class HistorySession implements AutoCloseable {
    /**
     * Adapted by the first constructor into a CancellableSource that ignores the cancel flag.
     */
    interface Source { byte[] fetch(HistoryIndex.Entry entry) throws Exception; }
    interface CancellableSource extends AutoCloseable {
        byte[] fetch(HistoryIndex.Entry entry, BooleanSupplier cancelled) throws Exception;
        default void prioritize(String snapshot) {}
        default void completed(String snapshot) {}
        @Override default void close() {}
    }

    private final HistoryCache disk;
    private final CancellableSource source;
    private final Consumer<Snapshot> prepared;
    /**
     * Daemon threads, so preload workers do not keep the JVM running.
     */
    private final ExecutorService preloader = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Astrolabe history preload"); thread.setDaemon(true); return thread;
    });
    private final Map<String, CompletableFuture<Snapshot>> inFlight = new ConcurrentHashMap<>();
    private final ExecutorService readers = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Id to the thread running read, so cancelRequest can interrupt it.
     */
    private final Map<String, Thread> running = new ConcurrentHashMap<>();
    /**
     * Access-ordered LRU of at most 12 snapshots, guarded by the monitor.
     */
    private final LinkedHashMap<String, Snapshot> decoded = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Each parse receives the last decoded snapshot. The field is volatile because readers use it
     * outside the lock.
     */
    private volatile Snapshot previous;
    private volatile boolean closed;
    /**
     * Preload queue consumed from the front by workers; preloading counts live workers.
     */
    private List<HistoryIndex.Entry> wanted = List.of();
    private Set<String> desired = Set.of();
    private int preloading;
    private String foreground;

    HistorySession(HistoryCache disk, Source source, Snapshot initialPrevious) {
        this(disk, (entry, cancelled) -> source.fetch(entry), initialPrevious, snapshot -> {});
    }
    HistorySession(HistoryCache disk, CancellableSource source, Snapshot initialPrevious,
                   Consumer<Snapshot> prepared) {
        this.disk = disk; this.source = source; previous = initialPrevious; this.prepared = prepared;
    }

    /**
     * If the result is already complete (cached or failed), completed is reported at once because
     * no read will run to report it.
     */
    synchronized CompletableFuture<Snapshot> select(HistoryIndex.Entry entry) {
        String obsolete = foreground;
        foreground = entry.id();
        // The old foreground is cancelled only when it differs and is not a preload target.
        if (obsolete != null && !obsolete.equals(foreground) && !desired.contains(obsolete)) cancelRequest(obsolete);
        source.prioritize(entry.id());
        CompletableFuture<Snapshot> result = request(entry);
        if (result.isDone()) source.completed(entry.id());
        return result;
    }

    /**
     * inFlight is cleared first so a later request starts fresh. If read has not started, no
     * thread is found; it then returns at its isDone check.
     */
    private void cancelRequest(String id) {
        CompletableFuture<Snapshot> task = inFlight.remove(id);
        if (task != null) task.completeExceptionally(new CancellationException());
        Thread thread = running.get(id);
        if (thread != null) thread.interrupt();
    }

    synchronized Snapshot cached(HistoryIndex.Entry entry) { return decoded.get(entry.id()); }

    /**
     * Rethrows the cause when it is an Exception; otherwise the ExecutionException itself
     * propagates.
     */
    Snapshot load(HistoryIndex.Entry entry) throws Exception {
        try { return request(entry).get(); }
        catch (ExecutionException exception) {
            if (exception.getCause() instanceof Exception cause) throw cause;
            throw exception;
        }
    }

    /**
     * putIfAbsent makes concurrent callers share one promise. If the executor is shut down, the
     * promise is removed and failed.
     */
    CompletableFuture<Snapshot> request(HistoryIndex.Entry entry) {
        if (closed) return CompletableFuture.failedFuture(new IOException("History session closed"));
        Snapshot cached = cached(entry);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        CompletableFuture<Snapshot> promise = new CompletableFuture<>();
        CompletableFuture<Snapshot> current = inFlight.putIfAbsent(entry.id(), promise);
        if (current != null) return current;
        try { readers.execute(() -> read(entry, promise)); }
        catch (RejectedExecutionException rejected) {
            inFlight.remove(entry.id(), promise);
            promise.completeExceptionally(rejected);
        }
        return promise;
    }

    private void read(HistoryIndex.Entry entry, CompletableFuture<Snapshot> promise) {
        Thread reader = Thread.currentThread();
        running.put(entry.id(), reader);
        try {
            // Covers a promise cancelled before this thread started.
            if (promise.isDone()) return;
            Snapshot snapshot = cached(entry);
            if (snapshot == null) {
                byte[] body;
                // A local filesystem failure must degrade to the validated network path.
                try { body = disk.get(entry.id()); } catch (IOException cacheFailure) { body = null; }
                boolean diskHit = body != null;
                if (body == null) {
                    body = source.fetch(entry, () -> closed || reader.isInterrupted() || promise.isCompletedExceptionally());
                    // Only network bodies are validated here.
                    HistoryCache.validate(entry.id(), body);
                }
                // Rechecked after the fetch so a cancelled request is not parsed or cached.
                if (closed || reader.isInterrupted() || promise.isCompletedExceptionally()) throw new IOException("History request cancelled");
                snapshot = TerritoryGeometryReader.parseFeed(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8),
                        System.currentTimeMillis(), previous);
                JsonObject meta = snapshot.atlas().meta();
                // Snapshots without capture metadata fall back to their data timestamp.
                long capturedAt = meta.has("captured_at") ? meta.get("captured_at").getAsLong() : snapshot.dataTimestamp();
                // The snapshot must be marked historical and match the entry's observed and
                // capture times, so a body from another moment is not stored under this id.
                if (!meta.has("historical") || !meta.get("historical").getAsBoolean()
                        || snapshot.dataTimestamp() != entry.observedAt()
                        || capturedAt != entry.capturedAt()) throw new IOException("Invalid historical snapshot");
                // Only downloaded bodies are written back to the disk cache.
                if (!diskHit) try { disk.put(entry.id(), body); } catch (IOException ignored) {}
                synchronized (this) {
                    if (closed) throw new IOException("History session closed");
                    // Adding a 13th snapshot removes the least recently used one. previous is then
                    // advanced for the next parse.
                    decoded.put(entry.id(), snapshot);
                    while (decoded.size() > 12) decoded.remove(decoded.keySet().iterator().next());
                    previous = snapshot;
                }
            }
            // If prepared throws, the catch fails the promise instead.
            prepared.accept(snapshot); promise.complete(snapshot);
        }
        catch (Exception exception) { promise.completeExceptionally(exception); }
        finally {
            // Always reports completion, which releases source priority when this was the
            // foreground. Conditional removes keep a newer promise or thread for the same id.
            source.completed(entry.id());
            running.remove(entry.id(), reader); inFlight.remove(entry.id(), promise);
        }
    }

    /**
     * Replaces the queue and cancels in-flight requests that are neither foreground nor desired.
     * Example: with one live worker and five neighbors, three more workers start. Each worker pops
     * the head under the lock and loads outside it, exiting when the queue is empty.
     */
    synchronized void preload(List<HistoryIndex.Entry> neighbors) {
        if (closed) return;
        wanted = List.copyOf(neighbors);
        desired = neighbors.stream().map(HistoryIndex.Entry::id).collect(Collectors.toUnmodifiableSet());
        for (String id : new ArrayList<>(inFlight.keySet()))
            if (!id.equals(foreground) && !desired.contains(id)) cancelRequest(id);
        while (preloading < 4 && !wanted.isEmpty()) {
            preloading++;
            preloader.execute(() -> {
                while (true) {
                    HistoryIndex.Entry entry;
                    synchronized (this) {
                        if (closed || wanted.isEmpty()) { preloading--; return; }
                        entry = wanted.getFirst(); wanted = wanted.subList(1, wanted.size());
                    }
                    try { load(entry); } catch (Exception ignored) {}
                }
            });
        }
    }

    synchronized int decodedCount() { return decoded.size(); }
    /**
     * With foreground null and an empty target set, preload cancels every in-flight request.
     */
    synchronized void pausePreload() { foreground = null; preload(List.of()); }
    /**
     * State is cleared under the lock, then the disk and source are cancelled, executors
     * interrupted, leftover promises failed, and the disk cache closed last.
     */
    @Override public void close() throws IOException {
        synchronized (this) { closed = true; wanted = List.of(); desired = Set.of(); decoded.clear(); previous = null; }
        disk.cancel(); source.close(); preloader.shutdownNow(); readers.shutdownNow();
        for (CompletableFuture<Snapshot> task : inFlight.values()) task.completeExceptionally(new IOException("History session closed"));
        disk.close();
    }
    /**
     * Stops sources and executors but, unlike close, leaves caches, promises and the disk cache
     * untouched.
     */
    void cancel() { closed = true; disk.cancel(); source.close(); preloader.shutdownNow(); readers.shutdownNow(); }
}
