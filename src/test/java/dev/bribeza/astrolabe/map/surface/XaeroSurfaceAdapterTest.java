/*
 * Tests how XaeroSurfaceAdapter turns shared SurfaceTiles into Xaero MapTiles. materialize builds
 * one MapTile per shared tile, a DisplayHistory keyed by tile hash records which pixels each tile
 * still supplies, and restoreHistory rebuilds the display from that history and the materialized
 * tiles. It also checks that unknown block names become unknown air, and that RetainedTiles evicts
 * the least recently used entries both by count and by bytes.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.jupiter.api.Test;

import xaero.map.region.MapTile;

class XaeroSurfaceAdapterTest {
    /** A shared tile knowing pixels from..to (index y * 16 + x) as the given block at the given height. */
    private static SurfaceTile tile(int from, int to, String block, int height) {
        JsonArray cells = new JsonArray();
        for (int i = 0; i < 256; i++)
            cells.add(i < from || i > to ? JsonNull.INSTANCE
                    : JsonParser.parseString("[\"" + block + "\"," + height + "," + height + ",null,0,false,false,0,0,[]]"));
        return new SurfaceTile(2, 3, cells);
    }

    @Test
    void newerSharedTilesTakeOverThePixelsTheyKnow() {
        SurfaceTile older = tile(0, 9, "minecraft:grass_block", 64), newer = tile(5, 14, "minecraft:stone", 80);
        MapTile a = XaeroSurfaceAdapter.materialize(older), b = XaeroSurfaceAdapter.materialize(newer);
        XaeroSurfaceAdapter.DisplayHistory history = XaeroSurfaceAdapter.DisplayHistory.first(older.hash(), a).replace(newer.hash(), b);
        assertEquals(newer.hash(), history.hash);
        // The older tile keeps pixels 0 to 4, the five that the newer tile does not cover.
        assertEquals(5, history.sources.get(older.hash()).cardinality());

        MapTile display = XaeroSurfaceAdapter.restoreHistory(2, 3, history, Map.of(older.hash(), a, newer.hash(), b));
        assertEquals(64, display.getBlock(3, 0).getHeight());
        // Index 7 lies in both ranges, and the newer height of 80 wins.
        assertEquals(80, display.getBlock(7, 0).getHeight());
        // Index 15 is in neither range, while 14 is the last pixel the newer tile covers.
        assertTrue(XaeroSurfaceAdapter.unknown(display, 15, 0));
        assertFalse(XaeroSurfaceAdapter.unknown(display, 14, 0));
    }

    @Test
    void unknownBlocksStayUnknownAir() {
        MapTile tile = XaeroSurfaceAdapter.materialize(tile(0, 0, "minecraft:no_such_block", 64));
        assertTrue(XaeroSurfaceAdapter.unknown(tile, 0, 0));
        assertEquals("minecraft:air", XaeroSurfaceAdapter.stateName(tile.getBlock(0, 0).getState()));
        assertNull(XaeroSurfaceAdapter.parseState("minecraft:stone[facing=north"));
    }

    @Test
    void retainedTilesEvictTheLeastRecentlyUsedByCountAndBytes() {
        XaeroSurfaceAdapter.RetainedTiles<String> tiles = new XaeroSurfaceAdapter.RetainedTiles<>(2, 100);
        tiles.put("a", "A", 10);
        tiles.put("b", "B", 10);
        tiles.get("a");
        tiles.put("c", "C", 10);
        // Reading a left b as the least recently used, so adding c over the count of two pushes b
        // out.
        assertNull(tiles.get("b"));
        assertSame("A", tiles.get("a"));
        tiles.put("d", "D", 95);
        // After a is read, c is the oldest; adding d brings the total to 115 bytes, then 105 once
        // c goes, so a goes as well.
        assertEquals(1, tiles.size());
        assertEquals(95, tiles.bytes());
    }
}
