/* Stand-in for Minecraft's ChestBlock: a chest, single or one half of a double chest. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
	public static final EnumProperty<Direction> FACING = WallSignBlock.FACING;
	public static final EnumProperty<ChestType> TYPE = EnumProperty.create("type", ChestType.class);

	public ChestBlock() {
		// There is no waterlogged property here, though Minecraft's chest has one that defaults to
		// false.
		super(FACING, Direction.NORTH, TYPE, ChestType.SINGLE);
	}

	/** The other half of a double chest: a left half has it clockwise of its facing, a right half counter-clockwise. */
	public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
		Direction facing = state.getValue(FACING);
		return pos.relative(state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise());
	}
}
