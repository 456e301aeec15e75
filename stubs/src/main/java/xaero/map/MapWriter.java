/* Stand-in for Xaero's World Map MapWriter: writes chunk tiles from the world's top blocks into the regions, on command and for chunks marked dirty. */
package xaero.map;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import xaero.map.file.MapSaveLoad;
import xaero.map.region.MapBlock;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class MapWriter {
	/** Chunks around the player that the writer keeps up to date. */
	public static final int WRITE_DISTANCE = 8;
	/** Dirty chunks written per client tick. */
	private static final int PER_TICK = 64;
	private final MapProcessor processor;
	private final Set<Long> dirty = new LinkedHashSet<>();

	public MapWriter(MapProcessor processor) { this.processor = processor; }

	/** Marks the chunks within the write distance of the player to be written again on the next ticks. */
	public void setDirtyInWriteDistance(Player player, Level level) {
		ChunkPos at = player.chunkPosition();
		synchronized (dirty) {
			for (int x = at.x() - WRITE_DISTANCE; x <= at.x() + WRITE_DISTANCE; x++)
				for (int z = at.z() - WRITE_DISTANCE; z <= at.z() + WRITE_DISTANCE; z++) dirty.add(ChunkPos.asLong(x, z));
		}
	}

	/** Writes some of the dirty chunks (client tick). */
	public void writeDirty(Level level) {
		if (level == null) return;
		for (int n = 0; n < PER_TICK; n++) {
			long next;
			synchronized (dirty) {
				if (dirty.isEmpty()) return;
				next = dirty.iterator().next();
				dirty.remove(next);
			}
			writeChunk(level, (int) next, (int) (next >> 32));
		}
	}

	/**
	 * Writes one chunk's tile (surface layer) from the level's top blocks into its tile chunk, reading the region's
	 * native file first when only its textures are in memory; the region is then saved and its cache rewritten.
	 */
	public boolean writeChunk(Level level, int chunkX, int chunkZ) {
		MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE, chunkX >> 5, chunkZ >> 5, true);
		if (region == null) return false;
		MapSaveLoad saveLoad = processor.getMapSaveLoad();
		if (saveLoad.cancelLoad(region) || region.getLoadState() == 0 || region.getLoadState() == 4 || region.hasTexturesOnly()) {
			saveLoad.loadRegion(region, null, BuiltInRegistries.BLOCK, null, null, false, 0);
			region.setReloadHasBeenRequested(false);
		}
		for (int wait = 0; region.getLoadState() == 1 || region.getLoadState() == 3; wait++) {
			if (wait == 500) return false;
			try {
				Thread.sleep(2L);
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		MapTile tile = new MapTile(level.dimension(), chunkX, chunkZ);
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int blockX = chunkX * 16 + x, blockZ = chunkZ * 16 + z, height = level.getTopY(blockX, blockZ);
				BlockState state = level.getTopBlock(blockX, blockZ);
				MapBlock block = new MapBlock();
				block.write(state, height, height, null, (byte) 0, false, state.is(Blocks.GRASS_BLOCK));
				block.setVerticalSlope((byte) Math.clamp(height - level.getTopY(blockX, blockZ - 1), -128, 127));
				block.setDiagonalSlope((byte) Math.clamp(height - level.getTopY(blockX - 1, blockZ - 1), -128, 127));
				block.setSlopeUnknown(false);
				tile.setBlock(x, z, block);
			}
		}
		tile.setWrittenCave(Integer.MAX_VALUE, 0);
		tile.setWrittenOnce(true);
		tile.setWorldInterpretationVersion(1);
		tile.setLoaded(true);
		synchronized (region) {
			synchronized (region.writerThreadPauseSync) {
				region.setBeingWritten(true);
				try {
					int localX = Math.floorMod(chunkX >> 2, 8), localZ = Math.floorMod(chunkZ >> 2, 8);
					MapTileChunk chunk = region.getChunk(localX, localZ);
					if (chunk == null) {
						chunk = new MapTileChunk(region, chunkX >> 2, chunkZ >> 2);
						region.setChunk(localX, localZ, chunk);
					}
					chunk.setTile(chunkX & 3, chunkZ & 3, tile, processor.getShapeCache(), processor);
					chunk.setLoadState((byte) 2);
				} finally {
					region.setBeingWritten(false);
				}
			}
		}
		region.setRecacheHasBeenRequested(true, "written");
		saveLoad.requestSave(region);
		processor.addToProcess(region);
		return true;
	}
}
