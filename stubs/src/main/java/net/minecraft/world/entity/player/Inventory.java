/* Stand-in for Minecraft's Inventory: the player's 36 main slots (hotbar first); armour and offhand are not modelled. */
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
	public Inventory() {
		super(36);
	}

	/** The main slots, hotbar included, without armour and offhand. */
	public List<ItemStack> getNonEquipmentItems() {
		return IntStream.range(0, 36).mapToObj(this::getItem).toList();
	}
}
