/*
 * Works out which known cells of a terrain map count as water once small enclosed ponds are
 * removed. major decodes each tile's masks, then flood-fills each water body across tile borders
 * in world cell coordinates. A body is marked unbounded when any of its cells touches a cell that
 * is not known. Bounded bodies of at most 64 cells that fit in a 16 by 16 box are cleared from the
 * returned per-tile water masks.
 */
package dev.bribeza.astrolabe.map;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

final class TerrainWater {
  static BitSet knownWater(BitSet known, BitSet raw) {
    var water = (BitSet)raw.clone();
    // Keeps only water bits whose cell is known.
    water.and(known);
    return water;
  }

  // Clears small water bodies that are fully enclosed by known land.
  static Map<Long, BitSet> major(Map<Long, TerrainTile> terrain) {
    var known = new HashMap<Long, BitSet>();
    var water = new HashMap<Long, BitSet>();
    for (var tile : terrain.values()) {
      var k = TerrainTile.decode(tile.known());
      known.put(tile.key(), k);
      water.put(tile.key(), knownWater(k, TerrainTile.decode(tile.water())));
    }
    var visited = new LongOpenHashSet();
    var queue = new LongArrayList();
    int[] dx = {-1,1,0,0}, dz = {0,0,-1,1};
    for (var tile : terrain.values()) {
      var bits = water.get(tile.key());
      for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
        // Bit i is column i % 16 and row i / 16 of the tile. For example, bit 17 of tile (2, -1)
        // is cell (33, -15).
        int sx = tile.x() * 16 + i % 16;
        int sz = tile.z() * 16 + i / 16;
        // Cell coordinates reuse the tile key packing to fit in one long.
        long start = TerrainTile.key(sx, sz);
        // A cell already reached by an earlier fill belongs to a body that has already been
        // handled.
        if (!visited.add(start)) continue;
        queue.clear();
        queue.add(start);
        boolean bounded = true;
        int minX = sx, maxX = sx, minZ = sz, maxZ = sz;
        // The queue doubles as the list of visited cells, so after the loop it holds the whole
        // connected water body.
        for (int s = 0; s < queue.size(); s++) {
          long key = queue.getLong(s);
          int x = (int) (key >> 32), z = (int) key;
          minX = Math.min(minX, x); maxX = Math.max(maxX, x);
          minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
          for (int d = 0; d < 4; d++) {
            int nx = x + dx[d], nz = z + dz[d];
            // floorDiv and floorMod place negative cells in the right tile; for example, nx = -1
            // is column 15 of tile -1.
            long nt = TerrainTile.key(Math.floorDiv(nx, 16), Math.floorDiv(nz, 16));
            int ni = Math.floorMod(nz, 16) * 16 + Math.floorMod(nx, 16);
            var knownN = known.get(nt);
            // An unknown neighbour means the body may continue beyond the data, so the body is
            // kept, but the fill still goes on to collect all of it.
            if (knownN == null || !knownN.get(ni)) { bounded = false; continue; }
            // A known dry neighbour only bounds the body.
            if (!water.get(nt).get(ni)) continue;
            long neighbor = TerrainTile.key(nx, nz);
            if (visited.add(neighbor)) queue.add(neighbor);
          }
        }
        // A span below 16 in each direction means the body fits inside a 16 by 16 box.
        if (bounded && queue.size() <= 64 && maxX - minX < 16 && maxZ - minZ < 16) {
          for (int j = 0; j < queue.size(); j++) {
            long key = queue.getLong(j);
            int x = (int) (key >> 32), z = (int) key;
            water.get(TerrainTile.key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))
                .clear(Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16));
          }
        }
      }
    }
    return water;
  }
}
