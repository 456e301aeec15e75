/*
 * Validates a tile made of a coordinate pair and 256 cell entries, each either null or a fixed
 * ten-field array with an optional list of layers. A deep copy of the cells is taken before
 * validation. Accepted tiles are serialized once with Gson into the canonical form [1, x, z,
 * cells], and the SHA-256 of its UTF-8 bytes becomes the tile's hex hash. parse reads that same
 * four-element form back. key packs the coordinates into the long that SurfaceIndex uses.
 */
package dev.bribeza.astrolabe.map.surface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

public final class SurfaceTile {
    /**
     * Matches "namespace:path" with an optional bracketed property list, e.g. "a:b[c=d,e=f]";
     * uppercase and spaces are rejected.
     */
    private static final Pattern STATE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+(?:\\[[a-z0-9_=,.-]+\\])?");
    private static final Pattern INTEGER = Pattern.compile("-?[0-9]+");
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final int x, z; private final JsonArray cells; private final String canonical, hash;
    public SurfaceTile(int x, int z, JsonArray cells) {
        // Casting to long before Math.abs avoids the overflow that Math.abs(Integer.MIN_VALUE)
        // would cause.
        if (Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000 || cells == null || cells.size() != 256) throw new IllegalArgumentException("Invalid surface tile");
        // Working on a copy means later edits to the caller's array cannot change a tile after its
        // hash has been computed.
        this.x = x; this.z = z; this.cells = cells.deepCopy();
        for (JsonElement item : this.cells) {
            // Null cells are allowed and skipped; any other cell must be an array of exactly ten
            // elements.
            if (item.isJsonNull()) continue; if (!item.isJsonArray()) throw new IllegalArgumentException("Invalid surface cell"); JsonArray c = item.getAsJsonArray(); if (c.size() != 10) throw new IllegalArgumentException("Invalid surface cell");
            // Fields 1–2 and 7–8 are range-checked integers, fields 5–6 are booleans and field 3
            // may be null.
            state(c.get(0)); number(c.get(1), -2048, 2048); number(c.get(2), -2048, 2048); if (!c.get(3).isJsonNull()) state(c.get(3)); number(c.get(4), 0, 15); bool(c.get(5)); bool(c.get(6)); number(c.get(7), -128, 127); number(c.get(8), -128, 127);
            // getAsJsonArray throws IllegalStateException rather than IllegalArgumentException
            // when field 9 or a layer is not an array.
            JsonArray layers = c.get(9).getAsJsonArray(); if (layers.size() > 32) throw new IllegalArgumentException("Too many layers");
            for (JsonElement e : layers) { JsonArray l = e.getAsJsonArray(); if (l.size() != 4) throw new IllegalArgumentException("Invalid layer"); state(l.get(0)); number(l.get(1), 0, 15); bool(l.get(2)); number(l.get(3), 0, 255); }
        }
        // The size limit counts Java chars in the canonical string, not UTF-8 bytes.
        canonical = JSON.toJson(json()); if (canonical.length() > 262_144) throw new IllegalArgumentException("Surface tile too large");
        // Every Java platform is required to provide SHA-256, so the checked exception is treated
        // as impossible.
        try { hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    private static void state(JsonElement e) { if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || !STATE.matcher(e.getAsString()).matches() || e.getAsString().length() > 512) throw new IllegalArgumentException("Invalid state"); }
    private static void bool(JsonElement e) { if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("Invalid boolean"); }
    /**
     * The regex rejects fractional or exponent forms such as 1.0; the value is compared as a double,
     * so an integer too long for a long is out of range rather than wrapped.
     */
    private static void number(JsonElement e, int low, int high) { if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() || !INTEGER.matcher(e.getAsString()).matches()) throw new IllegalArgumentException("Invalid number"); double n = e.getAsDouble(); if (n < low || n > high) throw new IllegalArgumentException("Invalid number"); }
    /**
     * Element 0 must equal 1 exactly. The coordinates are range-checked before getAsInt, so an
     * out-of-range value is rejected instead of being truncated.
     */
    public static SurfaceTile parse(JsonArray j) { if (j.size() != 4) throw new IllegalArgumentException("Unknown surface schema"); number(j.get(0), 1, 1); number(j.get(1), -1_875_000, 1_875_000); number(j.get(2), -1_875_000, 1_875_000); return new SurfaceTile(j.get(1).getAsInt(), j.get(2).getAsInt(), j.get(3).getAsJsonArray()); }
    // Packs x into the high 32 bits and z into the low 32 bits.
    public int x() { return x; } public int z() { return z; } public long key() { return key(x, z); } public static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFF_FFFFL); }
    /**
     * hash and canonical are fixed at construction, and cells() returns a copy, so neither can
     * drift from the stored cells.
     */
    public JsonArray cells() { return cells.deepCopy(); } public String hash() { return hash; } public String canonical() { return canonical; }
    /**
     * Builds a fresh array each time, so callers may change the result without affecting the tile.
     */
    public JsonArray json() { JsonArray j = new JsonArray(); j.add(1); j.add(x); j.add(z); j.add(cells.deepCopy()); return j; }
}
