/*
 * Turns the HTML popup of one land polygon into a Scraped record of plain values. scrape splits
 * the popup at the first "belongs to nation" text. It reads the heading and the <li> "key: value"
 * items of the land part through fields, and parses the rest into an optional Nation, once per
 * distinct text, through a cache the caller supplies. Numbers that fail to parse become 0 or 0.0
 * instead of errors, and text values pass through decode so character references come out as
 * characters.
 */
package dev.bribeza.astrolabe.data;

import dev.bribeza.astrolabe.model.Claim;
import dev.bribeza.astrolabe.model.Nation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClaimTextReader {
    /**
     * Captures the land name as the text of the span right after the 200% font-size style; only
     * the first match in the land part is used.
     */
    private static final Pattern HEADING = Pattern.compile(
            "font-size: 200%;\">\\s*<span style=\"[^\"]*\">([^<]*)</span>");
    private static final Pattern ITEM = Pattern.compile("<li>([^<]*)</li>");
    private static final Pattern PLAYERS = Pattern.compile("Players \\((\\d+)\\): ?(.*)");
    private static final Pattern LANDS = Pattern.compile(
            "Lands \\(amount: (\\d+), players: (\\d+)\\): ?(.*)");
    /**
     * Captures the nation name up to the first colon; '<' is excluded so the match cannot run on
     * into markup.
     */
    private static final Pattern NATION = Pattern.compile("belongs to nation ([^:<]+):");
    /**
     * Matches hex, decimal and named character references; decode leaves names missing from
     * ENTITIES as they stand.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|[A-Za-z]+);");
    private static final Map<String, String> ENTITIES = Map.of(
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ");

    private ClaimTextReader() {
    }

    /**
     * Uses a fresh cache, so nation parsing is shared only within this one call.
     */
    static Scraped scrape(String popup) {
        return scrape(popup, new HashMap<>());
    }

    /**
     * Parses a land popup. The nation block that follows the land part is parsed once per
     * distinct text and shared through the given cache.
     */
    static Scraped scrape(String popup, Map<String, Optional<Nation>> nationCache) {
        // Everything from the first occurrence onward is the nation block; without it the whole
        // popup is the land part and the nation text stays empty, which yields Optional.empty().
        int nationStart = popup.indexOf("belongs to nation");
        String land = nationStart < 0 ? popup : popup.substring(0, nationStart);
        String nation = nationStart < 0 ? "" : popup.substring(nationStart);

        Map<String, String> fields = fields(land);
        String name = "";
        Matcher heading = HEADING.matcher(land);
        if (heading.find()) name = decode(heading.group(1));

        int declared = 0;
        List<String> names = List.of();
        // fields stores the Players item whole, so the pattern matches from "Players (" to the
        // end; e.g. "Players (3): Ann, Bo, ..." gives declared 3 and names [Ann, Bo], because
        // names drops the trailing dots.
        Matcher players = PLAYERS.matcher(fields.getOrDefault("Players", ""));
        if (players.matches()) {
            declared = integer(players.group(1));
            names = names(players.group(2));
        }

        // computeIfAbsent keys on the full nation text, so identical blocks in many popups are
        // parsed once; a block without a nation heading is cached as empty too.
        return new Scraped(
                name,
                decode(fields.getOrDefault("Level", "")),
                decimal(fields.getOrDefault("Balance", "0")),
                integer(fields.getOrDefault("Chunks", "0")),
                decode(fields.getOrDefault("Created at", "")),
                new Claim.Members(declared, names),
                nation.isEmpty() ? Optional.empty()
                        : nationCache.computeIfAbsent(nation, ClaimTextReader::nation));
    }

    /**
     * Collects <li> items that hold no tags, and the first item wins for each key. Players and
     * Lands items are keyed by their prefix and kept whole, because PLAYERS and LANDS match the
     * full item text. Other items split at the first colon, so "Level: 4" gives key "Level" and
     * value "4"; items with no colon are dropped.
     */
    private static Map<String, String> fields(String html) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = ITEM.matcher(html);
        while (matcher.find()) {
            String item = matcher.group(1);
            int separator = item.indexOf(':');
            if (item.startsWith("Players (")) {
                values.putIfAbsent("Players", item);
            } else if (item.startsWith("Lands (")) {
                values.putIfAbsent("Lands", item);
            } else if (separator >= 0) {
                values.putIfAbsent(item.substring(0, separator),
                        item.substring(separator + 1).stripLeading());
            }
        }
        return values;
    }

    /**
     * Returns empty when the block has no "belongs to nation NAME:" heading. Otherwise the Lands
     * item supplies the counts and names, e.g. "Lands (amount: 5, players: 12): A, B" gives 5, 12
     * and [A, B]; a missing or malformed item gives 0, 0 and an empty list.
     */
    private static Optional<Nation> nation(String block) {
        Matcher heading = NATION.matcher(block);
        if (!heading.find()) return Optional.empty();
        Map<String, String> fields = fields(block);
        Matcher lands = LANDS.matcher(fields.getOrDefault("Lands", ""));
        int count = 0;
        int players = 0;
        List<String> names = List.of();
        if (lands.matches()) {
            count = integer(lands.group(1));
            players = integer(lands.group(2));
            names = names(lands.group(3));
        }
        return Optional.of(new Nation(
                decode(heading.group(1)),
                decode(fields.getOrDefault("Level", "")),
                decode(fields.getOrDefault("Capital", "")),
                decode(fields.getOrDefault("Founded at", "")),
                count,
                players,
                names));
    }

    /**
     * Splits on commas, trims and decodes each part, and drops empty parts and parts made only of
     * dots or ellipsis characters.
     */
    private static List<String> names(String block) {
        List<String> list = new ArrayList<>();
        for (String item : block.split(",")) {
            String name = decode(item.trim());
            if (!name.isEmpty() && !ellipsis(name)) list.add(name);
        }
        return list;
    }

    /**
     * Empty, non-numeric or overflowing text yields 0 instead of an exception.
     */
    private static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * True when every character is '.' or U+2026; an empty string also gives true, but names skips
     * empty parts before calling this.
     */
    private static boolean ellipsis(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != '.' && value.charAt(i) != '\u2026') return false;
        }
        return true;
    }

    /**
     * Accepts only a '$' followed by at least one digit, comma or dot, and removes commas before
     * parsing, so "$1,234.50" gives 1234.5. Anything else gives 0.0, including "$" alone, a sign,
     * or "$1.2.3", which passes the character check but fails parsing.
     */
    private static double decimal(String value) {
        if (value.length() < 2 || value.charAt(0) != '$') return 0.0;
        for (int i = 1; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!((c >= '0' && c <= '9') || c == ',' || c == '.')) return 0.0;
        }
        try {
            return Double.parseDouble(value.substring(1).replace(",", ""));
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    private static String decode(String value) {
        // With no '&' there is nothing to replace, so the same string is returned.
        if (value.indexOf('&') < 0) return value;
        Matcher matcher = ENTITY.matcher(value);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            String replacement = ENTITIES.get(name);
            // A numeric reference is converted only when the named map has no entry: "&#x41;" and
            // "&#65;" both become "A". Overflowing or out-of-range codes keep the reference text,
            // since NumberFormatException is an IllegalArgumentException.
            if (replacement == null && name.startsWith("#")) {
                try {
                    int code = name.startsWith("#x")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    if (Character.isValidCodePoint(code)) {
                        replacement = new String(Character.toChars(code));
                    }
                } catch (IllegalArgumentException ignored) {
                    // Keep the original reference when the code is malformed.
                }
            }
            // quoteReplacement is needed because appendReplacement would otherwise read a decoded
            // dollar sign or backslash as a group reference or an escape.
            matcher.appendReplacement(output, Matcher.quoteReplacement(
                    replacement == null ? matcher.group() : replacement));
        }
        return matcher.appendTail(output).toString();
    }

    /**
     * Result for one popup: landLevel and createdAt are empty, and balance and chunkCount are
     * zero, when their items are absent or unreadable.
     */
    record Scraped(
            String name, String landLevel, double balance, int chunkCount, String createdAt,
            Claim.Members members, Optional<Nation> nation) {
    }
}
