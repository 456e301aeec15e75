/* The launcher's Xaero's World Map / Minimap commands (map, camera, explore, minimap). */
package stubs.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;

import xaero.common.minimap.render.MinimapRendererHelper;
import xaero.common.mods.SupportXaeroWorldmap;
import xaero.hud.minimap.module.MinimapSession;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/**
 * `map` opens the world map screen; `camera <x> <z> <scale>` moves its camera (scale: screen pixels per block);
 * `explore <radius>` has the map writer write the chunks within that many chunks of the player; `minimap` draws one
 * minimap frame (200 pixels square at the top right, one pixel per block) and prints it.
 */
public final class XaeroCommands {
	private static final SupportXaeroWorldmap MINIMAP = new SupportXaeroWorldmap();
	private static final MinimapRendererHelper HELPER = new MinimapRendererHelper();

	private XaeroCommands() {}

	/** Runs one command line on the client thread; false when the command is not one of these. */
	public static boolean run(String command, String args) {
		if (!command.equals("map") && !command.equals("camera") && !command.equals("explore") && !command.equals("minimap")) return false;
		Minecraft minecraft = Minecraft.getInstance();
		WorldMapSession session = WorldMapSession.getCurrentSession();
		if (session == null) {
			System.out.println("[xaero] " + command + ": not in a world");
			return true;
		}
		MapProcessor processor = session.getMapProcessor();
		String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
		try {
			switch (command) {
				case "map" -> {
					minecraft.gui.setScreen(new GuiMap(processor));
					System.out.println("[xaero] World map opened (" + processor.getCurrentWorldId() + ")");
				}
				case "camera" -> {
					if (!(minecraft.gui.screen() instanceof GuiMap map)) {
						System.out.println("[xaero] camera: the world map is not open");
						return true;
					}
					if (words.length < 3) throw new IllegalArgumentException("camera <x> <z> <scale>");
					map.setCamera(Double.parseDouble(words[0]), Double.parseDouble(words[1]), Double.parseDouble(words[2]));
				}
				case "explore" -> {
					int radius = words.length == 0 ? 2 : Integer.parseInt(words[0]);
					int chunkX = minecraft.player.chunkPosition().x(), chunkZ = minecraft.player.chunkPosition().z(), written = 0;
					for (int x = chunkX - radius; x <= chunkX + radius; x++)
						for (int z = chunkZ - radius; z <= chunkZ + radius; z++)
							if (processor.getMapWriter().writeChunk(minecraft.level, x, z)) written++;
					processor.onRenderProcess(minecraft);
					System.out.println("[xaero] Wrote " + written + " chunks around chunk " + chunkX + ", " + chunkZ);
				}
				default -> minimap(minecraft);
			}
		} catch (IllegalArgumentException error) {
			System.out.println("[xaero] " + command + ": " + error.getMessage());
		}
		return true;
	}

	private static void minimap(Minecraft minecraft) {
		MinimapSession minimap = new MinimapSession(200, 1.0);
		int width = minecraft.getWindow().getWidth(), height = minecraft.getWindow().getHeight();
		int playerX = (int) Math.floor(minecraft.player.getX()), playerZ = (int) Math.floor(minecraft.player.getZ());
		double zoom = minimap.getZoom();
		int half = (int) Math.ceil(minimap.getSize() / 2.0 / zoom);
		PoseStack pose = new PoseStack();
		pose.translate(width - 10 - minimap.getSize() / 2.0, 10 + minimap.getSize() / 2.0, 0);
		pose.scale((float) zoom, (float) zoom, 1);
		FrameRecorder.begin(width, height);
		MINIMAP.drawMinimap(minimap, pose, HELPER, playerX, playerZ, Math.floorDiv(playerX - half, 64), Math.floorDiv(playerZ - half, 64),
				Math.floorDiv(playerX + half, 64), Math.floorDiv(playerZ + half, 64), false, zoom, 1.0, new BufferBuilder("xaero_minimap_overlay", null),
				new xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider());
		FrameRecorder.end();
		System.out.print(FrameRecorder.dump(false));
	}
}
