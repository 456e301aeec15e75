/*
 * Maps a chat line to at most one NormalizedGameEvent. The stripped text is first offered to
 * BalanceParser, and only an accepted self balance becomes a Balance event. Otherwise five
 * anchored patterns are tried in a fixed order, and the first full match builds the event. Amounts
 * lose their commas and become BigDecimal; quantities become int.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Recognizes only fixed economic message shapes. Anything else is rejected
/// instead of normalized.
public final class NormalizedGameEventParser {
    /**
     * A username is 1 to 16 ASCII letters, digits or underscores, the same rule
     * ObservationJson.validIdentity applies.
     */
    private static final String USER = "[A-Za-z0-9_]{1,16}";
    /**
     * An amount starts with a digit, then digits or commas, with an optional decimal part;
     * "1,250.5" matches, while a sign or a leading "." never does.
     */
    private static final String AMOUNT = "([0-9][0-9,]*(?:\\.[0-9]+)?)";
    private static final Pattern ADMIN_SALE = Pattern.compile(
            "^Admin Shops \u00bb Sold ([0-9]+) items for " + AMOUNT + " Coins\\.$");
    /**
     * The item name (.+) is greedy, so the last " to <user> for" split wins: "You sold 3 Ore to go
     * to Bob for 5 Coins." gives the item "Ore to go" and the user "Bob".
     */
    private static final Pattern CHEST_SALE = Pattern.compile(
            "^\\[Shop] You sold ([0-9]+) (.+) to (" + USER + ") for " + AMOUNT + " Coins\\.$");
    private static final Pattern CHEST_PURCHASE = Pattern.compile(
            "^\\[Shop] You bought ([0-9]+) (.+) from (" + USER + ") for " + AMOUNT + " Coins\\.$");
    private static final Pattern PAYMENT_SENT = Pattern.compile(
            "^You paid (" + USER + ") " + AMOUNT + " Coins$");
    private static final Pattern PAYMENT_RECEIVED = Pattern.compile(
            "^You received " + AMOUNT + " Coins from (" + USER + ")!$");

    private NormalizedGameEventParser() {}

    public static Optional<NormalizedGameEvent> parse(String message) {
        if (message == null) return Optional.empty();
        // Stripping outer whitespace lets padded lines still satisfy the ^ and $ anchors.
        String text = message.strip();
        ParseResult balance = BalanceParser.parse(text);
        // Other balance results, such as rejected lines or balances of other subjects, fall
        // through to the pattern checks.
        if (balance instanceof ParseResult.Accepted accepted
                && accepted.message() instanceof ParsedMessage.SelfBalance self) {
            return Optional.of(new NormalizedGameEvent.Balance(self.amount().balance()));
        }
        Matcher match = ADMIN_SALE.matcher(text);
        if (match.matches()) {
            return Optional.of(new NormalizedGameEvent.ItemSale(
                    NormalizedGameEvent.SaleChannel.ADMIN_SHOP,
                    integer(match.group(1)), null, null, amount(match.group(2))));
        }
        match = CHEST_SALE.matcher(text);
        if (match.matches()) {
            return Optional.of(new NormalizedGameEvent.ItemSale(
                    NormalizedGameEvent.SaleChannel.CHEST_SHOP,
                    integer(match.group(1)), match.group(2), match.group(3), amount(match.group(4))));
        }
        match = CHEST_PURCHASE.matcher(text);
        if (match.matches()) {
            return Optional.of(new NormalizedGameEvent.ItemPurchase(
                    integer(match.group(1)), match.group(2), match.group(3), amount(match.group(4))));
        }
        match = PAYMENT_SENT.matcher(text);
        if (match.matches()) {
            return Optional.of(new NormalizedGameEvent.Payment(
                    match.group(1), amount(match.group(2)), true));
        }
        match = PAYMENT_RECEIVED.matcher(text);
        if (match.matches()) {
            // The groups are swapped compared with PAYMENT_SENT, because in this message the
            // amount comes before the name.
            return Optional.of(new NormalizedGameEvent.Payment(
                    match.group(2), amount(match.group(1)), false));
        }
        return Optional.empty();
    }

    /**
     * [0-9]+ has no length cap, so a quantity above 2147483647 throws NumberFormatException out of
     * parse.
     */
    private static int integer(String value) { return Integer.parseInt(value); }

    /**
     * Commas are removed without checking where they sit: "12,500.75" gives 12500.75, and "1,2,3"
     * gives 123.
     */
    private static BigDecimal amount(String value) {
        return new BigDecimal(value.replace(",", ""));
    }
}
