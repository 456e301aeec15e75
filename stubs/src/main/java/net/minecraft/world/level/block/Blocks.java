/* Stand-in for Minecraft's Blocks: the block types the mod and the launcher's world name, registered by id; the list
 * also holds the blocks that tiles and region files from other runs name (dirt, sand), which every game has. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
	public static final Block AIR = register("air", new Block());
	public static final Block STONE = register("stone", new Block());
	public static final Block GRASS_BLOCK = register("grass_block", new Block());
	public static final Block DIRT = register("dirt", new Block());
	public static final Block SAND = register("sand", new Block());
	public static final Block WATER = register("water", new Block());
	public static final Block BUBBLE_COLUMN = register("bubble_column", new Block());
	public static final Block CHEST = register("chest", new ChestBlock());
	public static final Block BARREL = register("barrel", new Block());
	public static final Block OAK_SIGN = register("oak_sign", new Block());
	public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock());

	/** Loads this class, which registers the blocks. */
	public static void bootstrap() {
	}

	private static Block register(String path, Block block) {
		return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), block);
	}

	/** The block with that id; an id the list lacks becomes a plain block of that id (the launcher's `fill`). */
	public static Block byId(Identifier id) {
		// Minecraft's built-in block registry is frozen after start-up and refuses new ids, but
		// here an unknown id is registered on the spot with no properties.
		if (!BuiltInRegistries.BLOCK.containsKey(id)) {
			BuiltInRegistries.BLOCK.register(id, new Block());
		}
		return BuiltInRegistries.BLOCK.getValue(id);
	}
}
