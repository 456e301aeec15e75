/*
 * Caps work per frame by time: start() records the injected clock, and allows() compares the
 * elapsed nanoseconds with the budget, so start() must run at the beginning of each frame.
 */
package dev.bribeza.astrolabe.collect;

import java.util.function.LongSupplier;

final class FrameWorkBudget {
    private final long budgetNanos;
    private final LongSupplier nanoTime;
    private long startedAt;

    FrameWorkBudget(long budgetNanos, LongSupplier nanoTime) {
        if (budgetNanos < 1L) throw new IllegalArgumentException("budgetNanos must be positive");
        this.budgetNanos = budgetNanos;
        this.nanoTime = nanoTime;
    }

    void start() { startedAt = nanoTime.getAsLong(); }

    boolean allows(int processed) {
        // The first item is always allowed, so every frame makes some progress even when the
        // budget is already spent.
        if (processed == 0) return true;
        return nanoTime.getAsLong() - startedAt < budgetNanos;
    }
}
