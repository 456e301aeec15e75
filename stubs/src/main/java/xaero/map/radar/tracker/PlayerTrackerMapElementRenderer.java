/* Stand-in for Xaero's World Map PlayerTrackerMapElementRenderer: tracks the players shown on the map (here the client's own player) and draws their markers. */
package xaero.map.radar.tracker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class PlayerTrackerMapElementRenderer {
	private boolean tracked;
	private double x, z;

	/** Takes the tracked players' positions for this frame. */
	public void update(Minecraft minecraft) {
		tracked = minecraft.player != null;
		if (tracked) {
			x = minecraft.player.getX();
			z = minecraft.player.getZ();
		}
	}

	/** Draws a marker at each tracked player; pose maps block offsets from the camera to the screen. */
	public void render(GuiGraphicsExtractor graphics, Matrix4f pose, double cameraX, double cameraZ) {
		if (!tracked) return;
		Vector3f at = pose.transformPosition((float) (x - cameraX), (float) (z - cameraZ), 0, new Vector3f());
		graphics.fill(Math.round(at.x) - 2, Math.round(at.y) - 2, Math.round(at.x) + 3, Math.round(at.y) + 3, 0xFFFFFFFF);
	}
}
