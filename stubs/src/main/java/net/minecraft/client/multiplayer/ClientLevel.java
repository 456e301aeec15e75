/* Stand-in for Minecraft's ClientLevel: the level the client shows; every chunk counts as loaded. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
	private final ClientChunkCache chunkSource = new ClientChunkCache();

	public ClientLevel(ResourceKey<Level> dimension, Level same, Scoreboard scoreboard) {
		super(dimension, same, scoreboard);
	}

	public ClientChunkCache getChunkSource() {
		return chunkSource;
	}
}
