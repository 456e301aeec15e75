/* Stand-in for Xaero's World Map MapTileChunk: 4x4 chunk tiles of a region, drawn as one 64x64 texture. */
package xaero.map.region;

import java.nio.ByteBuffer;

import xaero.map.MapProcessor;
import xaero.map.biome.BlockTintProvider;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.texture.LeafRegionTexture;

public class MapTileChunk {
	private final MapRegion inRegion;
	/** Tile chunk coordinates: a chunk coordinate divided by 4. */
	private final int x, z;
	private MapTile[][] tiles = new MapTile[4][4];
	private final LeafRegionTexture leafTexture = new LeafRegionTexture(this);
	/** 0 new, 1 loading, 2 tiles in memory, 3 texture only (read from the cache; the tiles stay on disk). */
	private volatile byte loadState;
	private volatile boolean hasHadTerrain, includeInSave, toUpdateBuffers;

	public MapTileChunk(MapRegion inRegion, int x, int z) {
		this.inRegion = inRegion;
		this.x = x;
		this.z = z;
	}

	/** Puts a written or loaded tile into its slot (a null tile clears it); the texture is rebuilt on the next render pass. */
	public void setTile(int x, int z, MapTile tile, BlockStateShortShapeCache shapeCache, MapProcessor processor) {
		tiles[x][z] = tile;
		if (tile != null) includeInSave = true;
		toUpdateBuffers = true;
	}

	public MapTile getTile(int x, int z) { return tiles[x][z]; }

	/** Composes the 64x64 pixels from the tiles into the region's result buffer and hands them to the leaf texture. */
	public void updateBuffers(MapProcessor processor, BlockTintProvider tint, OverlayManager overlays, boolean writingMipmaps,
			BlockStateShortShapeCache cache, MapUpdateFastConfig updateConfig) {
		toUpdateBuffers = false;
		if (inRegion.getPixelResultBuffer() == null) inRegion.restoreBufferUpdateObjects();
		ByteBuffer buffer = inRegion.getPixelResultBuffer();
		for (int px = 0; px < LeafRegionTexture.SIZE; px++) {
			for (int pz = 0; pz < LeafRegionTexture.SIZE; pz++) {
				MapTile tile = this.tiles[px >> 4][pz >> 4];
				MapBlock block = tile == null || !tile.isLoaded() ? null : tile.getBlock(px & 15, pz & 15);
				if (block == null || block.getState() == null) {
					putColour(px, pz, 0, 0, 0, 0, buffer, LeafRegionTexture.SIZE);
					continue;
				}
				int argb = tint.getColour(block.getState(), block.getBiome());
				if (updateConfig.terrainSlopes) argb = tint.shade(argb, block.getVerticalSlope(), block.getDiagonalSlope());
				if (block.getOverlays() != null)
					for (Overlay overlay : block.getOverlays()) argb = overlays.blend(argb, tint.getColour(overlay.getState(), block.getBiome()), overlay.getOpacity());
				putColour(px, pz, argb >> 16 & 255, argb >> 8 & 255, argb & 255, 255, buffer, LeafRegionTexture.SIZE);
				leafTexture.putHeight(px, pz, block.getHeight());
				leafTexture.putTopHeight(px, pz, block.getTopHeight());
				leafTexture.setBiome(px, pz, block.getBiome());
			}
		}
		leafTexture.prepareBuffer();
		leafTexture.setToUpload(true);
	}

	/** Writes one RGBA pixel at (x, z) of a buffer that is texRegionWidth pixels wide. */
	public void putColour(int x, int z, int r, int g, int b, int a, ByteBuffer buffer, int texRegionWidth) {
		int at = (z * texRegionWidth + x) * 4;
		buffer.put(at, (byte) r).put(at + 1, (byte) g).put(at + 2, (byte) b).put(at + 3, (byte) a);
	}

	public int getX() { return x; }
	public int getZ() { return z; }
	public MapRegion getInRegion() { return inRegion; }
	public LeafRegionTexture getLeafTexture() { return leafTexture; }
	public boolean isToUpdateBuffers() { return toUpdateBuffers; }
	public void setToUpdateBuffers(boolean toUpdateBuffers) { this.toUpdateBuffers = toUpdateBuffers; }
	public boolean hasHadTerrain() { return hasHadTerrain; }
	public void setHasHadTerrain() { hasHadTerrain = true; }
	public void unsetHasHadTerrain() { hasHadTerrain = false; }
	/** Whether the chunk holds tiles of its own that go into the region file. */
	public boolean includeInSave() { return includeInSave; }
	public byte getLoadState() { return loadState; }
	public void setLoadState(byte loadState) { this.loadState = loadState; }
}
