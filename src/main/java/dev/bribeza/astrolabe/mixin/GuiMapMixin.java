/*
 * Hooks Xaero's world map screen. At the end of init it builds a MapHooks for the screen. While
 * rendering, it draws the political, claim, coastline and chunk-grid overlays using the map's own
 * pose, camera and scale. It also forwards clicks, scrolls and key presses to the hooks. Every
 * entry point first checks WorldContext.allowed(), and when that is false the screen runs
 * unchanged. The scroll and key handlers can consume an event by forcing a true return from
 * Xaero's method.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.gui.MapHooks;
import dev.bribeza.astrolabe.map.ChunkGridOverlay;
import dev.bribeza.astrolabe.map.ClaimOverlay;
import dev.bribeza.astrolabe.map.CoastlineOverlay;
import dev.bribeza.astrolabe.map.PoliticalOverlay;
import dev.bribeza.astrolabe.map.WorldContext;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.WorldMap;
import xaero.map.gui.GuiMap;

@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapMixin {
  /**
   * Per-screen hooks created in init; they stay null if the world context was not allowed at that
   * moment.
   */
  @Unique
  private MapHooks astrolabe$hooks;

  /**
   * Returns the hooks only while the context is still allowed, so a screen opened while allowed
   * stops reacting once that changes.
   */
  @Unique
  private MapHooks astrolabe$activeHooks() {
    return WorldContext.allowed() ? astrolabe$hooks : null;
  }

  /**
   * Runs after Xaero's own init, so MapHooks.attach gets a fully initialised screen; each call of
   * init replaces the stored hooks.
   */
  @Inject(method = "init()V", at = @At("TAIL"))
  private void astrolabe$attach(CallbackInfo ci) {
    astrolabe$hooks = WorldContext.allowed()
      ? MapHooks.attach((GuiMap) (Object) this)
      : null;
  }

  /**
   * Fires just before the player tracker renderer's update call inside extractRenderState. The
   * overlays are issued at that point of the frame, using the current top pose matrix of the map
   * screen.
   */
  @Inject(
    method = "extractRenderState",
    at = @At(
      value = "INVOKE",
      target = "Lxaero/map/radar/tracker/PlayerTrackerMapElementRenderer;update(Lnet/minecraft/client/Minecraft;)V"
    )
  )
  private void astrolabe$overlay(
    GuiGraphicsExtractor graphics,
    int mouseX,
    int mouseY,
    float partialTick,
    CallbackInfo ci
  ) {
    if (!WorldContext.allowed()) {
      return;
    }

    GuiMap gui = (GuiMap) (Object) this;
    // The same object seen through the accessor, used to read the private camera X/Z and scale
    // that position every overlay.
    GuiMapAccessor map = (GuiMapAccessor) (Object) this;
    // Each overlay call is guarded, since the map processor may be null.
    if (gui.getMapProcessor() != null) {
      PoliticalOverlay.render(
        gui,
        WorldMap.worldMapClientOnly
          .getMapScreenPoseStack()
          .last()
          .pose(),
        map.astrolabe$cameraX(),
        map.astrolabe$cameraZ(),
        map.astrolabe$scale(),
        gui.getMapProcessor().getMultiTextureRenderTypeRenderers()
      );
      ClaimOverlay.render(
        gui,
        WorldMap.worldMapClientOnly
          .getMapScreenPoseStack()
          .last()
          .pose(),
        map.astrolabe$cameraX(),
        map.astrolabe$cameraZ(),
        map.astrolabe$scale(),
        gui.getMapProcessor().getMultiTextureRenderTypeRenderers()
      );
      CoastlineOverlay.render(
        gui,
        WorldMap.worldMapClientOnly
          .getMapScreenPoseStack()
          .last()
          .pose(),
        map.astrolabe$cameraX(),
        map.astrolabe$cameraZ(),
        map.astrolabe$scale(),
        gui.getMapProcessor().getMultiTextureRenderTypeRenderers()
      );
    }
    // The chunk-grid hover highlight is on only when hooks exist and allow hovering at the mouse
    // position. The field is read directly because allowed() was already checked above.
    if (gui.getMapProcessor() != null) {
      ChunkGridOverlay.render(
        WorldMap.worldMapClientOnly
          .getMapScreenPoseStack()
          .last()
          .pose(),
        map.astrolabe$cameraX(),
        map.astrolabe$cameraZ(),
        map.astrolabe$scale(),
        gui.getMapProcessor().getMultiTextureRenderTypeRenderers(),
        map.astrolabe$mouseBlockX(),
        map.astrolabe$mouseBlockZ(),
        astrolabe$hooks != null &&
          astrolabe$hooks.chunkGridHoverAllowed(mouseX, mouseY)
      );
    }
  }

  /**
   * Injected at HEAD and not cancellable, so the hooks see the button first and Xaero still
   * handles the click.
   */
  @Inject(method = "mapClicked", at = @At("HEAD"))
  private void astrolabe$click(
    int button,
    int mouseX,
    int mouseY,
    CallbackInfo ci
  ) {
    MapHooks hooks = astrolabe$activeHooks();
    if (hooks != null) {
      hooks.onMapClicked(button);
    }
  }

  @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
  private void astrolabe$scroll(
    double mouseX,
    double mouseY,
    double horizontalAmount,
    double verticalAmount,
    CallbackInfoReturnable<Boolean> cir
  ) {
    MapHooks hooks = astrolabe$activeHooks();
    if (hooks != null && hooks.onScroll(mouseX, mouseY, verticalAmount)) {
      cir.setReturnValue(true);
    }
  }

  @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
  private void astrolabe$key(KeyEvent keyEvent, CallbackInfoReturnable<Boolean> cir) {
    MapHooks hooks = astrolabe$activeHooks();
    if (hooks != null && hooks.onKey(keyEvent)) {
      cir.setReturnValue(true);
    }
  }
}
