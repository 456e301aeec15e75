/*
 * After Xaero stores a tile in a tile chunk, this passes the chunk, the tile's position within it
 * and the tile itself to TerrainCorrections.capture.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.TerrainCorrections;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.MapProcessor;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

@Mixin(value = MapTileChunk.class, remap = false)
abstract class MapTileChunkMixin {
  @Inject(method = "setTile", at = @At("TAIL"))
  private void astrolabe$terrain(
    int tileX,
    int tileZ,
    MapTile tile,
    BlockStateShortShapeCache shapeCache,
    MapProcessor processor,
    CallbackInfo ci
  ) {
    // Calls that set a null tile are ignored, so capture only receives real tiles.
    if (tile != null) {
      TerrainCorrections.capture((MapTileChunk) (Object) this, tileX, tileZ, tile);
    }
  }
}
