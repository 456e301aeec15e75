/* Stand-in for Minecraft's ClientPacketListener: the connection to the server and the tab list it sent. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

import net.minecraft.world.scores.Scoreboard;

public class ClientPacketListener {
	private final java.util.Map<String, PlayerInfo> players = new java.util.LinkedHashMap<>();
	private final Scoreboard scoreboard = new Scoreboard();

	/** The server's scoreboard (shared by every level of this connection). */
	public Scoreboard scoreboard() {
		return scoreboard;
	}

	public synchronized void addPlayer(PlayerInfo info) {
		players.put(info.getProfile().name(), info);
	}

	public synchronized Collection<PlayerInfo> getListedOnlinePlayers() {
		// Every added row is returned, and a row added under a name already present replaces the
		// earlier one; Minecraft keeps rows by profile id and returns only those marked listed.
		return List.copyOf(players.values());
	}

	public synchronized PlayerInfo getPlayerInfo(String name) {
		return players.get(name);
	}
}
