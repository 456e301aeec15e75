/* Stand-in for Minecraft's Item: an item type with its default name and stack size. */
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
	private final int maxStackSize;

	public Item(int maxStackSize) {
		this.maxStackSize = maxStackSize;
	}

	/** The item with that id; one not seen before is registered (tools, armour and the like stack to 1, pearls and signs to 16, the rest to 64). */
	public static Item byId(Identifier id) {
		synchronized (BuiltInRegistries.ITEM) {
			if (!BuiltInRegistries.ITEM.containsKey(id)) {
				String path = id.getPath();
				// These are whole-string matches, so crossbow, totem_of_undying, saddle,
				// enchanted_book, spyglass and the filled buckets get 64 here, though they stack
				// to 1 in Minecraft.
				int max = path.matches(".*_(sword|pickaxe|axe|shovel|hoe|helmet|chestplate|leggings|boots)|.*shulker_box|potion|bow|trident|elytra|shield") ? 1
						: path.matches("ender_pearl|snowball|egg|.*_sign|bucket|honey_bottle") ? 16 : 64;
				BuiltInRegistries.ITEM.register(id, new Item(max));
			}
			return BuiltInRegistries.ITEM.getValue(id);
		}
	}

	public int getDefaultMaxStackSize() {
		return maxStackSize;
	}

	/** The English name made from the id: diamond_sword is "Diamond Sword". */
	public Component getName() {
		StringBuilder name = new StringBuilder();
		for (String word : BuiltInRegistries.ITEM.getKey(this).getPath().split("_")) {
			if (word.isEmpty()) continue;
			if (!name.isEmpty()) name.append(' ');
			name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
		}
		return Component.literal(name.toString());
	}
}
