/*
 * Reads one map-feed JSON document into a Snapshot of named land shapes. parse streams the
 * top-level object. The markers array goes through layers, which collects polygon rings per land
 * name from the first lands_world layer and a border box from the first squaremap-worldborder
 * layer that has bounds. The meta, claims, nations and rosters sections are read as trees for
 * AtlasData. After checking version, server, world and land geometry, parse hands the shapes and
 * the previous snapshot to the builder and then adds each enriched land in first-seen order; any
 * read or runtime failure becomes FeedFormatException.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.bribeza.astrolabe.model.Nation;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

final class FeedParser {
    /**
     * Maps each land name to its merged piece; LinkedHashMap keeps first-appearance order, which
     * is the order shapes and lands reach the builder.
     */
    private final Map<String, Piece> pieces = new LinkedHashMap<>();
    /**
     * Shared by every popup in this parse, so a nation block repeated across lands is scraped
     * once.
     */
    private final Map<String, Optional<Nation>> nationCache = new HashMap<>();
    private long timestamp;
    /**
     * Union box of the world-border markers as {minX, minZ, maxX, maxZ}; stays null when no such
     * marker has a complete point.
     */
    private int[] border;
    /**
     * Set by the first lands_world layer, so later layers with that id are ignored.
     */
    private boolean landsFound;

    static Snapshot parse(Reader reader, long fetchedAtMillis) throws FeedFormatException {
        return parse(reader, fetchedAtMillis, null);
    }

    /**
     * A new FeedParser holds the state for each call; only the previous snapshot reaches the
     * builder from outside.
     */
    static Snapshot parse(Reader reader, long fetchedAtMillis, Snapshot previous)
            throws FeedFormatException {
        FeedParser state = new FeedParser();
        try {
            JsonReader json = new JsonReader(reader);
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                throw new FeedFormatException("Expected a ClaimAtlas feed snapshot");
            }
            int version = -1;
            String server = "";
            String world = "";
            JsonObject meta = null;
            JsonObject claims = null;
            JsonObject nations = null;
            JsonObject rosters = null;
            json.beginObject();
            // Keys may come in any order, so validation waits until the whole object is read;
            // known sections are consumed fully and unknown ones skipped.
            while (json.hasNext()) {
                switch (json.nextName()) {
                    case "api_version" -> version = json.nextInt();
                    case "server" -> server = json.nextString();
                    case "world" -> world = json.nextString();
                    case "markers" -> state.layers(json);
                    // getAsJsonObject throws if the section is not an object; the RuntimeException
                    // is caught below and reported as a format error.
                    case "meta" -> meta = JsonParser.parseReader(json).getAsJsonObject();
                    case "claims" -> claims = JsonParser.parseReader(json).getAsJsonObject();
                    case "nations" -> nations = JsonParser.parseReader(json).getAsJsonObject();
                    case "rosters" -> rosters = JsonParser.parseReader(json).getAsJsonObject();
                    default -> json.skipValue();
                }
            }
            json.endObject();
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw new FeedFormatException("Trailing data after ClaimAtlas response");
            }
            // All three must match exactly; a missing field keeps -1 or the empty string and fails
            // here.
            if (version != 1 || !"play.stoneworks.gg".equals(server) || !"abex".equals(world)) {
                throw new FeedFormatException("Unsupported ClaimAtlas map feed");
            }
            AtlasData atlas = new AtlasData(meta, claims, nations, rosters);
            // Rejects the feed when AtlasData reports not automatic, when no lands_world layer was
            // seen, or when that layer gave no polygon with a named popup.
            if (!atlas.automatic() || !state.landsFound || state.pieces.isEmpty()) {
                throw new FeedFormatException("ClaimAtlas has no Lands geometry");
            }
            Snapshot.Builder builder = new Snapshot.Builder(state.timestamp, fetchedAtMillis, state.border);
            builder.atlas = atlas;
            // Shapes are built from the scraped names before enrichment and go to reuseGeometry
            // ahead of any add call.
            List<Snapshot.Shape> shapes = new ArrayList<>(state.pieces.size());
            for (Piece piece : state.pieces.values()) {
                shapes.add(new Snapshot.Shape(piece.info.name(), piece.markers));
            }
            builder.reuseGeometry(previous, shapes);
            for (Piece piece : state.pieces.values()) {
                // add receives the enriched values, not the scraped ones, while line and fill stay
                // those of the piece.
                var info = atlas.enrich(piece.info);
                builder.add(info.name(), info.landLevel(), piece.line, piece.fill,
                        info.balance(), info.chunkCount(), info.createdAt(), info.members(),
                        info.nation(), piece.markers);
            }
            return builder.build();
        } catch (IOException | RuntimeException e) {
            throw new FeedFormatException("Invalid ClaimAtlas response: " + e.getMessage());
        }
    }

    /**
     * Consumes the markers array and skips entries that are not objects. Each layer is read in
     * full before it is used, so its id may follow its markers in the JSON.
     */
    private void layers(JsonReader json) throws IOException {
        json.beginArray();
        while (json.hasNext()) {
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                json.skipValue();
                continue;
            }
            String id = "";
            long stamp = 0;
            List<Marker> layerMarkers = List.of();
            json.beginObject();
            while (json.hasNext()) {
                switch (json.nextName()) {
                    case "id" -> id = text(json);
                    case "timestamp" -> {
                        // A null timestamp leaves stamp at 0.
                        if (json.peek() == JsonToken.NULL) {
                            json.nextNull();
                        } else {
                            stamp = json.nextLong();
                        }
                    }
                    case "markers" -> layerMarkers = markers(json);
                    default -> json.skipValue();
                }
            }
            json.endObject();

            // Only the first lands_world layer counts. Polygons with no rings, with no popup or
            // tooltip, or whose popup yields no name are skipped.
            if ("lands_world".equals(id) && !landsFound) {
                landsFound = true;
                timestamp = stamp;
                for (Marker marker : layerMarkers) {
                    if (!"polygon".equals(marker.type) || marker.rings.isEmpty() || marker.popup == null) continue;
                    var land = ClaimTextReader.scrape(marker.popup, nationCache);
                    if (land.name().isEmpty()) continue;
                    // Polygons sharing a land name merge into one piece: the first polygon's
                    // scraped info and colours are kept, and each polygon appends its ring list.
                    Piece piece = pieces.computeIfAbsent(land.name(),
                            ignored -> new Piece(land, marker.line, marker.fill));
                    piece.markers.add(marker.rings);
                }
            } else if ("squaremap-worldborder".equals(id) && border == null) {
                for (Marker marker : layerMarkers) {
                    if (marker.bounds == null) continue;
                    // Cloned so that widening the union never writes into the marker's own bounds
                    // array.
                    if (border == null) border = marker.bounds.clone();
                    else {
                        border[0] = Math.min(border[0], marker.bounds[0]);
                        border[1] = Math.min(border[1], marker.bounds[1]);
                        border[2] = Math.max(border[2], marker.bounds[2]);
                        border[3] = Math.max(border[3], marker.bounds[3]);
                    }
                }
            }
        }
        json.endArray();
    }

    /**
     * Colours default to 0x00FF00 for line and 0x008000 for fill, and the popup falls back to the
     * tooltip when absent.
     */
    private static List<Marker> markers(JsonReader json) throws IOException {
        List<Marker> markers = new ArrayList<>();
        json.beginArray();
        while (json.hasNext()) {
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                json.skipValue();
                continue;
            }
            String type = "";
            String popup = null;
            String tooltip = null;
            int line = 0x00FF00;
            int fill = 0x008000;
            Points points = new Points();
            json.beginObject();
            while (json.hasNext()) {
                switch (json.nextName()) {
                    case "type" -> type = text(json);
                    case "popup" -> popup = text(json);
                    case "tooltip" -> tooltip = text(json);
                    case "color" -> line = color(text(json), 0x00FF00);
                    case "fillColor" -> fill = color(text(json), 0x008000);
                    case "points" -> points.read(json);
                    default -> json.skipValue();
                }
            }
            json.endObject();
            markers.add(new Marker(type, popup != null ? popup : tooltip, line, fill,
                    points.rings, points.bounds));
        }
        json.endArray();
        return markers;
    }

    /**
     * Numbers come back as their text and booleans as "true" or "false"; null gives null, and
     * objects or arrays are skipped and give null.
     */
    private static String text(JsonReader json) throws IOException {
        if (json.peek() == JsonToken.NULL) {
            json.nextNull();
            return null;
        }
        if (json.peek() == JsonToken.STRING || json.peek() == JsonToken.NUMBER) {
            return json.nextString();
        }
        if (json.peek() == JsonToken.BOOLEAN) {
            return Boolean.toString(json.nextBoolean());
        }
        json.skipValue();
        return null;
    }

    /**
     * Accepts only '#' plus six hex digits, e.g. "#FF8000" gives 0xFF8000; any other length, a
     * missing '#' or bad digits give the fallback.
     */
    private static int color(String hex, int fallback) {
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#') return fallback;
        try {
            return Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * bounds is null when the marker had no complete point.
     */
    private record Marker(String type, String popup, int line, int fill, List<int[]> rings,
                          int[] bounds) {
    }

    private static final class Piece {
        final ClaimTextReader.Scraped info;
        final int line;
        final int fill;
        /**
         * One entry per merged polygon, each holding that polygon's rings as flat x,z arrays.
         */
        final List<List<int[]>> markers = new ArrayList<>();

        Piece(ClaimTextReader.Scraped info, int line, int fill) {
            this.info = info;
            this.line = line;
            this.fill = fill;
        }
    }

    /**
     * Accumulates the rings and bounding box of one marker's points value, which may be an array
     * of rings or a flat array of points.
     */
    private static final class Points {
        final List<int[]> rings = new ArrayList<>();
        int[] bounds;

        void read(JsonReader json) throws IOException {
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                json.skipValue();
                return;
            }
            json.beginArray();
            while (json.hasNext()) {
                // Nested arrays become rings, and bare point objects only widen bounds, so a flat
                // list yields no rings. Such a marker is skipped as a land polygon but still feeds
                // the world border.
                if (json.peek() == JsonToken.BEGIN_ARRAY) {
                    IntArrayList ring = new IntArrayList();
                    json.beginArray();
                    while (json.hasNext()) point(json, ring);
                    json.endArray();
                    // A ring is kept only with at least three points (six ints); shorter rings
                    // have still widened bounds through point.
                    if (ring.size() >= 6) rings.add(ring.toIntArray());
                } else point(json, null);
            }
            json.endArray();
        }

        void point(JsonReader json, IntArrayList ring) throws IOException {
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                json.skipValue();
                return;
            }
            int x = 0;
            int z = 0;
            boolean hasX = false;
            boolean hasZ = false;
            json.beginObject();
            while (json.hasNext()) {
                switch (json.nextName()) {
                    case "x" -> {
                        // The cast truncates toward zero, so -3.7 becomes -3.
                        x = (int) json.nextDouble();
                        hasX = true;
                    }
                    case "z" -> {
                        z = (int) json.nextDouble();
                        hasZ = true;
                    }
                    default -> json.skipValue();
                }
            }
            json.endObject();
            // A point missing either coordinate is ignored for both rings and bounds.
            if (!hasX || !hasZ) return;
            if (ring != null) {
                ring.add(x);
                ring.add(z);
            }
            // The box is {minX, minZ, maxX, maxZ}, started from the first complete point.
            if (bounds == null) bounds = new int[] {x, z, x, z};
            else {
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], z);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = Math.max(bounds[3], z);
            }
        }
    }
}
