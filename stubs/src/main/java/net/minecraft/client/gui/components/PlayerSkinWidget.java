/* Stand-in for Minecraft's PlayerSkinWidget: draws a player's skin in a box (the head over the body, from the skin texture). */
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerSkinWidget extends AbstractWidget {
	private final Supplier<PlayerSkin> skin;

	public PlayerSkinWidget(int width, int height, EntityModelSet models, Supplier<PlayerSkin> skin) {
		super(0, 0, width, height, Component.literal("Player skin"));
		this.skin = skin;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// A flat front view of the head and body is drawn, with no arms or legs, and the models
		// argument is unused; Minecraft's widget renders the 3D player model and turns it on drag.
		int unit = Math.max(1, Math.min(width / 8, height / 32)), left = getX() + (width - 8 * unit) / 2, top = getY() + (height - 32 * unit) / 2;
		graphics.blit(RenderPipelines.GUI_TEXTURED, skin.get().body().texturePath(), left, top, 8, 8, 8 * unit, 8 * unit, 8, 8, 64, 64);
		graphics.blit(RenderPipelines.GUI_TEXTURED, skin.get().body().texturePath(), left, top + 8 * unit, 20, 20, 8 * unit, 24 * unit, 8, 12, 64, 64);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {}
}
