/* Stand-in for Xaero's World Map Overlay: a see-through block (such as water) drawn over a pixel's block, with an opacity. */
package xaero.map.region;

import net.minecraft.world.level.block.state.BlockState;

public class Overlay extends MapPixel {
	private int opacity;

	public Overlay(BlockState state, byte light, boolean glowing) {
		this.state = state;
		this.light = light;
		this.glowing = glowing;
	}

	/** Each layer of the same see-through block adds to the opacity. */
	public void increaseOpacity(int amount) { opacity += amount; }

	public int getOpacity() { return opacity; }
}
