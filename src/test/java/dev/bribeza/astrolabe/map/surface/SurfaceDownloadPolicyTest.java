/*
 * Tests SurfaceDownloadPolicy, which turns queue length, a server maximum and the current time
 * into a batch size and a boost flag, and orders tile keys by distance from the player.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SurfaceDownloadPolicyTest {
    @Test
    void boostNeedsALongQueueAndEndsAfterFiveIdleSeconds() {
        SurfaceDownloadPolicy policy = new SurfaceDownloadPolicy();
        policy.observe(true, SurfaceDownloadPolicy.BOOST_THRESHOLD - 1, false, 60, false, 0L);
        assertFalse(policy.boost());

        // A queue of exactly BOOST_THRESHOLD turns boost on.
        policy.observe(true, SurfaceDownloadPolicy.BOOST_THRESHOLD, false, 60, false, 0L);
        assertTrue(policy.boost());
        assertEquals(SurfaceDownloadPolicy.BOOST_BATCH, policy.status().batchSize());

        policy.observe(true, 0, false, 60, false, 1_000L);
        // The queue has been empty since 1,000 ms: at 5,999 fewer than five seconds have passed
        // and boost holds; at 6,000 it ends.
        policy.observe(true, 0, false, 60, false, 5_999L);
        assertTrue(policy.status().boosted());
        policy.observe(true, 0, false, 60, false, 6_000L);
        assertFalse(policy.status().boosted());
        assertEquals(SurfaceDownloadPolicy.NORMAL_BATCH, policy.status().batchSize());
    }

    @Test
    void aLowerServerMaximumForbidsBoostAndCapsTheBatch() {
        SurfaceDownloadPolicy policy = new SurfaceDownloadPolicy();
        // A server maximum of 8 disables boost and caps the batch at 8 despite a 500-long queue.
        policy.observe(true, 500, false, 8, false, 0L);
        assertFalse(policy.status().canBoost());
        assertEquals(8, policy.status().batchSize());
    }

    @Test
    void nearestCellsComeFirst() {
        SurfaceDownloadPolicy policy = new SurfaceDownloadPolicy();
        // A position in blocks, 16 per cell, puts the player at cell 100,-20, so 12,-3 is nearest,
        // then 3,-1, then 0,0.
        policy.position(100 * 16, -20 * 16);
        List<Long> keys = new ArrayList<>(List.of(SurfaceTile.key(0, 0), SurfaceTile.key(12, -3), SurfaceTile.key(3, -1)));
        keys.sort(policy.nearest(8));
        assertEquals(List.of(SurfaceTile.key(12, -3), SurfaceTile.key(3, -1), SurfaceTile.key(0, 0)), keys);
    }
}
