/*
 * Sealed set of parsed message kinds: the player's own balance, another named player's balance, a
 * leaderboard page header, and one ranked leaderboard row.
 */
package dev.bribeza.astrolabe.collect;

public sealed interface ParsedMessage permits ParsedMessage.SelfBalance, ParsedMessage.NamedBalance,
        ParsedMessage.LeaderboardHeader, ParsedMessage.LeaderboardRow {
    record SelfBalance(DisplayAmount amount) implements ParsedMessage {}
    record NamedBalance(String username, DisplayAmount amount) implements ParsedMessage {}
    record LeaderboardHeader(int page) implements ParsedMessage {}
    record LeaderboardRow(int rank, String username, DisplayAmount amount) implements ParsedMessage {}
}
