/*
 * Represents one 16 by 16 terrain tile as two 256-bit hex masks: one for cells that have been
 * observed, and one for observed cells holding water. It provides validation, merging, hashing and
 * JSON conversion. The canonical constructor rejects any tile whose water mask has a bit outside
 * its known mask or whose known mask is empty, so every tile built by merge or parse keeps that
 * rule.
 */
package dev.bribeza.astrolabe.map;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;

public record TerrainTile(int x, int z, String known, String water) {
  public TerrainTile {
    // Each mask must be exactly 64 lowercase hex digits, that is 32 bytes or 256 cells.
    if (Math.abs((long)x) > 1_875_000 || Math.abs((long)z) > 1_875_000 ||
        known == null || water == null ||
        !known.matches("[0-9a-f]{64}") || !water.matches("[0-9a-f]{64}"))
      throw new IllegalArgumentException("Invalid terrain tile");
    var k = decode(known);
    var w = decode(water);
    var outside = (BitSet)w.clone();
    outside.andNot(k);
    if (!outside.isEmpty() || k.isEmpty())
      throw new IllegalArgumentException("Water outside observed coverage");
  }

  public static BitSet decode(String hex) {
    // BitSet.valueOf is little-endian: cell i is bit i % 8 of byte i / 8.
    return BitSet.valueOf(HexFormat.of().parseHex(hex));
  }

  public static String encode(BitSet bits) {
    // toByteArray drops trailing zero bytes, so the array is padded back to 32 bytes. For example,
    // with only cell 0 set this gives 01 followed by 62 zeros.
    return HexFormat.of().formatHex(Arrays.copyOf(bits.toByteArray(), 32));
  }

  public long key() { return key(x, z); }
  public static long key(int x, int z) {
    // x fills the high 32 bits and z the low 32; masking z stops a negative z from sign-extending
    // over x. For example, x=1, z=-1 gives 0x00000001FFFFFFFF.
    return (long)x << 32 | (z & 0xffff_ffffL);
  }
  public boolean knows(int cell) {
    return decode(known).get(cell);
  }

  public TerrainTile merge(TerrainTile next) {
    if (key() != next.key()) throw new IllegalArgumentException("Different terrain tiles");
    var k = decode(known);
    var w = decode(water);
    var nextK = decode(next.known);
    // Cells the newer tile knows take its water value, and cells only this tile knows keep theirs.
    // For example, a cell that was water here and is known dry in next ends up dry.
    w.andNot(nextK);
    w.or(decode(next.water));
    k.or(nextK);
    return new TerrainTile(x, z, encode(k), encode(w));
  }

  public String hash() {
    try {
      var m = MessageDigest.getInstance("SHA-256");
      // The digest covers the coordinates and both masks, so equal tiles always give the same
      // 64-digit hex hash.
      return HexFormat.of().formatHex(m.digest(
          (x + "|" + z + "|" + known + "|" + water)
              .getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public JsonObject json() {
    var o = new JsonObject();
    o.addProperty("x", x);
    o.addProperty("z", z);
    o.addProperty("known", known);
    o.addProperty("water", water);
    return o;
  }

  public static TerrainTile parse(JsonObject o) {
    return new TerrainTile(o.get("x").getAsInt(), o.get("z").getAsInt(),
                           o.get("known").getAsString(),
                           o.get("water").getAsString());
  }
}
