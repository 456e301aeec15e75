/*
 * Parses ChestShop's shop-information chat output: a three-line header giving owner, stock and
 * item, then follow-up messages with enchantments, lore, metadata and buy or sell offers. A caller
 * recognises the header with parseHeader, then passes the messages that followed it to finish,
 * which uses acceptsFollowing to decide where the receipt ends and sorts accepted lines into a
 * Details record. Formatting codes are stripped before any pattern is applied, while the raw
 * messages are kept unchanged in the result.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parser for ChestShop's shop information chat messages. */
final class ChestShopChatParser {
	/**
	 * Header lines may be separated by several line breaks and padded with horizontal whitespace;
	 * stock takes digits with comma grouping.
	 */
	private static final Pattern HEADER = Pattern.compile("(?i)^\\h*Shop Information:\\h*"
			+ "\\R+Owner:\\h*([^\\r\\n]+?)\\h*"
			+ "\\R+Stock:\\h*([0-9][0-9,]*)\\h*"
			+ "\\R+Item:\\h*([^\\r\\n]+?)\\h*$");
	/**
	 * Matches one offer line, e.g. "Buy 64 for 1,250.50 Coins" gives side Buy, quantity 64 and
	 * price 1,250.50.
	 */
	private static final Pattern OFFER = Pattern.compile(
			"(?i)^\\s*(Buy|Sell)\\s+([0-9][0-9,]*)\\s+for\\s+([0-9][0-9,]*(?:\\.[0-9]+)?)\\s+Coins?\\s*$");
	private static final Pattern ENCHANTMENT = Pattern.compile("(?i)^(?:Aqua Affinity|Bane Of Arthropods|"
			+ "Blast Protection|Breach|Channeling|Curse Of Binding|Curse Of Vanishing|Density|Depth Strider|"
			+ "Efficiency|Feather Falling|Fire Aspect|Fire Protection|Flame|Fortune|Frost Walker|Impaling|"
			+ "Infinity|Knockback|Looting|Loyalty|Luck Of The Sea|Lure|Mending|Multishot|Piercing|Power|"
			+ "Projectile Protection|Protection|Punch|Quick Charge|Respiration|Riptide|Sharpness|Silk Touch|"
			+ "Smite|Soul Speed|Sweeping Edge|Swift Sneak|Thorns|Unbreaking|Durability|Protection Environmental|"
			+ "Protection Fire|Protection Fall|Protection Explosions|Protection Projectile|Oxygen|Water Worker|"
			+ "Damage All|Damage Undead|Damage Arthropods|Dig Speed|Loot Bonus Blocks|Loot Bonus Mobs|"
			+ "Arrow Damage|Arrow Knockback|Arrow Fire|Arrow Infinite)"
			+ "(?:\\s+[IVXLCDM0-9]+)?$");
	/**
	 * Storage and repair lines that continue the receipt but are not recorded.
	 */
	private static final Pattern METADATA = Pattern.compile("(?i)^(?:Repair Cost|Space|Free space|Available space):\\h*[0-9][0-9,]*$");

	private ChestShopChatParser() { }

	static Optional<Header> parseHeader(String message) {
		if (message == null) return Optional.empty();
		String stripped = stripFormatting(message);
		Matcher matcher = HEADER.matcher(stripped);
		if (!matcher.matches()) return Optional.empty();
		try {
			// Commas are removed before parsing, so "1,234" gives 1234; a stock beyond int range
			// throws and yields an absence.
			return Optional.of(new Header(matcher.group(1).trim(), Integer.parseInt(matcher.group(2).replace(",", "")),
					matcher.group(3).trim(), message));
		} catch (NumberFormatException overflow) { return Optional.empty(); }
	}

