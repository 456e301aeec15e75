/* Stand-in for Xaero's World Map session: the map of the world the client is in, made when a world is joined and closed (saved) when it is left. */
package xaero.map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import xaero.map.gui.GuiMap;

public class WorldMapSession {
	private static WorldMapSession current;
	private static boolean hooked;
	private final ClientLevel level;
	private final MapProcessor mapProcessor;
	private final MapRunner runner;

	private WorldMapSession(Minecraft minecraft) {
		level = minecraft.level;
		mapProcessor = new MapProcessor(minecraft);
		runner = new MapRunner(mapProcessor);
		Thread thread = new Thread(runner, "World map thread");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The session of the level the client is in: a new one when the level changed (the old one is closed), none
	 * without a level and a connection.
	 */
	public static synchronized WorldMapSession getCurrentSession() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!hooked && minecraft != null) {
			hooked = true;
			// The map's per-frame work runs every client tick (the map screen runs it itself while open).
			ClientTickEvents.END_CLIENT_TICK.register(WorldMapSession::tick);
			Runtime.getRuntime().addShutdownHook(new Thread(WorldMapSession::closeCurrent, "World map save"));
		}
		ClientLevel level = minecraft == null ? null : minecraft.level;
		if (current != null && current.level != level) closeCurrent();
		if (current == null && level != null && minecraft.getConnection() != null) current = new WorldMapSession(minecraft);
		return current;
	}

	public MapProcessor getMapProcessor() { return mapProcessor; }

	private static synchronized void closeCurrent() {
		if (current == null) return;
		current.runner.stop();
		current.mapProcessor.getMapSaveLoad().saveAll();
		current = null;
	}

	private static void tick(Minecraft minecraft) {
		WorldMapSession session = getCurrentSession();
		if (session == null) return;
		session.mapProcessor.getMapWriter().writeDirty(minecraft.level);
		if (!(minecraft.gui.screen() instanceof GuiMap)) session.mapProcessor.onRenderProcess(minecraft);
	}
}
