/* Stand-in for Xaero's Minimap world map support (SupportXaeroWorldmap): draws the minimap from the world map's region textures. */
package xaero.common.mods;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;

import xaero.common.graphics.CustomRenderTypes;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.common.minimap.render.MinimapRendererHelper;
import xaero.hud.minimap.module.MinimapSession;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;

public class SupportXaeroWorldmap {
	/**
	 * Draws the world map's tile chunks minX..maxX, minZ..maxZ (64 blocks each) around the player, whose block position
	 * is the pose's origin, cut to the minimap's square, then the player's marker into the overlay buffer.
	 */
	public void drawMinimap(MinimapSession session, PoseStack pose, MinimapRendererHelper helper, int playerX, int playerZ, int minX, int minZ,
			int maxX, int maxZ, boolean zooming, double zoom, double dimensionScale, VertexConsumer overlay,
			MultiTextureRenderTypeRendererProvider renderers) {
		WorldMapSession worldMap = WorldMapSession.getCurrentSession();
		if (worldMap == null) return;
		MapProcessor processor = worldMap.getMapProcessor();
		processor.onRenderProcess(Minecraft.getInstance());
		Matrix4f matrix = pose.last().pose();
		float half = (float) (session.getSize() / 2.0 / zoom);
		MultiTextureRenderTypeRenderer renderer = renderers.getRenderer(CustomRenderTypes.GUI_NEAREST);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				int regionX = Math.floorDiv(x, 8), regionZ = Math.floorDiv(z, 8);
				MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE, regionX, regionZ, processor.regionExists(Integer.MAX_VALUE, regionX, regionZ));
				MapTileChunk chunk = region == null || !region.isLoaded() ? null : region.getChunk(Math.floorMod(x, 8), Math.floorMod(z, 8));
				GpuTextureView texture = chunk == null ? null : chunk.getLeafTexture().getTextureView();
				if (texture == null) continue;
				// Only the part of the tile chunk inside the minimap's square is drawn.
				float left = Math.max(x * 64 - playerX, -half), right = Math.min(x * 64 + 64 - playerX, half);
				float top = Math.max(z * 64 - playerZ, -half), bottom = Math.min(z * 64 + 64 - playerZ, half);
				if (left >= right || top >= bottom) continue;
				float u = x * 64 - playerX, v = z * 64 - playerZ;
				helper.addTexturedColoredRect(renderer.begin(texture), matrix, left, top, right - left, bottom - top, (left - u) / 64, (top - v) / 64,
						(right - u) / 64, (bottom - v) / 64, -1);
			}
		}
		renderers.draw(renderer);
		processor.finalizeMinimapRender();
		float marker = (float) (2 / zoom);
		helper.addTexturedColoredRect(overlay, matrix, -marker, -marker, 2 * marker, 2 * marker, 0, 0, 1, 1, 0xFFFFFFFF);
	}
}
