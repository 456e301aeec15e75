/*
 * Checks that a SurfaceTile written with canonical() and read back by parse keeps its hash and its
 * packed key. It also checks that validation turns away bad input with IllegalArgumentException: a
 * non-integer height, another block name, a changed fifth field, an x that is too large, and a
 * JSON form whose first element was set to 2.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class SurfaceTileTest {
    private static JsonArray cells(String firstCell) {
        JsonArray cells = new JsonArray();
        cells.add(JsonParser.parseString(firstCell));
        // Pads the array to 256 entries, every one after the first cell being JSON null.
        for (int i = 1; i < 256; i++) cells.add(JsonNull.INSTANCE);
        return cells;
    }

    private static final String WATER = "[\"minecraft:water\",62,62,null,0,false,false,0,0,[]]";

    @Test
    void parsedTileKeepsItsPlaceAndHashesItsCanonicalForm() {
        SurfaceTile tile = new SurfaceTile(-4, 9, cells(WATER));
        SurfaceTile parsed = SurfaceTile.parse(JsonParser.parseString(tile.canonical()).getAsJsonArray());
        assertEquals(tile.hash(), parsed.hash());
        assertEquals(SurfaceTile.key(-4, 9), parsed.key());
        // x sits in the high 32 bits of the key, so an arithmetic shift by 32 brings back -4.
        assertEquals(-4, (int) (parsed.key() >> 32));
        // Only the third field changes, from 62 to 63, and the hash must still differ.
        assertNotEquals(tile.hash(), new SurfaceTile(-4, 9, cells(WATER.replace("62,62", "62,63"))).hash());
    }

    @Test
    void invalidCellsAndSchemasAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> new SurfaceTile(0, 0, cells(WATER.replace("62,62", "62.0,62"))));
        assertThrows(IllegalArgumentException.class, () -> new SurfaceTile(0, 0, cells(WATER.replace("\"minecraft:water\"", "\"Water\""))));
        assertThrows(IllegalArgumentException.class, () -> new SurfaceTile(0, 0, cells(WATER.replace(",0,false,false", ",16,false,false"))));
        // 1,875,001 is past the accepted coordinate range.
        assertThrows(IllegalArgumentException.class, () -> new SurfaceTile(1_875_001, 0, cells(WATER)));
        JsonArray future = new SurfaceTile(0, 0, cells(WATER)).json();
        future.set(0, JsonParser.parseString("2"));
        assertThrows(IllegalArgumentException.class, () -> SurfaceTile.parse(future));
    }
}
