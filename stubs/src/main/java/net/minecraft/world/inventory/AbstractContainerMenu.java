/* Stand-in for Minecraft's AbstractContainerMenu: the slots a container screen shows, in menu order. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
	public final List<Slot> slots = new ArrayList<>();
}
