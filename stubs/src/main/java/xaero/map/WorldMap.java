/* Stand-in for Xaero's World Map mod class: its client-side instance holds the pose the map screen draws the map with. */
package xaero.map;

import com.mojang.blaze3d.vertex.PoseStack;

public class WorldMap {
	public static final WorldMap worldMapClientOnly = new WorldMap();
	private PoseStack mapScreenPoseStack = new PoseStack();

	/** World block offsets from the camera to screen pixels, for the frame being drawn. */
	public PoseStack getMapScreenPoseStack() { return mapScreenPoseStack; }

	public void setMapScreenPoseStack(PoseStack pose) { mapScreenPoseStack = pose; }
}
