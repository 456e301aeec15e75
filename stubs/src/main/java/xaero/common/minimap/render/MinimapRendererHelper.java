/* Stand-in for Xaero's Minimap MinimapRendererHelper: adds the minimap's textured and coloured rectangles to a buffer. */
package xaero.common.minimap.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public class MinimapRendererHelper {
	/** A rectangle in the pose's units, the whole texture over it, tinted by argb. */
	public void addTexturedColoredRect(VertexConsumer buffer, Matrix4f pose, float x, float y, float width, float height, int argb) {
		float a = (argb >>> 24) / 255F, r = (argb >> 16 & 255) / 255F, g = (argb >> 8 & 255) / 255F, b = (argb & 255) / 255F;
		buffer.addVertex(pose, x, y, 0).setUv(0, 0).setColor(r, g, b, a);
		buffer.addVertex(pose, x, y + height, 0).setUv(0, 1).setColor(r, g, b, a);
		buffer.addVertex(pose, x + width, y + height, 0).setUv(1, 1).setColor(r, g, b, a);
		buffer.addVertex(pose, x + width, y, 0).setUv(1, 0).setColor(r, g, b, a);
	}
}
