/*
 * Turns the client's world-map surface tiles near the player into terrain observations, keeps them
 * in a local journal, trades them with a remote service, and rebuilds correction geometry that
 * replaces the political and coastline overlays. Each client tick probes one chunk of a 32 by 32
 * window around the player and passes loaded surface tiles to capture, which queues samples in a
 * concurrent map keyed by tile. A single geometry thread drains that queue every second into the
 * journal and remeshes when observations or overlay sources change. A separate network thread
 * pulls shared tiles by cursor and uploads pending ones, handing its journal updates back to the
 * geometry thread. The volatile scope, set by tick and cleared by deactivate, ties captures and
 * network work to one level and connection.
 */
package dev.bribeza.astrolabe.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.collect.GeographyPolicy;
import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.TerritoryStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.DisplaySlot;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.region.MapBlock;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;
import xaero.map.world.MapDimension;

public final class TerrainCorrections {
    /**
     * Snapshot of the active session: level, connection, user name, map world and multiworld ids,
     * and the player's chunk. Null means inactive, so capture and sync do nothing.
     */
    private static volatile Scope scope;
    /**
     * Assigned on the geometry thread and read from the tick and network threads. It stays null
     * until loading finishes, or for good if loading fails, which disables capture, drain and
     * sync.
     */
    private static volatile TerrainJournal journal;

    private record Scope(Object level, Object connection, String username, String world, String multiworld, int x, int z) {}
    /**
     * Keeps the scope that was current when the tile was read, so drain credits the observation to
     * that user at that wall-clock time in milliseconds.
     */
    private record Capture(Scope scope, TerrainTile tile, long at) {}

    /**
     * Keyed by tile key, so a newer capture of the same tile replaces an older one that has not
     * been drained yet. capture stops adding at 2048 entries.
     */
    private static final ConcurrentHashMap<Long, Capture> incoming = new ConcurrentHashMap<>();
    /**
     * Single thread, so journal loading, draining, rebuilding and the journal updates from sync
     * run one at a time. Daemon threads do not hold the JVM open.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Astrolabe terrain geometry");
        t.setDaemon(true);
        return t;
    });
    private static final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Astrolabe terrain sync");
        t.setDaemon(true);
        return t;
    });
    private static TerrainTransport transport;
    private static int scan;
    /**
     * A System.nanoTime deadline for the next download. Zero forces a pull on the next sync run.
     */
    private static volatile long nextPull;
    private static String version;
    private static volatile boolean stopped;
    private static boolean captureLogged;
    private static boolean uploadLogged;
    private static volatile long lastSyncWarning;

    private TerrainCorrections() {}

