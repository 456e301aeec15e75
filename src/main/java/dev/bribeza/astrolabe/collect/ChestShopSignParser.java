/*
 * Turns the four lines of a ChestShop sign, in the order owner, quantity, prices and item, into a
 * model with a positive quantity and optional buy and sell prices, keeping the cleaned price line
 * as written. Formatting codes are stripped and whitespace trimmed before parsing, and any
 * malformed line gives an empty result.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ChestShop's four-line sign while preserving the raw price line.
 *
 * <p>Unsupported variants return an absence instead of an incomplete sign model.
 */
final class ChestShopSignParser {
	/**
	 * One price part: a number with optional commas and decimals, marked B or S before or after
	 * it, e.g. "B 10" or "10S".
	 */
	private static final Pattern OFFER = Pattern.compile(
			"(?i)^\\s*([BS])?\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([BS])?\\s*$");

	private ChestShopSignParser() { }

	static Optional<ParsedSign> parse(List<String> lines) {
		if (lines == null || lines.size() != 4) return Optional.empty();
		String quantityText = clean(lines.get(1)), priceText = clean(lines.get(2));
		String owner = clean(lines.get(0)), item = clean(lines.get(3));
		if (owner.isEmpty() || item.isEmpty()) return Optional.empty();
		int quantity;
		// Commas are dropped, so "1,000" gives 1000; overflow or non-numeric text yields an
		// absence.
		try { quantity = Integer.parseInt(quantityText.replace(",", "")); }
		catch (NumberFormatException unsupported) { return Optional.empty(); }
		if (quantity <= 0) return Optional.empty();
		Optional<Prices> prices = parsePrices(priceText);
		if (prices.isEmpty()) return Optional.empty();
		return Optional.of(new ParsedSign(owner, quantity, prices.orElseThrow().buy(),
				prices.orElseThrow().sell(), item, priceText));
	}

	private static Optional<Prices> parsePrices(String text) {
		// The -1 limit keeps empty trailing parts, so "B 10:" gives an empty second part that
		// fails to match.
		String[] parts = text.split(":", -1);
		if (parts.length < 1 || parts.length > 2) return Optional.empty();
		BigDecimal buy = null, sell = null;
		for (String part : parts) {
			Matcher matcher = OFFER.matcher(part);
			if (!matcher.matches()) return Optional.empty();
			String leading = matcher.group(1), trailing = matcher.group(3);
			// A part needs a side marker, and markers on both sides of the number must agree.
			// Example: "B 10 : 5 S" gives buy 10 and sell 5, while "B 10:B 5" is refused as a
			// duplicate buy.
			if (leading == null && trailing == null) return Optional.empty();
			if (leading != null && trailing != null && !leading.equalsIgnoreCase(trailing))
				return Optional.empty();
			String side = leading != null ? leading : trailing;
			BigDecimal value = decimal(matcher.group(2));
			if (side.equalsIgnoreCase("B")) {
				if (buy != null) return Optional.empty();
				buy = value;
			} else {
				if (sell != null) return Optional.empty();
				sell = value;
			}
		}
		return Optional.of(new Prices(buy, sell));
	}

	private static BigDecimal decimal(String value) {
		return new BigDecimal(value.replace(",", ""));
	}

	private static String clean(String value) {
		return value == null ? "" : value.replaceAll("\\u00a7[0-9A-FK-ORa-fk-or]", "").trim();
	}

	record ParsedSign(String owner, int quantity, BigDecimal buyPrice, BigDecimal sellPrice,
			String item, String rawPriceLine) { }

	private record Prices(BigDecimal buy, BigDecimal sell) { }
}
