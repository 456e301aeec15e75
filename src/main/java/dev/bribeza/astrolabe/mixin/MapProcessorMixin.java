/*
 * Shortens sleeps in Xaero's map processor loop while the world map screen is open and regions are
 * queued to load. Each Thread.sleep in run is redirected through the check below.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.WorldContext;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xaero.map.MapProcessor;
import xaero.map.file.MapSaveLoad;
import xaero.map.gui.GuiMap;

@Mixin(value = MapProcessor.class, remap = false)
abstract class MapProcessorMixin {
  @Redirect(
    method = "run(Lxaero/map/MapRunner;)V",
    at = @At(
      value = "INVOKE",
      target = "Ljava/lang/Thread;sleep(J)V"
    )
  )
  private void astrolabe$loadingDelay(long milliseconds) throws InterruptedException {
    // For example, a 100 ms sleep becomes 1 ms while a visible map is loading, and sleeps of 0 or
    // 1 ms pass through unchanged. The length test runs first, so the screen check is skipped for
    // those short sleeps.
    Thread.sleep(milliseconds > 1L && astrolabe$loadingVisibleMap() ? 1L : milliseconds);
  }

  @Unique
  private boolean astrolabe$loadingVisibleMap() {
    if (!WorldContext.allowed()) {
      return false;
    }

    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft == null || !(minecraft.gui.screen() instanceof GuiMap)) {
      return false;
    }

    MapProcessor processor = (MapProcessor) (Object) this;
    MapSaveLoad saveLoad = processor.getMapSaveLoad();
    return saveLoad != null &&
      (
        saveLoad.getSizeOfToLoad() > 0 ||
          saveLoad.getSizeOfToLoadBranchCache() > 0
      );
  }
}
