package dev.bribeza.astrolabe.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.astrolabe.model.Nation;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads a map export and yields a {@link Snapshot}.
 *
 * <p>Two shapes are detected by their first non-blank character, not by file extension:
 * <ul>
 *   <li>an object — Astrolabe's feed, handed to {@link FeedParser};</li>
 *   <li>a top-level array of squaremap layers — the {@code lands_world} layer's marker popups and
 *       hex colours are scraped back to claims here.</li>
 * </ul>
 * Both land in {@link #parse}.
 */
public final class TerritoryGeometryReader {
    private TerritoryGeometryReader() {
    }

    /** Parses a feed export into a snapshot. */
    public static Snapshot parseFeed(Reader json, long importedAt) throws FeedFormatException {
        return FeedParser.parse(json, importedAt);
    }

    /** Parses a feed export against {@code previous}. */
    public static Snapshot parseFeed(Reader json, long importedAt, Snapshot previous) throws FeedFormatException {
        return FeedParser.parse(json, importedAt, previous);
    }

    /** The marker type of claim outlines. */
    private static final String POLYGON = "polygon";

    public static Snapshot parse(Reader reader, long importedAt) throws FeedFormatException {
        try {
            // A pushback buffer of one character is enough, because only the single peeked
            // character is ever unread.
            PushbackReader peeked = new PushbackReader(reader, 1);
            int first = peeked.read();
            while (first >= 0 && (Character.isWhitespace(first) || first == '\uFEFF')) first = peeked.read();
            // The peeked character is pushed back so the parser still sees the opening bracket or
            // brace.
            if (first >= 0) peeked.unread(first);
            if (first == '{') {
                // An object is the feed; a JSON array is the squaremap layer dump.
                return TerritoryGeometryReader.parseFeed(peeked, importedAt);
            }
            JsonElement root = JsonParser.parseReader(peeked);
            if (!root.isJsonArray()) {
                throw new FeedFormatException("Expected a list of map layers");
            }
            return legacy(root.getAsJsonArray(), importedAt);
        } catch (IOException | RuntimeException e) {
            throw new FeedFormatException("Invalid map data: " + e.getMessage());
        }
    }

    /**
     * Reads a squaremap layer dump — a top-level JSON array of layers keyed by id. The territory is
     * the {@code lands_world} layer; its popup text and hex colours are scraped back to claims, and
     * the {@code squaremap-worldborder} layer's points give the world border.
     */
    private static Snapshot legacy(JsonArray layers, long importedAt) throws FeedFormatException {
        JsonObject lands = null;
        int[] worldBorder = null;
        for (JsonElement layerElement : layers) {
            if (!layerElement.isJsonObject()) continue;
            JsonObject layer = layerElement.getAsJsonObject();
            String id = string(layer, "id");
            // If layers repeat, only the first matching layer of each id is used.
            if (lands == null && "lands_world".equals(id)) lands = layer;
            if (worldBorder == null && "squaremap-worldborder".equals(id)) {
                Extent extent = new Extent();
                // The border is the bounding box of every point in every border marker, or null if
                // there are none.
                for (JsonElement m : array(layer, "markers")) {
                    if (m.isJsonObject()) extent.include(m.getAsJsonObject().get("points"));
                }
                worldBorder = extent.value;
            }
        }
        if (lands == null) {
            throw new FeedFormatException("No Lands layer ('lands_world') in this file");
        }

        // A claim whose footprint is several polygons repeats its popup on each; group by name and
        // merge the markers.
        Map<String, Land> claims = new LinkedHashMap<>();
        // Parsed nations, shared across claims.
        Map<String, Optional<Nation>> nations = new HashMap<>();
        for (JsonElement markerElement : array(lands, "markers")) {
            if (!markerElement.isJsonObject()) continue;
            JsonObject marker = markerElement.getAsJsonObject();
            if (!POLYGON.equals(string(marker, "type"))) continue;
            List<int[]> rings = rings(array(marker, "points"));
            // Markers with no fillable ring are dropped before any text is scraped.
            if (rings.isEmpty()) continue;

            // Fall back to the tooltip when there is no popup.
            String popup = string(marker, "popup");
            if (popup == null) popup = string(marker, "tooltip");
            if (popup == null) continue;
            var scraped = ClaimTextReader.scrape(popup, nations);
            // A marker whose scraped name is empty is dropped, since the name is the grouping key.
            if (scraped.name().isEmpty()) continue;

            // Only the first marker of a name fixes the colours and claim facts; later markers
            // only add rings.
            var land = claims.computeIfAbsent(scraped.name(), unused -> new Land(scraped,
                    color(string(marker, "color"), 0x00FF00),
                    color(string(marker, "fillColor"), 0x008000)));
            land.markers.add(rings);
        }
        if (claims.isEmpty()) {
            throw new FeedFormatException("The Lands layer has no claims in it");
        }

        // A missing or null timestamp reads as 0.
        long timestamp = lands.has("timestamp") && !lands.get("timestamp").isJsonNull()
                ? lands.get("timestamp").getAsLong() : 0L;
        Snapshot.Builder builder = new Snapshot.Builder(timestamp, importedAt, worldBorder);
        // Claims are added in first-seen name order, which becomes their id order.
        for (Land land : claims.values()) {
            var info = land.info;
            builder.add(info.name(), info.landLevel(), land.line, land.fill, info.balance(), info.chunkCount(),
                    info.createdAt(), info.members(), info.nation(), land.markers);
        }
        return builder.build();
    }

    /**
     * A claim as the legacy layer shows it, merged from each of its polygon markers. Claim facts come
     * from the scraped marker text, colours from the first marker.
     */
    private static final class Land {
        final ClaimTextReader.Scraped info;
        final int line;
        final int fill;
        final List<List<int[]>> markers = new ArrayList<>();

        Land(ClaimTextReader.Scraped info, int line, int fill) {
            this.info = info;
            this.line = line;
            this.fill = fill;
        }
    }

    /** Running bounding box of every x/z point in a nested JSON value. */
    private static final class Extent {
        /** {minX, minZ, maxX, maxZ}, or null while nothing has been seen. */
        int[] value;

        void include(JsonElement node) {
            if (node == null) return;
            if (node.isJsonArray()) {
                for (JsonElement child : node.getAsJsonArray()) include(child);
            } else if (node.isJsonObject()) {
                JsonObject obj = node.getAsJsonObject();
                if (obj.has("x") && obj.has("z")) {
                    // The cast truncates toward zero, so -3.7 becomes -3.
                    int x = (int) obj.get("x").getAsDouble();
                    int z = (int) obj.get("z").getAsDouble();
                    if (value == null) value = new int[]{x, z, x, z};
                    else {
                        value[0] = Math.min(value[0], x);
                        value[1] = Math.min(value[1], z);
                        value[2] = Math.max(value[2], x);
                        value[3] = Math.max(value[3], z);
                    }
                }
            }
        }
    }

    /** One ring per sub-polygon, flattened to {@code {x0,z0,x1,z1,...}}. */
    private static List<int[]> rings(JsonArray subPolygons) {
        List<int[]> out = new ArrayList<>();
        for (JsonElement part : subPolygons) {
            if (!part.isJsonArray()) continue;
            IntArrayList flat = new IntArrayList();
            for (JsonElement pt : part.getAsJsonArray()) {
                if (!pt.isJsonObject()) continue;
                JsonObject point = pt.getAsJsonObject();
                if (point.has("x") && point.has("z")) {
                    flat.add((int) point.get("x").getAsDouble());
                    flat.add((int) point.get("z").getAsDouble());
                }
            }
            // Six ints are three x/z vertices, the fewest that enclose an area.
            if (flat.size() >= 6) out.add(flat.toIntArray());
        }
        return out;
    }

    private static String string(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonArray array(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    private static int color(String hex, int fallback) {
        // Only the "#RRGGBB" form is accepted; short forms or forms with alpha fall back to the
        // default colour.
        return hex != null && hex.matches("#[0-9A-Fa-f]{6}") ? Integer.parseInt(hex.substring(1), 16) : fallback;
    }

}
