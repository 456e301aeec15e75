/*
 * Classifies one chat line as a self balance, another player's balance, a leaderboard page header
 * or a leaderboard row, without side effects. parse strips the line and tries the four patterns in
 * that order, taking the first match; lines matching none become Ignored. Matched balance lines
 * pass their amount token to parseAmount, which either builds a DisplayAmount with its value and
 * resolution or yields a Rejected result carrying an error code and the token cut to 128
 * characters.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure parser turning balance and leaderboard chat lines into typed messages. */
public final class BalanceParser {
    private static final int MAX_DISPLAY_TOKEN_LENGTH = 128;
    private static final int MAX_INTEGER_DIGITS = 30;
    private static final int MAX_FRACTIONAL_DIGITS = 8;
    private static final String USERNAME = "[A-Za-z0-9_]{1,16}";
    private static final Pattern SELF_BALANCE = Pattern.compile(
            "^You have (\\S+) " + BalanceObservation.CURRENCY + "\\s*!$");
    private static final Pattern NAMED_BALANCE = Pattern.compile(
            "^(" + USERNAME + ") has (\\S+) " + BalanceObservation.CURRENCY + "\\s*!$");
    /**
     * Between the title and the page marker such as "<- 2 ->", the header accepts either a real
     * line break or the two characters backslash and n.
     */
    private static final Pattern LEADERBOARD_HEADER = Pattern.compile(
            "^Top richest players:(?:\\R|\\\\n)\\s*<-\\s*(\\d+)\\s*->$");
    private static final Pattern LEADERBOARD_ROW = Pattern.compile(
            "^(\\d+)\\s+-\\s+(" + USERNAME + ")\\s+(\\S+)\\s+" + BalanceObservation.CURRENCY + "$");
    /**
     * Accepts comma grouping only in full groups of three (1,234,567) or no commas at all
     * (1234567), an optional decimal fraction, and one optional k/m/b/t suffix in either case;
     * signs and exponents do not match.
     */
    private static final Pattern VALID_DISPLAY_AMOUNT = Pattern.compile(
            "^(?:(?:\\d{1,3}(?:,\\d{3})+)|(?:\\d+))(?:\\.\\d+)?[kKmMbBtT]?$");

    private static final Map<Character, Integer> SUFFIX_EXPONENTS = Map.of(
            'k', 3,
            'm', 6,
            'b', 9,
            't', 12);

    private BalanceParser() {
    }

    public static ParseResult parse(String message) {
        if (message == null) {
            return new ParseResult.Ignored();
        }

        String stripped = message.strip();
        Matcher self = SELF_BALANCE.matcher(stripped);
        if (self.matches()) {
            return amountResult(self.group(1), ParsedMessage.SelfBalance::new);
        }

        Matcher named = NAMED_BALANCE.matcher(stripped);
        if (named.matches()) {
            return amountResult(
                    named.group(2),
                    amount -> new ParsedMessage.NamedBalance(named.group(1), amount));
        }

        Matcher header = LEADERBOARD_HEADER.matcher(stripped);
        if (header.matches()) {
            // A page number too large for int, or zero, makes the header Ignored rather than
            // Rejected.
            try {
                int page = Integer.parseInt(header.group(1));
                return page > 0
                        ? new ParseResult.Accepted(new ParsedMessage.LeaderboardHeader(page))
                        : new ParseResult.Ignored();
            } catch (NumberFormatException ignored) {
                return new ParseResult.Ignored();
            }
        }

        Matcher row = LEADERBOARD_ROW.matcher(stripped);
        if (row.matches()) {
            try {
                int rank = Integer.parseInt(row.group(1));
                // Rank overflow and rank 0 are likewise Ignored; only a bad amount token on an
                // otherwise matching row gives Rejected.
                if (rank <= 0) {
                    return new ParseResult.Ignored();
                }
                return amountResult(
                        row.group(3),
                        amount -> new ParsedMessage.LeaderboardRow(rank, row.group(2), amount));
            } catch (NumberFormatException ignored) {
                return new ParseResult.Ignored();
            }
        }

        return new ParseResult.Ignored();
    }

