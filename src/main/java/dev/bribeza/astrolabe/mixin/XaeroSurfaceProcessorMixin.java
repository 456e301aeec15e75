/*
 * Connects Xaero's map processor to SurfaceCaptureHooks. Each render-process pass first notifies
 * onRender, and region existence checks can be widened by regions the hooks know about. Every
 * region returned by getLeafMapRegion is passed to prepare.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.surface.SurfaceCaptureHooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.MapProcessor;
import xaero.map.region.MapRegion;

@Mixin(value = MapProcessor.class, remap = false)
abstract class XaeroSurfaceProcessorMixin {
	@Inject(
		method = "onRenderProcess",
		at = @At("HEAD"))
	private void astrolabe$sharingState(Minecraft minecraft, CallbackInfo callback) {
		SurfaceCaptureHooks.onRender((MapProcessor) (Object) this);
	}

	/**
	 * Only turns a false answer into true, never the reverse, and hasRegion is asked only when
	 * Xaero found nothing.
	 */
	@Inject(
		method = "regionExists",
		at = @At("RETURN"),
		cancellable = true)
	private void astrolabe$sharedRegion(int caveLayer, int regionX, int regionZ,
		CallbackInfoReturnable<Boolean> callback) {
		if (!callback.getReturnValueZ() && SurfaceCaptureHooks.hasRegion(
			(MapProcessor) (Object) this, caveLayer, regionX, regionZ)) {
			callback.setReturnValue(true);
		}
	}

	/**
	 * Runs on return, so prepare receives exactly the region Xaero returned for these coordinates.
	 */
	@Inject(
		method = "getLeafMapRegion",
		at = @At("RETURN"))
	private void astrolabe$prepareRegion(int caveLayer, int regionX, int regionZ, boolean create,
		CallbackInfoReturnable<MapRegion> callback) {
		SurfaceCaptureHooks.prepare((MapProcessor) (Object) this, callback.getReturnValue());
	}
}
