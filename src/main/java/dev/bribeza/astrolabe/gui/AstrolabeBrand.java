/*
 * Draws the "astrolabe:emblem" sprite as a size-by-size square at the given GUI position, using
 * the textured GUI render pipeline.
 */
package dev.bribeza.astrolabe.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class AstrolabeBrand {
	private static final Identifier EMBLEM = Identifier.fromNamespaceAndPath("astrolabe", "emblem");

	private AstrolabeBrand() {}

	static void draw(GuiGraphicsExtractor g, int x, int y, int size) {
		g.blitSprite(RenderPipelines.GUI_TEXTURED, EMBLEM, x, y, size, size);
	}
}
