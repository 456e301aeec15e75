/*
 * Strips formatting codes from each sidebar line and matches the line against a labelled-value
 * pattern. The first nation value and the first claim value go into two fixed slots. The title is
 * cleaned the same way but never decides whether a result exists.
 */
package dev.bribeza.astrolabe.collect;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the claim the player stands in from the sidebar: a "Nation: …" line and a "Land: …" (or
 * "Claim: …") line, in any order and with any bullet before the label. Other lines, such as a
 * balance or a clock, are ignored and are not part of the result, so they cannot make an unchanged
 * claim look new.
 */
final class ClaimContextParser {
    /**
     * Matches a section sign followed by one format character, so "§6Nation: §fAurora" becomes
     * "Nation: Aurora".
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)\\u00a7[0-9a-fk-orx]");
    /**
     * The leading non-letter, non-digit run absorbs bullets and symbols. The lazy value group
     * drops space before the end, so "• Land : North Keep" yields the label Land and the value
     * "North Keep".
     */
    private static final Pattern LINE = Pattern.compile("^[^\\p{L}\\p{N}]*(Nation|Land|Claim)\\s*:\\s*(.+?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    private ClaimContextParser() {}

    /**
     * Empty when no line names a nation or a claim; the first line of each kind wins. raw holds the
     * nation line, then the claim line, whatever order the scoreboard listed them in.
     */
    static Optional<ClaimContext> parse(String sidebarTitle, List<String> lines) {
        String[] values = new String[2], raw = new String[2];
        for (String line : lines == null ? List.<String>of() : lines) {
            if (line == null) continue;
            String visible = FORMATTING.matcher(line).replaceAll("").strip();
            Matcher matcher = LINE.matcher(visible);
            if (!matcher.matches()) continue;
            // Land and Claim share slot 1, so whichever of them appears first becomes the claim.
            int kind = matcher.group(1).toLowerCase(Locale.ROOT).equals("nation") ? 0 : 1;
            if (values[kind] != null) continue;
            values[kind] = matcher.group(2);
            raw[kind] = visible;
        }
        if (values[0] == null && values[1] == null) return Optional.empty();
        String title = sidebarTitle == null ? null : FORMATTING.matcher(sidebarTitle).replaceAll("").strip();
        return Optional.of(new ClaimContext(values[0], values[1],
                Stream.of(raw).filter(Objects::nonNull).collect(Collectors.joining("\n")), title));
    }
}
