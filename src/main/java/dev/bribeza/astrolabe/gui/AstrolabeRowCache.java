package dev.bribeza.astrolabe.gui;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Immediately shows lightweight placeholder rows when the destination changes,
 * then builds the real rows in a scheduled task. The latest builder is used
 * when that task runs; older scheduled builds are skipped.
 */
final class AstrolabeRowCache<T> {
    private final Consumer<Runnable> schedule;
    private final Supplier<T> placeholder;
    private Object destination;
    private Object revision;
    private Supplier<T> builder;
    private T rows;
    private long generation;
    private boolean pending;
    private boolean invalid;

    AstrolabeRowCache(Consumer<Runnable> schedule, Supplier<T> placeholder) {
        this.schedule = schedule;
        this.placeholder = placeholder;
    }

    /**
     * The builder is always replaced, so any scheduled or immediate build uses the newest one.
     */
    T get(Object nextDestination, Object nextRevision, Supplier<T> nextBuilder) {
        this.builder = nextBuilder;
        boolean changed = !Objects.equals(destination, nextDestination);
        boolean stale = invalid || !Objects.equals(revision, nextRevision);
        destination = nextDestination;
        revision = nextRevision;
        invalid = false;
        // A new destination shows the placeholder at once and defers the real build.
        if (changed || rows == null) {
            rows = placeholder.get();
            pending = true;
            long ticket = ++generation;
            schedule.accept(() -> {
                // The generation check drops tasks superseded by a later destination change.
                if (ticket != generation) return;
                rows = builder.get();
                pending = false;
            });
        } else if (stale && !pending) {
            rows = builder.get();
        }
        return rows;
    }

    boolean pending() {
        return pending;
    }

    void invalidate() {
        invalid = true;
    }
}
