/*
 * Keeps at most 2048 keys awaiting proof, plus a refresh deadline 35,000 time units after the
 * earliest wait. refreshDue fires once the deadline passes and then pushes it on by 35,000;
 * emptying the set resets the deadline.
 */
package dev.bribeza.astrolabe.map.surface;

import java.util.HashSet;
import java.util.Set;

/** Tracks keys that still await confirmation and when the next refresh is due. */
final class SurfaceConfirmation {
    private final Set<Long> waiting = new HashSet<>();
    private long next = Long.MAX_VALUE;

    synchronized void waitFor(long key, long now) {
        // Once the set is full, new keys are ignored.
        if (waiting.size() >= 2048 && !waiting.contains(key)) return;
        waiting.add(key);
        next = Math.min(next, now + 35_000);
    }

    synchronized boolean needsProof(long key) { return waiting.contains(key); }

    synchronized boolean refreshDue(long now) {
        if (waiting.isEmpty() || now < next) return false;
        next = now + 35_000;
        return true;
    }

    synchronized void complete(long key) {
        waiting.remove(key);
        if (waiting.isEmpty()) next = Long.MAX_VALUE;
    }

    synchronized void clear() { waiting.clear(); next = Long.MAX_VALUE; }
}
