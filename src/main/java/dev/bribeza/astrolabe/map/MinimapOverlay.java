/*
 * Draws the minimap layers, political areas, claims and coastlines, through Xaero's multi-texture
 * renderers, with coordinates taken relative to the player at the minimap origin. It also reports
 * whether the world map currently shows a linked overworld, and turns minimap zoom into the border
 * width and detail scale that claim drawing uses.
 */
package dev.bribeza.astrolabe.map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.TerritoryStore;

import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

import xaero.common.graphics.CustomRenderTypes;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

/** Draws integrated Xaero minimap decorations in minimap coordinates. */
public final class MinimapOverlay {
    private MinimapOverlay() {}

    public static void render(Matrix4f pose, int playerX, int playerZ, int minViewX, int minViewZ,
            int maxViewX, int maxViewZ, double zoom, MultiTextureRenderTypeRendererProvider renderers) {
        // Without a provider or an allowed world context nothing is drawn, and an empty viewport
        // skips all three layers.
        if (renderers == null || !WorldContext.allowed()) return;
        RenderViewport view = RenderViewport.minimap(minViewX, minViewZ, maxViewX, maxViewZ);
        if (view.empty()) return;
        PoliticalOverlay.renderMinimap(pose, playerX, playerZ, zoom, view, renderers);
        // Only claims depend on the world-map setting. The political and coastline layers draw
        // regardless.
        if (MapSettings.get().worldMap) renderClaims(pose, playerX, playerZ, zoom, view, renderers);
        CoastlineOverlay.renderMinimap(pose, playerX, playerZ, zoom, view, renderers);
    }

    /** Whether the world map currently shows an overworld that is linked to the current world. */
    static boolean politicalDimensionShown() {
        // Any step of the session chain may be null, and any null makes the answer false.
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapWorld world = processor == null ? null : processor.getMapWorld();
        MapDimension dimension = world == null ? null : world.getCurrentDimension();
        return WorldContext.allowed() && dimension != null
                && Level.OVERWORLD.equals(dimension.getDimId()) && WorldContext.shownIn(dimension.getDimId());
    }

    private static void renderClaims(Matrix4f pose, int playerX, int playerZ, double zoom,
            RenderViewport view, MultiTextureRenderTypeRendererProvider renderers) {
        try {
            // Nothing is drawn until claim data for the current dimension is ready.
            if (!ClaimOverlay.readyForCurrentDimension()) return;
            ClaimOverlay.Lines borders = ClaimOverlay.collectLines(TerritoryStore.get(), playerX,
                    playerZ, view.minX(), view.maxX(), view.minZ(), view.maxZ(), borderWidth(zoom),
                    ClaimOverlay.BorderMode.WORLD_MAP);
            // Offsets relative to the player, who sits at the minimap origin.
            float x = (float) (ClaimOverlay.worldX() - playerX);
            float z = (float) (ClaimOverlay.worldZ() - playerZ);
            // The claim flag layer is drawn only while political flags are hidden and uses the
            // bilinear type, while borders use the nearest type.
            if (!ClaimOverlay.politicalFlagsVisible()) {
                ClaimOverlay.drawFlagLayer(renderers.getRenderer(CustomRenderTypes.GUI_BILINEAR),
                        renderers::draw, pose, x, z, view.minX(), view.maxX(), view.minZ(), view.maxZ(),
                        detailScale(zoom));
            }
            ClaimOverlay.drawWith(renderers.getRenderer(CustomRenderTypes.GUI_NEAREST), renderers::draw,
                    pose, ClaimOverlay.matchingView(), x, z, borders,
                    view.minX(), view.maxX(), view.minZ(), view.maxZ());
        } catch (RuntimeException error) {
            ClaimOverlay.fail(error);
        }
    }

    /**
     * A non-finite or non-positive zoom gives 0.
     */
    static double detailScale(double zoom) { return Double.isFinite(zoom) && zoom > 0 ? zoom : 0; }

    /**
     * Width is 2 divided by zoom, clamped to the range 0.0625 to 8. Zoom 1 gives 2, zoom 4 gives
     * 0.5, zoom 0.1 gives 20 clamped to 8, and a non-finite or non-positive zoom falls back to 2.
     */
    static float borderWidth(double zoom) {
        return Double.isFinite(zoom) && zoom > 0 ? (float) Math.clamp(2 / zoom, 0.0625, 8) : 2;
    }

    /**
     * The renderer must come from the provider's getRenderer, since any other object fails the
     * cast.
     */
    static BufferBuilder begin(Object renderer, GpuTextureView view) {
        return ((MultiTextureRenderTypeRenderer) renderer).begin(view);
    }

}
