/* Stand-in for Xaero's World Map MultiTextureRenderTypeRendererProvider: lends renderers by render type and draws their batches. */
package xaero.map.graphics.renderer.multitexture;

public class MultiTextureRenderTypeRendererProvider {
	public MultiTextureRenderTypeRenderer getRenderer(String renderType) { return new MultiTextureRenderTypeRenderer(renderType); }

	/** Draws the renderer's batch: its quads went to the frame recorder as they were added, so nothing is left to send. */
	public void draw(MultiTextureRenderTypeRenderer renderer) {}
}