    private static ParseResult amountResult(
            String token, Function<DisplayAmount, ParsedMessage> messageFactory) {
        AmountResult amountResult = parseAmount(token);
        if (amountResult instanceof AmountResult.Valid valid) {
            return new ParseResult.Accepted(messageFactory.apply(valid.amount()));
        }
        // AmountResult is sealed to Valid and Invalid, so this cast cannot fail.
        AmountResult.Invalid invalid = (AmountResult.Invalid) amountResult;
        return new ParseResult.Rejected(invalid.code(), boundedToken(token));
    }

    private static AmountResult parseAmount(String token) {
        // The length limit is tested first, so over-long tokens never reach the regex.
        if (token.length() <= MAX_DISPLAY_TOKEN_LENGTH
                && isAscii(token)
                && VALID_DISPLAY_AMOUNT.matcher(token).matches()) {
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            int suffixExponent = SUFFIX_EXPONENTS.getOrDefault(last, 0);
            boolean abbreviated = suffixExponent > 0;
            String numericToken = abbreviated ? token.substring(0, token.length() - 1) : token;
            int decimalPoint = numericToken.indexOf('.');
            int displayedFractionalDigits = decimalPoint < 0
                    ? 0
                    : numericToken.length() - decimalPoint - 1;
            try {
                BigDecimal displayed = new BigDecimal(numericToken.replace(",", ""));
                // Example: "1,234.5k" gives exponent 3, numeric part 1,234.5 with one fractional
                // digit, value 1234.5 scaled to 1234500, and resolution 10^(3-1) = 100; plain
                // "12.50" gives 12.5 with resolution 0.01.
                BigDecimal balance = displayed.scaleByPowerOfTen(suffixExponent);
                String canonical = canonical(balance);
                // Range is judged on the canonical text, so the suffix counts: "0.000000001" has
                // nine fractional digits and is out of range, while "0.000000001k" becomes
                // 0.000001 and passes.
                if (!isSupportedBalance(canonical)) {
                    return new AmountResult.Invalid("balance_out_of_range");
                }
                BigDecimal resolution = BigDecimal.ONE.scaleByPowerOfTen(
                        suffixExponent - displayedFractionalDigits);
                return new AmountResult.Valid(new DisplayAmount(
                        token,
                        new BigDecimal(canonical),
                        abbreviated ? DisplayAmount.Notation.ABBREVIATED : DisplayAmount.Notation.PLAIN,
                        resolution));
            } catch (NumberFormatException error) {
                return new AmountResult.Invalid("invalid_display_amount");
            }
        }
        return new AmountResult.Invalid("invalid_display_amount");
    }

    /**
     * Counts digits on either side of the point; a value below one such as 0.5 counts its leading
     * 0 as one integer digit.
     */
    private static boolean isSupportedBalance(String canonical) {
        int decimalPoint = canonical.indexOf('.');
        int integerDigits = decimalPoint < 0 ? canonical.length() : decimalPoint;
        int fractionalDigits = decimalPoint < 0 ? 0 : canonical.length() - decimalPoint - 1;
        return integerDigits <= MAX_INTEGER_DIGITS
                && fractionalDigits <= MAX_FRACTIONAL_DIGITS;
    }

    private static String canonical(BigDecimal value) {
        // Zero is special-cased so any zero, whatever its scale or suffix (for example "0.00k"),
        // canonicalizes to "0"; otherwise trailing zeros are dropped and no exponent notation is
        // used.
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private static boolean isAscii(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) > 0x7f) {
                return false;
            }
        }
        return true;
    }

    private static String boundedToken(String token) {
        return token.length() <= MAX_DISPLAY_TOKEN_LENGTH
                ? token
                : token.substring(0, MAX_DISPLAY_TOKEN_LENGTH);
    }

    private sealed interface AmountResult permits AmountResult.Valid, AmountResult.Invalid {
        record Valid(DisplayAmount amount) implements AmountResult {
        }

        record Invalid(String code) implements AmountResult {
        }
    }
}
