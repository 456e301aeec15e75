/*
 * Feeds PassiveSession chat lines, menu snapshots and tab entries, and reads back what it hands to
 * its batch consumer. Each consumer call is recorded as one list of JSON strings in batches.
 * events() flattens those lists and parses them, so the tests compare event types and fields in
 * the order they were emitted. start itself emits a player.identity event, so tests about one kind
 * of event clear batches after start.
 */
package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class PassiveSessionTest {
    private static final Instant AT = Instant.parse("2026-05-01T12:00:00Z");
    private static final UUID STEVE = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    private final List<List<String>> batches = new ArrayList<>();
    /**
     * The session's sink is batches::add, so each element of batches is exactly one flushed batch
     * and its size counts consumer calls.
     */
    private final PassiveSession session = new PassiveSession("1.1.5", batches::add);

    @Test
    void balanceMessagesBecomeObservationEvents() {
        // A mixed-case host with a port is passed on purpose: the server field asserted below
        // comes out lowercased with the port dropped.
        session.start("Steve", STEVE, "Play.Stoneworks.gg:25565", AT);
        // The thousands comma is removed, giving 1250.5. The next line's "2.5k" is scaled to 2500.
        session.gameMessage("You have 1,250.5 Coins!", AT);
        session.gameMessage("Alex has 2.5k Coins!", AT);
        // The page header makes later ranked lines count as page 2. Rank 11 is accepted and yields
        // a balance event with rank and page, while the rank 3 line yields none, leaving three
        // balance events after the identity event.
        session.gameMessage("Top richest players:\n <- 2 ->", AT);
        session.gameMessage("11 - Notch 3M Coins", AT);
        session.gameMessage("3 - Herobrine 1 Coins", AT); // not on page 2
        List<JsonObject> events = events();
        assertEquals(List.of("player.identity", "economy.balance", "economy.balance", "economy.balance"),
                events.stream().map(event -> event.get("type").getAsString()).toList());
        assertEquals("play.stoneworks.gg", events.get(1).get("server").getAsString());
        assertEquals(STEVE.toString(), events.get(1).get("player_uuid").getAsString());
        assertEquals("1250.5", events.get(1).get("balance").getAsString());
        assertEquals("2500", events.get(2).get("balance").getAsString());
        // A balance for another player carries player_uuid as JSON null, while the session's own
        // balance line carries the UUID given to start.
        assertTrue(events.get(2).get("player_uuid").isJsonNull());
        assertEquals(11, events.get(3).get("rank").getAsInt());
        assertEquals(2, events.get(3).get("page").getAsInt());
    }

    @Test
    void landsMenusAndLandViewChatBecomeLandsEvents() {
        session.start("Steve", STEVE, "play.stoneworks.gg", AT);
        // Clearing drops the identity event, so getFirst below is the event produced by the menu.
        batches.clear();
        // The balance fact keeps the lore text "1,250.50" as display beside the normalised value
        // "1250.5".
        session.menu(menu("Land Camelot", slot("Statistics", "minecraft:book", "Size: 12 chunk(s) / 40", "• Land", "Balance: $1,250.50")),
                "interaction-1", AT);
        JsonObject land = events().getFirst();
        assertEquals("land.snapshot", land.get("type").getAsString());
        assertEquals("Camelot", land.get("entity_name").getAsString());
        assertTrue(land.get("facts").toString().contains("{\"key\":\"land_balance\",\"value\":\"1250.5\",\"display\":\"1,250.50\"}"));

        batches.clear();
        JsonObject trusted = menu("Camelot > Trusted Players", slot("Alex", "minecraft:player_head", "Role: Member"),
                slot("Next", "minecraft:arrow", "Current: 1 / 2"));
        // The JSON null must be tolerated in the slots array; the roster is still produced below.
        trusted.getAsJsonArray("slots").add(JsonNull.INSTANCE); // an empty slot
        session.menu(trusted, "interaction-1", AT);
        // The "Current: 1 / 2" pager marks this as page 1 of 2, so the roster is held rather than
        // flushed.
        assertTrue(batches.isEmpty(), "a roster waits for its other pages");
        // Closing the menu flushes the held roster, with coverage.complete false because page 2
        // was never seen.
        session.menuClosed(AT);
        JsonObject roster = events().getFirst();
        assertEquals("trusted_players", roster.get("source").getAsString());
        assertFalse(roster.getAsJsonObject("coverage").get("complete").getAsBoolean());

        batches.clear();
        // The comma-separated players line yields two members for the land view event.
        session.landsMessage("Land View\n• Land: Camelot [CLICK]\nArea: Keep\n• Players: Alex, Steve", AT);
        JsonObject view = events().getFirst();
        assertEquals("land_view", view.get("source").getAsString());
        assertEquals(2, view.getAsJsonArray("members").size());
    }

    @Test
    void tabTitlesOfOneCaptureGoOutAsOneBatch() {
        session.start("Steve", STEVE, "play.stoneworks.gg", AT);
        batches.clear();
        UUID capture = UUID.randomUUID();
        // batch wraps both tab calls so their events leave in a single consumer call, which the
        // size assertion of 1 checks.
        session.batch(() -> {
            // The literal "Mayor " is parsed to the title "Mayor" without the trailing space. The
            // null display in the second call gives no title, so its title_text is JSON null, but
            // its capture_id still ties it to the same capture.
            session.tab("Alex", UUID.randomUUID(), TabRankParser.parseDisplay("Alex", Component.literal("Mayor Alex")),
                    TabTitleParser.parse(Component.literal("Mayor ")).orElse(null), capture, AT);
            session.tab("Steve", STEVE, TabRankParser.parseDisplay("Steve", null), TabTitleParser.parse(null).orElse(null),
                    capture, AT);
        });
        assertEquals(1, batches.size());
        List<JsonObject> titles = events();
        assertEquals("Mayor", titles.get(0).get("title_text").getAsString());
        assertTrue(titles.get(1).get("title_text").isJsonNull());
        assertEquals(capture.toString(), titles.get(1).get("capture_id").getAsString());
    }

    @Test
    void nothingIsCollectedOnAServerThatIsNotAllowed() {
        // allowed refuses this host when its second argument is true.
        assertFalse(PassiveSession.allowed("play.stoneworks.gg", true), "not beside kitpah");
        // On a host that start does not accept, the session stays inactive. Later messages then
        // produce no batches at all, not even the identity event.
        session.start("Steve", STEVE, "mc.example.org", AT);
        session.gameMessage("You have 5 Coins!", AT);
        session.landsMessage("Land View\n• Land: A\nArea: B\n• Players: Alex", AT);
        assertFalse(session.active());
        assertTrue(batches.isEmpty());
    }

    private List<JsonObject> events() {
        // Batches are flattened in order and each string is parsed as a JSON object.
        return batches.stream().flatMap(List::stream).map(event -> JsonParser.parseString(event).getAsJsonObject()).toList();
    }

    private static JsonObject menu(String title, JsonObject... slots) {
        // The title is pasted into the JSON text without escaping, so test titles must not contain
        // quotes or backslashes.
        JsonObject menu = JsonParser.parseString("{\"screen\":{\"title_plain\":\"" + title + "\"},\"slots\":[]}").getAsJsonObject();
        for (JsonObject slot : slots) menu.getAsJsonArray("slots").add(slot);
        return menu;
    }

    /**
     * Builds a slot with the plain-text fields the session reads: name_plain, item_id and a
     * lore_plain array of lines.
     */
    private static JsonObject slot(String name, String item, String... lore) {
        JsonObject slot = new JsonObject();
        slot.addProperty("name_plain", name);
        slot.addProperty("item_id", item);
        JsonArray lines = new JsonArray();
        for (String line : lore) lines.add(line);
        slot.add("lore_plain", lines);
        return slot;
    }
}
