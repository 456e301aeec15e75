/*
 * Checks that TerrainGeometry reshapes political regions with observed terrain tiles: inside an
 * observed 16x16 tile, water blocks are cut out of region fills and land/water edges replace the
 * file's outline, while unobserved areas keep the file's shapes. The filled helper tests a point
 * against every triangle of the resulting regions.
 */
package dev.bribeza.astrolabe.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TerrainGeometryTest {
    @Test
    void observedTilesReshapeFillsAndOutline() {
        // One region over blocks 0..32 x 0..16, an outline along x = 6.
        PoliticalData map = PoliticalData.parse("""
            {"version": 1, "regions": [{"id": 1, "color": "#336699",
              "triangles": [[0, 0, 32, 0, 32, 16], [0, 0, 32, 16, 0, 16]]}]}
            """);
        CoastlineData coast = new CoastlineData(java.util.List.of(PoliticalData.segment(6, -8, 6, 40)));
        // Tile 0 is known, with water in columns 4..7; tile -1, outside the region, is known land.
        BitSet all = new BitSet(), water = new BitSet();
        // Each tile is a 16x16 bitset indexed z * 16 + x; all marks every block of the tile as
        // observed.
        all.set(0, 256);
        // Sets columns 4..7 in each of the 16 rows, since the upper bound of set is exclusive.
        for (int z = 0; z < 16; z++) water.set(z * 16 + 4, z * 16 + 8);
        TerrainTile wet = new TerrainTile(0, 0, TerrainTile.encode(all), TerrainTile.encode(water));
        TerrainTile land = new TerrainTile(-1, 0, TerrainTile.encode(all), TerrainTile.encode(new BitSet()));

        TerrainGeometry.Result result = new TerrainGeometry(map).build(Map.of(wet.key(), wet, land.key(), land), coast);

        assertTrue(filled(result, 2.5, 5.5));
        // 5.5 lies in water column 5 of the observed tile.
        assertFalse(filled(result, 5.5, 5.5), "water leaves the region");
        assertTrue(filled(result, 10.5, 5.5));
        assertTrue(filled(result, 20.5, 5.5), "unobserved part keeps the file's fill");
        assertFalse(filled(result, 20.5, 20.5));
        // The file's outline is cut out of the observed tile; land/water edges replace it.
        assertEquals(java.util.Set.of(PoliticalData.segment(6, -8, 6, 0), PoliticalData.segment(6, 16, 6, 40),
                PoliticalData.segment(4, 0, 4, 16), PoliticalData.segment(8, 0, 8, 16)),
            new java.util.HashSet<>(result.coast().segments()));
        // Exactly one region paints the point 20.5,5.5, so the kept fill is not drawn twice.
        assertEquals(1, result.index().paints(20, 5, 21, 6).stream()
            .filter(paint -> paint.triangle().overlaps(20.5, 5.5, 20.5, 5.5)).map(PoliticalIndex.Paint::region).distinct().count());
    }

    private static boolean filled(TerrainGeometry.Result result, double x, double z) {
        for (PoliticalData.Region region : result.political().regions()) {
            for (PoliticalData.Triangle t : region.triangles()) {
                // d1..d3 are cross products of each edge with the point; three equal nonzero signs
                // put it strictly inside whatever the winding, and a point on an edge counts as
                // outside.
                double d1 = (t.bx() - t.ax()) * (z - t.az()) - (t.bz() - t.az()) * (x - t.ax());
                double d2 = (t.cx() - t.bx()) * (z - t.bz()) - (t.cz() - t.bz()) * (x - t.bx());
                double d3 = (t.ax() - t.cx()) * (z - t.cz()) - (t.az() - t.cz()) * (x - t.cx());
                if ((d1 > 0 && d2 > 0 && d3 > 0) || (d1 < 0 && d2 < 0 && d3 < 0)) return true;
            }
        }
        return false;
    }
}
