/*
 * Steers Xaero's save/load thread so that regions SurfaceCaptureHooks says need their native
 * source are read from region data instead of the texture cache. Cache requests for quarantined
 * regions are dropped, and each loadRegion call is bracketed by nativeLoading and nativeLoaded.
 * Three calls inside run are redirected so those regions look uncached. Tiles placed during
 * loadRegion are also handed to the legacy hook.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.surface.SurfaceCaptureHooks;

import java.io.File;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.MapProcessor;
import xaero.map.biome.BiomeGetter;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.file.MapSaveLoad;
import xaero.map.file.OldFormatSupport;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

@Mixin(value = MapSaveLoad.class, remap = false)
abstract class XaeroSurfaceLoadMixin {
	/**
	 * Cancelling at HEAD drops the request for a quarantined region before Xaero acts on it.
	 */
	@Inject(
		method = "requestCache",
		at = @At("HEAD"),
		cancellable = true)
	private void astrolabe$skipSharedCacheQueue(LeveledRegion<?> region, CallbackInfo callback) {
		if (SurfaceCaptureHooks.cacheQuarantined(region)) callback.cancel();
	}

	/**
	 * Marks the start of a native load; the RETURN injection below reports whether loadRegion
	 * succeeded. RETURN injections fire only on normal returns, so an exception skips
	 * nativeLoaded.
	 */
	@Inject(
		method = "loadRegion",
		at = @At("HEAD"))
	private void astrolabe$sourceLoading(MapRegion region, HolderLookup<Block> blockLookup,
		Registry<Block> blocks, Registry<Fluid> fluids, BiomeGetter biomeGetter, boolean debug,
		int saveCounter, CallbackInfoReturnable<Boolean> callback) {
		SurfaceCaptureHooks.nativeLoading(region);
	}

	@Inject(
		method = "loadRegion",
		at = @At("RETURN"))
	private void astrolabe$sourceLoaded(MapRegion region, HolderLookup<Block> blockLookup,
		Registry<Block> blocks, Registry<Fluid> fluids, BiomeGetter biomeGetter, boolean debug,
		int saveCounter, CallbackInfoReturnable<Boolean> callback) {
		SurfaceCaptureHooks.nativeLoaded(region, callback.getReturnValueZ());
	}

	/**
	 * For a region that needs its native source, this makes shouldCache read true, so run treats
	 * the region as one to cache. For other regions the real value is kept.
	 */
	@Redirect(
		method = "run",
		at = @At(
			value = "INVOKE",
			target = "Lxaero/map/region/MapRegion;shouldCache()Z"))
	private boolean astrolabe$requireSourceRead(MapRegion region) {
		return SurfaceCaptureHooks.needsNativeSource(region) || region.shouldCache();
	}

	/**
	 * Returning null for the cache file, together with the loadCacheTextures redirect below, makes
	 * run see no usable cache for such a region.
	 */
	@Redirect(
		method = "run",
		at = @At(
			value = "INVOKE",
			target = "Lxaero/map/region/MapRegion;getCacheFile()Ljava/io/File;"))
	private File astrolabe$sourceReadHasNoRgbCache(MapRegion region) {
		return SurfaceCaptureHooks.needsNativeSource(region) ? null : region.getCacheFile();
	}

	/**
	 * Short-circuits: for a native-source region the cache is never read and the call reports
	 * failure, while other regions load their cache as normal.
	 */
	@Redirect(
		method = "run",
		at = @At(
			value = "INVOKE",
			target = "Lxaero/map/region/MapRegion;loadCacheTextures(Lxaero/map/MapProcessor;Lnet/minecraft/core/Registry;Z[[ZI[Z[ZILxaero/map/file/OldFormatSupport;)Z"))
	private boolean astrolabe$nativeSource(MapRegion region, MapProcessor processor, Registry<Biome> biomeRegistry,
		boolean instant, boolean[][] needsCoreTextures, int requestedMask, boolean[] needsVertical,
		boolean[] loadedVertical, int fileVersion, OldFormatSupport oldFormatSupport) {
		return !SurfaceCaptureHooks.needsNativeSource(region) && region.loadCacheTextures(
			processor, biomeRegistry, instant, needsCoreTextures, requestedMask, needsVertical,
			loadedVertical, fileVersion, oldFormatSupport);
	}

	/**
	 * Calls Xaero's setTile first, so the tile is in place and the setTile injection in
	 * MapTileChunkMixin has run before the legacy hook sees the chunk and tile.
	 */
	@Redirect(
		method = "loadRegion",
		at = @At(
			value = "INVOKE",
			target = "Lxaero/map/region/MapTileChunk;setTile(IILxaero/map/region/MapTile;Lxaero/map/cache/BlockStateShortShapeCache;Lxaero/map/MapProcessor;)V"))
	private void astrolabe$legacyTile(MapTileChunk chunk, int localX, int localZ, MapTile tile,
		BlockStateShortShapeCache shapeCache, MapProcessor processor) {
		chunk.setTile(localX, localZ, tile, shapeCache, processor);
		SurfaceCaptureHooks.legacy(chunk, tile);
	}
}
