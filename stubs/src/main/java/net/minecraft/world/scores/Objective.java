/* Stand-in for Minecraft's Objective: a named scoreboard objective with a display title. */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/**
 * This has no criteria or render type, unlike Minecraft's objective.
 */
public final class Objective {
	private final String name;
	private final Component displayName;

	public Objective(String name, Component displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public Component getDisplayName() {
		return displayName;
	}
}
