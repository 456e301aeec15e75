package dev.bribeza.astrolabe.collect;

/**
 * Ranks whose tab-list badge ("&lt;short label&gt; &lt;name&gt;") the collector attributes. This build
 * names none, so every badge reads as clear or ambiguous.
 */
enum RankId {
    ;

    private final String shortLabel;

    RankId(String shortLabel) { this.shortLabel = shortLabel; }

    String shortLabel() { return shortLabel; }
}
