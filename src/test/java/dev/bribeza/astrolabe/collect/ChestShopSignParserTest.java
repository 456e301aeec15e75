/*
 * Checks the sign parser on owner, quantity, price and item lines. A full sign yields the owner
 * without its formatting code, the quantity without its separator, and both prices. Malformed
 * price lines and a zero quantity give no sign.
 */
package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChestShopSignParserTest {
	@Test
	void readsBuyAndSellPricesFromAShopSign() {
		ChestShopSignParser.ParsedSign sign = ChestShopSignParser.parse(
				List.of("\u00a7aSteve", "1,000", "B 12.5 : 3 S", "Diamond")).orElseThrow();
		assertEquals("Steve", sign.owner());
		assertEquals(1000, sign.quantity());
		assertEquals(new BigDecimal("12.5"), sign.buyPrice());
		assertEquals(new BigDecimal("3"), sign.sellPrice());
		assertEquals("Diamond", sign.item());
	}

	@Test
	void sellOnlySignHasNoBuyPrice() {
		assertNull(ChestShopSignParser.parse(List.of("Alex", "64", "S5", "Stone")).orElseThrow().buyPrice());
	}

	@Test
	void rejectsUnsupportedPriceLines() {
		// Each price line is passed as the assertion message, so a failure names it.
		for (String price : List.of("5", "B5:", "B1:B2", "B5S", "free"))
			assertTrue(ChestShopSignParser.parse(List.of("Alex", "1", price, "Stone")).isEmpty(), price);
		assertTrue(ChestShopSignParser.parse(List.of("Alex", "0", "B5", "Stone")).isEmpty());
	}
}
