package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonObject;

/** Coarse storage facts derived from the signed shop block, not inventory probing. */
final class ChestShopContainerCapacity {
	static void addFacts(JsonObject interaction, String host, String block, boolean doubleContainer,
			String rawItem) {
		int slots = slots(host, block, doubleContainer);
		// Blocks other than chests and barrels add no facts at all.
		if (slots == 0) return;
		interaction.addProperty("container_block", block);
		interaction.addProperty("container_slots", slots);
		// Item names containing '#' are not resolved, so no stack limit is recorded for them.
		if (!rawItem.contains("#")) ShopItemResolver.resolve(rawItem).ifPresent(item ->
				interaction.addProperty("item_stack_limit", ShopItemResolver.stackFor(item).getMaxStackSize()));
	}

	/** Vanilla slot counts; barrels count as 54 slots on Stoneworks hosts. */
	static int slots(String host, String block, boolean doubleContainer) {
		// An unparsable host becomes empty and so gets the 27-slot barrel.
		host = ServerScope.normalize(host).orElse("");
		if (block.equals("minecraft:barrel")) return host.equals("play.stoneworks.gg")
				|| host.endsWith(".stoneworks.gg") ? 54 : 27;
		if (block.equals("minecraft:chest") || block.equals("minecraft:trapped_chest"))
			return doubleContainer ? 54 : 27;
		return 0;
	}
}
