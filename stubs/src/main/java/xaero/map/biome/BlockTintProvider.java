/* Stand-in for Xaero's World Map BlockTintProvider: the map colour of a block (a small table by block id) and its slope shading. */
package xaero.map.biome;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class BlockTintProvider {
	private static final Map<String, Integer> COLOURS = Map.ofEntries(
			Map.entry("minecraft:water", 0x3F76E4), Map.entry("minecraft:grass_block", 0x7FB238),
			Map.entry("minecraft:sand", 0xDBD3A0), Map.entry("minecraft:stone", 0x7D7D7D),
			Map.entry("minecraft:dirt", 0x976D4D), Map.entry("minecraft:gravel", 0x837E7E),
			Map.entry("minecraft:snow_block", 0xF9FEFE), Map.entry("minecraft:oak_leaves", 0x4A7A24),
			Map.entry("minecraft:lava", 0xCF5A10), Map.entry("minecraft:ice", 0x91B7FD),
			Map.entry("minecraft:bubble_column", 0x3F76E4), Map.entry("minecraft:air", 0x000000));

	/** Opaque RGB of the block; a block not in the table gets a stable colour made from its id. */
	public int getColour(BlockState state, ResourceKey<Biome> biome) {
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
		Integer colour = COLOURS.get(id);
		if (colour == null) colour = 0x404040 | id.hashCode() & 0x7F7F7F;
		return 0xFF000000 | colour;
	}

	/** Lightens slopes that rise towards the north and darkens those that fall, as relief shading. */
	public int shade(int argb, int verticalSlope, int diagonalSlope) {
		float factor = 1F + Math.clamp(verticalSlope + diagonalSlope, -8, 8) * 0.04F;
		int out = argb & 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8) out |= Math.clamp(Math.round((argb >> shift & 255) * factor), 0, 255) << shift;
		return out;
	}
}
