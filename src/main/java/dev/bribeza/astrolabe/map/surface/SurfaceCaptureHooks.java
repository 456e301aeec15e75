/*
 * Connects the map library's tile writer, region loader and render loop to the shared surface held
 * by SurfaceSync. Written surface tiles pass straight through capture, while native tiles pass
 * through legacy. Any slot the shared surface cannot take yet is remembered in a per-region
 * LegacyReplay, which retryLegacy, run from onRender, replays a few slots at a time; nativeLoading
 * and nativeLoaded bracket each native read so those records are settled. prepare merges shared
 * changes into loaded regions and quarantines them from caching, and onRender strips that merged
 * data again once sharing turns off. All state is static and weak-keyed by region, and the legacy
 * collections and world binding are guarded by the legacyPending monitor.
 */
package dev.bribeza.astrolabe.map.surface;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.map.WorldContext;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/** Bridges Xaero's tile and region writer paths into Astrolabe's separate shared surface. */
public final class SurfaceCaptureHooks {
    /**
     * Shared-surface revision last merged into each region by prepare; an equal revision makes
     * prepare return early, and the cleanup pass clears the map so merging starts over.
     */
    private static final Map<MapRegion, Long> rendered = new WeakHashMap<>();
    /**
     * Regions that prepare has filled with shared data; the cleanup pass in onRender walks them
     * after sharing turns off.
     */
    private static final Set<MapRegion> displayed =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Quarantined regions plus every parent region above them, as reported by cacheQuarantined.
     */
    private static final Set<LeveledRegion<?>> quarantine =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Regions reloaded by the cleanup pass; needsNativeSource forces a native load for them until
     * nativeLoaded removes them.
     */
    private static final Set<MapRegion> restoring =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * System.nanoTime of the last logged warning, used by warn to log at most once a minute.
     */
    private static long lastWarning;
    /**
     * Sharing state seen by the previous onRender call, used to detect the switch from on to off.
     */
    private static boolean wasActive;
    /**
     * Set when sharing switches off, and kept until a cleanup pass finds no busy region or sharing
     * switches back on.
     */
    private static boolean cleanupPending;

    /**
     * Replay job per region; this map's monitor also guards legacyOrder, imported, nativeSources
     * and the three legacy binding fields.
     */
    private static final Map<MapRegion, LegacyReplay> legacyPending = new WeakHashMap<>();
    /**
     * Jobs in queue order: retryLegacy rotates through it one job per call, and replay evicts from
     * its head once it holds 2048 jobs.
     */
    private static final ArrayDeque<LegacyReplay> legacyOrder = new ArrayDeque<>();
    /**
     * Regions whose native data counts as fully imported; needsNativeSource stops asking for their
     * native file.
     */
    private static final Set<MapRegion> imported =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Regions known to have native data, either from a seen native tile or from an existing region
     * file; canReloadLegacy only reloads these.
     */
    private static final Set<MapRegion> nativeSources =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Dimension, world id and multiworld id that the legacy state belongs to; retryLegacy discards
     * all legacy state when the current ones differ.
     */
    private static WeakReference<Object> legacyDimension = new WeakReference<>(null);
    private static String legacyWorld;
    private static String legacyMultiworld;

    /** Tracks which chunk slots of a region still need native terrain imported. */
    static final class LegacyReplay {
        /**
         * Held weakly so a queued job never keeps its region alive.
         */
        final WeakReference<MapRegion> region;
        /**
         * One bit per chunk of a 32 by 32 chunk region, indexed z * 32 + x.
         */
        final BitSet pending = new BitSet(1024);
        /**
         * Copy of pending taken by beginRead; null when no native read is in progress.
         */
        private BitSet reading;
        /**
         * Slots that a live import touched during the current read.
         */
        private final BitSet seen = new BitSet(1024);
        /**
         * Slot where next starts its search, wrapping from 1023 back to 0.
         */
        int cursor;

