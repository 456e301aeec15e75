/* Stand-in for Minecraft's PlayerScoreEntry: one score line (owner, value, optional display text). */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display) {
	/** The display text, else the owner's name. */
	public Component ownerName() {
		return display != null ? display : Component.literal(owner);
	}
}
