package dev.bribeza.astrolabe.map.surface;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class SurfaceUploadPump {
    private final Executor executor; private final BooleanSupplier ready, upload; private final AtomicBoolean queued = new AtomicBoolean();
    SurfaceUploadPump(Executor executor, BooleanSupplier ready, BooleanSupplier upload) { this.executor = executor; this.ready = ready; this.upload = upload; }
    /**
     * At most one upload task is queued at a time; it re-wakes only after progress, and a
     * rejecting executor clears the flag so a later wake can retry.
     */
    void wake() { if (!ready.getAsBoolean() || !queued.compareAndSet(false, true)) return; try { executor.execute(() -> { boolean progress = false; try { progress = upload.getAsBoolean(); } finally { queued.set(false); if (progress) wake(); } }); } catch (RejectedExecutionException stopped) { queued.set(false); } }
}
