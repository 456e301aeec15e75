/* Stand-in for the sign side selector the mod uses: the front or the back text of a sign. */
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
	FRONT, BACK
}
