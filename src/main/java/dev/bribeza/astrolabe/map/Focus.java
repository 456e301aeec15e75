package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.data.Snapshot;

import java.util.Objects;

/**
 * The shared emphasis every overlay reads. Any transition that changes paint requests a redraw.
 */
public final class Focus {
    /**
     * Minus one means no claim or nation is selected.
     */
    public static final State NONE = new State(-1, -1, null);

    /**
     * Volatile so readers on other threads see a whole state.
     */
    private static volatile State state = NONE;

    private Focus() {}

    public record State(int claim, int nation, Snapshot.PlayerView player) {
        /**
         * A claim alone selects without emphasising.
         */
        public boolean emphasising() { return nation >= 0 || player != null; }
    }

    public static State get() { return state; }

    public static void set(State next) {
        Objects.requireNonNull(next, "focus");
        State before = state;
        if (before.equals(next)) return;
        state = next;
        // If only the claim changed, just the two affected claims are redrawn; any change of
        // nation or player redraws everything.
        if (sameEmphasis(before, next)) XaeroRefresh.selectionChanged(before.claim(), next.claim());
        else XaeroRefresh.refresh();
    }

    static boolean sameEmphasis(State first, State second) {
        return first.nation() == second.nation() && Objects.equals(first.player(), second.player());
    }

    /** Selects a claim and clears any nation or player emphasis. */
    public static void selectClaim(int claim) { set(new State(claim, -1, null)); }

    /** Drops the emphasis while keeping the selected claim. */
    public static void unfocus() { selectClaim(state.claim()); }

    public static void focusNation(int nation, int claim) { set(new State(claim, nation, null)); }
    public static void focusPlayer(Snapshot.PlayerView player) { set(new State(-1, -1, player)); }

    public static void clear() { set(NONE); }
}