        LegacyReplay(MapRegion region) { this.region = new WeakReference<>(region); }

        synchronized void pending(int slot, boolean value) { pending.set(slot, value); }

        /**
         * Round-robin scan: with cursor 1000 and pending {5, 1010}, it returns 1010 and moves the
         * cursor to 1011. The next call finds nothing at or after 1011, wraps to 5 and sets the
         * cursor to 6. It returns -1 when nothing is pending, and the returned slot stays pending
         * until a successful import clears it.
         */
        synchronized int next() {
            int slot = pending.nextSetBit(cursor);
            if (slot < 0) slot = pending.nextSetBit(0);
            if (slot >= 0) cursor = (slot + 1) & 1023;
            return slot;
        }

        synchronized boolean empty() { return pending.isEmpty(); }

        /** Snapshots the pending slots at the start of a native region read. */
        synchronized void beginRead() {
            reading = (BitSet) pending.clone();
            seen.clear();
        }

        /** Records a live import during a read; it goes ahead only if the slot is still pending. */
        synchronized boolean observe(int slot) {
            // Outside a read, every live import goes ahead.
            if (reading == null) return true;
            // Marking the slot seen keeps finishRead from clearing it, so the live import's own
            // outcome decides its pending bit.
            seen.set(slot);
            return pending.get(slot);
        }

        /** On success, clears the snapshot slots that no live import touched during the read. */
        synchronized void finishRead(boolean success) {
            if (success && reading != null) {
                // Example: a snapshot of {3, 7} with slot 7 seen leaves {3}, so only slot 3 is
                // cleared from pending while slot 7 keeps what the live import set. A failed read
                // only drops the snapshot.
                reading.andNot(seen);
                pending.andNot(reading);
            }
            reading = null;
        }
    }

    /**
     * Returns the region's job, creating and queuing one if none exists.
     */
    private static LegacyReplay replay(MapRegion region) {
        synchronized (legacyPending) {
            LegacyReplay job = legacyPending.get(region);
            if (job != null) return job;
            // At 2048 queued jobs the oldest are evicted, and their region loses both its pending
            // slots and its imported mark; a job whose region is already gone only leaves the
            // queue.
            while (legacyOrder.size() >= 2048) {
                LegacyReplay old = legacyOrder.removeFirst();
                MapRegion owner = old.region.get();
                if (owner != null) { legacyPending.remove(owner); imported.remove(owner); }
            }
            job = new LegacyReplay(region);
            legacyPending.put(region, job);
            legacyOrder.addLast(job);
            return job;
        }
    }

    private SurfaceCaptureHooks() {}

    /** Only the overworld surface layer of the current world and multiworld is eligible. */
    public static boolean matches(MapRegion region) {
        // Beyond the surface-layer and overworld checks, the region must belong to the session's
        // current dimension object, world id and multiworld; a missing session, processor, world
        // or dimension gives false.
        if (region == null || !SurfaceSync.active()) return false;
        if (region.getCaveLayer() != Integer.MAX_VALUE) return false;
        if (!Level.OVERWORLD.equals(region.getDim().getDimId())) return false;
        if (!WorldContext.shownHere()) return false;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapWorld world = processor == null ? null : processor.getMapWorld();
        MapDimension current = world == null ? null : world.getCurrentDimension();
        return current != null && current == region.getDim()
                && Objects.equals(region.getWorldId(), processor.getCurrentWorldId())
                && Objects.equals(region.getMwId(), current.getCurrentMultiworld());
    }

    /** Passes a written surface tile on to the shared surface. */
    public static void capture(MapTileChunk chunk, MapTile tile) {
        // Only tiles written with cave start Integer.MAX_VALUE count as surface tiles.
        if (tile == null || tile.getWrittenCaveStart() != Integer.MAX_VALUE) return;
        if (!matches(chunk.getInRegion())) return;
        try {
            SurfaceSync.capture(XaeroSurfaceAdapter.capture(tile));
        } catch (RuntimeException exception) {
            warn(exception);
        }
    }

