/*
 * HistoryCache stores bodies under their SHA-256 id below a temporary root. validate throws when a
 * body does not hash to its id. get returns null for an absent id and for a stored file whose
 * contents no longer match its id, deleting that file. After cancel, get returns null even for
 * valid entries. clearAbandoned removes directories left by earlier sessions and accepts a root
 * that does not exist.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryCacheTest {
    @TempDir Path root;

    /**
     * Counts regular files at any depth below root, which shows whether a mismatched entry was
     * removed.
     */
    private long files() throws IOException {
        try (Stream<Path> tree = Files.walk(root)) {
            return tree.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void getReturnsOnlyBodiesMatchingTheirId() throws Exception {
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        String id = SnapshotTest.sha256(body);
        HistoryCache.validate(id, body);
        // The same id with a different body fails validation.
        assertThrows(IOException.class, () -> HistoryCache.validate(id, "[]".getBytes(StandardCharsets.UTF_8)));

        HistoryCache cache = new HistoryCache(root);
        assertNull(cache.get(id));
        cache.put(id, body);
        assertArrayEquals(body, cache.get(id));
        // A file that no longer matches its id is dropped from the disk.
        String other = "0".repeat(64);
        // The body is stored under an id that is not its hash.
        cache.put(other, body);
        assertNull(cache.get(other));
        // Only the valid entry's file remains on disk.
        assertEquals(1, files());
        cache.cancel();
        assertNull(cache.get(id));
    }

    @Test
    void clearAbandonedRemovesWhatEarlierSessionsLeft() throws Exception {
        Path leftover = Files.createDirectories(root.resolve("session-old")).resolve("a.json");
        Files.writeString(leftover, "{}");
        HistoryCache.clearAbandoned(root);
        assertFalse(Files.exists(leftover.getParent()));
        // A missing root must not throw.
        HistoryCache.clearAbandoned(root.resolve("missing"));
    }
}
