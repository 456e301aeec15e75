/*
 * Runs download callables on a fixed pool of limit daemon threads and keeps at most limit jobs in
 * flight. The owner polls drain to collect finished jobs, each carrying its key, epoch, hash and
 * retained flag back with either the value or the failure. The job list has no lock, so submit,
 * available and drain must all be called from one thread.
 */
package dev.bribeza.astrolabe.map.surface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs terrain downloads on daemon threads and drains completed replies in submission order. */
final class SurfaceFetches<T> implements AutoCloseable {
    record Result<T>(long key, long epoch, String hash, boolean retained, T value, Exception failure) {}
    private record Job<T>(long key, long epoch, String hash, boolean retained, Future<T> future) {}

    private final ExecutorService executor;
    private final List<Job<T>> jobs = new ArrayList<>();
    private final int limit;

    SurfaceFetches(int limit) {
        this.limit = limit;
        executor = Executors.newFixedThreadPool(limit, action -> {
            Thread thread = new Thread(action, "Astrolabe terrain download");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The cap equals the thread count, so each accepted job can start right away.
     */
    boolean available() { return jobs.size() < limit; }

    boolean submit(long key, long epoch, String hash, Callable<T> request) {
        return submit(key, epoch, hash, false, request);
    }

    boolean submit(long key, long epoch, String hash, boolean retained, Callable<T> request) {
        // When the pool is full, the request is refused and false is returned.
        if (!available()) return false;
        jobs.add(new Job<>(key, epoch, hash, retained, executor.submit(request)));
        return true;
    }

    /** Collects finished jobs, removing each one once its result has been recorded. */
    List<Result<T>> drain() {
        List<Result<T>> completed = new ArrayList<>();
        for (Iterator<Job<T>> iterator = jobs.iterator(); iterator.hasNext();) {
            Job<T> job = iterator.next();
            // Unfinished jobs stay in the list for a later drain.
            if (!job.future.isDone()) continue;
            try {
                completed.add(new Result<>(job.key, job.epoch, job.hash, job.retained, job.future.get(), null));
            } catch (ExecutionException exception) {
                // An Exception thrown by the callable is returned as the failure; any other
                // throwable is wrapped in an IllegalStateException.
                Throwable cause = exception.getCause();
                completed.add(new Result<>(job.key, job.epoch, job.hash, job.retained, null,
                        cause instanceof Exception failure ? failure
                                : new IllegalStateException("Terrain download failed", cause)));
            } catch (InterruptedException exception) {
                // On interrupt the flag is restored and the results collected so far are returned;
                // the current job stays for the next drain.
                Thread.currentThread().interrupt();
                return completed;
            }
            iterator.remove();
        }
        return completed;
    }

    /**
     * shutdownNow interrupts downloads that are still running.
     */
    @Override public void close() { executor.shutdownNow(); }
}
