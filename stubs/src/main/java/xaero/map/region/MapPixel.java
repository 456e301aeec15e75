/* Stand-in for Xaero's World Map MapPixel: one map pixel's block state, light and glow. */
package xaero.map.region;

import net.minecraft.world.level.block.state.BlockState;

public class MapPixel {
	protected BlockState state;
	protected byte light;
	protected boolean glowing;

	public BlockState getState() { return state; }
}
