/*
 * HistorySession loads historical snapshots through a fetch function, a HistoryCache and a memo of
 * parsed results. The first load fetches, stores the body under its id and parses it; a repeated
 * load returns the same Snapshot without fetching. close removes everything under the cache root.
 * A body not marked historical is refused with IOException even when its hash matches.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistorySessionTest {
    @TempDir Path root;

    @Test
    void loadsAHistoricalSnapshotOnceAndCloseDeletesItsFiles() throws Exception {
        byte[] body = SnapshotTest.feed(1000, ",\"historical\":true,\"captured_at\":2000").getBytes(StandardCharsets.UTF_8);
        HistoryIndex.Entry entry = new HistoryIndex.Entry(SnapshotTest.sha256(body), 1000, 2, 2000);
        AtomicInteger fetches = new AtomicInteger();
        HistoryCache cache = new HistoryCache(root);
        // The fetch function counts its calls and returns the same body for any entry.
        HistorySession session = new HistorySession(cache, e -> {
            fetches.incrementAndGet();
            return body;
        }, null);

        Snapshot snapshot = session.load(entry);
        assertEquals(2, snapshot.claims().size());
        assertSame(snapshot, session.load(entry));
        assertEquals(1, fetches.get());
        // The fetched body is stored in the cache at full length under the entry id.
        assertEquals(body.length, cache.get(entry.id()).length);

        session.close();
        try (var left = Files.list(root)) {
            // After close the root lists nothing, including the directories the cache created.
            assertEquals(0, left.count());
        }
    }

    @Test
    void rejectsABodyNotMarkedHistorical() throws Exception {
        // An empty meta suffix leaves out the historical flag while the id still matches the
        // body's hash, so the refusal comes from the missing flag alone.
        byte[] body = SnapshotTest.feed(1000, "").getBytes(StandardCharsets.UTF_8);
        HistoryIndex.Entry entry = new HistoryIndex.Entry(SnapshotTest.sha256(body), 1000, 2);
        HistorySession session = new HistorySession(new HistoryCache(root), e -> body, null);
        assertThrows(IOException.class, () -> session.load(entry));
        session.close();
    }
}
