/* Stand-in for Minecraft's BuiltInRegistries: the block and item registries. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
	public static final Registry<Block> BLOCK = new Registry<>(Identifier.withDefaultNamespace("air"));
	public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));

	static {
		// Blocks and Items register themselves; loading them here fills the registries before first use.
		Blocks.bootstrap();
		Items.bootstrap();
	}
}
