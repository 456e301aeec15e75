/*
 * Builds synthetic claim feeds and checks the Snapshot that TerritoryGeometryReader parses from
 * them. The checks cover per-chunk owner and edge bits, bounds, per-claim chunk lists, border
 * chunks grouped by region cell, and flag lookup with fallback. png, sha256 and feed are shared
 * helpers that other tests use to build flag images, content ids and feed bodies.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SnapshotTest {
    /** A 2x1 PNG, as the feed carries flags. */
    static byte[] png(int width, int height) throws IOException {
        // The image is a blank ARGB image of the requested size; callers rely only on its bytes
        // and their hash.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of the SHA-256 digest, 64 characters, the form tests use as content ids.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String land(String name, String nation, int x0, int z0, int x1, int z1) {
        // The name goes in the title span with "Chunks: 1". The nation part is added only when a
        // nation is given, naming the claim as its capital.
        String popup = "<div style=\\\"font-size: 200%;\\\"><span style=\\\"color:#fff\\\">" + name
                + "</span></div><ul><li>Chunks: 1</li></ul>"
                + (nation == null ? "" : " belongs to nation " + nation + ": <ul><li>Capital: " + name + "</li></ul>");
        // Coordinates are in blocks: Alpha's 0..48 spans chunks 0..2 on both axes, and Beta's
        // -16..0 by 0..16 is the single chunk (-1, 0).
        return "{\"type\":\"polygon\",\"popup\":\"" + popup + "\",\"color\":\"#ff0000\",\"fillColor\":\"#00ff00\","
                + "\"points\":[[{\"x\":" + x0 + ",\"z\":" + z0 + "},{\"x\":" + x1 + ",\"z\":" + z0 + "},{\"x\":" + x1
                + ",\"z\":" + z1 + "},{\"x\":" + x0 + ",\"z\":" + z1 + "}]]}";
    }

    /**
     * A feed with claim Alpha (chunks 0..2 by 0..2, nation Rome, which has a flag) and claim Beta
     * (chunk -1, 0); {@code meta} is added to the feed's meta.
     */
    static String feed(long timestamp, String meta) throws Exception {
        // A 2 by 1 image is hashed and embedded in Base64 with its declared width and height as
        // Rome's flag.
        byte[] png = png(2, 1);
        String flag = "{\"image\":{\"hash\":\"" + sha256(png) + "\",\"width\":2,\"height\":1,\"png\":\""
                + Base64.getEncoder().encodeToString(png) + "\"}}";
        return "{\"api_version\":1,\"server\":\"play.stoneworks.gg\",\"world\":\"abex\","
                + "\"meta\":{\"claims_with_facts\":0" + meta + "},"
                + "\"nations\":{\"Rome\":{\"flag\":" + flag + "}},"
                + "\"markers\":[{\"id\":\"lands_world\",\"timestamp\":" + timestamp + ",\"markers\":["
                + land("Alpha", "Rome", 0, 0, 48, 48) + "," + land("Beta", null, -16, 0, 0, 16) + "]}]}";
    }

    @Test
    void feedPacksOwnersAndEdgesOfEveryChunk() throws Exception {
        Snapshot snapshot = TerritoryGeometryReader.parseFeed(new StringReader(feed(1000, "")), 5L);
        assertEquals(List.of("Alpha", "Beta"), snapshot.claims().stream().map(c -> c.name()).toList());
        // Alpha's 3 by 3 chunks plus Beta's one give 10.
        assertEquals(10, snapshot.totalChunks());
        // Chunk (0, 0) has open ground to the north (bit 0) and Beta to the west (bit 3).
        assertEquals((1 << 4) | 1 | 8, snapshot.packedChunkAt(0, 0));
        assertEquals(1 << 4, snapshot.packedChunkAt(1, 1));
        // The centre chunk (1, 1) has no edges, while the far corner (2, 2) has its two outward
        // sides set as bits 1 and 2.
        assertEquals((1 << 4) | 2 | 4, snapshot.packedChunkAt(2, 2));
        // Beta has all four edge bits (15), because its east neighbour belongs to Alpha, another
        // claim.
        assertEquals((2 << 4) | 15, snapshot.packedChunkAt(-1, 0));
        assertEquals(0, snapshot.packedChunkAt(5, 5));
        assertEquals(-1, snapshot.claimAt(3, 0));
        // The order is min x, min z, max x, max z over all claimed chunks: -1, 0, 2, 2.
        assertArrayEquals(new int[] {-1, 0, 2, 2}, snapshot.chunkBounds());
        assertEquals(9, snapshot.chunksOf(0).length);
        // Region cells are 32 by 32 chunks; only border chunks are bucketed.
        assertEquals(8, snapshot.borderChunks(0, 0).length);
        assertArrayEquals(new long[] {PolygonChunks.key(-1, 0)}, snapshot.borderChunks(-1, 0));
        assertEquals(0, snapshot.borderChunks(1, 0).length);
        assertTrue(snapshot.regionHasClaims(-1, 0));
        assertFalse(snapshot.regionHasClaims(0, -1));
        assertNull(Snapshot.EMPTY.chunkBounds());
    }

    @Test
    void flagFallbackAddsOnlyWhatTheSnapshotLacks() throws Exception {
        Snapshot live = TerritoryGeometryReader.parseFeed(new StringReader(feed(1000, "")), 5L);
        FlagCatalog.Flag rome = live.atlas().flags().nation("Rome");
        assertEquals("nation", rome.kind());
        // A claim without its own flag shows its nation's; a free claim has none.
        assertSame(rome, live.atlas().flags().claim("Alpha", "Rome"));
        assertNull(live.atlas().flags().claim("Beta", ""));
        // When the snapshot lacks no flags, withFlagFallback returns the same instance, with a
        // full catalog or an empty one.
        assertSame(live, live.withFlagFallback(live.atlas().flags()));
        assertSame(live, live.withFlagFallback(FlagCatalog.EMPTY));

        Snapshot bare = TerritoryGeometryReader.parseFeed(
                new StringReader(feed(1000, "").replace("\"flag\"", "\"emblem\"")), 5L);
        Snapshot shown = bare.withFlagFallback(live.atlas().flags());
        assertNotSame(bare, shown);
        assertSame(rome, shown.atlas().flags().nation("Rome"));
        assertTrue(shown.sameGeometry(bare));
    }
}
