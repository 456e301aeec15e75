/* Stand-in for Minecraft's NativeImage: an ARGB pixel buffer in the heap; read decodes a PNG with javax.imageio. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width, height;
	private int[] pixels;

	public NativeImage(int width, int height, boolean zeroed) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Bad image size " + width + "x" + height);
		this.width = width;
		this.height = height;
		// The Java array always starts zeroed whatever zeroed says, unlike Minecraft's, where
		// false leaves the native memory uncleared.
		pixels = new int[Math.multiplyExact(width, height)];
	}

	public static NativeImage read(byte[] png) throws IOException {
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
		if (decoded == null) throw new IOException("Not an image");
		NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
		decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	public int getWidth() { return width; }
	public int getHeight() { return height; }

	public int getPixel(int x, int y) {
		check(x, y);
		return pixels[y * width + x];
	}

	public void setPixel(int x, int y, int argb) {
		check(x, y);
		pixels[y * width + x] = argb;
	}

	public void fillRect(int x, int y, int width, int height, int argb) {
		for (int row = y; row < y + height; row++)
			for (int column = x; column < x + width; column++) setPixel(column, row, argb);
	}

	private void check(int x, int y) {
		if (pixels == null) throw new IllegalStateException("Image is closed");
		if (x < 0 || y < 0 || x >= width || y >= height)
			throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
	}

	@Override
	public void close() { pixels = null; }
}
