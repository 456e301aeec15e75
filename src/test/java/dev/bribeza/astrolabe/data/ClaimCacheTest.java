/*
 * Covers ClaimCache turning fetched feed bytes into a Snapshot and keeping a copy on disk. feed
 * builds one polygon marker whose HTML popup carries town and nation details. Beside it sit a
 * claim fact, a nation fact and a roster keyed by the claim name, plus an observatory block in
 * meta that lists players. The tests check that facts and roster override popup values and that
 * player lists are stripped both before saving and when an older file is loaded. They also check
 * that a rejected feed leaves the saved cache bytes untouched.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bribeza.astrolabe.model.Claim;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimCacheTest {
    /**
     * Quotes are escaped with backslashes because the popup is pasted inside a JSON string in
     * feed.
     */
    static final String POPUP = "<div style=\\\"font-size: 200%;\\\"><span style=\\\"color:#fff\\\">Harbor</span></div>"
            + "<ul><li>Level: Town</li><li>Balance: $1,234.50</li><li>Chunks: 4</li><li>Created at: 2024-01-02</li>"
            + "<li>Players (3): Alice, Bob, ...</li></ul>belongs to nation Avalon:<ul><li>Level: Kingdom</li>"
            + "<li>Capital: Harbor</li><li>Founded at: 2023-05-01</li><li>Lands (amount: 1, players: 3): Harbor</li></ul>";

    /** A feed with one claim in one nation, its facts, roster and an observatory holding player data. */
    static String feed(int chunkFact) {
        // chunkFact sets claimed_chunks, so a test can tell the fact-derived count from the
        // popup's "Chunks: 4".
        return "{\"api_version\":1,\"server\":\"play.stoneworks.gg\",\"world\":\"abex\","
                + "\"markers\":[{\"id\":\"lands_world\",\"timestamp\":1700000000000,\"markers\":[{\"type\":\"polygon\","
                + "\"popup\":\"" + POPUP + "\",\"color\":\"#112233\",\"fillColor\":\"#445566\","
                + "\"points\":[[{\"x\":0,\"z\":0},{\"x\":32,\"z\":0},{\"x\":32,\"z\":32},{\"x\":0,\"z\":32}]]}]}],"
                + "\"meta\":{\"claims_with_facts\":1,\"observatory\":{\"generated_at\":\"today\",\"players\":[\"Alice\"]}},"
                + "\"claims\":{\"Harbor\":{\"facts\":{\"claimed_chunks\":{\"value\":" + chunkFact + ",\"observed_at\":5}}}},"
                + "\"nations\":{\"Avalon\":{\"facts\":{\"land_total\":{\"value\":1,\"observed_at\":5}}}},"
                + "\"rosters\":{\"Harbor\":{\"observed_at\":5,\"members\":[{\"username\":\"Carol\",\"role\":\"Member\"},"
                + "{\"username\":\"Bob\",\"role\":\"Owner\"}]}}}";
    }

    @Test
    void fetchedFeedLoadsClaimsAndIsSavedWithoutPlayerData(@TempDir Path dir) throws Exception {
        Path cache = dir.resolve("servers/play.example.net/claimatlas-cache.json");
        // accept parses the bytes, writes the cleaned copy to the cache path under
        // not-yet-existing nested directories, and returns the snapshot.
        Snapshot snapshot = ClaimCache.accept(feed(9).getBytes(StandardCharsets.UTF_8), cache, 1L, null);

        Claim claim = snapshot.claim(0);
        assertEquals("Harbor", claim.name());
        assertEquals("Avalon", claim.nationName());
        // The popup's "$1,234.50" becomes 1234.5 after the dollar sign and comma are removed.
        assertEquals(1234.5, claim.balance());
        // Facts and roster lie over the popup: chunk count, listed members and a confirmed owner.
        assertEquals(9, claim.chunkCount());
        // The roster order Carol, Bob replaces the popup's "Alice, Bob, ..." list.
        assertEquals(List.of("Carol", "Bob"), claim.members().listed());
        assertEquals("Bob", claim.members().owner().orElseThrow());
        // The owner comes from the roster's Owner role, so it is not marked as inferred.
        assertFalse(claim.members().inferredOwner());
        assertTrue(snapshot.atlas().automatic());
        // The observatory block survives in the snapshot's meta, but without its players list.
        assertFalse(AtlasData.object(snapshot.atlas().meta(), "observatory").has("players"));

        String saved = Files.readString(cache);
        assertFalse(saved.contains("\"players\""));
        // The rest of the observatory block, such as generated_at, is still written.
        assertTrue(saved.contains("generated_at"));

        // Both path arguments point at the cache file. The reloaded claims equal the fetched ones,
        // so stripping player data changed nothing the claims depend on.
        Snapshot reloaded = ClaimCache.load(cache, cache, null);
        assertEquals(snapshot.claims(), reloaded.claims());
        assertEquals(1, reloaded.atlas().nationFacts("Avalon").size());
    }

    @Test
    void malformedFeedKeepsTheSavedCache(@TempDir Path dir) throws Exception {
        Path cache = dir.resolve("claimatlas-cache.json");
        // cacheBytes gives the stored form, written first so the final assertion can compare byte
        // for byte.
        byte[] good = FeedContent.cacheBytes(feed(9).getBytes(StandardCharsets.UTF_8));
        ClaimCache.write(cache, good);

        assertThrows(FeedFormatException.class,
                () -> ClaimCache.accept("{\"api_version\":1,".getBytes(StandardCharsets.UTF_8), cache, 1L, null));
        // A feed without the atlas meta is refused too.
        String plain = feed(9).replace("\"claims_with_facts\":1,", "");
        assertThrows(FeedFormatException.class,
                () -> ClaimCache.accept(plain.getBytes(StandardCharsets.UTF_8), cache, 1L, null));
        // Neither refused feed touched the saved file.
        assertArrayEquals(good, Files.readAllBytes(cache));
    }

    @Test
    void savedFeedWithPlayerDataIsCleanedWhenLoaded(@TempDir Path dir) throws Exception {
        Path cache = dir.resolve("claimatlas-cache.json");
        // The raw feed, players list included, is written directly to stand for a file saved
        // before cleaning. load parses it, with the chunk fact of 4, and rewrites it without
        // players.
        Files.writeString(cache, feed(4));
        assertEquals(4, ClaimCache.load(cache, cache, null).claim(0).chunkCount());
        assertFalse(Files.readString(cache).contains("\"players\""));
    }
}
