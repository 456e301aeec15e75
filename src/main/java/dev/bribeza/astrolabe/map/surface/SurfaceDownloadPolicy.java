/*
 * Keeps the player's last position in chunk units for sorting work by distance, and a published
 * Status that observe recomputes from the owner's queue figures. boost and stopBoost switch the
 * batch size between NORMAL_BATCH and BOOST_BATCH from outside. origin and status are volatile, so
 * readers need no lock.
 */
package dev.bribeza.astrolabe.map.surface;

import java.util.Comparator;

/** Chooses the download batch size and orders pending work by distance to the player. */
public final class SurfaceDownloadPolicy {
    public static final int NORMAL_BATCH = 16;
    public static final int BOOST_BATCH = 60;
    public static final int BOOST_THRESHOLD = 128;
    private static final long IDLE_RESET_MILLIS = 5_000L;

    public record Status(boolean enabled, int pending, int batchSize, boolean boosted,
                         boolean canBoost, boolean paused) {}

    private volatile Origin origin;
    private volatile Status status = new Status(false, 0, NORMAL_BATCH, false, false, false);
    private boolean boosted;
    private int maximum = NORMAL_BATCH;
    private long idleSince = -1L;

    public Status status() { return status; }

    /** Latest player position in block coordinates. */
    void position(double blockX, double blockZ) {
        // Non-finite input is ignored; dividing by 16 turns blocks into chunks, so block 40
        // becomes 2.5.
        if (Double.isFinite(blockX) && Double.isFinite(blockZ)) origin = new Origin(blockX / 16.0, blockZ / 16.0);
    }

    /** Orders cell keys by distance from the last position, read once per comparator. */
    Comparator<Long> nearest(int cellSize) {
        Origin focus = origin;
        if (focus == null) return Long::compare;
        return Comparator.comparingDouble((Long key) -> {
            // The key's high 32 bits are the cell x and its low 32 bits the cell z. The cell
            // centre is index * cellSize + cellSize / 2, so x 2 with cell size 8 gives 20. Equal
            // distances fall back to key order.
            double dx = (double) (int) (key >> 32) * cellSize + cellSize / 2.0 - focus.x;
            double dz = (double) (int) key.longValue() * cellSize + cellSize / 2.0 - focus.z;
            return dx * dx + dz * dz;
        }).thenComparingLong(Long::longValue);
    }

    synchronized void observe(boolean enabled, int pending, boolean deferred,
                              int maximum, boolean paused, long now) {
        // The maximum is clamped to 1..60, and a maximum below 60 or a disabled policy ends any
        // boost.
        this.maximum = maximum = Math.clamp(maximum, 1, BOOST_BATCH);
        if (!enabled || maximum < BOOST_BATCH) boosted = false;
        // A boost ends after IDLE_RESET_MILLIS with nothing pending or deferred.
        if (pending <= 0 && !deferred) {
            if (idleSince < 0L) idleSince = now;
            else if (now - idleSince >= IDLE_RESET_MILLIS) boosted = false;
        } else idleSince = -1L;
        // Without boost the batch is min(16, maximum), for example 10 for a maximum of 10. A boost
        // is offered only when the policy is enabled, not paused and not boosted, the maximum is
        // at least 60, and 128 or more items are pending.
        status = new Status(enabled, pending, boosted ? BOOST_BATCH : Math.min(NORMAL_BATCH, maximum), boosted,
                enabled && !paused && !boosted && maximum >= BOOST_BATCH && pending >= BOOST_THRESHOLD, paused);
    }

    /** Switches to the boost batch size when the current status allows it. */
    public synchronized boolean boost() {
        if (!status.canBoost()) return false;
        boosted = true;
        // The new status is published at once, with canBoost false while boosted.
        status = new Status(status.enabled(), status.pending(), BOOST_BATCH, true, false, status.paused());
        return true;
    }

    /** Ends the boost and returns to the normal batch size. */
    public synchronized void stopBoost() {
        boosted = false;
        status = new Status(status.enabled(), status.pending(), Math.min(NORMAL_BATCH, maximum), false,
                status.enabled() && maximum >= BOOST_BATCH && !status.paused() && status.pending() >= BOOST_THRESHOLD, status.paused());
    }

    synchronized void reset() {
        origin = null;
        boosted = false;
        maximum = NORMAL_BATCH;
        idleSince = -1L;
        status = new Status(false, 0, NORMAL_BATCH, false, false, false);
    }

    private record Origin(double x, double z) {}
}
