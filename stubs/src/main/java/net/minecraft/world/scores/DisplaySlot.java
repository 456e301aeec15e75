/* Stand-in for Minecraft's DisplaySlot: where an objective is shown. */
package net.minecraft.world.scores;

/**
 * Minecraft also has list, below-name and team-colour sidebar slots.
 */
public enum DisplaySlot {
	SIDEBAR
}
