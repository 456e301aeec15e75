/* Stand-in for Minecraft's BlockHitResult: the block a click hit. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Holds only the position, without the hit face and hit point that Minecraft's has.
 */
public record BlockHitResult(BlockPos getBlockPos) {
}
