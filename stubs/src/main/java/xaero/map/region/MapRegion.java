/* Stand-in for Xaero's World Map MapRegion: 32x32 chunks (8x8 tile chunks) of one dimension, cave layer, world and multiworld, with its load state and files. */
package xaero.map.region;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;

import xaero.map.MapProcessor;
import xaero.map.file.OldFormatSupport;
import xaero.map.region.texture.LeafRegionTexture;
import xaero.map.world.MapDimension;

public class MapRegion extends LeveledRegion<LeafRegionTexture> {
	/** Held (inside the region's own monitor) by whoever edits the chunks while the writer may be at work. */
	public final Object writerThreadPauseSync = new Object();
	private final String worldId, mwId;
	private final MapDimension dim;
	private final int caveLayer, regionX, regionZ;
	private final MapTileChunk[][] chunks = new MapTileChunk[8][8];
	private final int[] leafTextureVersions = new int[64];
	/** 0 new, 1 loading, 2 tiles in memory, 3 being saved, 4 textures only (read from the cache; the tiles stay on disk). */
	private volatile byte loadState;
	private volatile boolean hasHadTerrain, beingWritten, refreshing, reloadHasBeenRequested;
	/** Set while the writer must leave the region alone; this stand-in's writer runs on the client thread and is never paused. */
	private volatile boolean writingPaused;
	/** Where a buffer update composes a tile chunk's pixels; released while the region holds textures only. */
	private ByteBuffer pixelResultBuffer;

	public MapRegion(String worldId, MapDimension dim, String mwId, int caveLayer, int regionX, int regionZ) {
		this.worldId = worldId;
		this.dim = dim;
		this.mwId = mwId;
		this.caveLayer = caveLayer;
		this.regionX = regionX;
		this.regionZ = regionZ;
	}

	public String getWorldId() { return worldId; }
	public String getMwId() { return mwId; }
	public MapDimension getDim() { return dim; }
	public int getCaveLayer() { return caveLayer; }
	public int getRegionX() { return regionX; }
	public int getRegionZ() { return regionZ; }
	public MapTileChunk getChunk(int x, int z) { return chunks[x][z]; }
	public void setChunk(int x, int z, MapTileChunk chunk) { chunks[x][z] = chunk; }
	public byte getLoadState() { return loadState; }
	public void setLoadState(byte loadState) { this.loadState = loadState; }
	public boolean isLoaded() { return loadState == 2 || loadState == 4; }
	public boolean hasHadTerrain() { return hasHadTerrain; }
	public void setHasHadTerrain() { hasHadTerrain = true; }
	public void unsetHasHadTerrain() { hasHadTerrain = false; }
	public boolean isWritingPaused() { return writingPaused; }
	public boolean isBeingWritten() { return beingWritten; }
	public void setBeingWritten(boolean beingWritten) { this.beingWritten = beingWritten; }
	public boolean reloadHasBeenRequested() { return reloadHasBeenRequested; }
	public void setReloadHasBeenRequested(boolean requested) { reloadHasBeenRequested = requested; }
	public boolean isRefreshing() { return refreshing; }
	public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }
	public void updateLeafTextureVersion(int x, int z, int version) { leafTextureVersions[x * 8 + z] = version; }
	/** Whether some tile chunk has only its texture (from the cache) and not its tiles in memory. */
	public boolean hasTexturesOnly() {
		for (MapTileChunk[] row : chunks)
			for (MapTileChunk chunk : row)
				if (chunk != null && chunk.getLoadState() == 3) return true;
		return false;
	}

	public ByteBuffer getPixelResultBuffer() { return pixelResultBuffer; }
	public void restoreBufferUpdateObjects() { pixelResultBuffer = ByteBuffer.allocate(LeafRegionTexture.SIZE * LeafRegionTexture.SIZE * 4); }
	public void releaseBufferUpdateObjects() { pixelResultBuffer = null; }

	/** Rebuilds every chunk's texture from the tiles in memory on the next render pass. */
	public void requestRefresh(MapProcessor processor, boolean prioritize) {
		refreshing = true;
		for (MapTileChunk[] row : chunks)
			for (MapTileChunk chunk : row)
				if (chunk != null && chunk.getLoadState() == 2) chunk.setToUpdateBuffers(true);
		processor.addToProcess(this);
	}

	/** The native region file: every tile that the map writer wrote, pixel by pixel. */
	public File getRegionFile() { return new File(dim.getFolder(caveLayer), regionX + "_" + regionZ + ".region"); }

	@Override
	public File getCacheFile() { return new File(new File(dim.getFolder(caveLayer), "cache"), regionX + "_" + regionZ + ".cache"); }

	@Override
	protected LeafRegionTexture getTexture(int x, int z) {
		MapTileChunk chunk = chunks[x][z];
		return chunk == null ? null : chunk.getLeafTexture();
	}

	/**
	 * Reads the textures from the cache file alone: the chunks get their pixels but no tiles (load state 3) and the
	 * region holds textures only (4). False when the file is missing, of another version or unreadable.
	 */
	public boolean loadCacheTextures(MapProcessor processor, Registry<Biome> biomeRegistry, boolean instant, boolean[][] needsCoreTextures,
			int requestedMask, boolean[] needsVertical, boolean[] loadedVertical, int fileVersion, OldFormatSupport oldFormatSupport) {
		File file = getCacheFile();
		if (!file.isFile()) return false;
		MapTileChunk[][] read = new MapTileChunk[8][8];
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
			if (in.readInt() != CACHE_MAGIC || in.readInt() != fileVersion) return false;
			for (int x = 0; x < 8; x++) {
				for (int z = 0; z < 8; z++) {
					if (!in.readBoolean()) continue;
					MapTileChunk chunk = new MapTileChunk(this, regionX * 8 + x, regionZ * 8 + z);
					chunk.getLeafTexture().readCache(in);
					chunk.setLoadState((byte) 3);
					chunk.setHasHadTerrain();
					read[x][z] = chunk;
				}
			}
		} catch (IOException unreadable) {
			return false;
		}
		synchronized (this) {
			for (int x = 0; x < 8; x++)
				for (int z = 0; z < 8; z++) {
					if (read[x][z] != null) hasHadTerrain = true;
					chunks[x][z] = read[x][z];
				}
			pixelResultBuffer = null;
			loadState = 4;
		}
		processor.addToProcess(this);
		return true;
	}
}
