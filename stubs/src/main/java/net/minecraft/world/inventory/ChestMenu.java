/* Stand-in for Minecraft's ChestMenu: a container's rows of nine slots, then the player's 36 inventory slots. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
	private final Container container;
	private final int rows;

	public ChestMenu(Container container, int rows, Inventory playerInventory) {
		this.container = container;
		this.rows = rows;
		for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i, 0));
		// Main inventory rows, then the hotbar, as the game lays them out.
		for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i, 0));
		for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 0));
	}

	public Container getContainer() {
		return container;
	}

	public int getRowCount() {
		return rows;
	}
}
