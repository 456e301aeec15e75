/* Stand-in for Minecraft's PlayerTeam: a team's name prefix and suffix and its members. */
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class PlayerTeam {
	private final String name;
	private final Set<String> players = new LinkedHashSet<>();
	private Component prefix = Component.empty();
	private Component suffix = Component.empty();

	public PlayerTeam(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Set<String> getPlayers() {
		return players;
	}

	public Component getPlayerPrefix() {
		return prefix;
	}

	public Component getPlayerSuffix() {
		return suffix;
	}

	public void setPlayerPrefix(Component prefix) {
		this.prefix = prefix == null ? Component.empty() : prefix;
	}

	public void setPlayerSuffix(Component suffix) {
		this.suffix = suffix == null ? Component.empty() : suffix;
	}

	/** The name with the team's prefix and suffix; the name alone without a team. */
	public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
		if (team == null) return name.copy();
		return Component.empty().append(team.prefix).append(name).append(team.suffix);
	}
}
