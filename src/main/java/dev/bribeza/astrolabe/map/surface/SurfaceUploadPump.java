package dev.bribeza.astrolabe.map.surface;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class SurfaceUploadPump {
    private final Executor executor; private final BooleanSupplier ready, upload; private final AtomicBoolean queued = new AtomicBoolean(), again = new AtomicBoolean();
    SurfaceUploadPump(Executor executor, BooleanSupplier ready, BooleanSupplier upload) { this.executor = executor; this.ready = ready; this.upload = upload; }
    /**
     * At most one upload task is queued at a time; it re-wakes after progress or after a wake that
     * came while it ran, and a rejecting executor clears the flag so a later wake can retry.
     */
    void wake() { if (!ready.getAsBoolean()) return; again.set(true); if (!queued.compareAndSet(false, true)) return; try { executor.execute(() -> { boolean progress = false; try { again.set(false); progress = upload.getAsBoolean(); } finally { queued.set(false); if (progress || again.get()) wake(); } }); } catch (RejectedExecutionException stopped) { queued.set(false); } }
}
