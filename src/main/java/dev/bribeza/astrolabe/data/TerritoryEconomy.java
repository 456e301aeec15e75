package dev.bribeza.astrolabe.data;

import java.util.Locale;

/**
 * Upkeep and runway estimates from the balances and chunk counts the map file carries, plus the money
 * formats used to show them.
 */
public final class TerritoryEconomy {
    /** Runway when nothing is collected: there is no bill. */
    public static final int NO_UPKEEP = -1;

    /** Runway of a nation whose capital isn't in the file, so its balance can't be known. */
    public static final int UNKNOWN = -2;

    /** Upkeep per chunk for a claim outside any nation. */
    public static final double SOLO_RATE = 12.5;

    /** Upkeep per chunk for a nation, before its surcharge. */
    public static final double NATION_RATE = 7.5;

    private TerritoryEconomy() {
    }

    /** Surcharge in percent for a level: 20 for a Nation, 15 for an Empire, otherwise none. */
    public static double surcharge(String level) {
        // A null level throws NullPointerException from the switch. Any unlisted level gets no
        // surcharge.
        return switch (level) {
            case "Nation" -> 20.0;
            case "Empire" -> 15.0;
            default -> 0.0;
        };
    }

    /** The bill for a claim standing alone: every chunk at the base rate, no surcharge. */
    public static double forSoloClaim(int chunks) {
        return chunks * SOLO_RATE;
    }

    /**
     * The bill for a whole nation: every chunk any member holds, at the nation rate, scaled by the
     * surcharge of {@code capitalLevel}.
     */
    public static double forNation(int chunks, String capitalLevel) {
        // 100 chunks at level Nation cost 100 * 7.5 * 1.2 = 900.
        return chunks * NATION_RATE * (1.0 + surcharge(capitalLevel) / 100.0);
    }

    /**
     * How many whole cycles {@code balance} covers at {@code cycleCost} a cycle, or {@link #NO_UPKEEP}
     * when nothing is collected. A balance that covers no full cycle reads as 0.
     */
    public static int runwayCycles(double balance, double cycleCost) {
        // A zero or negative cost means there is no bill, which is distinct from a runway of 0.
        if (cycleCost <= 0) return NO_UPKEEP;
        double cycles = Math.floor(balance / cycleCost);
        // Negative balances and balances below one cycle both read as 0.
        if (cycles <= 0) return 0;
        // A near-zero cycle cost saturates instead of overflowing the cast.
        return cycles >= Integer.MAX_VALUE ? Integer.MAX_VALUE - 1 : (int) cycles;
    }

    /** "$1,234.57". */
    public static String money(double amount) {
        return format("$%,.2f", amount);
    }

    /** "$1.2M" / "$12.3k" / "$512" — a compact form of {@link #money}. */
    public static String moneyShort(double amount) {
        double a = Math.abs(amount);
        // Below 10,000 the full amount is shown, so 9,999 prints "$9,999" and 10,000 prints
        // "$10.0k".
        if (a >= 1_000_000) return format("$%.1fM", amount / 1_000_000);
        if (a >= 10_000) return format("$%.1fk", amount / 1_000);
        return format("$%,.0f", amount);
    }

    // Locale.ROOT — the separators would otherwise change with the system locale.
    private static String format(String pattern, double amount) {
        return String.format(Locale.ROOT, pattern, amount);
    }
}
