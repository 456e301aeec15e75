/*
 * Two lookups share one matching rule. attachedToStorage treats list order as priority and falls
 * back to the second list only when the first has no match. nearest ignores order except to break
 * distance ties. Both normalize owner and item text the same way before comparing.
 */
package dev.bribeza.astrolabe.collect;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Picks the shop sign a "Shop Information" reply is about: a sign side whose owner line and item
 * line name the reply's owner and item (ignoring case, surrounding space and "_" for " ").
 * Candidates come in a stable order, and ties go to the earlier one.
 */
final class ChestShopTargetMatcher {
    private ChestShopTargetMatcher() {}

    /**
     * Pairs a caller-chosen target with the sign text read from it and its squared distance; only
     * nearest reads the distance.
     */
    record Candidate<T>(T target, String owner, String item, long distanceSquared) {}

    /**
     * After a click on a container: the first matching sign attached to the clicked block, else
     * the first matching sign on the other half of a double chest.
     */
    static <T> Optional<T> attachedToStorage(ChestShopChatParser.Header header, List<Candidate<T>> candidates,
            List<Candidate<T>> otherCandidates) {
        return first(header, candidates).or(() -> first(header, otherCandidates));
    }

    /** Without a container click: the closest matching sign within maxDistanceSquared. */
    static <T> Optional<T> nearest(ChestShopChatParser.Header header, List<Candidate<T>> candidates,
            long maxDistanceSquared) {
        Candidate<T> best = null;
        for (Candidate<T> candidate : candidates) {
            // The limit is inclusive: a sign exactly at maxDistanceSquared still counts.
            if (candidate.distanceSquared() > maxDistanceSquared || !matches(header, candidate)) continue;
            // Strict less-than keeps the earlier candidate on equal distances, so two matching
            // signs both at distance 9 resolve to the first one listed.
            if (best == null || candidate.distanceSquared() < best.distanceSquared()) best = candidate;
        }
        return best == null ? Optional.empty() : Optional.of(best.target());
    }

    private static <T> Optional<T> first(ChestShopChatParser.Header header, List<Candidate<T>> candidates) {
        return candidates.stream().filter(candidate -> matches(header, candidate)).findFirst().map(Candidate::target);
    }

    private static boolean matches(ChestShopChatParser.Header header, Candidate<?> candidate) {
        return key(header.owner()).equals(key(candidate.owner())) && key(header.item()).equals(key(candidate.item()));
    }

    private static String key(String text) {
        // Strips, lower-cases in the root locale and turns underscores into spaces, so "
        // Diamond_Sword" and "diamond sword" give the same key. Null maps to the same key as blank
        // text.
        return text == null ? "" : text.strip().toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}
