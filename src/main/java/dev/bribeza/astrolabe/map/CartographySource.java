/*
 * Keeps one map resource in memory from a size-limited disk copy and refreshes it over HTTP
 * through AtlasHttp. initialize registers the source in a shared list and reads the saved file on
 * a virtual thread. Repeated calls to tick start a refresh on each idle source whose two-minute
 * interval has passed. The busy flag marks a running job, so tick skips that source. Each accepted
 * body goes to the loader, and status turns busy, loaded and error into a message.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.data.AtlasHttp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/** One public map file, cached on disk and refreshed from Atlas. */
final class CartographySource {
    /**
     * Shared by every source made through initialize; copy-on-write lets tick iterate while other
     * threads add sources.
     */
    private static final CopyOnWriteArrayList<CartographySource> sources = new CopyOnWriteArrayList<>();

    private final Path cache;
    private final String name;
    private final int limit;
    private final Loader loader;
    private volatile boolean busy;
    private volatile boolean loaded;
    private volatile String error = "";
    private String etag = "";
    /**
     * Deadline in System.nanoTime units, set only by tick.
     */
    private long nextCheck;

    CartographySource(Path cache, String name, int limit, Loader loader) {
        if (!name.equals("political.json") && !name.equals("coastline.json")) {
            throw new IllegalArgumentException("Unknown cartography resource");
        }
        this.cache = cache;
        this.name = name;
        this.limit = limit;
        this.loader = loader;
    }

    static CartographySource initialize(Path cache, String name, int limit, Loader loader) {
        CartographySource source = new CartographySource(cache, name, limit, loader);
        // Set before the thread starts so a tick in the meantime cannot begin a refresh alongside
        // the cache read.
        source.busy = true;
        sources.add(source);
        Thread.ofVirtual().name("Astrolabe saved " + name).start(() -> {
            try {
                source.loadCache();
            } catch (Exception failure) {
                source.failure(failure);
            } finally {
                source.busy = false;
            }
        });
        return source;
    }

    /** Starts a background refresh for each idle source at most every two minutes. */
    static void tick(boolean allowed) {
        if (!allowed) return;
        long now = System.nanoTime();
        for (CartographySource source : sources) {
            if (!source.busy && now >= source.nextCheck) {
                source.busy = true;
                source.nextCheck = now + Duration.ofMinutes(2).toNanos();
                Thread.ofVirtual().name("Astrolabe Atlas " + source.name).start(() -> {
                    try {
                        source.refresh();
                    } catch (Exception failure) {
                        source.failure(failure);
                    } finally {
                        source.busy = false;
                    }
                });
            }
        }
    }

    String status() {
        if (busy) return loaded ? "Updating map" : "Loading map";
        if (!error.isEmpty()) return loaded ? "Saved map; Atlas unavailable" : "Atlas unavailable";
        return loaded ? "" : "Waiting for Atlas";
    }

    void loadCache() throws Exception {
        if (!Files.isRegularFile(cache)) return;
        try (InputStream input = Files.newInputStream(cache)) {
            // Reading one byte past the limit separates a file of exactly limit bytes from a
            // larger one. For example, with a limit of 1000, a 5000-byte file yields 1001 bytes
            // and is rejected.
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length > limit) throw new IOException("Saved cartography is too large");
            loader.accept(bytes);
            loaded = true;
            // A weak validator built from the quoted hex SHA-256 of the saved bytes; the first
            // refresh sends it to Atlas.
            etag = "W/\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + '"';
        }
    }

    void refresh() throws Exception {
        AtlasHttp.Reply reply = AtlasHttp.fetchCartography(name, etag, limit);
        if (reply.unchanged()) {
            // An unchanged reply is acceptable only when a map is already in memory.
            if (!loaded) throw new IOException("Atlas returned unchanged cartography without a saved map");
        } else {
            // The loader runs before anything is written, so a body it rejects is never saved and
            // the old cache file stays.
            loader.accept(reply.body());
            loaded = true;
            Files.createDirectories(cache.getParent());
            // Writing a temp file in the same directory and then moving it atomically keeps a
            // partly written cache file out of view. The finally step removes the temp file if the
            // write or move fails.
            Path temporary = Files.createTempFile(cache.getParent(), name, ".tmp");
            try {
                Files.write(temporary, reply.body());
                Files.move(temporary, cache, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
            etag = reply.etag();
        }
        // Cleared only after a successful refresh, so status keeps reporting Atlas unavailable
        // until one succeeds.
        error = "";
    }

    private void failure(Exception failure) {
        error = failure.toString();
        LoggerFactory.getLogger("Astrolabe").warn("Could not update {} from Atlas; saved map kept", name, failure);
    }

    @FunctionalInterface
    interface Loader {
        void accept(byte[] bytes) throws Exception;
    }
}
