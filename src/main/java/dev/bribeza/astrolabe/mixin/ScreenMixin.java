/*
 * When any screen is removed, checks whether it is Xaero's world map and, if so, drops pending
 * settings through MapHooks.cancelSettings. Screen is a vanilla class, so this mixin keeps name
 * remapping on.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.gui.MapHooks;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

@Mixin(Screen.class)
abstract class ScreenMixin {
  @Inject(method = "removed", at = @At("HEAD"))
  private void astrolabe$discardSettings(CallbackInfo ci) {
    if (((Object) this) instanceof GuiMap) {
      MapHooks.cancelSettings();
    }
  }
}
