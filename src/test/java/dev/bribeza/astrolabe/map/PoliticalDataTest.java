/*
 * Covers the political map file: PoliticalData.parse turns JSON regions (triangles, color, nation
 * link) and border polylines into records, PoliticalIndex looks them up by area and id, and
 * PoliticalOverlay loads a file in the background and lists each region's link. MAP is the shared
 * sample, and each broken case in the bad-input test comes from it by one replacement.
 */
package dev.bribeza.astrolabe.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoliticalDataTest {
    /**
     * Region 7 is two triangles covering the square 0..32; region 8 is one far triangle with no
     * nation, so lookups near the origin and near 5000 find different regions.
     */
    static final String MAP = """
        {"version": 1,
         "regions": [
           {"id": 7, "nation": "Avalon", "color": "#FF8000", "match": "name", "share": 0.75,
            "candidates": ["Brell"], "triangles": [[0, 0, 32, 0, 32, 32], [0, 0, 32, 32, 0, 32]]},
           {"id": 8, "color": "#000000", "triangles": [[5000, 5000, 5100, 5000, 5000, 5100]]}],
         "borders": [[[32, 0], [32, 0], [32, 32], [64, 32]]]}
        """;

    @Test
    void placedFileLoadsAndListsItsLinks(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("political.json");
        Files.writeString(file, MAP);
        PoliticalOverlay.initialize(file);
        // Loading is asynchronous, so available() is polled for up to about two seconds before the
        // links are read.
        for (int wait = 0; wait < 200 && !PoliticalOverlay.available(); wait++) Thread.sleep(10);
        // Sorted by nation, so the region without one comes first.
        assertEquals(List.of(new PoliticalOverlay.Link(8, "", "", 0.0, List.of()),
            new PoliticalOverlay.Link(7, "Avalon", "name", 0.75, List.of("Brell"))), PoliticalOverlay.links());
    }

    @Test
    void parsesRegionsAndBorders() {
        PoliticalData data = PoliticalData.parse(MAP);
        PoliticalData.Region avalon = data.regions().get(0);
        assertEquals("Avalon", avalon.nation());
        assertEquals(1.0F, avalon.red());
        // In #FF8000, FF gives red 1.0 and 80 (128) gives green 128/255.
        assertEquals(128 / 255.0F, avalon.green());
        assertEquals(List.of("Brell"), avalon.candidates());
        assertEquals("", data.regions().get(1).nation());
        // The repeated point adds nothing; normals are unit and to the left of the direction.
        assertEquals(List.of(new CoastlineData.Segment(32, 0, 32, 32, -1, 0), new CoastlineData.Segment(32, 32, 64, 32, -0F, 1)),
            data.borders());
    }

    @Test
    void rejectsBadInput() {
        // In order: not JSON, an unknown version, a duplicate id, a non-hex color, a triangle with
        // five numbers, an out-of-range coordinate, a border point with one number, and an empty
        // region list.
        for (String bad : List.of("not json", MAP.replace("\"version\": 1", "\"version\": 2"),
                MAP.replace("\"id\": 8", "\"id\": 7"), MAP.replace("#000000", "black"),
                MAP.replace("[5000, 5000, 5100, 5000, 5000, 5100]", "[5000, 5000, 5100, 5000, 5000]"),
                MAP.replace("5100, 5000, 5000", "5100, 5000, 40000000"),
                MAP.replace("[64, 32]]", "[64]]"), "{\"version\": 1, \"regions\": []}")) {
            assertThrows(IllegalArgumentException.class, () -> PoliticalData.parse(bad), bad);
        }
    }

    @Test
    void indexFindsPaintsBoundsAndBorders() {
        PoliticalIndex index = new PoliticalIndex(PoliticalData.parse(MAP));
        List<PoliticalIndex.Paint> near = index.paints(-10, -10, 40, 40);
        assertEquals(2, near.size());
        assertEquals(7, near.get(0).region().id());
        assertEquals(8, index.paints(4990, 4990, 5010, 5010).get(0).region().id());
        // The far query touches region 8 alone.
        assertEquals(1, index.paints(4990, 4990, 5010, 5010).size());
        assertEquals(new PoliticalIndex.Bounds(0, 32, 0, 32), index.bounds(7));
        assertNull(index.bounds(9));
        // Both border segments touch the 30..40 box at the shared point 32,32.
        assertEquals(2, index.borders(30, 30, 40, 40).size());
        assertEquals(0, index.borders(3000, 3000, 3100, 3100).size());
    }
}
