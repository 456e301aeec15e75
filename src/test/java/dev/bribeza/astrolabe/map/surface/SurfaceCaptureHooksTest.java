/*
 * Tests the pending-slot bookkeeping of LegacyReplay: slots are marked pending, a read runs from
 * beginRead to finishRead, and observe during that read marks a slot as changed live, so a
 * successful finishRead clears the other pending slots but keeps that one. next cycles through
 * whatever is still pending.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xaero.map.region.MapRegion;

class SurfaceCaptureHooksTest {
    private static SurfaceCaptureHooks.LegacyReplay replay(int... slots) {
        SurfaceCaptureHooks.LegacyReplay job = new SurfaceCaptureHooks.LegacyReplay(new MapRegion("w", null, "mw", Integer.MAX_VALUE, 0, 0));
        for (int slot : slots) job.pending(slot, true);
        return job;
    }

    @Test
    void aSuccessfulNativeReadClearsTheSlotsItCoveredButNotThoseImportedLiveMeanwhile() {
        SurfaceCaptureHooks.LegacyReplay job = replay(1, 5);
        job.beginRead();
        assertTrue(job.observe(5));
        job.finishRead(true);
        assertEquals(5, job.next());
        assertFalse(job.empty());
    }

    @Test
    void aFailedReadKeepsEverySlotPending() {
        SurfaceCaptureHooks.LegacyReplay job = replay(1, 5);
        job.beginRead();
        job.finishRead(false);
        // After a failed read slot 1 is still pending, and both slots must be cleared by hand
        // before the job is empty.
        assertTrue(job.observe(1));
        job.pending(1, false);
        job.pending(5, false);
        assertTrue(job.empty());
    }

    @Test
    void nextRotatesThroughPendingSlots() {
        SurfaceCaptureHooks.LegacyReplay job = replay(1, 5, 1023);
        assertEquals(1, job.next());
        assertEquals(5, job.next());
        assertEquals(1023, job.next());
        // After the last pending slot, next wraps back to the lowest.
        assertEquals(1, job.next());
    }
}
