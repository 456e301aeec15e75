/* Stand-in for Minecraft's BarrelBlockEntity. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no items, unlike Minecraft's barrel.
 */
public class BarrelBlockEntity extends BlockEntity {
	public BarrelBlockEntity(BlockPos pos, BlockState state) {
		super(pos, state);
	}
}
