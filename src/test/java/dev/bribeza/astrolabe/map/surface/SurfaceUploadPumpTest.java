/*
 * Drives SurfaceUploadPump with an ArrayDeque as its executor, so each test runs the queued tasks
 * by hand, and the upload step returns whether it made progress. Repeated wakes queue only one
 * task, and a run keeps uploading while uploads make progress. A wake that comes during a run is
 * kept, and a rejected submit leaves a later wake free to submit again.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SurfaceUploadPumpTest {
    @Test
    void queuesOneTaskAndWakesAgainOnlyAfterProgress() {
        ArrayDeque<Runnable> queue = new ArrayDeque<>();
        AtomicInteger left = new AtomicInteger(2), uploads = new AtomicInteger();
        SurfaceUploadPump pump = new SurfaceUploadPump(queue::add, () -> true, () -> {
            uploads.incrementAndGet();
            // Returns true while left is 2 and then 1, and false at 0, so one run makes three
            // uploads.
            return left.getAndDecrement() > 0;
        });
        pump.wake();
        pump.wake();
        // The second wake adds nothing while a task is already queued.
        assertEquals(1, queue.size());
        while (!queue.isEmpty()) queue.poll().run();
        assertEquals(3, uploads.get());
    }

    @Test
    void aWakeWhileATaskRunsIsNotLostWhenThatTaskMakesNoProgress() {
        ArrayDeque<Runnable> queue = new ArrayDeque<>();
        AtomicInteger uploads = new AtomicInteger();
        SurfaceUploadPump[] pump = new SurfaceUploadPump[1];
        pump[0] = new SurfaceUploadPump(queue::add, () -> true, () -> {
            if (uploads.incrementAndGet() == 1) pump[0].wake(); // new work arrives during the first upload
            return false;
        });
        pump[0].wake();
        while (!queue.isEmpty()) queue.poll().run();
        assertEquals(2, uploads.get());
    }

    @Test
    void aRejectingExecutorLetsALaterWakeRetry() {
        AtomicInteger attempts = new AtomicInteger();
        SurfaceUploadPump pump = new SurfaceUploadPump(task -> {
            attempts.incrementAndGet();
            throw new RejectedExecutionException();
        }, () -> true, () -> true);
        pump.wake();
        pump.wake();
        // Both wakes reach the executor, so the first rejection did not block the second.
        assertEquals(2, attempts.get());
    }
}
