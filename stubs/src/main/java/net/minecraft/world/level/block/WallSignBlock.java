/* Stand-in for Minecraft's WallSignBlock: a sign on the side of a block; FACING points away from that block. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class WallSignBlock extends Block {
	public static final EnumProperty<Direction> FACING =
			EnumProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

	public WallSignBlock() {
		// Lacks the waterlogged property that Minecraft's wall sign has.
		super(FACING, Direction.NORTH);
	}
}