    /** Imports a native surface tile, queuing its slot for replay when it cannot be accepted yet. */
    public static void legacy(MapTileChunk chunk, MapTile tile) {
        if (!MapSettings.get().shareTerrain || tile == null
                || tile.getWrittenCaveStart() != Integer.MAX_VALUE
                || !matches(chunk.getInRegion())) return;
        MapRegion region = chunk.getInRegion();
        // floorMod keeps negative chunk coordinates in 0..31: chunk x -1 and z 33 give x 31 and z
        // 1, so the slot is 1 * 32 + 31 = 63.
        int slot = Math.floorMod(tile.getChunkZ(), 32) * 32
                + Math.floorMod(tile.getChunkX(), 32);
        synchronized (legacyPending) {
            // The first native tile after a reset binds the legacy state to this region's
            // dimension, world and multiworld.
            if (legacyDimension.get() == null) {
                legacyDimension = new WeakReference<>(region.getDim());
                legacyWorld = region.getWorldId();
                legacyMultiworld = region.getMwId();
            }
            nativeSources.add(region);
            LegacyReplay job = legacyPending.get(region);
            // During a native read of this region, only slots still pending are imported.
            if (job != null && !job.observe(slot)) return;
        }
        try {
            // The import is only attempted when the shared surface can take native terrain;
            // otherwise the slot is queued for retryLegacy.
            boolean accepted = SurfaceSync.canAcceptLegacy()
                    && XaeroSurfaceAdapter.importLegacy(tile);
            if (!accepted) {
                replay(region).pending(slot, true);
            } else synchronized (legacyPending) {
                LegacyReplay job = legacyPending.get(region);
                if (job != null) job.pending(slot, false);
            }
        } catch (RuntimeException exception) {
            // A failing import is queued for replay as well.
            replay(region).pending(slot, true);
            warn(exception);
        }
    }

    /** Reports whether the shared surface holds a region for the current overworld surface layer. */
    public static boolean hasRegion(MapProcessor processor, int layer, int rx, int rz) {
        // rx and rz are region coordinates passed straight to SurfaceSync.hasRegion; only the
        // surface layer of an overworld current dimension can report true.
        if (layer != Integer.MAX_VALUE || !SurfaceSync.active() || !WorldContext.shownHere()) return false;
        MapWorld world = processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        return dimension != null && Level.OVERWORLD.equals(dimension.getDimId())
                && SurfaceSync.hasRegion(rx, rz);
    }

    public static boolean cacheQuarantined(LeveledRegion<?> region) { return quarantine.contains(region); }

    /** Whether the region has to be loaded from its native source file. */
    public static boolean needsNativeSource(MapRegion region) {
        // A region being restored after sharing turned off always loads natively, even when it no
        // longer matches.
        if (restoring.contains(region)) return true;
        if (!matches(region)) return false;
        if (SurfaceSync.hasRegion(region.getRegionX(), region.getRegionZ())) return true;
        if (!MapSettings.get().shareTerrain) return false;
        synchronized (legacyPending) {
            // A region already fully imported gets no native read for sharing.
            if (imported.contains(region)) return false;
        }
        File source = region.getRegionFile();
        // The file check runs without holding the legacyPending monitor; a found file registers
        // the region as a native source for canReloadLegacy.
        boolean sourceExists = hasNativeSourceFile(source);
        synchronized (legacyPending) {
            if (sourceExists) nativeSources.add(region);
        }
        return sourceExists;
    }

    static boolean hasNativeSourceFile(File source) {
        return source != null && source.isFile();
    }

    /** Marks the start of a native region read. */
    public static void nativeLoading(MapRegion region) {
        synchronized (legacyPending) {
            LegacyReplay job = legacyPending.get(region);
            // The slot snapshot is only taken for regions that have a replay job.
            if (job != null) job.beginRead();
        }
    }

