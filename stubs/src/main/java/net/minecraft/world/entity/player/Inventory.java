/* Stand-in for Minecraft's Inventory: the player's 36 main slots (hotbar first); armour and offhand are not modelled. */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	private final ItemStack[] items = new ItemStack[36];

	public Inventory() {
		Arrays.fill(items, ItemStack.EMPTY);
	}

	@Override
	public ItemStack getItem(int slot) {
		return items[slot];
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		items[slot] = stack;
	}

	/** The main slots, hotbar included, without armour and offhand. */
	public List<ItemStack> getNonEquipmentItems() {
		return List.of(items.clone());
	}
}
