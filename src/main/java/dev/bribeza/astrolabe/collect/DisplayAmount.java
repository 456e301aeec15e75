/*
 * Pairs a balance string as it was shown on screen with its parsed value, its notation and its
 * resolution, and rejects any null part.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;
import java.util.Objects;

public record DisplayAmount(
        String displayAmount,
        BigDecimal balance,
        Notation notation,
        BigDecimal resolution) {
    public enum Notation { PLAIN, ABBREVIATED }

    public DisplayAmount {
        Objects.requireNonNull(displayAmount, "displayAmount");
        Objects.requireNonNull(balance, "balance");
        Objects.requireNonNull(notation, "notation");
        Objects.requireNonNull(resolution, "resolution");
    }

    public String canonicalBalance() { return canonical(balance); }

    public String canonicalResolution() { return canonical(resolution); }

    /**
     * Zero is mapped to "0" on its own path, so 0.00 and 0E+2 both give "0". Other values lose
     * trailing zeros and are printed without an exponent: 1200.50 gives "1200.5" and 1E+3 gives
     * "1000".
     */
    private static String canonical(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
