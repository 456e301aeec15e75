/* Stand-in for Minecraft's DynamicTexture: a texture made from pixels in memory; upload copies them to its texture view. */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class DynamicTexture {
	private NativeImage pixels;
	private final GpuTextureView view;

	public DynamicTexture(Supplier<String> label, NativeImage image) {
		pixels = image;
		view = new GpuTextureView(label.get());
		upload();
	}

	public DynamicTexture(Supplier<String> label, int width, int height, boolean zeroed) {
		pixels = new NativeImage(width, height, zeroed);
		view = new GpuTextureView(label.get());
	}

	public NativeImage getPixels() { return pixels; }

	public void upload() {
		// Once closed, this stub throws; Minecraft's DynamicTexture only logs a warning and skips
		// the upload.
		if (pixels == null) throw new IllegalStateException("Texture is closed");
		view.upload(pixels);
	}

	public GpuTextureView getTextureView() { return view; }

	public void close() {
		if (pixels != null) pixels.close();
		pixels = null;
	}
}
