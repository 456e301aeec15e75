/*
 * Swaps in replacement tiles while Xaero's map builds a tile chunk's texture buffers, and blanks
 * pixels the adapter reports as unknown. The HEAD hook asks XaeroSurfaceAdapter for the tiles to
 * draw and stores them in astrolabe$renderTiles. If none are ready, it skips the build and queues
 * the chunk to be built again. The redirects then read that field for the tile reads, the buffer
 * preparation and each pixel write. The RETURN hook clears the field, so the substitute tiles
 * never outlive a single updateBuffers call.
 */
package dev.bribeza.astrolabe.mixin;

import dev.bribeza.astrolabe.map.surface.XaeroSurfaceAdapter;

import java.nio.ByteBuffer;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.MapProcessor;
import xaero.map.biome.BlockTintProvider;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;
import xaero.map.region.MapUpdateFastConfig;
import xaero.map.region.OverlayManager;
import xaero.map.region.texture.LeafRegionTexture;

@Mixin(value = MapTileChunk.class, remap = false)
abstract class XaeroSurfaceTileChunkMixin {

    @Shadow private MapTile[][] tiles;
    /**
     * Holds the tiles for the updateBuffers call in progress and is null outside it; the redirects
     * below depend on HEAD setting it first.
     */
    @Unique private MapTile[][] astrolabe$renderTiles;

    @Inject(method = "updateBuffers", at = @At("HEAD"), cancellable = true)
    private void astrolabe$compose(MapProcessor processor, BlockTintProvider tint,
            OverlayManager overlays, boolean writingMipmaps, BlockStateShortShapeCache cache,
            MapUpdateFastConfig updateConfig, CallbackInfo callback) {
        astrolabe$renderTiles =
                XaeroSurfaceAdapter.renderTiles((MapTileChunk) (Object) this, tiles);
        // A null result skips this build without losing it: the chunk stays flagged for a later
        // buffer update and the leaf texture is not uploaded with stale data.
        if (astrolabe$renderTiles == null) {
            MapTileChunk owner = (MapTileChunk) (Object) this;
            owner.setToUpdateBuffers(true);
            owner.getLeafTexture().setToUpload(false);
            callback.cancel();
        }
    }

    @Redirect(method = "updateBuffers", at = @At(value = "FIELD", target =
            "Lxaero/map/region/MapTileChunk;tiles:[[Lxaero/map/region/MapTile;",
            opcode = Opcodes.GETFIELD))
    private MapTile[][] astrolabe$displayTiles(MapTileChunk owner) {
        // Every read of the tiles field inside updateBuffers goes through here, so the method
        // draws from the substitute tiles instead of the chunk's own.
        return astrolabe$renderTiles == null ? tiles : astrolabe$renderTiles;
    }

    @Redirect(method = "updateBuffers", at = @At(value = "INVOKE", target =
            "Lxaero/map/region/texture/LeafRegionTexture;prepareBuffer()V"))
    private void astrolabe$preserveNativeProvenance(LeafRegionTexture texture) {
        // With no substitution, or when the adapter handed back the chunk's own array, the plain
        // call is enough; otherwise the adapter runs the preparation inside preserveNativeFlags.
        if (astrolabe$renderTiles == null || astrolabe$renderTiles == tiles) {
            texture.prepareBuffer();
            return;
        }
        XaeroSurfaceAdapter.preserveNativeFlags((MapTileChunk) (Object) this, texture::prepareBuffer);
    }

    @Redirect(method = "updateBuffers", at = @At(value = "INVOKE", target =
            "Lxaero/map/region/MapTileChunk;putColour(IIIIIILjava/nio/ByteBuffer;I)V"))
    private void astrolabe$unknownPixel(MapTileChunk owner, int x, int z, int r, int g, int b, int a,
            ByteBuffer buffer, int texRegionWidth) {
        // Pixel coordinates span 16 tiles of 16 pixels each way, so x=37 selects tile 2 (37>>4)
        // and pixel 5 within it (37&15).
        MapTile source = astrolabe$renderTiles == null ? null
                : astrolabe$renderTiles[x >> 4][z >> 4];
        if (XaeroSurfaceAdapter.unknown(source, x & 15, z & 15)) {
            // Zeroing all four channels, alpha included, makes the pixel fully transparent rather
            // than black.
            r = g = b = a = 0;
        }
        owner.putColour(x, z, r, g, b, a, buffer, texRegionWidth);
    }

    @Inject(method = "updateBuffers", at = @At("RETURN"))
    private void astrolabe$release(MapProcessor processor, BlockTintProvider tint,
            OverlayManager overlays, boolean writingMipmaps, BlockStateShortShapeCache cache,
            MapUpdateFastConfig updateConfig, CallbackInfo callback) {
        astrolabe$renderTiles = null;
    }
}
