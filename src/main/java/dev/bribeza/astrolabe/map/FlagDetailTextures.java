/*
 * Keeps up to four high-resolution flag textures for nations whose flags carry a detail image, and
 * loads them one at a time on a background thread when a flag is drawn much larger than its map
 * image. snapshot must be called with each new data snapshot. It rebuilds the lookup from
 * map-image hash to flag and frees textures whose detail is gone. get returns null until the
 * texture is ready, so callers fall back to the map image. The worker touches no shared field and
 * hands its result back through Minecraft.execute, which applies it on the client thread.
 */
package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.bribeza.astrolabe.data.AtlasHttp;
import dev.bribeza.astrolabe.data.FlagCatalog;
import dev.bribeza.astrolabe.data.FlagDetail;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

final class FlagDetailTextures {
    /**
     * A single daemon thread, so a pending fetch never keeps the game process alive at exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Astrolabe flag detail");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Access-ordered and keyed by detail hash, so the first entry is the least recently read
     * texture and is the one evicted.
     */
    private static final LinkedHashMap<String, DynamicTexture> CACHE =
            new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Detail hashes already requested. A hash stays here after a failed load so it is not fetched
     * again. It is dropped on eviction, on a stale result or when it leaves the snapshot.
     */
    private static final Set<String> attempted = new HashSet<>();
    /**
     * Last nanoTime each cached detail was returned by get, read by allRecentlyUsed.
     */
    private static final Object2LongOpenHashMap<String> used = new Object2LongOpenHashMap<>();
    private static Map<String, FlagCatalog.Flag> flags = Map.of();
    private static Snapshot snapshot;
    private static boolean pending;
    private static boolean stopped;
    /**
     * Bumped by every snapshot change and by close. A worker result compares it with its ticket to
     * see that the data moved on while it was loading.
     */
    private static long generation;

    private FlagDetailTextures() {}

    static void snapshot(Snapshot next) {
        // Identity, not equality, decides whether anything changed.
        if (snapshot == next) return;
        snapshot = next;
        generation++;
        HashMap<String, FlagCatalog.Flag> refs = new HashMap<>();
        HashSet<String> retained = new HashSet<>();
        for (FlagCatalog.Flag flag : next.atlas().flags().nations().values()) {
            if (flag.detail() == null) continue;
            // Keyed by map-image hash because get receives the asset drawn on the map, while
            // textures are keyed by detail hash.
            refs.put(flag.mapImage().hash(), flag);
            retained.add(flag.detail().hash());
        }
        flags = Map.copyOf(refs);
        // Bookkeeping is trimmed to details still present, so a detail that comes back later can
        // be fetched again.
        attempted.retainAll(retained);
        used.keySet().retainAll(retained);
        Iterator<Map.Entry<String, DynamicTexture>> iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicTexture> entry = iterator.next();
            if (retained.contains(entry.getKey())) continue;
            entry.getValue().close();
            iterator.remove();
        }
    }

    static DynamicTexture get(String asset, double projectedPixels) {
        if (stopped) return null;
        FlagCatalog.Flag flag = flags.get(asset);
        if (flag == null) return null;
        FlagCatalog.Detail detail = flag.detail();
        // Loading is only worth it above 1.25 times the map image's larger side. For example, a 32
        // by 16 map image needs more than 40 projected pixels.
        if (projectedPixels <= Math.max(flag.mapImage().width(), flag.mapImage().height()) * 1.25) {
            return null;
        }
        // A detail no larger than the map image adds no resolution.
        if (Math.max(detail.width(), detail.height())
                <= Math.max(flag.mapImage().width(), flag.mapImage().height())) {
            return null;
        }
        DynamicTexture cached = CACHE.get(detail.hash());
        if (cached != null) {
            used.put(detail.hash(), System.nanoTime());
            return cached;
        }
        // Only one load runs at a time, and each hash is tried once until its attempt mark is
        // cleared.
        if (pending || attempted.contains(detail.hash())) return null;
        // With four textures cached and every one used within two seconds, a fifth would evict one
        // still being drawn, so no load starts.
        if (CACHE.size() >= 4 && allRecentlyUsed()) return null;
        attempted.add(detail.hash());
        pending = true;
        // Captures the generation so the result can tell whether a snapshot change happened
        // meanwhile.
        long ticket = generation;
        WORKER.execute(() -> {
            NativeImage decoded = null;
            try {
                NationFlagMap.Image image = FlagDetail.decode(AtlasHttp.fetchFlag(detail.hash()), detail);
                decoded = new NativeImage(image.width(), image.height(), false);
                for (int y = 0; y < image.height(); y++) {
                    for (int x = 0; x < image.width(); x++) {
                        // Source pixels are row-major: pixel (x, y) sits at y * width + x.
                        decoded.setPixel(x, y, image.pixels()[y * image.width() + x]);
                    }
                }
            } catch (Exception ignored) {
                if (decoded != null) decoded.close();
                decoded = null;
            }
            NativeImage pixels = decoded;
            // The interrupt comes from shutdownNow in close. The image is freed here because no
            // client task will take it.
            if (Thread.currentThread().isInterrupted()) {
                if (pixels != null) pixels.close();
                return;
            }
            try {
                Minecraft.getInstance().execute(() -> {
                    pending = false;
                    // The result is dropped if loading was stopped, or if the snapshot changed and
                    // no current flag still uses this detail. Clearing the attempt lets the detail
                    // be fetched again if it returns.
                    if (stopped || ticket != generation && flags.values().stream()
                            .noneMatch(current -> current.detail() != null
                                    && current.detail().hash().equals(detail.hash()))) {
                        attempted.remove(detail.hash());
                        if (pixels != null) pixels.close();
                        return;
                    }
                    if (pixels == null) return;
                    DynamicTexture texture = null;
                    try {
                        texture = new DynamicTexture(() -> "Astrolabe detailed flag", pixels);
                        texture.upload();
                        // Least recently accessed textures are evicted until there is room, and
                        // their attempt and use time are forgotten so they can reload later.
                        while (CACHE.size() >= 4) {
                            Iterator<Map.Entry<String, DynamicTexture>> iterator =
                                    CACHE.entrySet().iterator();
                            Map.Entry<String, DynamicTexture> old = iterator.next();
                            old.getValue().close();
                            attempted.remove(old.getKey());
                            used.removeLong(old.getKey());
                            iterator.remove();
                        }
                        CACHE.put(detail.hash(), texture);
                        used.put(detail.hash(), System.nanoTime());
                    } catch (RuntimeException error) {
                        if (texture != null) texture.close();
                        else pixels.close();
                    }
                });
            } catch (RuntimeException unavailable) {
                if (pixels != null) pixels.close();
            }
        });
        return null;
    }

    private static boolean allRecentlyUsed() {
        LongIterator values = used.values().iterator();
        while (values.hasNext()) {
            // 2_000_000_000 ns is two seconds. A single idle texture is enough to allow a new
            // load.
            if (System.nanoTime() - values.nextLong() >= 2_000_000_000L) return false;
        }
        return true;
    }

    static void close() {
        stopped = true;
        // The bump together with stopped makes any result still in flight discard itself.
        generation++;
        WORKER.shutdownNow();
        CACHE.values().forEach(DynamicTexture::close);
        CACHE.clear();
        used.clear();
        flags = Map.of();
        snapshot = null;
    }
}
