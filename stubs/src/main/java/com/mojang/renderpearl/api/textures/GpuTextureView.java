/* Stand-in for the renderer's GpuTextureView: the uploaded copy of a texture that quads are drawn with. */
package com.mojang.renderpearl.api.textures;

import com.mojang.blaze3d.platform.NativeImage;

public class GpuTextureView {
	private final String label;
	private NativeImage image;

	public GpuTextureView(String label) { this.label = label; }

	public String label() { return label; }

	/** The pixels as last uploaded; null before the first upload. */
	public NativeImage image() { return image; }

	/** Copies the pixels, as an upload to the GPU would. */
	public void upload(NativeImage source) {
		if (image == null || image.getWidth() != source.getWidth() || image.getHeight() != source.getHeight())
			image = new NativeImage(source.getWidth(), source.getHeight(), false);
		for (int y = 0; y < source.getHeight(); y++)
			for (int x = 0; x < source.getWidth(); x++) image.setPixel(x, y, source.getPixel(x, y));
	}
}
