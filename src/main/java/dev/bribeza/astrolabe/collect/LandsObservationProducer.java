/*
 * Turns archived Lands captures into JSON observation events. It handles GUI snapshots and
 * land-view chat text, and produces two kinds of event: land or nation snapshots carrying fact
 * lists, and membership events carrying a coverage object. accept sorts each capture by its kind
 * and screen title. When a land management screen is seen, it records which land belongs to that
 * interaction id, so that later "Trusted Players" pages with the same id can be gathered into a
 * multi-page roster. A roster is emitted once all of its pages are held. It is emitted early, as a
 * partial event, when another screen arrives, when flushPartials is called, or when the roster cap
 * is hit; reset discards it without emitting. The stateful entry points are synchronized because
 * both maps are shared mutable state.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LandsObservationProducer {
    /**
     * Group 1 is the land type and group 2 the name, so "Town Riverside" yields type "Town" and
     * name "Riverside".
     */
    private static final Pattern LAND_TITLE = Pattern.compile("^(Land|Capital|Province|Town|Village|Settlement) (.+)$");
    /**
     * Matches a whole trimmed line such as "Spawn: world, x=-120, z=45"; the coordinates may be
     * negative.
     */
    private static final Pattern SPAWN = Pattern.compile("^Spawn: ([^,]+), x=(-?\\d+), z=(-?\\d+)$");
    /**
     * Only the first number, the claimed chunk count, is turned into a fact.
     */
    private static final Pattern SIZE = Pattern.compile("^Size: (\\d+) chunk\\(s\\) / (\\d+)$");
    private static final Pattern MEMBERS = Pattern.compile("^Members: (\\d+) / (\\d+)$");
    /**
     * Captures the amount after "$", which may contain commas and a fraction: "$1,250.50" captures
     * "1,250.50", and decimal() later turns that into "1250.5".
     */
    private static final Pattern MONEY = Pattern.compile("\\$([0-9][0-9,]*(?:\\.[0-9]+)?)");
    /**
     * PAGE and AVAILABLE are used with find, so the text may sit anywhere inside a lore line on a
     * trusted players screen.
     */
    private static final Pattern PAGE = Pattern.compile("Current: (\\d+) / (\\d+)");
    private static final Pattern AVAILABLE = Pattern.compile("Available: (\\d+) / (\\d+)");
    /**
     * Always applied with matches(), so the whole token must be 1 to 16 letters, digits or
     * underscores.
     */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Allows an optional bullet or "=" before the label; group 2 may hold a dot, as in "1.50", for
     * the ratio labels.
     */
    private static final Pattern COMBAT = Pattern.compile("[•=]?\\s*(Won|Lost|WLR|Kills|Deaths|KDR|Captures):\\s*([0-9.]+)"); 
    /**
     * Multiline mode, so each line is tested on its own; a trailing "[CLICK]" is left out of the
     * captured land name.
     */
    private static final Pattern LAND_VIEW_LAND = Pattern.compile("(?m)^\\s*• Land: (.+?)(?:\\s+\\[CLICK])?\\s*$");
    private static final Pattern LAND_VIEW_AREA = Pattern.compile("(?m)^\\s*Area: (.+?)\\s*$"); 
    /**
     * DOTALL, so the lazy group runs across lines. It stops at a following line starting "•
     * Description:", at a later line containing "Land View", or at the end of the text.
     */
    private static final Pattern LAND_VIEW_PLAYERS = Pattern.compile("(?s)• Players:\\s*(.*?)(?=\\R\\s*• Description:|\\R.*?Land View|$)");
    /**
     * The rank must not begin with 0, so "#3 Name" gives rank 3 and "#03 Name" does not match.
     */
    private static final Pattern LIST_RANK = Pattern.compile("^#([1-9][0-9]*) (.+)$");
    private static final Pattern LIST_CHUNKS = Pattern.compile("^• Chunks: ([0-9]+) / ([0-9]+)$");
    private static final Pattern PLAYER_COUNT = Pattern.compile("Players \\((\\d+)\\)");
    private static final Pattern LAND_COUNT = Pattern.compile("Lands \\((\\d+)\\)");
    private static final Pattern COUNT_DIGITS = Pattern.compile("[0-9]+");
    private static final Pattern PLAYER_DIGITS = Pattern.compile("\\d+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /**
     * Returned by summarizeLandView; memberCount counts members after case-insensitive
     * deduplication.
     */
    record LandViewSummary(String landName, String areaName, int memberCount) {}

    /**
     * serializeNulls keeps the JsonNull fields (area_name, role, page, coverage counts) in the
     * output instead of omitting them.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final String modVersion;
    private final int parserVersion;
    /**
     * Must yield version-4, variant-2 UUIDs; nextUuid4 checks every value it produces and throws
     * otherwise.
     */
    private final Supplier<UUID> uuidSupplier;
    /**
     * Maps an interaction id to the land last opened on a land management screen in that
     * interaction; trustedPlayers cannot attribute a roster without an entry here.
     */
    private final Map<String, LandContext> landByInteraction = new HashMap<>();
    /**
     * Pending trusted-player rosters, at most 32; insertion order decides the order in which
     * partial events are drained.
     */
    private final Map<RosterKey, Roster> rosters = new LinkedHashMap<>();

    /**
     * uuidSupplier is not checked here; a null supplier only fails once the first event is built.
     */
    LandsObservationProducer(String modVersion, int parserVersion, Supplier<UUID> uuidSupplier) {
        if (modVersion == null || modVersion.isBlank()) {
            throw new IllegalArgumentException("modVersion required");
        }
        if (parserVersion < 1) {
            throw new IllegalArgumentException("parserVersion must be positive");
        }
        this.modVersion = modVersion;
        this.parserVersion = parserVersion;
        this.uuidSupplier = uuidSupplier;
    }

    /**
     * Returns the events, possibly none, for one capture. Trusted-players pages only feed rosters.
     * Every other recognised capture first drains pending partial rosters and puts their events
     * ahead of its own, so a roster interrupted by another screen is emitted before that screen's
     * events.
     */
    synchronized List<JsonObject> accept(LandsArchiveEntry entry) {
        JsonObject capture = entry.capture();
        String server = string(capture, "server");
        if (!ServerScope.isAllowed(server)) {
            return List.of();
        }

        String kind = string(capture, "kind");
        // A chat capture that does not parse as a land view returns nothing and leaves pending
        // rosters untouched.
        if ("chat_stream_line".equals(kind) || "chat_response".equals(kind)) {
            JsonObject landView = parseLandView(entry, capture);
            if (landView == null) {
                return List.of();
            }
            List<JsonObject> partials = drainPartials();
            List<JsonObject> result = new ArrayList<>(partials);
            result.add(landView);
            return List.copyOf(result);
        }
        if (!"gui_snapshot".equals(kind)) {
            return List.of();
        }

        JsonObject screen = object(capture, "screen");
        String title = string(screen, "title_plain");
        JsonArray slots = array(capture, "slots");
        // A missing title returns early, so pending rosters are not drained by an unreadable
        // snapshot.
        if (title == null) {
            return List.of();
        }
        Matcher landMatcher = LAND_TITLE.matcher(title);
        // Checked before draining, so consecutive pages of one roster keep accumulating. For
        // example, "Main > Trusted Players" gives area "Main".
        if (title.endsWith(" > Trusted Players")) {
            String areaName = title.substring(0, title.length() - " > Trusted Players".length());
            return trustedPlayers(entry, areaName, slots);
        }

        List<JsonObject> partials = drainPartials();
        List<JsonObject> current = acceptNonRoster(entry, title, slots, landMatcher);
        // No pending rosters: the current events are returned as they are.
        if (partials.isEmpty()) return current;
        List<JsonObject> combined = new ArrayList<>(partials);
        combined.addAll(current);
        return List.copyOf(combined);
    }


    /**
     * Applies the same title and slot tests as accept's dispatch without touching state. A trusted
     * screen counts only with a non-blank area name and page, availability or role content, and no
     * interaction context is required.
     */
    static boolean recognizesGui(JsonObject screenAndSlots) {
        if (screenAndSlots == null) return false;
        JsonObject screen = object(screenAndSlots, "screen");
        String title = string(screen, "title_plain");
        if (title == null) return false;
        JsonArray slots = array(screenAndSlots, "slots");
        return LAND_TITLE.matcher(title).matches()
                || (title.startsWith("Empire ") && !title.substring("Empire ".length()).isBlank())
                || (title.endsWith(" > Trusted Players") && !title.substring(0, title.length() - " > Trusted Players".length()).isBlank() && hasTrustedPlayersContents(slots))
                || isPublicLand(slots) || isPublicNation(slots)
                || !listRows(title, slots).isEmpty();
    }

    /**
     * Uses the same parser as accept, so both agree on which text is a land view.
     */
    static boolean recognizesLandView(String plain) {
        return parseLandViewText(plain) != null;
    }

    static LandViewSummary summarizeLandView(String plain) {
        ParsedLandView parsed = parseLandViewText(plain);
        return parsed == null ? null : new LandViewSummary(parsed.landName, parsed.areaName, parsed.members.size());
    }

    /**
     * The order of the tests matters. Land titles come first, then "Empire ", then public nation
     * before public land. Both public screens need a "Created" slot, so a screen with both "Lands
     * (" and "Players (" slots is treated as a nation. List menus come last.
     */
    private List<JsonObject> acceptNonRoster(LandsArchiveEntry entry, String title,
                                             JsonArray slots, Matcher landMatcher) {
        if (landMatcher.matches()) {
            String type = landMatcher.group(1);
            String name = landMatcher.group(2).trim();
            String interaction = nullableString(entry.capture(), "interaction_id");
            if (interaction != null) {
                // Bounds memory: once 256 ids are stored, a new id clears every earlier context,
                // so their later trusted pages return nothing.
                if (landByInteraction.size() >= 256 && !landByInteraction.containsKey(interaction)) {
                    landByInteraction.clear();
                }
                // Overwrites the entry, so a later land screen in the same interaction becomes the
                // context for its trusted pages.
                landByInteraction.put(interaction, new LandContext(name, type));
            }
            return List.of(landManagement(entry, name, type, slots));
        }
        if (title.startsWith("Empire ")) {
            return List.of(nationManagement(entry, title.substring("Empire ".length()).trim(), slots));
        }
        if (isPublicNation(slots)) {
            return publicNation(entry, title.trim(), slots);
        }
        if (isPublicLand(slots)) {
            return publicLand(entry, title.trim(), slots);
        }
        // Each accepted list row becomes its own snapshot event; the row decides whether it is a
        // nation or a land.
        List<JsonObject> list = listRows(title, slots).stream().map(row -> snapshot(entry,
                row.nation ? "nation.snapshot" : "land.snapshot", "list_menu", row.name, row.facts)).toList();
        if (!list.isEmpty()) return list;
        return List.of();
    }

    /**
     * Only "All" and "Your Lands" screens yield rows. Each player-head slot with a non-blank label
     * of at most 256 characters is a candidate. A candidate that fails any check is skipped
     * without affecting the other rows.
     */
    private static List<ListRow> listRows(String title, JsonArray slots) {
        if (!"All".equals(title) && !"Your Lands".equals(title)) return List.of();
        List<ListRow> result = new ArrayList<>();
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            if (!"minecraft:player_head".equals(string(slot, "item_id"))) continue;
            String label = string(slot, "name_plain");
            if (label == null || label.isBlank() || label.length() > 256) continue;
            List<String> lore = strings(slot, "lore_plain").stream().map(String::trim).toList();
            List<Fact> facts = new ArrayList<>();
            String entityName = label;
            boolean nation = false;
            // Spans the whole row body. The validators throw IllegalArgumentException, and bad
            // numbers throw NumberFormatException (a subclass), for example from BigDecimal or an
            // int overflow. Either way the row is dropped.
            try {
            if ("All".equals(title)) {
                Matcher rank = LIST_RANK.matcher(label);
                if (!rank.matches()) continue;
                entityName = rank.group(2).trim();
                nation = lore.stream().anyMatch(line -> line.startsWith("• Lands: "));
                boolean land = lore.stream().anyMatch(line -> line.startsWith("• Category: ") || line.startsWith("• Chunks: "));
                // A row must look like exactly one kind: a row with both nation and land markers,
                // or with neither, is skipped.
                if (nation == land) continue;
                // Takes the $ amount from the first "• Balance: " line that contains one; a row
                // without a balance is skipped.
                String money = lore.stream().filter(line -> line.startsWith("• Balance: ")).map(line -> firstMoney(List.of(line))).filter(Objects::nonNull).findFirst().orElse(null);
                if (money == null || money.length() > 128) continue;
                BigDecimal amount = new BigDecimal(decimal(money));
                // Rejects more than 8 decimal places or more than 30 integer digits. The amount is
                // checked after decimal(), so "1,250.50" becomes "1250.5", with scale 1 and 4
                // integer digits.
                if (amount.signum() < 0 || amount.scale() > 8 || amount.precision() - amount.scale() > 30) continue;
                facts.add(Fact.number("leaderboard_rank", Integer.parseInt(rank.group(1)), rank.group(1)));
                facts.add(Fact.text(nation ? "nation_balance" : "land_balance", decimal(money), money));
                List<String> titleLines = new ArrayList<>();
                boolean collectingTitle = false;
                // Lines after "• Title:" are collected until a blank line, a line starting "✖" or
                // "Membership Requests", and are then joined with single spaces.
                for (String line : lore) {
                    if (line.startsWith("• Chunks: ") && !nation) {
                        // 10 is the length of "• Chunks: ". The remainder must be digits only, or
                        // positiveOrZero throws and the row is dropped.
                        facts.add(Fact.number("claimed_chunks", positiveOrZero(line.substring(10)), line.substring(10)));
                    } else if (line.startsWith("• Lands: ") && nation) {
                        // 9 is the length of "• Lands: ".
                        facts.add(Fact.number("land_total", positiveOrZero(line.substring(9)), line.substring(9)));
                    } else if (line.startsWith("• Category: ")) {
                        facts.add(Fact.text("category", boundedListText(line.substring(12)), null));
                    } else if (line.startsWith("• Tag: ")) {
                        facts.add(Fact.text("tag", boundedListText(line.substring(7)), null));
                    } else if (line.equals("• Title:")) {
                        collectingTitle = true;
                    } else if (collectingTitle && (line.isBlank() || line.startsWith("✖") || line.equals("Membership Requests"))) {
                        collectingTitle = false;
                    } else if (collectingTitle) {
                        titleLines.add(line);
                    }
                }
                if (!titleLines.isEmpty()) {
                    facts.add(Fact.text("welcome_title_displayed", boundedListText(String.join(" ", titleLines)), null));
                }
            } else {
                // A "Your Lands" row is kept only when its lore shows that the observer owns the
                // land, has it set, or is trusted in it.
                if (lore.stream().noneMatch(line -> line.contains("You own this land") || line.contains("set as your") || line.contains("trusted in this land"))) {
                    continue;
                }
                for (String line : lore) {
                    if (line.startsWith("• Nation: ")) {
                        // 10 is the length of "• Nation: ". The nation name passes the same
                        // validation as entity names.
                        facts.add(Fact.text("nation_name", listEntityName(line.substring(10)), null));
                    }
                    Matcher chunks = LIST_CHUNKS.matcher(line);
                    if (chunks.matches()) {
                        facts.add(Fact.number("claimed_chunks", positiveOrZero(chunks.group(1)), chunks.group(1)));
                    }
                }
                // A "Your Lands" row with neither a nation nor a chunk fact carries nothing to
                // record, so it is skipped.
                if (facts.isEmpty()) continue;
            }
            if (entityName.isBlank()) continue;
            // For "All" rows the name is the text after the rank; validation may throw and drop
            // the row.
            entityName = listEntityName(entityName);
            result.add(new ListRow(nation, entityName, List.copyOf(facts)));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
        }
        return List.copyOf(result);
    }

    private record ListRow(boolean nation, String name, List<Fact> facts) {}

    /**
     * Accepts only ASCII digit strings; a value beyond Integer.MAX_VALUE still throws
     * NumberFormatException from parseInt.
     */
    private static int positiveOrZero(String value) {
        if (!COUNT_DIGITS.matcher(value).matches()) throw new IllegalArgumentException("invalid displayed count");
        return Integer.parseInt(value);
    }

    /**
     * Rejects blank text, text over 512 characters, text with surrounding whitespace and text with
     * control characters.
     */
    private static String boundedListText(String value) {
        if (value.isBlank() || value.length() > 512 || !value.equals(value.strip())
                || value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("invalid list text");
        return value;
    }

    /**
     * Requires at most 64 code points and 256 UTF-8 bytes, NFC normalisation and no control
     * characters.
     */
    private static String listEntityName(String value) {
        if (value.isBlank() || value.codePointCount(0, value.length()) > 64
                || value.getBytes(StandardCharsets.UTF_8).length > 256
                || !Normalizer.isNormalized(value, Normalizer.Form.NFC)
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid entity name");
        }
        return value;
    }

    /**
     * Lets a caller emit incomplete rosters, for example when no further captures will follow.
     */
    synchronized List<JsonObject> flushPartials() {
        return drainPartials();
    }

    /**
     * Drops all land contexts and pending rosters without emitting them.
     */
    synchronized void reset() {
        landByInteraction.clear();
        rosters.clear();
    }

    /**
     * Turns each pending roster that has at least one page into an event and removes it. A roster
     * still held here lacks at least one page, so its event lists missing pages and is marked
     * incomplete.
     */
    private List<JsonObject> drainPartials() {
        List<JsonObject> result = new ArrayList<>();
        for (Roster roster : rosters.values()) {
            if (!roster.emitted && !roster.pages.isEmpty()) {
                result.add(rosterEvent(roster));
                roster.emitted = true;
            }
        }
        rosters.entrySet().removeIf(entry -> entry.getValue().emitted);
        return List.copyOf(result);
    }

    /**
     * Writes each event as a JSON string, keeping null fields.
     */
    static List<String> serialize(List<JsonObject> events) {
        return events.stream().map(GSON::toJson).toList();
    }

    /**
     * land_type is always the first fact; the other facts come only from slots named exactly
     * "Statistics", "Spawn" and "Place Mainblock".
     */
    private JsonObject landManagement(LandsArchiveEntry entry, String name, String type, JsonArray slots) {
        List<Fact> facts = new ArrayList<>();
        facts.add(Fact.text("land_type", type, null));
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            String slotName = string(slot, "name_plain");
            List<String> lore = strings(slot, "lore_plain");
            if ("Statistics".equals(slotName)) {
                parseLandStatistics(lore, facts);
            } else if ("Spawn".equals(slotName)) {
                parseSpawnSettings(lore, facts);
            } else if ("Place Mainblock".equals(slotName)) {
                String cost = firstMoney(lore);
                if (cost != null) facts.add(Fact.text("place_mainblock_cost", decimal(cost), cost));
            }
        }
        return snapshot(entry, "land.snapshot", "land_management", name, facts);
    }

    /**
     * Reads the lore in order as a small state machine. The "Land" and "You" headers switch scope,
     * so balance, claim cost and upkeep lines under "You" are ignored. For example, "• Land",
     * "Balance: $1,000", "• You", "Balance: $50" yields only land_balance "1000". An upkeep line
     * sets a flag so that the next non-blank line becomes its due text; a line that matches an
     * earlier branch takes that branch and leaves the flag set.
     */
    private void parseLandStatistics(List<String> lore, List<Fact> facts) {
        String scope = "land";
        boolean nextIsUpkeep = false;
        for (String raw : lore) {
            String value = raw.trim();
            Matcher spawn = SPAWN.matcher(value);
            Matcher size = SIZE.matcher(value);
            Matcher members = MEMBERS.matcher(value);
            if (spawn.matches()) {
                facts.add(Fact.text("spawn_world", spawn.group(1).trim(), spawn.group(1).trim()));
                // The digits are not range-checked; a coordinate beyond int range makes parseInt
                // throw NumberFormatException here.
                facts.add(Fact.number("spawn_x", Integer.parseInt(spawn.group(2)), spawn.group(2)));
                facts.add(Fact.number("spawn_z", Integer.parseInt(spawn.group(3)), spawn.group(3)));
            } else if (value.startsWith("Nation: ")) {
                facts.add(Fact.text("nation_name", value.substring("Nation: ".length()).trim(), null));
            } else if (size.matches()) {
                facts.add(Fact.number("claimed_chunks", Integer.parseInt(size.group(1)), size.group(1)));
            } else if (members.matches()) {
                facts.add(Fact.number("member_total", Integer.parseInt(members.group(1)), members.group(1)));
                facts.add(Fact.number("member_capacity", Integer.parseInt(members.group(2)), members.group(2)));
            } else if (value.equals("• Land") || value.equals("Land")) {
                scope = "land";
            } else if (value.equals("• You") || value.equals("You")) {
                scope = "observer";
            } else if (value.startsWith("Balance:") && scope.equals("land")) {
                String money = firstMoney(List.of(value));
                if (money != null) facts.add(Fact.text("land_balance", decimal(money), money));
            } else if (value.startsWith("Next claim cost:") && scope.equals("land")) {
                String money = firstMoney(List.of(value));
                if (money != null) facts.add(Fact.text("next_claim_cost", decimal(money), money));
            } else if (value.startsWith("Upkeep of") && scope.equals("land")) {
                String money = firstMoney(List.of(value));
                if (money != null) facts.add(Fact.text("upkeep", decimal(money), money));
                nextIsUpkeep = true;
            } else if (nextIsUpkeep && !value.isBlank()) {
                facts.add(Fact.text("upkeep_due_displayed", value, value));
                nextIsUpkeep = false;
            }
        }
    }

    /**
     * Only "Enabled" or "Disabled" after the marker produce a boolean fact, and the displayed word
     * is kept as the display text.
     */
    private static void parseSpawnSettings(List<String> lore, List<Fact> facts) {
        for (String raw : lore) {
            String value = raw.trim();
            String marker = "Allow visitors to teleport:";
            int index = value.indexOf(marker);
            if (index >= 0) {
                String displayed = value.substring(index + marker.length()).trim();
                if (!displayed.equals("Enabled") && !displayed.equals("Disabled")) continue;
                facts.add(Fact.bool("visitor_spawn_teleport_enabled", displayed.equals("Enabled"), displayed));
            }
        }
    }

    /**
     * The snapshot uses the first lore line of "Created" and the combat lines of the "Win Ratio:"
     * slot. isPublicLand already required a "Players (" slot, so a membership event is always
     * added after the snapshot.
     */
    private List<JsonObject> publicLand(LandsArchiveEntry entry, String name, JsonArray slots) {
        List<Fact> facts = new ArrayList<>();
        JsonObject created = findSlot(slots, "Created");
        if (created != null && !strings(created, "lore_plain").isEmpty()) {
            String value = strings(created, "lore_plain").getFirst().trim();
            facts.add(Fact.text("created_displayed", value, value));
        }
        parseCombat(findSlot(slots, "Win Ratio:"), facts);
        List<JsonObject> result = new ArrayList<>();
        result.add(snapshot(entry, "land.snapshot", "public_land_info", name, facts));
        JsonObject players = findSlotPrefix(slots, "Players (");
        if (players != null) result.add(publicLandMembership(entry, name, players));
        return List.copyOf(result);
    }

    /**
     * The slot name must be exactly "Players (N)" to give a displayed total. The result is
     * complete only when no "..." line appears and N equals the number of accepted members. For
     * example, "Players (3)" with "- Owner Alice", "- Member Bob" and "- ..." gives 2 members,
     * truncated and incomplete.
     */
    private JsonObject publicLandMembership(LandsArchiveEntry entry, String name, JsonObject playersSlot) {
        Integer displayedTotal = null;
        String slotName = string(playersSlot, "name_plain");
        Matcher countMatcher = PLAYER_COUNT.matcher(slotName == null ? "" : slotName);
        if (countMatcher.matches()) displayedTotal = Integer.parseInt(countMatcher.group(1));
        List<Member> members = new ArrayList<>();
        boolean truncated = false;
        for (String raw : strings(playersSlot, "lore_plain")) {
            String value = raw.trim();
            if (value.equals("- ...") || value.equals("...")) {
                truncated = true;
                continue;
            }
            if (!value.startsWith("- ")) continue;
            // Lore lines read "- <role> <username>"; the username is the last word.
            String payload = value.substring(2).trim();
            int split = payload.lastIndexOf(' ');
            // split > 0 requires a role word before the name. Single-word lines and invalid
            // usernames are dropped, which makes the count differ from the displayed total.
            if (split > 0) {
                String username = payload.substring(split + 1);
                if (USERNAME.matcher(username).matches()) {
                    members.add(new Member(username, payload.substring(0, split).trim(), null, members.size()));
                }
            }
        }
        boolean complete = !truncated && displayedTotal != null && displayedTotal == members.size();
        return landMembership(entry, "public_land_info", name, "land", null,
                coverage(complete, null, List.of(), List.of(), displayedTotal, null, truncated), members);
    }

    /**
     * Prefers the capture's "plain" text. A chat_response without it falls back to the "plain"
     * field of the last entry in "lines", when that entry is an object.
     */
    private JsonObject parseLandView(LandsArchiveEntry entry, JsonObject capture) {
        String plain = string(capture, "plain");
        if (plain == null && "chat_response".equals(string(capture, "kind"))) {
            JsonArray lines = array(capture, "lines");
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isJsonObject()) {
                plain = string(lines.get(lines.size() - 1).getAsJsonObject(), "plain");
            }
        }
        ParsedLandView parsed = parseLandViewText(plain);
        if (parsed == null) return null;
        return landMembership(entry, "land_view", parsed.landName, "area", parsed.areaName,
                coverage(parsed.complete, null, List.of(), List.of(), null, null, parsed.truncated),
                parsed.members);
    }

    /**
     * Returns null unless the text contains "Land View", a land line, an area line and a players
     * section with at least one valid username. The players text is split on commas, and all
     * whitespace is removed inside each token, so "Alice, bob, ALICE" gives Alice and bob. The
     * result is then incomplete, because deduplication ignores case and keeps the first spelling.
     * Any "..." marks it truncated, and any invalid token also makes it incomplete.
     */
    private static ParsedLandView parseLandViewText(String plain) {
        if (plain == null || !plain.contains("Land View")) return null;
        Matcher landMatcher = LAND_VIEW_LAND.matcher(plain);
        Matcher areaMatcher = LAND_VIEW_AREA.matcher(plain);
        Matcher playersMatcher = LAND_VIEW_PLAYERS.matcher(plain);
        if (!landMatcher.find() || !areaMatcher.find() || !playersMatcher.find()) return null;

        String raw = playersMatcher.group(1).trim();
        boolean truncated = raw.contains("...");
        List<Member> members = new ArrayList<>();
        boolean hasInvalidMemberToken = false;
        for (String token : raw.split(",")) {
            String username = WHITESPACE.matcher(token).replaceAll("").trim();
            if (username.isEmpty()) continue;
            if (USERNAME.matcher(username).matches()) {
                members.add(new Member(username, null, null, members.size()));
            } else {
                hasInvalidMemberToken = true;
            }
        }
        if (members.isEmpty()) return null;
        Map<String, Member> deduplicated = new LinkedHashMap<>();
        for (Member member : members) deduplicated.putIfAbsent(member.username.toLowerCase(Locale.ROOT), member);
        List<Member> unique = new ArrayList<>(deduplicated.values());
        boolean complete = !truncated && !hasInvalidMemberToken && unique.size() == members.size();
        return new ParsedLandView(landMatcher.group(1).trim(), areaMatcher.group(1).trim(), truncated, complete, unique);
    }

    /**
     * Works like publicLand, but reads lands from the "Lands (N)" slot. Each lore line is split at
     * its first space, so land names may contain spaces. N also becomes the land_total fact.
     * isPublicNation required that slot, so the nation membership event is always added.
     */
    private List<JsonObject> publicNation(LandsArchiveEntry entry, String name, JsonArray slots) {
        List<Fact> facts = new ArrayList<>();
        JsonObject created = findSlot(slots, "Created");
        if (created != null && !strings(created, "lore_plain").isEmpty()) {
            String value = strings(created, "lore_plain").getFirst().trim();
            facts.add(Fact.text("created_displayed", value, value));
        }
        JsonObject landsSlot = findSlotPrefix(slots, "Lands (");
        Integer displayedTotal = null;
        List<NationLand> lands = new ArrayList<>();
        boolean truncated = false;
        if (landsSlot != null) {
            String slotName = string(landsSlot, "name_plain");
            Matcher countMatcher = LAND_COUNT.matcher(slotName == null ? "" : slotName);
            if (countMatcher.matches()) {
                displayedTotal = Integer.parseInt(countMatcher.group(1));
                facts.add(Fact.number("land_total", displayedTotal, countMatcher.group(1)));
            }
            for (String raw : strings(landsSlot, "lore_plain")) {
                String value = raw.trim();
                if (value.equals("- ...") || value.equals("...")) {
                    truncated = true;
                    continue;
                }
                if (!value.startsWith("- ")) continue;
                String payload = value.substring(2).trim();
                int split = payload.indexOf(' ');
                if (split > 0) {
                    // Lore lines read "- <hierarchy role> <land name>".
                    lands.add(new NationLand(payload.substring(split + 1).trim(),
                            payload.substring(0, split).trim(), lands.size()));
                }
            }
        }
        parseCombat(findSlot(slots, "Win Ratio:"), facts);
        List<JsonObject> result = new ArrayList<>();
        result.add(snapshot(entry, "nation.snapshot", "public_nation_info", name, facts));
        if (landsSlot != null) {
            boolean complete = !truncated && displayedTotal != null && displayedTotal == lands.size();
            result.add(nationMembership(entry, name,
                    coverage(complete, null, List.of(), List.of(), displayedTotal, null, truncated), lands));
        }
        return List.copyOf(result);
    }

    /**
     * Reads only the "Statistics" slot. Commas are stripped from "Total players:". Balance counts
     * only before a "• Your land (" header or after a "Nation" header, because the flag starts
     * true. "Nation pays" upkeep is not scope-gated, and its next non-blank line is stored as the
     * due text.
     */
    private JsonObject nationManagement(LandsArchiveEntry entry, String name, JsonArray slots) {
        List<Fact> facts = new ArrayList<>();
        JsonObject statistics = findSlot(slots, "Statistics");
        if (statistics != null) {
            boolean nation = true;
            boolean nextIsDue = false;
            for (String raw : strings(statistics, "lore_plain")) {
                String value = raw.trim();
                if (value.startsWith("Total players: ")) {
                    String displayed = value.substring("Total players: ".length()).replace(",", "");
                    if (PLAYER_DIGITS.matcher(displayed).matches()) facts.add(Fact.number("player_total", Integer.parseInt(displayed), displayed));
                } else if (value.equals("• Nation") || value.equals("Nation")) {
                    nation = true;
                } else if (value.startsWith("• Your land (")) {
                    nation = false;
                } else if (value.startsWith("Balance:") && nation) {
                    String money = firstMoney(List.of(value));
                    if (money != null) facts.add(Fact.text("nation_balance", decimal(money), money));
                } else if (value.startsWith("Nation pays ")) {
                    String money = firstMoney(List.of(value));
                    if (money != null) facts.add(Fact.text("upkeep", decimal(money), money));
                    nextIsDue = true;
                } else if (nextIsDue && !value.isBlank()) {
                    facts.add(Fact.text("upkeep_due_displayed", value, value));
                    nextIsDue = false;
                }
            }
        }
        return snapshot(entry, "nation.snapshot", "nation_management", name, facts);
    }

    /**
     * Only lines that fully match COMBAT count. Ratios are stored as normalised decimal text, so
     * "KDR: 1.50" gives "1.5"; the other labels are parsed as ints, so "Kills: 12" gives 12.
     */
    private static void parseCombat(JsonObject slot, List<Fact> facts) {
        if (slot == null) return;
        for (String raw : strings(slot, "lore_plain")) {
            String value = raw.trim();
            Matcher matcher = COMBAT.matcher(value);
            if (!matcher.matches()) continue;
            String key = switch (matcher.group(1)) {
                case "Won" -> "wars_won";
                case "Lost" -> "wars_lost";
                case "Kills" -> "kills";
                case "Deaths" -> "deaths";
                case "Captures" -> "captures";
                case "KDR" -> "kill_death_ratio";
                case "WLR" -> "win_loss_ratio";
                default -> throw new IllegalStateException();
            };
            String rawValue = matcher.group(2);
            if (key.endsWith("ratio")) facts.add(Fact.text(key, decimal(rawValue), rawValue));
            else facts.add(Fact.number(key, Integer.parseInt(rawValue), rawValue));
        }
    }

    /**
     * Needs an interaction id with a context recorded by an earlier land screen; without one the
     * page is ignored. Page position ("Current: p / n") and availability ("Available: t / c") may
     * sit in any slot's lore, and the last match wins. Player heads with a valid username and a
     * "Role:" line become members of that page.
     */
    private List<JsonObject> trustedPlayers(LandsArchiveEntry entry, String areaName, JsonArray slots) {
        String interaction = nullableString(entry.capture(), "interaction_id");
        if (interaction == null) return List.of();
        LandContext context = landByInteraction.get(interaction);
        if (context == null) return List.of();

        int page = 1;
        int expectedPages = 1;
        Integer total = null;
        Integer capacity = null;
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            for (String raw : strings(slot, "lore_plain")) {
                String line = raw.trim();
                Matcher currentMatcher = PAGE.matcher(line);
                if (currentMatcher.find()) {
                    page = Integer.parseInt(currentMatcher.group(1));
                    expectedPages = Integer.parseInt(currentMatcher.group(2));
                }
                Matcher availableMatcher = AVAILABLE.matcher(line);
                if (availableMatcher.find()) {
                    total = Integer.parseInt(availableMatcher.group(1));
                    capacity = Integer.parseInt(availableMatcher.group(2));
                }
            }
        }

        List<Member> pageMembers = new ArrayList<>();
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            if (!"minecraft:player_head".equals(string(slot, "item_id"))) continue;
            String username = string(slot, "name_plain");
            if (username == null || !USERNAME.matcher(username).matches()) continue;
            String role = null;
            for (String raw : strings(slot, "lore_plain")) {
                String line = raw.trim();
                if (line.startsWith("Role: ")) role = line.substring("Role: ".length()).trim();
            }
            // slot_index becomes the display order; a slot without one gets Integer.MAX_VALUE and
            // sorts last.
            if (role != null) pageMembers.add(new Member(username, role, page, intValue(slot, "slot_index")));
        }

        // Validated after parsing, so an out-of-range page number or a page count over 128
        // discards the page entirely.
        if (expectedPages < 1 || expectedPages > 128 || page < 1 || page > expectedPages) {
            return List.of();
        }

        // Land and area names are trimmed and lower-cased for the key, so case or padding
        // differences still join one roster; the roster keeps the names from its first page.
        RosterKey key = new RosterKey(interaction, normalize(context.landName), normalize(areaName));
        // At the cap, a page for a new key is not stored. All pending rosters are drained as
        // partial events instead, and this page is dropped.
        if (rosters.size() >= 32 && !rosters.containsKey(key)) {
            return drainPartials();
        }
        Roster roster = rosters.computeIfAbsent(key, ignored -> new Roster(interaction, context.landName, areaName));
        roster.accept(page, expectedPages, total, capacity, pageMembers, entry);
        // The roster is emitted as soon as pages 1 to expectedPages are all held; a later page
        // with the same key starts a new roster.
        if (!roster.hasAllPages()) return List.of();

        JsonObject event = rosterEvent(roster);
        roster.emitted = true;
        rosters.remove(key);
        return List.of(event);
    }

    /**
     * Pages are merged in ascending page order, and within a page by slot order. Usernames are
     * deduplicated case-insensitively, keeping the first occurrence. If the same user appears with
     * different roles, the role becomes null and the roster is marked incomplete. For example,
     * page 1 "Alice" Owner and page 2 "alice" Member gives one Alice with a null role.
     */
    private JsonObject rosterEvent(Roster roster) {
        Map<String, Member> merged = new LinkedHashMap<>();
        Set<String> roleConflicts = new LinkedHashSet<>();
        for (PageData page : roster.pages.values()) {
            page.members.stream().sorted(Comparator.comparingInt(Member::displayOrder))
                    .forEach(member -> {
                        String username = member.username.toLowerCase(Locale.ROOT);
                        Member previous = merged.putIfAbsent(username, member);
                        if (previous != null && !previous.role.equals(member.role)) {
                            roleConflicts.add(username);
                        }
                    });
        }

        List<Member> finalMembers = new ArrayList<>();
        for (Map.Entry<String, Member> entry : merged.entrySet()) {
            Member member = entry.getValue();
            finalMembers.add(roleConflicts.contains(entry.getKey())
                    ? new Member(member.username, null, member.page, member.displayOrder)
                    : member);
        }
        // page is never null here, because every trusted-players member carries its page number.
        finalMembers.sort(Comparator.comparing((Member member) -> member.page)
                .thenComparingInt(Member::displayOrder));
        List<Member> renumbered = new ArrayList<>();
        // Ordinals are reassigned 0, 1, 2, ... after sorting; landMembership numbers its output by
        // list index too.
        for (int index = 0; index < finalMembers.size(); index++) {
            Member member = finalMembers.get(index);
            renumbered.add(new Member(member.username, member.role, member.page, index));
        }

        // Page numbers come out ascending because pages is a TreeMap.
        List<Integer> captured = List.copyOf(roster.pages.keySet());
        List<Integer> missing = new ArrayList<>();
        for (int page = 1; page <= roster.expectedPages; page++) {
            if (!roster.pages.containsKey(page)) missing.add(page);
        }
        boolean complete = missing.isEmpty() && roleConflicts.isEmpty() && !roster.coverageConflict;
        // The event is attributed to the most recently captured page; pages is never empty here,
        // so orElseThrow does not fire.
        LandsArchiveEntry latest = roster.pages.values().stream().map(PageData::source)
                .max(Comparator.comparing(LandsArchiveEntry::capturedAt)).orElseThrow();
        JsonObject coverage = coverage(complete, roster.expectedPages, captured, missing,
                roster.displayedTotal, roster.displayedCapacity, false);
        return landMembership(latest, "trusted_players", roster.landName, "area", roster.areaName, coverage,
                renumbered);
    }

    /**
     * Facts are deduplicated by key. A repeated identical value is kept once, with the first
     * display text. A differing value removes the key and lists it in conflict_keys, which a
     * TreeSet keeps sorted, and later facts for that key are ignored. For example, claimed_chunks
     * 12 then 12 gives one fact, while 12 then 15 gives none and a conflict.
     */
    private JsonObject snapshot(LandsArchiveEntry entry, String type, String source, String name, List<Fact> inputFacts) {
        JsonObject event = common(entry, type, source);
        event.addProperty("entity_name", name);
        Map<String, Fact> deduplicated = new LinkedHashMap<>();
        Set<String> conflicts = new TreeSet<>();
        for (Fact fact : inputFacts) {
            if (conflicts.contains(fact.key)) continue;
            Fact previous = deduplicated.putIfAbsent(fact.key, fact);
            if (previous != null && !previous.sameValue(fact)) {
                deduplicated.remove(fact.key);
                conflicts.add(fact.key);
            }
        }
        JsonArray facts = new JsonArray();
        deduplicated.values().forEach(fact -> facts.add(fact.toJson()));
        JsonArray conflictKeys = new JsonArray();
        conflicts.forEach(conflictKeys::add);
        event.add("facts", facts);
        event.add("conflict_keys", conflictKeys);
        return event;
    }

    /**
     * Keeps at most 500 members; beyond that, coverage is forced to incomplete and truncated. The
     * ordinal is the output position, not the member's displayOrder.
     */
    private JsonObject landMembership(LandsArchiveEntry entry, String source, String landName, String areaScope,
                                      String areaName, JsonObject coverage, List<Member> inputMembers) {
        List<Member> members = inputMembers;
        if (members.size() > 500) {
            members = List.copyOf(members.subList(0, 500));
            coverage.addProperty("complete", false);
            coverage.addProperty("truncated", true);
        }
        JsonObject event = common(entry, "land.membership", source);
        event.addProperty("land_name", landName);
        event.addProperty("scope", areaScope);
        addNullable(event, "area_name", areaName);
        event.add("coverage", coverage);
        JsonArray array = new JsonArray();
        for (int index = 0; index < members.size(); index++) {
            Member member = members.get(index);
            JsonObject value = new JsonObject();
            value.addProperty("username", member.username);
            addNullable(value, "role", member.role);
            if (member.page == null) value.add("page", JsonNull.INSTANCE);
            else value.addProperty("page", member.page);
            value.addProperty("ordinal", index);
            array.add(value);
        }
        event.add("members", array);
        return event;
    }

    /**
     * Same 500 cap as landMembership. The page is always null, and the role is written as
     * hierarchy_role.
     */
    private JsonObject nationMembership(LandsArchiveEntry entry, String nationName, JsonObject coverage,
                                        List<NationLand> inputLands) {
        List<NationLand> lands = inputLands;
        if (lands.size() > 500) {
            lands = List.copyOf(lands.subList(0, 500));
            coverage.addProperty("complete", false);
            coverage.addProperty("truncated", true);
        }
        JsonObject event = common(entry, "nation.membership", "public_nation_info");
        event.addProperty("nation_name", nationName);
        event.add("coverage", coverage);
        JsonArray array = new JsonArray();
        for (int index = 0; index < lands.size(); index++) {
            NationLand land = lands.get(index);
            JsonObject value = new JsonObject();
            value.addProperty("land_name", land.landName);
            addNullable(value, "hierarchy_role", land.role);
            value.add("page", JsonNull.INSTANCE);
            value.addProperty("ordinal", index);
            array.add(value);
        }
        event.add("lands", array);
        return event;
    }

    /**
     * Builds the envelope every event shares; each call draws a fresh observation id. If
     * ServerScope.normalize returns an empty Optional, orElseThrow throws NoSuchElementException.
     */
    private JsonObject common(LandsArchiveEntry entry, String type, String source) {
        JsonObject event = new JsonObject();
        event.addProperty("schema_version", 2);
        event.addProperty("lands_schema_version", 1);
        event.addProperty("type", type);
        event.addProperty("observation_id", nextUuid4().toString());
        event.addProperty("capture_id", entry.captureId());
        addNullable(event, "interaction_id", nullableString(entry.capture(), "interaction_id"));
        event.addProperty("mod_version", modVersion);
        event.addProperty("parser_version", parserVersion);
        event.addProperty("observed_at", entry.capturedAt().toString());
        event.addProperty("server", ServerScope.normalize(string(entry.capture(), "server")).orElseThrow());
        event.addProperty("source", source);
        return event;
    }

    /**
     * Null expected page counts, totals and capacities are written as explicit JSON nulls so the
     * fields are always present.
     */
    private static JsonObject coverage(boolean complete, Integer expected, List<Integer> captured,
                                       List<Integer> missing, Integer total, Integer capacity, boolean truncated) {
        JsonObject value = new JsonObject();
        value.addProperty("complete", complete);
        if (expected == null) value.add("expected_pages", JsonNull.INSTANCE);
        else value.addProperty("expected_pages", expected);
        JsonArray capturedArray = new JsonArray();
        captured.forEach(capturedArray::add);
        value.add("captured_pages", capturedArray);
        JsonArray missingArray = new JsonArray();
        missing.forEach(missingArray::add);
        value.add("missing_pages", missingArray);
        if (total == null) value.add("displayed_total", JsonNull.INSTANCE);
        else value.addProperty("displayed_total", total);
        if (capacity == null) value.add("displayed_capacity", JsonNull.INSTANCE);
        else value.addProperty("displayed_capacity", capacity);
        value.addProperty("truncated", truncated);
        return value;
    }

    private UUID nextUuid4() {
        UUID generated = uuidSupplier.get();
        // Version 4 with variant 2 is the RFC 4122 random-UUID layout; a null or any other kind of
        // value aborts event creation.
        if (generated == null || generated.version() != 4 || generated.variant() != 2) {
            throw new IllegalStateException("generated Lands observation ID is not UUIDv4");
        }
        return generated;
    }

    /**
     * Removes commas, strips trailing zeros and prints without an exponent: "1,250.50" gives
     * "1250.5", and "1,000" gives "1000" rather than "1E+3".
     */
    private static String decimal(String value) {
        return new BigDecimal(value.replace(",", "")).stripTrailingZeros().toPlainString();
    }

    /**
     * Relies only on slot names, so any screen with "Created" and "Players (" slots qualifies,
     * whatever its title.
     */
    private static boolean isPublicLand(JsonArray slots) {
        return findSlot(slots, "Created") != null && findSlotPrefix(slots, "Players (") != null;
    }

    private static boolean isPublicNation(JsonArray slots) {
        return findSlot(slots, "Created") != null && findSlotPrefix(slots, "Lands (") != null;
    }

    /**
     * True when any lore shows page or availability text, or when any player head has a valid
     * username and a "Role:" line.
     */
    private static boolean hasTrustedPlayersContents(JsonArray slots) {
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            for (String raw : strings(slot, "lore_plain")) {
                String value = raw.trim();
                if (PAGE.matcher(value).find() || AVAILABLE.matcher(value).find()) return true;
            }
            String username = string(slot, "name_plain");
            if ("minecraft:player_head".equals(string(slot, "item_id"))
                    && username != null && USERNAME.matcher(username).matches()
                    && strings(slot, "lore_plain").stream().map(String::trim).anyMatch(line -> line.startsWith("Role: "))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot whose plain name equals the given name exactly, or null.
     */
    private static JsonObject findSlot(JsonArray slots, String name) {
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            if (name.equals(string(slot, "name_plain"))) return slot;
        }
        return null;
    }

    private static JsonObject findSlotPrefix(JsonArray slots, String prefix) {
        for (JsonElement element : slots) {
            if (!element.isJsonObject()) continue;
            JsonObject slot = element.getAsJsonObject();
            String name = string(slot, "name_plain");
            if (name != null && name.startsWith(prefix)) return slot;
        }
        return null;
    }

    /**
     * Returns the first $ amount found across the lines, without the "$", or null when no line has
     * one.
     */
    private static String firstMoney(List<String> lines) {
        for (String line : lines) {
            Matcher matcher = MONEY.matcher(line);
            if (matcher.find()) return matcher.group(1);
        }
        return null;
    }

    /**
     * Returns an empty object for a missing or non-object member, so chained lookups yield null
     * instead of throwing.
     */
    private static JsonObject object(JsonObject source, String name) {
        JsonElement element = source.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject source, String name) {
        JsonElement element = source.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Non-string elements are skipped; a missing array yields an empty list.
     */
    private static List<String> strings(JsonObject source, String name) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array(source, name)) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                result.add(element.getAsString());
            }
        }
        return result;
    }

    /**
     * Null for a missing member, a JSON null or any non-string value.
     */
    private static String string(JsonObject source, String name) {
        JsonElement element = source.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : null;
    }

    private static String nullableString(JsonObject source, String name) {
        JsonElement element = source.get(name);
        return element == null || element.isJsonNull() ? null : string(source, name);
    }

    /**
     * Integer.MAX_VALUE stands for a missing or non-numeric value, so such slots sort after
     * numbered ones.
     */
    private static int intValue(JsonObject source, String name) {
        JsonElement element = source.get(name);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsInt() : Integer.MAX_VALUE;
    }

    /**
     * Used only to build roster keys; the displayed names are kept unchanged elsewhere.
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static void addNullable(JsonObject object, String key, String value) {
        if (value == null) object.add(key, JsonNull.INSTANCE);
        else object.addProperty(key, value);
    }

    /**
     * value is a JSON primitive; display is the text as shown on screen, or null when the value
     * already is that text.
     */
    private record Fact(String key, JsonElement value, String display) {
        static Fact text(String key, String value, String display) {
            return new Fact(key, new JsonPrimitive(value), display);
        }
        static Fact number(String key, int value, String display) {
            return new Fact(key, new JsonPrimitive(value), display);
        }
        static Fact bool(String key, boolean value, String display) {
            return new Fact(key, new JsonPrimitive(value), display);
        }
        /**
         * Ignores display, so "1,000" and "1000" shown differently still count as the same value
         * when both normalise to "1000".
         */
        boolean sameValue(Fact other) {
            return value.equals(other.value);
        }
        JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("key", key);
            // Copies the value so that the output JSON does not share elements with the fact.
            object.add("value", value.deepCopy());
            addNullable(object, "display", display);
            return object;
        }
    }

    private record ParsedLandView(String landName, String areaName, boolean truncated,
                                  boolean complete, List<Member> members) {}

    private record LandContext(String landName, String landType) {}

    /**
     * page is null for sources without paging; displayOrder is the sort key before renumbering.
     */
    private record Member(String username, String role, Integer page, int displayOrder) {}

    private record NationLand(String landName, String role, int displayOrder) {}

    private record RosterKey(String interactionId, String landName, String areaName) {}

    private record PageData(int page, int expectedPages, List<Member> members, LandsArchiveEntry source) {}

    /**
     * Collects the pages of one trusted-players list until every page from 1 to expectedPages is
     * held.
     */
    private static final class Roster {
        final String interactionId;
        final String landName;
        final String areaName;
        final TreeMap<Integer, PageData> pages = new TreeMap<>();
        int expectedPages = 1;
        Integer displayedTotal;
        Integer displayedCapacity;
        boolean emitted;
        boolean coverageConflict;

        Roster(String interactionId, String landName, String areaName) {
            this.interactionId = interactionId;
            this.landName = landName;
            this.areaName = areaName;
        }

        void accept(int page, int expectedPages, Integer displayedTotal, Integer displayedCapacity,
                    List<Member> members, LandsArchiveEntry source) {
            // A later page that reports a different page count, total or capacity marks a
            // conflict, which makes the event incomplete; null values never conflict.
            if (!pages.isEmpty() && this.expectedPages != expectedPages) coverageConflict = true;
            if (this.displayedTotal != null && displayedTotal != null && !this.displayedTotal.equals(displayedTotal)) coverageConflict = true;
            if (this.displayedCapacity != null && displayedCapacity != null && !this.displayedCapacity.equals(displayedCapacity)) coverageConflict = true;

            PageData candidate = new PageData(page, expectedPages, List.copyOf(members), source);
            PageData previous = pages.get(page);
            // For a repeated page number, the capture with more members wins. Ties go to the later
            // capture, so page 2 seen with 5 members and then with 4 keeps the first version.
            if (previous == null || candidate.members.size() > previous.members.size()
                    || candidate.members.size() == previous.members.size()
                    && candidate.source.capturedAt().isAfter(previous.source.capturedAt())) {
                pages.put(page, candidate);
            }
            // expectedPages only grows, so a page reporting fewer pages cannot shrink the roster's
            // range.
            this.expectedPages = Math.max(this.expectedPages, expectedPages);
            if (displayedTotal != null) this.displayedTotal = displayedTotal;
            if (displayedCapacity != null) this.displayedCapacity = displayedCapacity;
        }

        boolean hasAllPages() {
            // The size check alone is not enough, so every page number in the range is also
            // checked.
            if (pages.size() != expectedPages) return false;
            for (int page = 1; page <= expectedPages; page++) {
                if (!pages.containsKey(page)) return false;
            }
            return true;
        }
    }
}
