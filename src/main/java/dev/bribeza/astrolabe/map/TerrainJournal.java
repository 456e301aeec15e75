/*
 * Keeps terrain observations on disk and in memory in three maps keyed by TerrainTile.key: tiles
 * seen locally, tiles published by the shared service, and observations waiting to be uploaded.
 * The constructor loads and validates a saved journal. observe records a local sighting and queues
 * it, and pending and acknowledge drive the upload queue. publish and effective combine local data
 * with shared data, and save writes everything back as version 2. Every public method synchronizes
 * on the journal.
 */
package dev.bribeza.astrolabe.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TerrainJournal {
  /**
   * Cap on the number of tiles in each map, checked on load and before a new local or shared key
   * is added.
   */
  public static final int MAX_TILES = 16_384;

  public record Pending(TerrainTile tile, String username, long observedAt) {}

  /**
   * Each map holds at most one tile per key and keeps insertion order, so save writes tiles in the
   * order their keys were first added.
   */
  final Map<Long, TerrainTile> local = new LinkedHashMap<>(), shared = new LinkedHashMap<>();
  /**
   * One entry per tile key: a newer observation of the same tile replaces the older one and keeps
   * the tile's first queue position.
   */
  final Map<Long, Pending> pending = new LinkedHashMap<>();
  /**
   * Random unless a saved journal is loaded; a missing file leaves this fresh value and a cursor
   * of zero.
   */
  public UUID installation = UUID.randomUUID();
  /**
   * Volatile so it can be read and set without the journal's lock; a negative value is rejected on
   * load.
   */
  public volatile long cursor;
  private final Path path;
  public TerrainJournal(Path path) throws IOException {
    this.path = path;
    if (!Files.isRegularFile(path)) return;
    // The size is checked before reading, so a file over 16 MiB is never loaded into memory.
    if (Files.size(path) > 16L * 1024 * 1024) throw new IOException("Terrain journal too large");
    try {
      var o = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
      int version = o.get("version").getAsInt();
      // A missing field, wrong JSON type or invalid tile also throws a RuntimeException, which the
      // catch below turns into an IOException.
      if (version != 1 && version != 2) throw new IllegalArgumentException();
      installation = UUID.fromString(o.get("installation").getAsString());
      // The installation id must be a random (version 4, IETF variant) UUID.
      if (installation.version() != 4 || installation.variant() != 2) throw new IllegalArgumentException();
      cursor = o.get("cursor").getAsLong();
      read(o.getAsJsonArray("local"), local);
      read(o.getAsJsonArray("shared"), shared);
      for (JsonElement e : o.getAsJsonArray("pending")) {
        var p = e.getAsJsonObject();
        var t = TerrainTile.parse(p.getAsJsonObject("tile"));
        // Duplicate keys in the saved pending list collapse, and the last entry is kept.
        pending.put(t.key(), new Pending(t, p.get("username").getAsString(), p.get("observed_at").getAsLong()));
      }
      // The pending count is checked after the loop because duplicates can make the map smaller
      // than the array.
      if (pending.size() > MAX_TILES || cursor < 0) throw new IllegalArgumentException();
      if (version == 1) {
        // Version 1 journals are backed up once, then their local tiles and
        // pending observations are discarded.
        Path backup = path.resolveSibling("terrain-journal-v1.json");
        // Loading a version 1 file again leaves an existing backup untouched; shared tiles, cursor
        // and installation survive the reset.
        if (!Files.exists(backup)) Files.copy(path, backup);
        local.clear();
        pending.clear();
      }
    } catch (RuntimeException e) {
      throw new IOException("Invalid terrain journal", e);
    }
  }

  private static void
  read(JsonArray a,
       Map<Long, TerrainTile> out) {
    // The array length is checked before any tile is parsed; later duplicates overwrite earlier
    // ones.
    if (a.size() > MAX_TILES) throw new IllegalArgumentException();
    for (JsonElement e : a) {
      var t = TerrainTile.parse(e.getAsJsonObject());
      out.put(t.key(), t);
    }
  }

  public synchronized boolean observe(TerrainTile tile, String username,
                                      long time) {
    var old = local.get(tile.key());
    // A new key is refused once local is full, but an existing key can still be updated.
    if (old == null && local.size() >= MAX_TILES) return false;
    if (old != null) tile = old.merge(tile);
    // When the merge changes nothing, the call returns false and any pending entry for this tile
    // is left as it was.
    if (tile.equals(old)) return false;
    local.put(tile.key(), tile);
    // The queued entry carries the merged tile rather than the raw observation, and replaces any
    // earlier entry for this key along with its username and time.
    pending.put(tile.key(), new Pending(tile, username, time));
    return true;
  }

  public synchronized void publish(TerrainTile tile) {
    // Replacing an existing key is allowed at capacity; only a new key past the cap throws.
    if (!shared.containsKey(tile.key()) && shared.size() >= MAX_TILES)
      throw new IllegalStateException("Shared terrain capacity reached");
    shared.put(tile.key(), tile);
  }

  public synchronized Map<Long, TerrainTile> effective() {
    var out = new LinkedHashMap<Long, TerrainTile>(shared);
    // Shared tiles form the base and each local tile is merged over them, so cells the player has
    // seen take their water from the local tile. For example, a cell shared as water but known dry
    // locally ends up dry.
    local.forEach((k, v) -> out.merge(k, v, TerrainTile::merge));
    // The result is an unmodifiable copy, so later journal changes do not show through it.
    return Map.copyOf(out);
  }

  public synchronized List<Pending> pending(String username) {
    return pending.values()
        .stream()
        .filter(p -> p.username.equals(username))
        .limit(64)
        .toList();
  }

  public synchronized void acknowledge(String hash) {
    // Matching by content hash means an entry replaced by a newer observation after it was sent
    // has a different hash and stays queued.
    pending.entrySet().removeIf(e -> e.getValue().tile.hash().equals(hash));
  }

  public synchronized void save() throws IOException {
    var o = new JsonObject();
    // Always written as version 2, so a migrated version 1 journal is stored in the new format.
    o.addProperty("version", 2);
    o.addProperty("installation", installation.toString());
    o.addProperty("cursor", cursor);
    o.add("local", array(local));
    o.add("shared", array(shared));
    var p = new JsonArray();
    for (var e : pending.values()) {
      var item = new JsonObject();
      item.add("tile", e.tile.json());
      item.addProperty("username", e.username);
      item.addProperty("observed_at", e.observedAt);
      p.add(item);
    }
    o.add("pending", p);
    Files.createDirectories(path.getParent());
    // Writing a sibling temp file and then moving it over the journal keeps an interrupted write
    // from replacing the journal with a partial file.
    Path temp = path.resolveSibling(path.getFileName() + ".tmp");
    Files.writeString(temp, o.toString());
    try {
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                 StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      // On file systems that cannot move atomically, a plain replacing move is used instead.
      Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static JsonArray array(Map<Long, TerrainTile> values) {
    var a = new JsonArray();
    values.values().forEach(v -> a.add(v.json()));
    return a;
  }
}
