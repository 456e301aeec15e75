/* Stand-in for Minecraft's PlayerTeam: a team's name prefix and its members. */
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PlayerTeam {
	private final Set<String> players = new LinkedHashSet<>();
	private Component prefix = Component.empty();

	public Set<String> getPlayers() {
		return players;
	}

	public Component getPlayerPrefix() {
		return prefix;
	}

	public void setPlayerPrefix(Component prefix) {
		this.prefix = prefix == null ? Component.empty() : prefix;
	}

	/** The name after the team's prefix; the name alone without a team (suffixes are not modelled). */
	public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
		if (team == null) return name.copy();
		// The team colour is not applied either, though Minecraft's version applies it.
		return Component.empty().append(team.prefix).append(name);
	}
}
