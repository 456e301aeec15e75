/* Stand-in for Minecraft's Scoreboard: objectives, their scores, the display slots and the teams. */
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class Scoreboard {
	private final Map<String, Objective> objectives = new LinkedHashMap<>();
	private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new HashMap<>();
	private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);
	private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
	private final Map<String, PlayerTeam> teamOfPlayer = new HashMap<>();

	public Objective addObjective(String name, Component displayName) {
		// A name already in use is replaced here, whereas Minecraft throws.
		Objective objective = new Objective(name, displayName);
		objectives.put(name, objective);
		scores.put(objective, new LinkedHashMap<>());
		return objective;
	}

	public void removeObjective(Objective objective) {
		objectives.remove(objective.getName());
		scores.remove(objective);
		displayed.values().removeIf(shown -> shown == objective);
	}

	public Objective getObjective(String name) {
		return objectives.get(name);
	}

	public void setDisplayObjective(DisplaySlot slot, Objective objective) {
		if (objective == null) displayed.remove(slot);
		else displayed.put(slot, objective);
	}

	public Objective getDisplayObjective(DisplaySlot slot) {
		return displayed.get(slot);
	}

	public void setScore(Objective objective, String owner, int value, Component display) {
		scores.get(objective).put(owner, new PlayerScoreEntry(owner, value, display));
	}

	/** The objective's scores, highest first (the order the sidebar shows them). */
	public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
		List<PlayerScoreEntry> list = new ArrayList<>(scores.getOrDefault(objective, Map.of()).values());
		// Minecraft leaves the sorting to its sidebar, which orders equal scores by owner name;
		// here equal scores keep their insertion order.
		list.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed());
		return list;
	}

	public PlayerTeam addPlayerTeam(String name) {
		// For a name already in use this returns the existing team, whereas Minecraft throws.
		return teams.computeIfAbsent(name, n -> new PlayerTeam());
	}

	public void addPlayerToTeam(String player, PlayerTeam team) {
		PlayerTeam old = teamOfPlayer.put(player, team);
		if (old != null) old.getPlayers().remove(player);
		team.getPlayers().add(player);
	}

	public PlayerTeam getPlayersTeam(String player) {
		return teamOfPlayer.get(player);
	}
}
