/* Stand-in for Minecraft's GuiGraphicsExtractor: takes a screen's GUI draws (fills, texts, blits, sprites, scissor, tooltip) and records them in the frame recorder. */
package net.minecraft.client.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import stubs.client.FrameRecorder;

public class GuiGraphicsExtractor {
	/** Sprites and texture files read from the class path (assets/<namespace>/...), null when absent. */
	private static final Map<String, NativeImage> FILES = new HashMap<>();
	private final ArrayDeque<int[]> scissors = new ArrayDeque<>();

	public void fill(int x0, int y0, int x1, int y1, int argb) {
		fillGradient(x0, y0, x1, y1, argb, argb);
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		FrameRecorder.fill(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), top, bottom);
	}

	/** A one-pixel frame just inside the box. */
	public void outline(int x, int y, int width, int height, int argb) {
		fill(x, y, x + width, y + 1, argb);
		fill(x, y + height - 1, x + width, y + height, argb);
		fill(x, y + 1, x + 1, y + height - 1, argb);
		fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
	}

	public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
		// The shadow flag is ignored and only the plain text is recorded, unlike Minecraft, which
		// draws a dark offset copy under the text when shadow is true.
		if (!text.isEmpty()) FrameRecorder.text(text, x, y, font.width(text), argb);
	}

	public void centeredText(Font font, String text, int centerX, int y, int argb) {
		text(font, text, centerX - font.width(text) / 2, y, argb, true);
	}

	/** Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture into (x, y, width, height). */
	public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
		DynamicTexture registered = Minecraft.getInstance().getTextureManager().get(texture);
		NativeImage image = registered != null ? registered.getTextureView().image() : file("assets/" + texture.getNamespace() + "/" + texture.getPath());
		FrameRecorder.texture(texture.toString(), image, x, y, width, height, u / textureWidth, v / textureHeight,
				(u + regionWidth) / textureWidth, (v + regionHeight) / textureHeight);
	}

	/** Draws a GUI sprite, read from assets/<namespace>/textures/gui/sprites/<path>.png. */
	public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
		FrameRecorder.texture(sprite.toString(), file("assets/" + sprite.getNamespace() + "/textures/gui/sprites/" + sprite.getPath() + ".png"),
				x, y, width, height, 0, 0, 1, 1);
	}

	private static NativeImage file(String resource) {
		return FILES.computeIfAbsent(resource, name -> {
			try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(name)) {
				return in == null ? null : NativeImage.read(in.readAllBytes());
			} catch (IOException unreadable) {
				return null;
			}
		});
	}

	/** Limits the following draws to the box, within any box already set. */
	public void enableScissor(int x0, int y0, int x1, int y1) {
		int[] outer = scissors.peek();
		scissors.push(outer == null ? new int[] {x0, y0, x1, y1}
				: new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])});
		FrameRecorder.clip(scissors.peek());
	}

	public void disableScissor() {
		scissors.pop();
		FrameRecorder.clip(scissors.peek());
	}

	public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
		FrameRecorder.tooltip(List.of(text.getString()), x, y);
	}

	public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
		FrameRecorder.tooltip(lines.stream().map(FormattedCharSequence::text).toList(), x, y);
	}
}
