/*
 * Adds this mod's overlay to Xaero's minimap when it draws world-map data. Just before the map
 * processor finalizes the minimap render, MinimapOverlay.render gets the current pose matrix, the
 * player block position, the visible bounds, the zoom and the shared multi-texture renderers.
 * Nothing is drawn when WorldContext.allowed() is false.
 */
package dev.bribeza.astrolabe.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.bribeza.astrolabe.map.MinimapOverlay;
import dev.bribeza.astrolabe.map.WorldContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.common.minimap.render.MinimapRendererHelper;
import xaero.common.mods.SupportXaeroWorldmap;
import xaero.hud.minimap.module.MinimapSession;

@Mixin(value = SupportXaeroWorldmap.class, remap = false)
abstract class MinimapWorldMapMixin {
  /**
   * Targets the finalizeMinimapRender call, so the overlay is drawn before that render is
   * finalized. The handler repeats every parameter of drawMinimap because Mixin requires it,
   * although only some are passed on.
   */
  @Inject(
    method = "drawMinimap",
    at = @At(
      value = "INVOKE",
      target = "Lxaero/map/MapProcessor;finalizeMinimapRender()V"
    )
  )
  private void astrolabe$finishOverlay(
    MinimapSession session,
    PoseStack pose,
    MinimapRendererHelper helper,
    int playerX,
    int playerZ,
    int minX,
    int minZ,
    int maxX,
    int maxZ,
    boolean zooming,
    double zoom,
    double dimensionScale,
    VertexConsumer overlay,
    MultiTextureRenderTypeRendererProvider renderers,
    CallbackInfo ci
  ) {
    if (!WorldContext.allowed()) {
      return;
    }

    MinimapOverlay.render(
      pose.last().pose(),
      playerX,
      playerZ,
      minX,
      minZ,
      maxX,
      maxZ,
      zoom,
      renderers
    );
  }
}
