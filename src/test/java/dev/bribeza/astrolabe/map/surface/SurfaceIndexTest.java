/*
 * Tests SurfaceIndex, a map from tile keys to lowercase 64-character hex digests that saves to a
 * binary file together with a cursor value. Loading returns the saved cursor, matches compares
 * digests ignoring case, and a malformed file throws without touching the index it was being
 * loaded into.
 */
package dev.bribeza.astrolabe.map.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurfaceIndexTest {
    private static final String HASH = "ab".repeat(32);

    @Test
    void savedIndexLoadsBackWithItsCursor(@TempDir Path dir) throws IOException {
        SurfaceIndex index = new SurfaceIndex();
        index.put(SurfaceTile.key(-3, 7), HASH);
        // The parent folder does not exist yet, so save has to create it.
        Path file = dir.resolve("surface/index.bin");
        index.save(file, 42L);

        SurfaceIndex loaded = new SurfaceIndex();
        assertEquals(42L, loaded.load(file));
        assertEquals(HASH, loaded.get(SurfaceTile.key(-3, 7)));
        assertTrue(loaded.matches(SurfaceTile.key(-3, 7), HASH.toUpperCase()));
        // A shorter digest does not match.
        assertFalse(loaded.matches(SurfaceTile.key(-3, 7), "ab"));
    }

    @Test
    void fileWithTrailingBytesLeavesTheLiveIndexAlone(@TempDir Path dir) throws IOException {
        SurfaceIndex index = new SurfaceIndex();
        index.put(SurfaceTile.key(1, 1), HASH);
        Path file = dir.resolve("index.bin");
        index.save(file, 0L);
        // One extra byte after a valid save makes the file malformed.
        Files.write(file, new byte[] {0}, StandardOpenOption.APPEND);

        SurfaceIndex live = new SurfaceIndex();
        live.put(SurfaceTile.key(5, 5), HASH);
        assertThrows(IOException.class, () -> live.load(file));
        assertTrue(live.containsKey(SurfaceTile.key(5, 5)));
        assertEquals(1, live.size());
    }

    @Test
    void onlyLowercaseDigestsAreStored() {
        SurfaceIndex index = new SurfaceIndex();
        assertThrows(IllegalArgumentException.class, () -> index.put(1L, HASH.toUpperCase()));
        // put returns the previous digest, and null for a new key.
        assertEquals(null, index.put(1L, HASH));
        assertEquals(HASH, index.put(1L, "cd".repeat(32)));
    }
}
