/*
 * Bridges Xaero world-map tiles and shared surface data. capture encodes a 16x16 tile as a JSON
 * cell array, materialize turns such an array back into a tile, and renderTiles lays shared tiles
 * over the map's own tiles for each 4x4 tile chunk before drawing. Built displays are cached by
 * content hash in a store bounded by entry count and estimated bytes. Each chunk keeps, per tile
 * slot, a history of which hash supplied which pixels, so an evicted display can be rebuilt from
 * its sources. Weak maps hold those histories and the chunks whose displays are in effect, and
 * hasSharedChanges compares both against SurfaceSync.
 */
package dev.bribeza.astrolabe.map.surface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.mixin.XaeroSurfacePixelAccessor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import xaero.map.region.MapBlock;
import xaero.map.region.MapPixel;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;
import xaero.map.region.Overlay;
import xaero.map.region.texture.LeafRegionTexture;

public final class XaeroSurfaceAdapter {
    /**
     * Displays keyed by shared hash, plus raw materializations under a "raw:" key, capped at 4096
     * entries or 64 MiB as estimated by displayBytes.
     */
    private static final RetainedTiles<MapTile> materialized = new RetainedTiles<>(4096, 64L * 1024 * 1024);
    /**
     * Per chunk, sixteen history slots indexed y * 4 + x, one per tile, recording what was last
     * painted; weak keys let discarded chunks drop out.
     */
    private static final Map<MapTileChunk, DisplayHistory[]> painted = new WeakHashMap<>();
    /**
     * Chunks whose painted displays are currently applied; hasSharedChanges treats a painted chunk
     * missing from here as changed.
     */
    private static final Set<MapTileChunk> applied = Collections.newSetFromMap(new WeakHashMap<>());

    private XaeroSurfaceAdapter() { }

    /**
     * Only ever clears the flags, never sets them, so terrain flags that were false before the
     * import are false again afterwards, while flags already true are left as they are.
     */
    public static void preserveNativeFlags(MapTileChunk tileChunk, Runnable importer) {
        boolean chunkHadTerrain = tileChunk.hasHadTerrain();
        MapRegion region = tileChunk.getInRegion();
        boolean regionHadTerrain = region.hasHadTerrain();
        // The restore runs in finally, so the flags are put back even when the importer throws.
        try { importer.run(); } finally {
            if (!chunkHadTerrain) tileChunk.unsetHasHadTerrain();
            if (!regionHadTerrain) region.unsetHasHadTerrain();
        }
    }

    /**
     * Encodes the tile with capture and hands the result to SurfaceSync, returning whatever it
     * reports.
     */
    public static boolean importLegacy(MapTile tile) {
        return SurfaceSync.captureLegacy(capture(tile));
    }

