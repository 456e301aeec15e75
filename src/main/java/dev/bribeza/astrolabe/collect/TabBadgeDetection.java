package dev.bribeza.astrolabe.collect;

import java.util.Objects;

/**
 * What a tab-list row's display name says about a rank badge: none (clear), a known rank
 * (controlled), or something that cannot be attributed (ambiguous, rank null).
 */
record TabBadgeDetection(State state, RankId rank) {
    enum State { CLEAR, CONTROLLED, AMBIGUOUS }

    static TabBadgeDetection ambiguous() { return new TabBadgeDetection(State.AMBIGUOUS, null); }

    static TabBadgeDetection clear() { return new TabBadgeDetection(State.CLEAR, null); }

    static TabBadgeDetection controlled(RankId rank) {
        return new TabBadgeDetection(State.CONTROLLED, Objects.requireNonNull(rank, "rank"));
    }
}