    /** Called after a native region load has completed. */
    public static void nativeLoaded(MapRegion region) { nativeLoaded(region, true); }

    public static void nativeLoaded(MapRegion region, boolean success) {
        // Whatever the outcome, the region leaves restoring.
        restoring.remove(region);
        synchronized (legacyPending) {
            LegacyReplay job = legacyPending.get(region);
            if (job != null) job.finishRead(success);
            // A successful read with nothing left to replay marks the region imported and retires
            // its job; a failed read keeps the job and its pending slots.
            if (success && (job == null || job.empty())) {
                imported.add(region);
                if (job != null) { legacyPending.remove(region); legacyOrder.remove(job); }
            }
        }
    }

    public static void quarantine(MapRegion region) {
        // Recorded in displayed for the cleanup pass in onRender.
        displayed.add(region);
        // The region and each parent are marked not to be cached, and any recache request is
        // withdrawn.
        for (LeveledRegion<?> current = region; current != null; current = current.getParent()) {
            quarantine.add(current);
            current.setShouldCache(false, "Astrolabe separate shared display");
            current.setRecacheHasBeenRequested(false, "Astrolabe separate shared display");
        }
    }

    /** Removes or reloads shared display data that may have been mixed into loaded regions. */
    public static void onRender(MapProcessor processor) {
        // Legacy replay advances on every render, whether or not cleanup is due.
        retryLegacy(processor);
        // Display counts as active only while sync runs and the sharedMap setting is on.
        boolean active = SurfaceSync.active() && MapSettings.get().sharedMap;
        // On the switch from active to inactive, displays are invalidated once and cleanup starts.
        if (wasActive && !active) {
            cleanupPending = true;
            XaeroSurfaceAdapter.invalidateDisplays();
        }
        if (active) cleanupPending = false;
        if (!cleanupPending) {
            wasActive = active;
            return;
        }
        boolean retry = false;
        for (MapRegion region : Set.copyOf(displayed)) {
            // current checks only dimension, world and multiworld, unlike matches, which also
            // needs SurfaceSync to be active.
            if (!current(processor, region)) continue;
            synchronized (region) {
                synchronized (region.writerThreadPauseSync) {
                    // A region in load state 1 or 3, or with writing paused, is left for a later
                    // pass, and retry keeps cleanupPending set.
                    if (region.getLoadState() == 1
                            || region.getLoadState() == 3
                            || region.isWritingPaused()) {
                        retry = true;
                        continue;
                    }
                    // Walks the region's 8 by 8 chunks; each chunk that never had terrain and is
                    // not saved is dropped by freeing its texture, emptying its slot and resetting
                    // its texture version to 0.
                    for (int x = 0; x < 8; x++)
                        for (int z = 0; z < 8; z++) {
                            MapTileChunk chunk = region.getChunk(x, z);
                            if (chunk == null || chunk.hasHadTerrain() || chunk.includeInSave()) continue;
                            chunk.getLeafTexture().deleteTexturesAndBuffers();
                            region.setChunk(x, z, null);
                            region.updateLeafTextureVersion(x, z, 0);
                        }
                }
            }
            // A region with terrain is refreshed if it is in load state 2; otherwise it is
            // reloaded and marked restoring so needsNativeSource forces a native load.
            if (region.hasHadTerrain()) {
                if (region.getLoadState() == 2) {
                    if (!region.isRefreshing()) region.requestRefresh(processor, false);
                } else if (!region.reloadHasBeenRequested()) {
                    restoring.add(region);
                    processor.getMapSaveLoad().requestLoad(region, "Astrolabe shared surface disabled", false);
                }
            }
        }
        // Forgetting merged revisions makes prepare merge again if sharing returns.
        rendered.clear();
        // Busy regions keep displayed and cleanupPending, so the pass repeats on the next render.
        if (!retry) { displayed.clear(); cleanupPending = false; }
        wasActive = active;
    }

