/*
 * Checks how a shop information reply is tied to a shop sign, how an unmatched reply is journaled,
 * and where reply lines stop being read. All tests share one parsed reply header. Candidates come
 * from parsed sign lines, so matching works on the owner and item the sign parser extracts.
 */
package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChestShopMatchingTest {
    private static final ChestShopChatParser.Header REPLY = ChestShopChatParser.parseHeader(
            "Shop Information:\nOwner: Alex\nStock: 64\nItem: Oak Log").orElseThrow();

    @Test
    void shopInformationReplyIsMatchedToTheSignOfItsOwnerAndItem() {
        // Only the last two signs fit the reply. They differ from it in letter case, an
        // underscore, quantity or prices, which matching ignores; the first two differ in item and
        // owner.
        var birch = sign("birch", 1, "Alex", "16", "B5:S2", "Birch Log");
        var steve = sign("steve", 1, "Steve", "16", "B5", "Oak Log");
        var far = sign("far", 9, "Alex", "16", "B5", "Oak_Log");
        var near = sign("near", 4, "alex", "32", "S1", "oak log");
        assertEquals(Optional.of("near"), ChestShopTargetMatcher.nearest(REPLY, List.of(birch, steve, far, near), 144));
        // The limit is checked against squared distance, so at 3 both matching signs, at 4 and 9,
        // are too far.
        assertEquals(Optional.empty(), ChestShopTargetMatcher.nearest(REPLY, List.of(birch, steve, far, near), 3));
        assertEquals(Optional.of("far"), ChestShopTargetMatcher.attachedToStorage(REPLY, List.of(birch, steve), List.of(far, near)),
                "the other half of a double chest is searched when the clicked half has no match");
        // A match among the clicked storage's own signs wins even when the second list also has
        // one.
        assertEquals(Optional.of("near"), ChestShopTargetMatcher.attachedToStorage(REPLY, List.of(near), List.of(far)));
    }

    @Test
    void unmatchedReplyIsJournaledAsOneJsonLine(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("chest-shop-unmatched.jsonl");
        Clock clock = Clock.fixed(Instant.parse("2026-05-01T12:00:00Z"), ZoneOffset.UTC);
        ChestShopChatParser.Details details = ChestShopChatParser.finish(REPLY, List.of("Buy 16 for 5 Coins"));
        JsonObject context = new JsonObject();
        context.addProperty("server", "play.stoneworks.gg");
        JsonObject component = new JsonObject();
        component.addProperty("plain", REPLY.rawMessage());
        try (ChestShopUnmatchedJournal journal = new ChestShopUnmatchedJournal(file, clock, 600)) {
            journal.record(context, details, List.of(component)).get();
            JsonObject line = JsonParser.parseString(Files.readAllLines(file).getFirst()).getAsJsonObject();
            assertEquals("2026-05-01T12:00:00Z", line.get("recorded_at").getAsString());
            assertEquals("play.stoneworks.gg", line.getAsJsonObject("context").get("server").getAsString());
            JsonObject reply = line.getAsJsonObject("reply");
            assertEquals("Alex", reply.get("owner_text").getAsString());
            assertEquals("5", reply.get("buy_price").getAsString());
            assertTrue(reply.get("sell_price").isJsonNull());
            // Two raw messages: the header and the one accepted line.
            assertEquals(2, reply.getAsJsonArray("raw_messages").size());

            journal.record(context, details, List.of(component)).get();
            // The second record finds the journal full, so the old file is renamed with the
            // .previous suffix and the new line starts a fresh file.
            assertTrue(Files.exists(dir.resolve("chest-shop-unmatched.jsonl.previous")), "a full journal moves aside");
            assertEquals(1, Files.readAllLines(file).size());
        }
    }

    @Test
    void aLineTheReplyDoesNotAcceptEndsIt() {
        // The zero-quantity buy line is not accepted, so reading stops there and the sell line
        // after it is never seen.
        ChestShopChatParser.Details details = ChestShopChatParser.finish(REPLY,
                List.of("Buy 16 for 5 Coins", "Buy 0 for 1 Coin", "Sell 8 for 2 Coins"));
        assertEquals(16, details.buyQuantity());
        assertNull(details.sellQuantity());
        assertEquals(2, details.rawMessages().size());
    }

    private static ChestShopTargetMatcher.Candidate<String> sign(String name, long distanceSquared, String... lines) {
        ChestShopSignParser.ParsedSign sign = ChestShopSignParser.parse(List.of(lines)).orElseThrow();
        return new ChestShopTargetMatcher.Candidate<>(name, sign.owner(), sign.item(), distanceSquared);
    }
}