    /**
     * Cells are laid out row by row at index y * 16 + x, the same order materialize reads them
     * back in.
     */
    public static SurfaceTile capture(MapTile tile) {
        JsonArray cells = new JsonArray(256);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                MapBlock block = tile.getBlock(x, y);
                // Blocks failing known() are written as JSON null, which materialize leaves as
                // unknown air.
                if (!known(block)) {
                    cells.add(JsonNull.INSTANCE);
                    continue;
                }
                JsonArray cell = new JsonArray();
                cell.add(stateName(block.getState()));
                cell.add(block.getHeight());
                cell.add(block.getTopHeight());
                // Each cell holds ten fields in fixed order: state, height, top height, biome id
                // or null, light, glowing, grass, vertical slope, diagonal slope, overlays;
                // materialize reads them back by these indexes.
                cell.add(block.getBiome() == null ? JsonNull.INSTANCE : new JsonPrimitive(block.getBiome().identifier().toString()));
                cell.add(light(block));
                cell.add(glowing(block));
                cell.add(block.isGrass());
                cell.add(block.getVerticalSlope());
                cell.add(block.getDiagonalSlope());
                JsonArray overlays = new JsonArray();
                // Overlays lacking a state are dropped; each kept one becomes state, light,
                // glowing and opacity.
                if (block.getOverlays() != null) for (Overlay overlay : block.getOverlays()) {
                    if (overlay == null || overlay.getState() == null) continue;
                    JsonArray item = new JsonArray();
                    item.add(stateName(overlay.getState()));
                    item.add(light(overlay));
                    item.add(glowing(overlay));
                    item.add(overlay.getOpacity());
                    overlays.add(item);
                }
                cell.add(overlays);
                cells.add(cell);
            }
        }
        return new SurfaceTile(tile.getChunkX(), tile.getChunkZ(), cells);
    }

    /**
     * Builds a DisplayTile whose pixel bitset marks just the cells that decoded to a real block
     * state, so merge can tell shared data from filler.
     */
    public static MapTile materialize(SurfaceTile source) {
        DisplayTile tile = new DisplayTile(source.x(), source.z());
        JsonArray cells = source.cells();
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            JsonElement encoded = cells.get(y * 16 + x);
            MapBlock block = new MapBlock();
            // Every pixel starts as air at height 0 with no biome, so null cells and cells with an
            // unrecognised block id still yield a block.
            block.write(Blocks.AIR.defaultBlockState(), 0, 0, null, (byte) 0, false, false);
            if (!encoded.isJsonNull()) {
                JsonArray cell = encoded.getAsJsonArray();
                BlockState state = parseState(cell.get(0).getAsString());
                // A state string naming a block missing from the registry gives null here, leaving
                // the pixel air and unmarked.
                if (state != null) {
                    tile.pixels.set(y * 16 + x);
                    ResourceKey<Biome> biome = cell.get(3).isJsonNull() ? null : ResourceKey.create(Registries.BIOME, Identifier.parse(cell.get(3).getAsString()));
                    block.write(state, cell.get(1).getAsInt(), cell.get(2).getAsInt(), biome, (byte) cell.get(4).getAsInt(), cell.get(5).getAsBoolean(), cell.get(6).getAsBoolean());
                    block.setVerticalSlope((byte) cell.get(7).getAsInt());
                    block.setDiagonalSlope((byte) cell.get(8).getAsInt());
                    block.setSlopeUnknown(false);
                    // Overlays whose state cannot be parsed are skipped rather than failing the
                    // whole tile.
                    for (JsonElement candidate : cell.get(9).getAsJsonArray()) {
                        JsonArray item = candidate.getAsJsonArray();
                        BlockState overlayState = parseState(item.get(0).getAsString());
                        if (overlayState == null) continue;
                        Overlay overlay = new Overlay(overlayState, (byte) item.get(1).getAsInt(), item.get(2).getAsBoolean());
                        // Opacity is added to the new overlay's starting value through
                        // increaseOpacity.
                        overlay.increaseOpacity(item.get(3).getAsInt());
                        block.addOverlay(overlay);
                    }
                }
            }
            tile.setBlock(x, y, block);
        }
        tile.setLoaded(true);
        tile.setWrittenOnce(true);
        tile.setWrittenCave(Integer.MAX_VALUE, 0);
        tile.setWorldInterpretationVersion(1);
        return tile;
    }

    /**
     * Returns original untouched when sharing is off or the region does not match, a copied array
     * when any tile changed, or null when an evicted display cannot be rebuilt. The inner arrays
     * are copied only on the first change, so original is never written to.
     */
    public static MapTile[][] renderTiles(MapTileChunk chunk, MapTile[][] original) {
        // Dropping the chunk from applied makes hasSharedChanges report it once sharing applies
        // again.
        if (!MapSettings.get().sharedMap || !SurfaceCaptureHooks.matches(chunk.getInRegion())) { applied.remove(chunk); return original; }
        // Updates go into a clone so the stored histories stay unchanged if the loop bails out
        // early with null.
        DisplayHistory[] currents = painted.get(chunk), next = currents == null ? new DisplayHistory[16] : currents.clone();
        MapTile[][] copy = null;
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) {
            // Tile coordinates come from the chunk coordinates times four plus the slot offset;
            // chunk 2, slot x 1, y 3 gives tile (9, 11).
            int slot = y * 4 + x, chunkX = chunk.getX() * 4 + x, chunkZ = chunk.getZ() * 4 + y;
            DisplayHistory currentHistory = currents == null ? null : currents[slot];
            String current = currentHistory == null ? null : currentHistory.hash;
            // A null shared value means there is nothing newer than the hash already shown for
            // this tile.
            SurfaceTile shared = SurfaceSync.hasCurrentHash(chunkX, chunkZ, current) ? null : SurfaceSync.lookup(chunkX, chunkZ);
            MapTile oldDisplay = current == null ? null : materialized.get(current);
            // An evicted display is rebuilt from its history; if any source is gone the whole call
            // returns null and painted is left unchanged.
            if (current != null && oldDisplay == null) {
                oldDisplay = restoreDisplay(chunkX, chunkZ, currentHistory);
                if (oldDisplay == null) return null;
            }
            MapTile display;
            if (shared == null) { if (oldDisplay == null) continue; display = oldDisplay; }
            else if (shared.hash().equals(current)) display = oldDisplay;
            else {
                // A new hash: the shared tile is decoded, the history gains it, and it is laid
                // over the old display so pixels the new data lacks keep their earlier values.
                MapTile replacement = materialize(shared);
                next[slot] = currentHistory == null ? DisplayHistory.first(shared.hash(), replacement) : currentHistory.replace(shared.hash(), replacement);
                display = oldDisplay == null ? replacement : retainKnown(oldDisplay, replacement);
                materialized.put(shared.hash(), display, displayBytes(display));
            }
            MapTile local = original[x][y];
            // The map's own tile takes priority only when loaded and SurfaceSync reports the local
            // data as newer for this tile.
            boolean localWins = local != null && local.isLoaded() && SurfaceSync.localIsNewer(chunkX, chunkZ);
            MapTile rendered = merge(display, local, localWins);
            if (rendered != local) {
                // Copy-on-write: the outer array and all four inner arrays are cloned once, on the
                // first tile that differs.
                if (copy == null) { copy = original.clone(); for (int i = 0; i < 4; i++) copy[i] = original[i].clone(); }
                copy[x][y] = rendered;
            }
        }
        // Only reached when every slot resolved, so histories and applied are updated together.
        painted.put(chunk, next);
        applied.add(chunk);
        if (copy != null) {
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) {
                MapTile rendered = copy[x][y], local = original[x][y];
                if (rendered == null || rendered == local) continue;
                LeafRegionTexture texture = chunk.getLeafTexture();
                for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) {
                    MapBlock block = rendered.getBlock(bx, bz);
                    // Blocks are compared by identity, so only pixels actually taken from shared
                    // data are pushed into the leaf texture, at pixel position tile offset times
                    // 16 plus the block offset.
                    if (block != null && block != (local == null ? null : local.getBlock(bx, bz))) {
                        int px = x * 16 + bx, pz = y * 16 + bz;
                        texture.putHeight(px, pz, block.getHeight());
                        texture.putTopHeight(px, pz, block.getTopHeight());
                        texture.setBiome(px, pz, block.getBiome());
                    }
                }
            }
            // Runs only when at least one tile was replaced.
            SurfaceCaptureHooks.quarantine(chunk.getInRegion());
        }
        return copy == null ? original : copy;
    }

    /**
     * Checks whether rendering the chunk at tile-chunk coordinates x and z would now show
     * something different from what was painted.
     */
    public static boolean hasSharedChanges(MapTileChunk chunk, int x, int z) {
        if (!MapSettings.get().sharedMap) return false;
        DisplayHistory[] previous = chunk == null ? null : painted.get(chunk);
        // A chunk painted before but no longer applied, for example after invalidateDisplays,
        // counts as changed even when every hash is current.
        boolean changed = previous != null && !applied.contains(chunk);
        for (int tx = 0; tx < 4; tx++) for (int ty = 0; ty < 4; ty++) {
            DisplayHistory old = previous == null ? null : previous[ty * 4 + tx];
            // A tile whose painted hash is still current is skipped without a lookup; a tile with
            // no shared data never counts as changed.
            if (old != null && SurfaceSync.hasCurrentHash(x * 4 + tx, z * 4 + ty, old.hash)) continue;
            SurfaceTile tile = SurfaceSync.lookup(x * 4 + tx, z * 4 + ty);
            if (tile != null && (old == null || !tile.hash().equals(old.hash))) changed = true;
        }
        return changed;
    }

    /**
     * Leaves the histories, so every painted chunk is reported as changed until renderTiles runs
     * for it again.
     */
    public static void invalidateDisplays() { applied.clear(); }

    /**
     * Gathers a tile for each hash in the history, trying the cached display, then the raw cache,
     * then retained shared data, and rebuilds the display only if every source is found.
     */
    private static MapTile restoreDisplay(int x, int z, DisplayHistory history) {
        Map<String, MapTile> sources = new LinkedHashMap<>();
        boolean missing = false;
        for (String hash : history.sources.keySet()) {
            MapTile tile = materialized.get(hash);
            // The tile cached under a hash may be a merged display, but it matches the raw data at
            // that hash's pixels, since merging takes the new tile wherever it is known.
            if (tile == null) tile = materialized.get(rawKey(hash));
            if (tile == null) { SurfaceTile source = SurfaceSync.lookupRetained(x, z, hash); if (source == null) missing = true; else tile = cachedRaw(source); }
            if (tile != null) sources.put(hash, tile);
        }
        // Any missing source makes the caller give up rather than show a partial display.
        if (missing) return null;
        MapTile tile = restoreHistory(x, z, history, sources);
        materialized.put(history.hash, tile, displayBytes(tile));
        return tile;
    }

    /**
     * Starts from 256 unknown air pixels and copies each pixel from the source its history assigns
     * it to. The bitsets are disjoint because replace removes new pixels from older sources, so
     * source order does not matter.
     */
    static MapTile restoreHistory(int x, int z, DisplayHistory history, Map<String, MapTile> sources) {
        DisplayTile tile = new DisplayTile(x, z);
        // Index b splits as x = b & 15 and y = b >> 4; b = 37 gives x 5, y 2.
        for (int b = 0; b < 256; b++) { MapBlock block = new MapBlock(); block.write(Blocks.AIR.defaultBlockState(), 0, 0, null, (byte) 0, false, false); tile.setBlock(b & 15, b >> 4, block); }
        for (Map.Entry<String, BitSet> part : history.sources.entrySet()) {
            MapTile source = sources.get(part.getKey());
            // Callers must supply a tile for every hash in the history.
            if (source == null) throw new IllegalArgumentException("Display source is not ready");
            for (int i = part.getValue().nextSetBit(0); i >= 0; i = part.getValue().nextSetBit(i + 1)) {
                tile.setBlock(i & 15, i >> 4, source.getBlock(i & 15, i >> 4));
                tile.pixels.set(i);
            }
        }
        tile.setLoaded(true);
        tile.setWrittenOnce(true);
        tile.setWrittenCave(Integer.MAX_VALUE, 0);
        tile.setWorldInterpretationVersion(1);
        return tile;
    }

    /**
     * Decodes a shared tile once and caches the raw result, so repeated restores reuse it.
     */
    private static MapTile cachedRaw(SurfaceTile source) {
        String key = rawKey(source.hash());
        MapTile tile = materialized.get(key);
        if (tile != null) return tile;
        tile = materialize(source);
        materialized.put(key, tile, displayBytes(tile));
        return tile;
    }

    /**
     * The prefix keeps raw tiles apart from displays cached under the bare hash.
     */
    private static String rawKey(String hash) { return "raw:" + hash; }

    /**
     * Estimates memory as 64 bytes per pixel plus 64 per overlay; a tile with 10 overlays in all
     * gives 16384 + 640 = 17024.
     */
    private static long displayBytes(MapTile tile) {
        long value = 256L * 64L;
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
            MapBlock block = tile.getBlock(x, y);
            if (block != null) value += block.getNumberOfOverlays() * 64L;
        }
        return value;
    }

    /**
     * Lays the replacement over the old display: replacement pixels win wherever they are known,
     * and old pixels remain elsewhere.
     */
    static MapTile retainKnown(MapTile old, MapTile replacement) { return merge(replacement, old, false); }

    /**
     * The cells argument is not used; this overload only forwards to the three-argument merge.
     */
    static MapTile merge(MapTile shared, MapTile local, JsonArray cells, boolean localWins) { return merge(shared, local, localWins); }

    /**
     * Returns shared when local is null and local itself when no pixel needs taking, otherwise a
     * new DisplayTile seeded from local with shared pixels copied in.
     */
    private static MapTile merge(MapTile shared, MapTile local, boolean localWins) {
        if (local == null) return shared;
        DisplayTile tile = null;
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
            MapBlock localBlock = local.getBlock(x, y);
            // A pixel keeps its local value when shared is unknown there, or when local wins and
            // holds a known block at that pixel.
            boolean skip = unknown(shared, x, y) || localWins && !unknown(local, x, y) && known(localBlock);
            if (skip) continue;
            // The copy is made lazily on the first pixel taken, and marks as known just the local
            // pixels that are known.
            if (tile == null) {
                tile = new DisplayTile(local.getChunkX(), local.getChunkZ());
                for (int tx = 0; tx < 16; tx++) for (int ty = 0; ty < 16; ty++) {
                    MapBlock block = local.getBlock(tx, ty);
                    tile.setBlock(tx, ty, block == null ? shared.getBlock(tx, ty) : block);
                    if (!unknown(local, tx, ty) && known(block)) tile.pixels.set(ty * 16 + tx);
                }
                tile.setLoaded(true);
                tile.setWrittenCave(Integer.MAX_VALUE, 0);
                tile.setWrittenOnce(true);
                tile.setWorldInterpretationVersion(1);
            }
            // A taken shared pixel is always marked known, even if it lies over an unknown local
            // pixel.
            tile.setBlock(x, y, shared.getBlock(x, y));
            tile.pixels.set(y * 16 + x);
        }
        return tile == null ? local : tile;
    }

    /**
     * Only DisplayTile pixels can be unknown here; tiles of other types always report false and
     * are judged by known() instead.
     */
    public static boolean unknown(MapTile tile, int x, int y) { return tile instanceof DisplayTile display && !display.pixels.get(y * 16 + x); }
    /**
     * A block counts as known when it has a state and is not the combination of height 0, no biome
     * and the grass flag set.
     */
    static boolean known(MapBlock block) { return block != null && block.getState() != null && (block.getHeight() != 0 || block.getBiome() != null || !block.isGrass()); }
    /**
     * Light is read through the mixin accessor and masked to 0 to 255.
     */
    private static int light(MapPixel pixel) { return ((XaeroSurfacePixelAccessor) pixel).astrolabe$light() & 255; }
    private static boolean glowing(MapPixel pixel) { return ((XaeroSurfacePixelAccessor) pixel).astrolabe$glowing(); }

    /**
     * Produces the registry id followed by properties sorted by name, such as
     * minecraft:oak_log[axis=y], so the string is the same whatever order the state lists its
     * properties in.
     */
    public static String stateName(BlockState state) {
        StringBuilder value = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        ArrayList<Property<?>> properties = new ArrayList<>(state.getProperties()); properties.sort(Comparator.comparing(Property::getName));
        if (!properties.isEmpty()) { value.append('['); for (int i = 0; i < properties.size(); i++) { if (i != 0) value.append(','); Property<?> property = properties.get(i); value.append(property.getName()).append('=').append(propertyValue(state, property)); } value.append(']'); }
        return value.toString();
    }
    private static <T extends Comparable<T>> String propertyValue(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }

    /**
     * Reverses stateName; returns null for an unknown block id, a missing closing bracket, empty
     * brackets, an entry lacking a name or '=', an unknown property or a value the property
     * rejects. Properties not named keep their defaults.
     */
    public static BlockState parseState(String value) {
        int bracket = value.indexOf('['); String id = bracket < 0 ? value : value.substring(0, bracket); Identifier identifier = Identifier.tryParse(id);
        if (identifier == null || !BuiltInRegistries.BLOCK.containsKey(identifier)) return null;
        Block block = BuiltInRegistries.BLOCK.getValue(identifier); BlockState state = block.defaultBlockState();
        if (bracket < 0) return state;
        if (!value.endsWith("]")) return null;
        String body = value.substring(bracket + 1, value.length() - 1); if (body.isEmpty()) return null;
        // An equals sign at index 0 or absent gives equals <= 0, so that entry is rejected.
        for (String part : body.split(",")) { int equals = part.indexOf('='); if (equals <= 0) return null; Property<?> property = block.getStateDefinition().getProperty(part.substring(0, equals)); if (property == null) return null; state = withValue(state, property, part.substring(equals + 1)); if (state == null) return null; }
        return state;
    }
    /**
     * Property.getValue yields an empty Optional for an unparseable value, which becomes null.
     */
    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) { return property.getValue(value).map(v -> state.setValue(property, v)).orElse(null); }

    /**
     * A least-recently-used cache bounded by entry count and by a running total of caller-supplied
     * byte estimates.
     */
    static final class RetainedTiles<T> {
        private record Entry<T>(T value, long bytes) { }
        /**
         * Access order means each get moves its entry to the tail, so the iterator head is always
         * the least recently used.
         */
        private final Map<String, Entry<T>> entries = new LinkedHashMap<>(64, .75f, true);
        private final int limit;
        private final long byteLimit;
        private long bytes;
        RetainedTiles(int limit, long byteLimit) { this.limit = limit; this.byteLimit = byteLimit; }
        T get(String hash) { Entry<T> entry = entries.get(hash); return entry == null ? null : entry.value; }
        void put(String hash, T tile, long tileBytes) {
            // Removing before re-inserting keeps the byte total exact and moves a replaced key to
            // the tail.
            Entry<T> old = entries.remove(hash); if (old != null) bytes -= old.bytes;
            entries.put(hash, new Entry<>(tile, tileBytes)); bytes += tileBytes;
            // Evicts from the head until both limits hold again; a single entry larger than the
            // byte limit is itself evicted.
            while (entries.size() > limit || bytes > byteLimit) { Iterator<Map.Entry<String, Entry<T>>> iterator = entries.entrySet().iterator(); Map.Entry<String, Entry<T>> removed = iterator.next(); bytes -= removed.getValue().bytes; iterator.remove(); }
        }
        int size() { return entries.size(); }
        long bytes() { return bytes; }
    }

    /**
     * hash is the latest shared hash shown for a tile; sources maps each contributing hash to the
     * pixels it supplies.
     */
    static final class DisplayHistory {
        final String hash;
        final Map<String, BitSet> sources;
        DisplayHistory(String hash, Map<String, BitSet> sources) { this.hash = hash; this.sources = sources; }
        /**
         * The replacement must be a DisplayTile, since its pixel bitset is read directly.
         */
        DisplayHistory replace(String replacementHash, MapTile replacement) {
            BitSet pixels = ((DisplayTile) replacement).pixels;
            LinkedHashMap<String, BitSet> next = new LinkedHashMap<>();
            // Each older source loses the pixels the replacement knows and is dropped when none
            // remain; old {A: 0-9} plus new B knowing 5-14 gives {A: 0-4, B: 5-14}.
            for (Map.Entry<String, BitSet> old : sources.entrySet()) { BitSet value = (BitSet) old.getValue().clone(); value.andNot(pixels); if (!value.isEmpty()) next.put(old.getKey(), value); }
            if (!pixels.isEmpty()) next.put(replacementHash, (BitSet) pixels.clone());
            return new DisplayHistory(replacementHash, next);
        }
        /**
         * Built from an empty source map, so the result lists only the first tile's known pixels.
         */
        static DisplayHistory first(String hash, MapTile replacement) { return new DisplayHistory(hash, Map.of()).replace(hash, replacement); }
    }

    /**
     * A MapTile carrying a bitset of pixels that hold real data, indexed y * 16 + x.
     */
    private static final class DisplayTile extends MapTile {
        final BitSet pixels = new BitSet(256);
        /**
         * The tile coordinates are passed to MapTile through its array constructor.
         */
        DisplayTile(int x, int z) { super(new Object[] { null, x, z }); }
    }
}