    private static void retryLegacy(MapProcessor processor) {
        MapWorld world = processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        synchronized (legacyPending) {
            // Any change of sync state, shareTerrain, dimension, world or multiworld discards all
            // legacy state and rebinds it to the current context; a collected dimension reference
            // counts as a change while a current dimension exists.
            if (!SurfaceSync.active() || !MapSettings.get().shareTerrain
                    || dimension != legacyDimension.get()
                    || !Objects.equals(legacyWorld, processor.getCurrentWorldId())
                    || !Objects.equals(legacyMultiworld,
                    dimension == null ? null : dimension.getCurrentMultiworld())) {
                legacyPending.clear(); legacyOrder.clear(); imported.clear();
                nativeSources.clear();
                legacyDimension = new WeakReference<>(dimension);
                legacyWorld = processor.getCurrentWorldId();
                legacyMultiworld = dimension == null ? null : dimension.getCurrentMultiworld();
            }
        }
        // Nothing is replayed while the shared surface refuses native terrain.
        if (!SurfaceSync.canAcceptLegacy()) return;
        LegacyReplay job;
        synchronized (legacyPending) {
            // The head job is taken and put back at the tail while its region lives, so each call
            // serves one job in turn.
            job = legacyOrder.pollFirst();
            if (job == null) return;
            if (job.region.get() != null) legacyOrder.addLast(job);
        }
        MapRegion region = job.region.get();
        // A region that no longer matches is skipped this turn, and its job stays queued.
        if (region == null || !matches(region)) return;
        boolean reload = false;
        synchronized (region) {
            synchronized (region.writerThreadPauseSync) {
                // A region that is not loaded, is in load state 1 or 3, or has writing paused
                // waits for a later turn.
                if (!region.isLoaded() || region.getLoadState() == 1
                        || region.getLoadState() == 3
                        || region.isWritingPaused()) return;
                // At most four slots are replayed per call, fewer if the shared surface stops
                // accepting.
                for (int budget = 0; budget < 4 && SurfaceSync.canAcceptLegacy(); budget++) {
                    int slot = job.next();
                    if (slot < 0) break;
                    // Decodes the slot back into chunk x and z: slot 63 gives x 31 and z 1, hence
                    // chunk (7, 0) of the region's 8 by 8 grid and tile (3, 1) of that chunk's 4
                    // by 4 tiles.
                    int x = slot & 31;
                    int z = slot >>> 5;
                    MapTileChunk chunk = region.getChunk(x >>> 2, z >>> 2);
                    MapTile tile = chunk == null || !chunk.hasHadTerrain()
                            ? null : chunk.getTile(x & 3, z & 3);
                    // A missing or unloaded tile leaves the slot pending and asks for a reload; a
                    // present tile goes through legacy, which clears the slot on success.
                    if (tile == null || !tile.isLoaded()) reload = true;
                    else legacy(chunk, tile);
                }
                if (reload && canReloadLegacy(region))
                    processor.getMapSaveLoad().requestLoad(
                            region, "Astrolabe pending native terrain import", false);
            }
        }
        // Nothing left to replay: the region counts as imported.
        if (job.empty()) nativeLoaded(region);
    }

    /**
     * True only for a known native source that had terrain, is in load state 4, is not being
     * written and has no reload requested; nativeSources is read under its monitor.
     */
    static boolean canReloadLegacy(MapRegion region) {
        synchronized (legacyPending) {
            return nativeSources.contains(region) && region.hasHadTerrain()
                    && region.getLoadState() == 4
                    && !region.isBeingWritten() && !region.reloadHasBeenRequested();
        }
    }

    /**
     * Applies the same world binding check as matches, without the sync, layer or overworld tests,
     * so it still works during cleanup.
     */
    private static boolean current(MapProcessor processor, MapRegion region) {
        MapWorld world = processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        return dimension != null && region.getDim() == dimension
                && Objects.equals(region.getWorldId(), processor.getCurrentWorldId())
                && Objects.equals(region.getMwId(), dimension.getCurrentMultiworld());
    }

