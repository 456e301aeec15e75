/*
 * Builds nation flag layouts per snapshot and flag style on two daemon threads, caching up to
 * twelve finished layouts and sharing one future per key while its build is pending. request
 * answers from the ready cache, joins or promotes a pending job, or queues a new one. Queued
 * foreground jobs run ahead of background ones, and older before newer. Each job prefers a cached
 * layout that NationFlagMap.sameLayout accepts as its starting point. The maps are guarded by the
 * instance monitor, but builds run outside it.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Builds flag layouts away from the render thread and keeps only the newest useful work. */
final class FlagLayoutCache implements AutoCloseable {
    @FunctionalInterface interface Builder {
        NationFlagMap build(Snapshot snapshot, Snapshot previous, NationFlagMap prior, MapSettings.FlagStyle style);
    }

    private record Key(Snapshot snapshot, MapSettings.FlagStyle style) {}

    /**
     * Access-ordered, so request lookups refresh an entry and the first entry is the one trimmed.
     */
    private final LinkedHashMap<Key, NationFlagMap> ready = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Insertion-ordered, so iteration starts at the oldest pending job.
     */
    private final LinkedHashMap<Key, Job> pending = new LinkedHashMap<>();
    private final Builder builder;
    /**
     * The priority queue orders waiting jobs through Job.compareTo. A job handed straight to a
     * newly started core thread never enters it.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(), runnable -> {
                Thread t = new Thread(runnable, "Astrolabe flag layout");
                t.setDaemon(true);
                return t;
            });
    private long sequence;
    private boolean closed;

    FlagLayoutCache() {
        this(NationFlagMap::build);
    }

    FlagLayoutCache(Builder builder) {
        this.builder = builder;
    }

    synchronized CompletableFuture<NationFlagMap> request(Snapshot snapshot, MapSettings.FlagStyle style,
            boolean foreground, Snapshot previous, NationFlagMap prior) {
        if (closed) return CompletableFuture.failedFuture(new CancellationException());
        Key key = new Key(snapshot, style);
        NationFlagMap available = ready.get(key);
        if (available != null) return CompletableFuture.completedFuture(available);
        Job existing = pending.get(key);
        if (existing != null) {
            // worker.remove succeeds only while the job is still queued. The job is re-queued with
            // foreground set because changing the flag in place would not reorder the heap.
            if (foreground && !existing.foreground && worker.remove(existing)) {
                existing.foreground = true;
                worker.execute(existing);
            }
            return existing.result;
        }
        // At sixteen pending jobs, background requests are refused and foreground ones cancel the
        // oldest still-queued job. If every pending job is already running, nothing is cancelled
        // and the map grows past sixteen.
        if (pending.size() >= 16) {
            if (!foreground) return CompletableFuture.failedFuture(new CancellationException());
            // Make room by cancelling the oldest job that has not started yet.
            for (Job job : new ArrayList<>(pending.values())) {
                if (worker.remove(job)) {
                    pending.remove(job.key);
                    job.result.completeExceptionally(new CancellationException());
                    break;
                }
            }
        }
        Job job = new Job(key, foreground, sequence++, previous, prior);
        pending.put(key, job);
        worker.execute(job);
        return job.result;
    }

    @Override public synchronized void close() {
        closed = true;
        worker.shutdownNow();
        // A build that finishes after this cannot change its future, which is already completed as
        // cancelled.
        for (Job job : pending.values()) job.result.completeExceptionally(new CancellationException());
        pending.clear();
        ready.clear();
    }

    private final class Job implements Runnable, Comparable<Job> {
        final Key key;
        final long order;
        final Snapshot previous;
        final NationFlagMap prior;
        final CompletableFuture<NationFlagMap> result = new CompletableFuture<>();
        boolean foreground;

        Job(Key key, boolean foreground, long order, Snapshot previous, NationFlagMap prior) {
            this.key = key;
            this.foreground = foreground;
            this.order = order;
            this.previous = previous;
            this.prior = prior;
        }

        @Override public int compareTo(Job other) {
            // The arguments are swapped so a foreground job sorts before a background one. Ties go
            // to the lower sequence number.
            int priority = Boolean.compare(other.foreground, foreground);
            return priority != 0 ? priority : Long.compare(order, other.order);
        }

        @Override public void run() {
            try {
                Snapshot reuse = previous;
                NationFlagMap layout = prior;
                synchronized (FlagLayoutCache.this) {
                    // The first cached entry with the same style and a layout-compatible snapshot
                    // replaces the caller's previous and prior.
                    for (Map.Entry<Key, NationFlagMap> entry : ready.entrySet()) {
                        if (entry.getKey().style == key.style
                                && NationFlagMap.sameLayout(entry.getKey().snapshot, key.snapshot)) {
                            reuse = entry.getKey().snapshot;
                            layout = entry.getValue();
                            break;
                        }
                    }
                }
                // The build runs outside the lock so requests are not blocked while it runs.
                NationFlagMap frame = builder.build(key.snapshot, reuse, layout, key.style);
                synchronized (FlagLayoutCache.this) {
                    // A layout finished after close is not cached, and its future fails.
                    if (closed) throw new CancellationException();
                    // Stored, then trimmed to twelve entries from the least recently accessed end.
                    ready.put(key, frame);
                    while (ready.size() > 12) ready.remove(ready.keySet().iterator().next());
                }
                result.complete(frame);
            } catch (Throwable error) {
                result.completeExceptionally(error);
            } finally {
                synchronized (FlagLayoutCache.this) {
                    // The two-argument remove keeps a finished job from removing a different job
                    // later registered under the same key.
                    pending.remove(key, this);
                }
            }
        }
    }
}
