/*
 * Classifies a tab-list display name against the profile name. Exactly "<rank label> <name>" gives
 * a controlled badge for that rank. The bare name, the name after one space, or a null display
 * gives clear. Any other text, or a null or empty profile name, is ambiguous.
 */
package dev.bribeza.astrolabe.collect;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

final class TabRankParser {
    private static final Set<RankId> COLLECTED = EnumSet.allOf(RankId.class);
    /**
     * toUnmodifiableMap throws on duplicate keys, so two ranks sharing a short label make class
     * initialisation fail.
     */
    private static final Map<String, RankId> EXACT_LABELS = COLLECTED.stream()
        .collect(Collectors.toUnmodifiableMap(RankId::shortLabel, Function.identity()));

    private TabRankParser() {
    }

    static TabBadgeDetection parseDisplay(String profileName, Component display) {
        if (profileName == null || profileName.isEmpty()) {
            return TabBadgeDetection.ambiguous();
        }
        if (display == null) {
            return TabBadgeDetection.clear();
        }
        String actual = display.getString();
        for (Map.Entry<String, RankId> entry : EXACT_LABELS.entrySet()) {
            if (actual.equals(entry.getKey() + " " + profileName)) {
                return TabBadgeDetection.controlled(entry.getValue());
            }
        }
        if (actual.equals(profileName) || actual.equals(" " + profileName)) {
            return TabBadgeDetection.clear();
        }
        return TabBadgeDetection.ambiguous();
    }
}
