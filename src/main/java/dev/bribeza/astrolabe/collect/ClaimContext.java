package dev.bribeza.astrolabe.collect;

/**
 * The claim the sidebar showed where the player stood: nation and claim name (either may be null),
 * the sidebar lines they were read from, and the sidebar title.
 */
record ClaimContext(String nation, String claim, String raw, String scoreboardTitle) {}
