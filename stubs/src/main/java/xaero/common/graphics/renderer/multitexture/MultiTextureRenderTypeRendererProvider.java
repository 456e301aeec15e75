/* Stand-in for Xaero's Minimap MultiTextureRenderTypeRendererProvider: lends renderers by render type and draws (ends) their batches. */
package xaero.common.graphics.renderer.multitexture;

import java.util.ArrayDeque;

public class MultiTextureRenderTypeRendererProvider {
	private final ArrayDeque<MultiTextureRenderTypeRenderer> free = new ArrayDeque<>();
	private int drawn;

	public MultiTextureRenderTypeRenderer getRenderer(String renderType) {
		for (MultiTextureRenderTypeRenderer renderer : free)
			if (renderer.getRenderType().equals(renderType)) {
				free.remove(renderer);
				return renderer;
			}
		return new MultiTextureRenderTypeRenderer(renderType);
	}

	/** Draws the renderer's batch (its quads are already with the frame recorder) and takes the renderer back. */
	public void draw(MultiTextureRenderTypeRenderer renderer) {
		if (!renderer.getTextures().isEmpty()) drawn++;
		renderer.end();
		free.add(renderer);
	}

	/** Batches drawn with textures in them so far. */
	public int getDrawnBatches() { return drawn; }
}