	static Details finish(Header header, List<String> messages) {
		List<String> raw = new ArrayList<>();
		raw.add(header.rawMessage());
		List<String> enchantments = new ArrayList<>();
		List<String> lore = new ArrayList<>();
		Integer buyQuantity = null;
		BigDecimal buyPrice = null;
		Integer sellQuantity = null;
		BigDecimal sellPrice = null;
		// raw starts with the header, so raw.subList(1, ...) holds only the accepted children. The
		// first line not accepted ends the receipt.
		for (String rawChild : messages == null ? List.<String>of() : messages) {
			if (!acceptsFollowing(raw.subList(1, raw.size()), rawChild)) break;
			raw.add(rawChild);
			String text = stripFormatting(rawChild == null ? "" : rawChild).trim();
			if (text.isEmpty()) continue;
			Matcher offer = OFFER.matcher(text);
			if (offer.matches()) {
				// acceptsFollowing already parsed this quantity and required it to be positive, so
				// it cannot throw here. A second offer for the same side replaces the first.
				int quantity = Integer.parseInt(offer.group(2).replace(",", ""));
				BigDecimal price = new BigDecimal(offer.group(3).replace(",", ""));
				if (offer.group(1).toLowerCase(Locale.ROOT).equals("buy")) {
					buyQuantity = quantity;
					buyPrice = price;
				} else {
					sellQuantity = quantity;
					sellPrice = price;
				}
				continue;
			}
			String[] lines = text.split("\\R");
			// A message whose first line is "Lore:" contributes each following non-blank line as
			// lore.
			if (lines.length > 0 && lines[0].trim().equalsIgnoreCase("Lore:")) {
				for (int index = 1; index < lines.length; index++) {
					if (!lines[index].isBlank()) lore.add(lines[index].trim());
				}
				continue;
			}
			if (METADATA.matcher(text).matches()) continue;
			// Any other accepted message was checked line by line against ENCHANTMENT, so each
			// non-blank line is an enchantment.
			for (String line : lines) {
				if (!line.isBlank()) enchantments.add(line.trim());
			}
		}
		return new Details(header.owner(), header.stock(), header.item(), List.copyOf(enchantments),
				List.copyOf(lore), buyQuantity, buyPrice, sellQuantity, sellPrice, List.copyOf(raw));
	}

	static boolean acceptsFollowing(List<String> accepted, String rawChild) {
		if (rawChild == null) return false;
		String text = stripFormatting(rawChild).trim();
		// Blank messages continue the receipt without adding data.
		if (text.isEmpty()) return true;
		Matcher offer = OFFER.matcher(text);
		if (offer.matches()) {
			// An offer with a zero quantity, or one beyond int range, ends the receipt.
			try { return Integer.parseInt(offer.group(2).replace(",", "")) > 0; }
			catch (NumberFormatException overflow) { return false; }
		}
		// Once a price begins, enchantment or lore lines must not continue the receipt.
		if (accepted.stream().anyMatch(value -> OFFER.matcher(stripFormatting(value).trim()).matches())) return false;
		if (METADATA.matcher(text).matches()) return true;
		String[] lines = text.split("\\R");
		// Lore blocks are accepted whatever their remaining lines hold.
		if (lines[0].trim().equalsIgnoreCase("Lore:")) return true;
		for (String line : lines)
			if (!line.isBlank() && !ENCHANTMENT.matcher(line.trim()).matches()) return false;
		return true;
	}

	private static String stripFormatting(String value) {
		// Removes hex colour sequences (section sign, x, then six section-sign digit pairs) and
		// single section-sign colour and style codes.
		return value.replaceAll("(?i)\\u00a7x(?:\\u00a7[0-9a-f]){6}|\\u00a7[0-9a-fk-or]", "");
	}

	record Header(String owner, int stock, String item, String rawMessage) { }

	record Details(String owner, int stock, String item, List<String> enchantments, List<String> lore,
			Integer buyQuantity, BigDecimal buyPrice, Integer sellQuantity, BigDecimal sellPrice,
			List<String> rawMessages) { }
}
