/*
 * Keeps Xaero's region cache from being requested or written for regions that SurfaceCaptureHooks
 * marks as quarantined. For those regions, the two cache-intent getters report false and the
 * setters drop requests to turn the intent on. saveCacheTextures also returns false for them
 * before its body runs. Other regions behave as before.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.surface.SurfaceCaptureHooks;

import java.io.File;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.region.LeveledRegion;

@Mixin(value = LeveledRegion.class, remap = false)
abstract class XaeroSurfaceCacheMixin {
	@Inject(
		method = { "shouldCache", "recacheHasBeenRequested" },
		at = @At("RETURN"),
		cancellable = true)
	private void astrolabe$noSharedCacheIntent(CallbackInfoReturnable<Boolean> callback) {
		if (SurfaceCaptureHooks.cacheQuarantined((LeveledRegion<?>) (Object) this)) {
			callback.setReturnValue(false);
		}
	}

	/**
	 * Only a true request is cancelled, so clearing the flag with false still reaches Xaero's
	 * setter.
	 */
	@Inject(
		method = { "setShouldCache", "setRecacheHasBeenRequested" },
		at = @At("HEAD"),
		cancellable = true)
	private void astrolabe$preventSharedCacheIntent(boolean requested, String reason, CallbackInfo callback) {
		if (requested && SurfaceCaptureHooks.cacheQuarantined((LeveledRegion<?>) (Object) this)) {
			callback.cancel();
		}
	}

	@Inject(
		method = "saveCacheTextures",
		at = @At("HEAD"),
		cancellable = true)
	private void astrolabe$separateSharedCache(
		File file,
		boolean simplifiedToNewerFormats,
		int cacheVersionID,
		CallbackInfoReturnable<Boolean> callback) {
		// Returning at HEAD means the save method's body never runs for a quarantined region.
		if (SurfaceCaptureHooks.cacheQuarantined((LeveledRegion<?>) (Object) this)) {
			callback.setReturnValue(false);
		}
	}
}
