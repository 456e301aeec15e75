/*
 * Hooks the map writer so that each tile written into a tile chunk is also handed to
 * SurfaceCaptureHooks. Only the setTile call inside writeChunk is redirected, and the original
 * call still runs.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.surface.SurfaceCaptureHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xaero.map.MapProcessor;
import xaero.map.MapWriter;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

@Mixin(value = MapWriter.class, remap = false)
abstract class XaeroSurfaceWriterMixin {

    @Redirect(method = "writeChunk", at = @At(value = "INVOKE", target =
            "Lxaero/map/region/MapTileChunk;setTile(IILxaero/map/region/MapTile;Lxaero/map/cache/BlockStateShortShapeCache;Lxaero/map/MapProcessor;)V"))
    private void astrolabe$liveTile(MapTileChunk chunk, int localX, int localZ, MapTile tile,
            BlockStateShortShapeCache cache, MapProcessor processor) {
        chunk.setTile(localX, localZ, tile, cache, processor);
        // Runs after setTile, so the capture sees the chunk with the new tile already in place.
        SurfaceCaptureHooks.capture(chunk, tile);
    }
}