    public static void initialize(Path path) {
        // orElseThrow makes initialization fail if the mod's own container is absent. The version
        // later decides whether uploads are allowed.
        version = FabricLoader.getInstance().getModContainer("astrolabe").orElseThrow()
                .getMetadata().getVersion().getFriendlyString();
        transport = new TerrainTransport();
        // Submitted before the repeating drain on the same single thread, so the load runs first.
        // drain still checks for null in case loading failed.
        worker.execute(() -> {
            try { journal = new TerrainJournal(path); }
            catch (Exception e) { AstrolabeClient.LOG.warn("Terrain cache could not load", e); }
        });
        worker.scheduleWithFixedDelay(TerrainCorrections::drain, 1, 1, TimeUnit.SECONDS);
        // First sync after 5 seconds, then 15 seconds after each run completes.
        network.scheduleWithFixedDelay(TerrainCorrections::sync, 5, 15, TimeUnit.SECONDS);
        ClientTickEvents.END_CLIENT_TICK.register(TerrainCorrections::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> deactivate());
        // A new connection drops the old scope and forces an immediate pull once tick sets a scope
        // again.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> { deactivate(); nextPull = 0; });
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> close());
    }

    /**
     * Only clears the session. A later tick sets it again when every gate passes.
     */
    private static void deactivate() {
        scope = null;
        if (transport != null) transport.cancel();
    }

    /**
     * Switching sharing off drops queued captures and cancels transfers. Switching it on needs
     * nothing here, because capture and sync read the setting each time.
     */
    public static void sharingChanged() {
        if (!MapSettings.get().shareTerrain) {
            incoming.clear();
            if (transport != null) transport.cancel();
        }
    }

    private static void tick(Minecraft client) {
        try {
            var server = client.getCurrentServer();
            var objective = client.level == null ? null
                    : client.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
            // Gates: multiplayer only, a server TerritoryStore recognises, the overworld, and a
            // sidebar objective whose title, with § formatting codes stripped and lowercased,
            // contains the given text. WorldContext.shownHere must also hold.
            if (stopped || client.level == null || client.player == null || client.hasSingleplayerServer()
                    || server == null || !TerritoryStore.stoneworks(server.ip)
                    || !Level.OVERWORLD.equals(client.level.dimension()) || objective == null
                    || !objective.getDisplayName().getString().replaceAll("§.", "")
                            .toLowerCase(Locale.ROOT).contains("abexilas")
                    || !WorldContext.shownHere()) {
                // Clears the scope only when one is set, so repeated failing ticks do nothing.
                if (scope != null) deactivate();
                return;
            }
            WorldMapSession session = WorldMapSession.getCurrentSession();
            MapProcessor processor = session == null ? null : session.getMapProcessor();
            MapDimension dim = processor == null || processor.getMapWorld() == null ? null
                    : processor.getMapWorld().getCurrentDimension();
            // The map is not ready yet. The previous scope is kept as it is.
            if (dim == null) return;
            Scope old = scope;
            ChunkPos pos = client.player.chunkPosition();
            scope = new Scope(client.level, client.getConnection(), client.getUser().getName(),
                    processor.getCurrentWorldId(), dim.getCurrentMultiworld(), pos.x(), pos.z());
            // A different level or connection object counts as a new session, so the download
            // deadline is reset.
            if (old == null || old.level != client.level || old.connection != client.getConnection()) {
                nextPull = 0;
                AstrolabeClient.LOG.info("Terrain correction session: Abexilas");
            }
            // The counter cycles through 1024 slots that map onto offsets -16..15 on each axis.
            // For example, i = 33 gives dx = 1 - 16 = -15 and dz = 1 - 16 = -15, so one full sweep
            // takes 1024 ticks.
            int i = scan++ % 1024;
            int cx = pos.x() + (i % 32) - 16, cz = pos.z() + (i / 32) - 16;
            // Integer.MAX_VALUE selects the surface layer, as capture requires. With cx = -1:
            // region floorDiv(-1,32) = -1, tile chunk floorMod(-1,32)/4 = 7, tile floorMod(-1,4) =
            // 3.
            MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE,
                    Math.floorDiv(cx, 32), Math.floorDiv(cz, 32), false);
            MapTileChunk chunk = region == null ? null
                    : region.getChunk(Math.floorMod(cx, 32) / 4, Math.floorMod(cz, 32) / 4);
            // Regions that are being written are skipped, so a tile is never read mid-update.
            MapTile tile = chunk == null || region.isBeingWritten() ? null
                    : chunk.getTile(Math.floorMod(cx, 4), Math.floorMod(cz, 4));
            if (tile != null && tile.isLoaded()) capture(chunk, Math.floorMod(cx, 4), Math.floorMod(cz, 4), tile);
        } catch (RuntimeException e) { deactivate(); }
    }

    /** Queues which cells of a loaded surface tile near the player are known and which hold water. */
    public static void capture(MapTileChunk chunk, int tx, int tz, MapTile tile) {
        Scope active = scope;
        Minecraft client = Minecraft.getInstance();
        // Besides the scope and settings, the client must still be on the scope's level and
        // connection. This matters because capture is public and may run outside tick.
        if (!MapSettings.get().shareTerrain || active == null || stopped || journal == null
                || incoming.size() >= 2048 || client.level != active.level
                || client.getConnection() != active.connection || client.hasSingleplayerServer()) return;
        try {
            var region = chunk.getInRegion();
            // Accepts only surface-layer tiles from the overworld of the same world and multiworld
            // ids as the scope.
            if (region == null || region.getCaveLayer() != Integer.MAX_VALUE
                    || tile.getWrittenCaveStart() != Integer.MAX_VALUE
                    || !active.world.equals(region.getWorldId())
                    || !active.multiworld.equals(region.getMwId())
                    || !Level.OVERWORLD.equals(region.getDim().getDimId())) return;
            // chunk.getX() & 7 is the tile chunk's index within its region. For example, region x
            // 2, chunk x 19 and tx 1 give 64 + 3*4 + 1 = 77.
            int cx = region.getRegionX() * 32 + (chunk.getX() & 7) * 4 + tx;
            int cz = region.getRegionZ() * 32 + (chunk.getZ() & 7) * 4 + tz;
            // Keeps only tiles within 32 chunks of the scope's position on both axes.
            if (Math.abs(cx - active.x) > 32 || Math.abs(cz - active.z) > 32) return;
            BitSet known = new BitSet(256), water = new BitSet(256);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                MapBlock block = tile.getBlock(x, z);
                // && binds tighter than ||, so a block is skipped when it is null, has no state,
                // or is height 0 with no biome and the grass flag set. Skipped cells stay unknown.
                if (block == null || block.getState() == null || block.getHeight() == 0
                        && block.getBiome() == null && block.isGrass()) continue;
                // Cells are indexed row by row on z: x 3, z 2 is bit 35.
                int cell = z * 16 + x;
                known.set(cell);
                // A cell is wet if its own state or any overlay is water or a bubble column.
                boolean wet = block.getState().is(Blocks.WATER) || block.getState().is(Blocks.BUBBLE_COLUMN);
                var overlays = block.getOverlays();
                if (overlays != null) for (var overlay : overlays)
                    if (overlay != null && overlay.getState() != null)
                        wet |= overlay.getState().is(Blocks.WATER)
                                || overlay.getState().is(Blocks.BUBBLE_COLUMN);
                if (wet) water.set(cell);
            }
            // A tile with no known cells would carry no information, so it is not queued.
            if (known.isEmpty()) return;
            TerrainTile sample = new TerrainTile(cx, cz, TerrainTile.encode(known), TerrainTile.encode(water));
            incoming.put(sample.key(), new Capture(active, sample, System.currentTimeMillis()));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Moves at most 128 queued captures per run into the journal and saves once per batch.
     */
    private static void drain() {
        try {
            TerrainJournal state = journal;
            if (state == null || stopped) return;
            boolean changed = false;
            int count = 0;
            for (var entry : incoming.entrySet()) {
                if (count++ >= 128) break;
                Capture capture = entry.getValue();
                // Removes only if the entry still holds this capture. If capture replaced it
                // meanwhile, the newer sample stays for the next run.
                if (!incoming.remove(entry.getKey(), capture)) continue;
                changed |= state.observe(capture.tile, capture.scope.username, capture.at);
            }
            if (changed) {
                state.save();
                if (!captureLogged) {
                    captureLogged = true;
                    AstrolabeClient.LOG.info("Terrain observations cached locally");
                }
            }
            PoliticalData source = PoliticalOverlay.source();
            CoastlineData coast = CoastlineOverlay.source();
            if (source == null) return;
            // Remeshes only when the journal changed, no geometry exists yet, or either overlay
            // source is a different instance. The comparison is by identity.
            if (!changed && result != null && source == meshedSource && coast == meshedCoast) return;
            rebuild();
        } catch (Exception e) {
            // On failure, result is left as it was.
            AstrolabeClient.LOG.warn("Terrain correction kept its last good geometry", e);
        }
    }

    /**
     * The overlay instances the current geometry was built from. drain compares them to decide
     * whether to remesh.
     */
    private static PoliticalData meshedSource;
    private static CoastlineData meshedCoast;
    private static TerrainGeometry mesher;
    private static volatile TerrainGeometry.Result result;

    /**
     * Runs only on the geometry thread. The mesher is recreated only when the political source
     * instance changes, while the coastline is passed on each build. An empty journal clears
     * result, so readers fall back to the base data.
     */
    private static void rebuild() {
        PoliticalData source = PoliticalOverlay.source();
        CoastlineData coast = CoastlineOverlay.source();
        if (source == null || journal == null) return;
        if (source != meshedSource) {
            mesher = new TerrainGeometry(source);
            meshedSource = source;
        }
        meshedCoast = coast;
        Map<Long, TerrainTile> tiles = journal.effective();
        result = tiles.isEmpty() ? null : mesher.build(tiles, coast);
    }

    /**
     * Runs on the network thread, reading the journal's cursor and pending set, and hands every
     * journal change to the geometry thread.
     */
    private static void sync() {
        Scope active = scope;
        TerrainJournal state = journal;
        if (active == null || state == null || stopped) return;
        try {
            if (System.nanoTime() >= nextPull) {
                long cursor = state.cursor;
                JsonObject reply = transport.download(cursor);
                JsonArray items = reply.getAsJsonArray("tiles");
                long next = reply.get("cursor").getAsLong(), latest = reply.get("latest").getAsLong();
                // A page with more than 128 tiles, a cursor moving backwards, or a latest behind
                // the cursor is rejected. The throw lands in the catch below, which delays the
                // next pull 60 seconds.
                if (items.size() > 128 || next < cursor || latest < next)
                    throw new IllegalArgumentException("Invalid terrain cursor");
                ArrayList<TerrainTile> tiles = new ArrayList<>();
                for (var item : items) tiles.add(TerrainTile.parse(item.getAsJsonObject()));
                // If the session changed during the download, the page is dropped and the cursor
                // stays put.
                if (scope == null || scope.level != active.level) return;
                worker.execute(() -> {
                    try {
                        for (TerrainTile tile : tiles) state.publish(tile);
                        // The cursor advances only after this page's tiles are published, and both
                        // are saved together.
                        state.cursor = next;
                        state.save();
                        if (!tiles.isEmpty()) rebuild();
                    } catch (Exception e) {
                        AstrolabeClient.LOG.warn("Shared terrain could not be applied", e);
                    }
                });
                // While more pages remain (next < latest), the next sync run, about 15 seconds
                // later, pulls again. Otherwise pulls wait two minutes.
                nextPull = next < latest ? 0 : System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            }
            // Uploads only when the session is unchanged since sync started, sharing is on, and
            // the policy allows this version.
            if (scope == null || scope.level != active.level || scope.connection != active.connection
                    || !MapSettings.get().shareTerrain || !GeographyPolicy.uploads(version)) return;
            var pending = state.pending(active.username);
            if (pending.isEmpty()) return;
            // The supplier re-checks sharing and the session whenever it is called, so it turns
            // false once either changes.
            JsonObject reply = transport.upload(active.username, state.installation, pending,
                    () -> MapSettings.get().shareTerrain && scope != null && scope.level == active.level
                            && scope.connection == active.connection);
            JsonArray results = reply.getAsJsonArray("results");
            // Each result must match a distinct pending hash. With pending {a, b}, results [a, a]
            // fail on the second a and nothing is acknowledged.
            if (results.size() != pending.size()) throw new IllegalArgumentException("Incomplete terrain receipt");
            HashSet<String> expected = new HashSet<>();
            pending.forEach(p -> expected.add(p.tile().hash()));
            HashSet<String> durable = new HashSet<>();
            for (var result : results) {
                JsonObject item = result.getAsJsonObject();
                String hash = item.get("hash").getAsString(), status = item.get("status").getAsString();
                if (!expected.remove(hash)) throw new IllegalArgumentException("Unrelated terrain receipt");
                // Only stored and duplicate are treated as durable. Other statuses are not
                // acknowledged here.
                if (status.equals("stored") || status.equals("duplicate")) durable.add(hash);
            }
            if (!durable.isEmpty() && !uploadLogged) {
                uploadLogged = true;
                AstrolabeClient.LOG.info("Terrain observations received by ClaimAtlas: {}", durable.size());
            }
            worker.execute(() -> {
                try { durable.forEach(state::acknowledge); state.save(); }
                catch (Exception e) { AstrolabeClient.LOG.warn("Terrain receipt could not save", e); }
            });
        } catch (Exception e) {
            // Any failure in pulling or uploading pushes the next pull back 60 seconds. Warnings
            // are logged at most once every five minutes.
            nextPull = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            if (System.nanoTime() - lastSyncWarning > TimeUnit.MINUTES.toNanos(5)) {
                lastSyncWarning = System.nanoTime();
                AstrolabeClient.LOG.warn("Terrain sync will retry: {}", e.toString());
            }
        }
    }

    /**
     * Returns the corrected political data from the latest geometry, or the base when no geometry
     * exists.
     */
    static PoliticalData political(PoliticalData base) {
        TerrainGeometry.Result frame = result;
        return frame == null ? base : frame.political();
    }

    static TerrainGeometry.Result frame() {
        return result;
    }

    /**
     * Returns the corrected coastline, or the base when no geometry exists.
     */
    static CoastlineData coast(CoastlineData base) {
        TerrainGeometry.Result frame = result;
        return frame == null ? base : frame.coast();
    }

    /**
     * The network thread is stopped first. A final drain is queued behind any pending geometry
     * task, and close waits up to two seconds so queued captures reach the journal. stopped then
     * makes any remaining run return early before the thread is forced down.
     */
    public static void close() {
        deactivate();
        network.shutdownNow();
        try {
            var flush = worker.submit(TerrainCorrections::drain);
            worker.shutdown();
            flush.get(2, TimeUnit.SECONDS);
        } catch (Exception e) { if (e instanceof InterruptedException) Thread.currentThread().interrupt(); }
        finally {
            stopped = true;
            worker.shutdownNow();
            if (transport != null) transport.close();
            result = null;
        }
    }
}
