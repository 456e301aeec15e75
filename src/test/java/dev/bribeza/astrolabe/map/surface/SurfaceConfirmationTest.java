/*
 * Checks the timing of SurfaceConfirmation: waits are registered per id with a start time,
 * refreshDue reports when the earliest wait is old enough, and completing every id stops
 * refreshes.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SurfaceConfirmationTest {
    @Test
    void refreshFollowsTheEarliestWaitAndStopsOnceAllAreConfirmed() {
        SurfaceConfirmation confirmation = new SurfaceConfirmation();
        confirmation.waitFor(1L, 0L);
        confirmation.waitFor(2L, 10_000L);
        assertFalse(confirmation.refreshDue(34_999L));
        // Due 35,000 ms after the wait that started at 0, and not due again at 36,000, just after
        // reporting it.
        assertTrue(confirmation.refreshDue(35_000L));
        assertFalse(confirmation.refreshDue(36_000L));
        confirmation.complete(1L);
        assertTrue(confirmation.needsProof(2L));
        confirmation.complete(2L);
        assertFalse(confirmation.refreshDue(Long.MAX_VALUE - 1));
    }
}
