/* Stand-in for Xaero's Minimap MultiTextureRenderTypeRenderer: a batch of one render type over several textures; each begun buffer's quads go to the frame recorder. */
package xaero.common.graphics.renderer.multitexture;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class MultiTextureRenderTypeRenderer {
	private final String renderType;
	private final List<GpuTextureView> textures = new ArrayList<>();

	public MultiTextureRenderTypeRenderer(String renderType) { this.renderType = renderType; }

	public String getRenderType() { return renderType; }

	/** A buffer for quads drawn with that texture; they are recorded under the texture's label. */
	public BufferBuilder begin(GpuTextureView texture) {
		textures.add(texture);
		return new BufferBuilder(null, texture);
	}

	/** The textures begun since the batch was last drawn. */
	public List<GpuTextureView> getTextures() { return textures; }

	void end() { textures.clear(); }
}
