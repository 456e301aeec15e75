/* Stand-in for Minecraft's Slot: one slot of a container shown in a menu. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
	public final Container container;
	private final int slot;
	/** The slot's place in the menu. */
	public int index;

	public Slot(Container container, int slot, int index) {
		this.container = container;
		this.slot = slot;
		this.index = index;
	}

	public ItemStack getItem() {
		return container.getItem(slot);
	}

	public boolean hasItem() {
		return !getItem().isEmpty();
	}

	public void set(ItemStack stack) {
		container.setItem(slot, stack);
	}
}
