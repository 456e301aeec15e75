/* Stand-in for Minecraft's ItemStack: an item, a count and its data components (custom name, lore). */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(null, 0);

	private final Item item;
	private final int count;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public boolean isEmpty() {
		return item == null || count <= 0;
	}

	public Item getItem() {
		return item;
	}

	public int getCount() {
		return count;
	}

	public int getMaxStackSize() {
		return item == null ? 64 : item.getDefaultMaxStackSize();
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<T> type) {
		return (T) components.get(type);
	}

	public <T> void set(DataComponentType<T> type, T value) {
		if (this == EMPTY) throw new UnsupportedOperationException("EMPTY");
		components.put(type, value);
	}

	/** The custom name if set, else the item's name. */
	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		return custom != null ? custom : item == null ? Component.literal("Air") : item.getName();
	}

	@Override
	public String toString() {
		// Prints the English name, as in "1 Diamond Sword", while Minecraft's stack prints the
		// item's id.
		return count + " " + (item == null ? "air" : item.getName().getString());
	}
}
