/* Stand-in for Minecraft's ClientChunkCache: the stand-in world has every chunk loaded. */
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
	public boolean hasChunk(int x, int z) {
		return true;
	}
}
