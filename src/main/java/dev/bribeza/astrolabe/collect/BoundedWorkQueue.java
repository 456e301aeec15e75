/*
 * A LinkedHashSet supplies both FIFO order and duplicate detection, so offer, poll and rotate all
 * work on one structure with no separate index. The capacity is fixed at construction and is
 * checked only by offer.
 */
package dev.bribeza.astrolabe.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * FIFO work queue that holds each item once and at most a fixed number of items; offers beyond
 * that are refused rather than evicting queued work. Not thread-safe: the chest-shop collector
 * uses it on the client thread only.
 */
final class BoundedWorkQueue<T> {
    static final int DEFAULT_CAPACITY = 4096;

    private final int capacity;
    private final LinkedHashSet<T> items = new LinkedHashSet<>();

    BoundedWorkQueue() { this(DEFAULT_CAPACITY); }

    BoundedWorkQueue(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity must be positive");
        this.capacity = capacity;
    }

    /** Returns false when the item is already queued (it keeps its place) or the queue is full. */
    boolean offer(T item) {
        // add runs only after both checks pass, so it always returns true here. A full queue never
        // evicts anything; it only refuses.
        return !items.contains(item) && items.size() < capacity && items.add(item);
    }

    boolean remove(T item) { return items.remove(item); }

    /** The head of the queue, removed; null when empty. */
    T poll() { return items.isEmpty() ? null : items.removeFirst(); }

    void clear() { items.clear(); }

    /**
     * Returns up to n items from the head and moves them to the tail, so repeated calls walk the
     * whole queue round-robin while every item stays queued. The returned list is a copy: the
     * caller may remove items from the queue while iterating it.
     */
    List<T> rotate(int n) {
        // The size hint is clamped to what will be taken: n larger than the queue is cut to its
        // size, and n of zero or less takes nothing.
        List<T> taken = new ArrayList<>(Math.max(0, Math.min(n, items.size())));
        Iterator<T> iterator = items.iterator();
        while (taken.size() < n && iterator.hasNext()) {
            taken.add(iterator.next());
            iterator.remove();
        }
        // Re-adding at the tail keeps the taken items in their order. With [a, b, c, d], rotate(2)
        // returns [a, b] and leaves [c, d, a, b].
        items.addAll(taken);
        return taken;
    }
}
