/* Stand-in for Minecraft's ChestMenu: a container's rows of nine slots, then the player's 36 inventory slots. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
	public ChestMenu(Container container, int rows, Inventory playerInventory) {
		for (int i = 0; i < rows * 9; i++) slots.add(new Slot(container, i));
		// Main inventory rows, then the hotbar, as the game lays them out.
		for (int i = 9; i < 36; i++) slots.add(new Slot(playerInventory, i));
		for (int i = 0; i < 9; i++) slots.add(new Slot(playerInventory, i));
	}
}
