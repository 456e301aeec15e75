/* Stand-in for Xaero's World Map session: the map of the server the client is on, made when it is joined and closed (saved) when it is left. */
package xaero.map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import xaero.map.gui.GuiMap;

public class WorldMapSession {
	private static WorldMapSession current;
	private static boolean hooked;
	private final ClientPacketListener connection;
	private final MapProcessor mapProcessor;
	private final MapRunner runner;

	private WorldMapSession(Minecraft minecraft) {
		connection = minecraft.getConnection();
		mapProcessor = new MapProcessor(minecraft);
		runner = new MapRunner(mapProcessor);
		Thread thread = new Thread(runner, "World map thread");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The session of the connection the client is on: a new one when the connection changed (the old one is closed),
	 * none without a level and a connection.
	 */
	public static synchronized WorldMapSession getCurrentSession() {
		Minecraft minecraft = Minecraft.getInstance();
		if (!hooked && minecraft != null) {
			hooked = true;
			// The map's per-frame work runs every client tick (the map screen runs it itself while open).
			ClientTickEvents.END_CLIENT_TICK.register(WorldMapSession::tick);
			Runtime.getRuntime().addShutdownHook(new Thread(WorldMapSession::closeCurrent, "World map save"));
		}
		ClientPacketListener connection = minecraft == null || minecraft.level == null ? null : minecraft.getConnection();
		if (current != null && current.connection != connection) closeCurrent();
		if (current == null && connection != null) current = new WorldMapSession(minecraft);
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
