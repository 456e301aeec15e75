/*
 * Immutable nation record; the compact constructor turns the land names into an unmodifiable list
 * via List.copyOf, which rejects null.
 */
package dev.bribeza.astrolabe.model;

import java.util.List;

/**
 * A nation as its block in a land popup describes it: the nation's level, capital land and founding
 * date, the declared land and player counts, and the land names listed (possibly cut short).
 */
public record Nation(
        String name,
        String level,
        String capital,
        String foundedAt,
        int landCount,
        int playerCount,
        List<String> lands) {

    public Nation {
        lands = List.copyOf(lands);
    }
}
