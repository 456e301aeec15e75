/* Stand-in for Xaero's Minimap MinimapRendererHelper: adds the minimap's textured and coloured rectangles to a buffer. */
package xaero.common.minimap.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public class MinimapRendererHelper {
	/** A rectangle in the pose's units showing the texture part u0..u1, v0..v1 (0..1), tinted by argb. */
	public void addTexturedColoredRect(VertexConsumer buffer, Matrix4f pose, float x, float y, float width, float height, float u0, float v0,
			float u1, float v1, int argb) {
		float a = (argb >>> 24) / 255F, r = (argb >> 16 & 255) / 255F, g = (argb >> 8 & 255) / 255F, b = (argb & 255) / 255F;
		buffer.addVertex(pose, x, y, 0).setUv(u0, v0).setColor(r, g, b, a);
		buffer.addVertex(pose, x, y + height, 0).setUv(u0, v1).setColor(r, g, b, a);
		buffer.addVertex(pose, x + width, y + height, 0).setUv(u1, v1).setColor(r, g, b, a);
		buffer.addVertex(pose, x + width, y, 0).setUv(u1, v0).setColor(r, g, b, a);
	}
}
