/* Stand-in for Xaero's World Map MultiTextureRenderTypeRenderer: a batch of one render type over several textures; each begun buffer hands its quads to the frame recorder. */
package xaero.map.graphics.renderer.multitexture;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class MultiTextureRenderTypeRenderer {
	private final String renderType;

	public MultiTextureRenderTypeRenderer(String renderType) { this.renderType = renderType; }

	public String getRenderType() { return renderType; }

	/** A buffer for quads drawn with that texture; they are recorded under the texture's label. */
	public BufferBuilder begin(GpuTextureView texture) { return new BufferBuilder(null, texture); }
}