    /** Merges shared terrain changes into a loaded region before it is displayed. */
    public static void prepare(MapProcessor processor, MapRegion region) {
        // Runs only on the client main thread, for matching, loaded regions that the shared
        // surface covers.
        if (region == null || !Minecraft.getInstance().isSameThread()
                || !matches(region)
                || !SurfaceSync.hasRegion(region.getRegionX(), region.getRegionZ())
                || !region.isLoaded()) return;
        long revision = SurfaceSync.regionRevision(region.getRegionX(), region.getRegionZ());
        // If the revision has not changed since the last merge, the whole pass is skipped.
        if (Objects.equals(rendered.get(region), revision)) return;
        try {
            boolean update = false;
            boolean reload = false;
            synchronized (region) {
                synchronized (region.writerThreadPauseSync) {
                    // Loaded and paused state are checked again under the region locks, because
                    // they can change after the first unlocked check.
                    if (!region.isLoaded() || region.isWritingPaused()) return;
                    for (int x = 0; x < 8; x++)
                        for (int z = 0; z < 8; z++) {
                            // Absolute chunk coordinates: region x -1 with local x 3 gives chunk
                            // -8 + 3 = -5.
                            int chunkX = region.getRegionX() * 8 + x;
                            int chunkZ = region.getRegionZ() * 8 + z;
                            MapTileChunk chunk = region.getChunk(x, z);
                            if (!XaeroSurfaceAdapter.hasSharedChanges(chunk, chunkX, chunkZ)) continue;
                            // A changed chunk that had terrain and is in load state 3, or any
                            // chunk in load state 1, cannot be updated in place and forces a
                            // region reload instead.
                            if (chunk != null && chunk.hasHadTerrain()
                                    && chunk.getLoadState() == 3) reload = true;
                            else if (chunk != null
                                    && chunk.getLoadState() == 1) reload = true;
                            else {
                                // Other changed chunks, created if absent, are set to load state 2
                                // and flagged to rebuild buffers and upload their texture.
                                if (chunk == null) {
                                    chunk = new MapTileChunk(region, chunkX, chunkZ);
                                    region.setChunk(x, z, chunk);
                                }
                                chunk.setLoadState((byte) 2);
                                chunk.setToUpdateBuffers(true);
                                chunk.getLeafTexture().setToUpload(true);
                                update = true;
                            }
                        }
                    // Only when every changed chunk was updated in place does the region get its
                    // pixel buffer restored if needed, load state 2 and quarantine.
                    if (update && !reload) {
                        if (region.getPixelResultBuffer() == null) region.restoreBufferUpdateObjects();
                        region.setLoadState((byte) 2);
                        quarantine(region);
                    }
                }
            }
            // The region is queued for processing unless it is already queued.
            if (update && !reload && !processor.isProcessed(region))
                processor.addToProcess(region);
            // On reload the revision is not recorded, so the next prepare retries; the load is
            // only requested for a region in load state 4 without a pending reload.
            if (reload) {
                if (region.getLoadState() == 4
                        && !region.reloadHasBeenRequested())
                    processor.getMapSaveLoad().requestLoad(region, "Astrolabe shared surface", false);
                return;
            }
            // The revision is also recorded when no chunk had changes.
            rendered.put(region, revision);
        } catch (RuntimeException exception) { warn(exception); }
    }

    private static void warn(RuntimeException exception) {
        // Logs at most one warning per minute, showing only the exception text; any others in that
        // minute are dropped.
        long now = System.nanoTime();
        if (now - lastWarning > TimeUnit.MINUTES.toNanos(1)) {
            lastWarning = now;
            AstrolabeClient.LOG.warn("Shared terrain kept the native map after an adapter error: {}",
                    exception.toString());
        }
    }
}
