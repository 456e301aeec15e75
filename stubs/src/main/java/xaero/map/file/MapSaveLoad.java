/* Stand-in for Xaero's World Map MapSaveLoad: the map thread's save/load work: reads regions from their texture caches or native region files, writes them back. */
package xaero.map.file;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

import xaero.map.MapProcessor;
import xaero.map.biome.BiomeGetter;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.region.LeveledRegion;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class MapSaveLoad {
	/** Region file (gzip): "XMRG", the version, the tile count, then each tile as MapTile.write puts it. */
	public static final int REGION_MAGIC = 0x584D5247, REGION_VERSION = 1;
	private final MapProcessor processor;
	private final ArrayDeque<MapRegion> toLoad = new ArrayDeque<>();
	/** Zoomed-out (branch) region caches waiting to load; this stand-in keeps leaf regions only, so none wait. */
	private final ArrayDeque<LeveledRegion<?>> toLoadBranchCache = new ArrayDeque<>();
	private final LinkedHashSet<MapRegion> toSave = new LinkedHashSet<>();
	private final LinkedHashSet<LeveledRegion<?>> toCache = new LinkedHashSet<>();
	private final BlockStateShortShapeCache shapeCache = new BlockStateShortShapeCache();
	private final BiomeGetter biomeGetter = new BiomeGetter();
	private final OldFormatSupport oldFormatSupport = new OldFormatSupport();
	private int saveCounter;

	public MapSaveLoad(MapProcessor processor) { this.processor = processor; }

	public synchronized int getSizeOfToLoad() { return toLoad.size(); }

	public synchronized int getSizeOfToLoadBranchCache() { return toLoadBranchCache.size(); }

	/** Queues the region to be read on the map thread (first, when prioritized). */
	public synchronized void requestLoad(MapRegion region, String reason, boolean prioritize) {
		if (toLoad.contains(region)) return;
		region.setReloadHasBeenRequested(true);
		if (prioritize) toLoad.addFirst(region);
		else toLoad.addLast(region);
	}

	public synchronized void requestSave(MapRegion region) { toSave.add(region); }

	/** Queues the region's textures to be written to its cache file. */
	public synchronized void requestCache(LeveledRegion<?> region) { toCache.add(region); }

	/**
	 * One pass of the map thread: reads the next queued region, then writes one waiting region file and one waiting
	 * cache. A region that keeps a cache is read from it when the cache is at least as new as the region file;
	 * otherwise, and for every other region, from the native region file.
	 */
	public void run() {
		MapRegion region;
		synchronized (this) {
			region = toLoad.pollFirst();
			if (region != null) region.setLoadState((byte) 1);
		}
		if (region != null) {
			boolean loaded = false;
			if (region.shouldCache()) {
				File cacheFile = region.getCacheFile();
				loaded = cacheFile != null && cacheFile.isFile() && cacheFile.lastModified() >= region.getRegionFile().lastModified()
						&& region.loadCacheTextures(processor, null, false, null, 0, null, null, LeveledRegion.CACHE_VERSION, oldFormatSupport);
			}
			if (!loaded) loadRegion(region, null, BuiltInRegistries.BLOCK, null, biomeGetter, false, saveCounter);
			region.setReloadHasBeenRequested(false);
		}
		MapRegion save;
		LeveledRegion<?> cache;
		synchronized (this) {
			save = poll(toSave);
			cache = poll(toCache);
		}
		if (save != null) saveRegion(save);
		if (cache != null && cache.saveCacheTextures(cache.getCacheFile(), false, LeveledRegion.CACHE_VERSION))
			cache.setRecacheHasBeenRequested(false, "cache written");
	}

	private static <T> T poll(LinkedHashSet<T> queue) {
		T first = queue.isEmpty() ? null : queue.iterator().next();
		if (first != null) queue.remove(first);
		return first;
	}

	/** Takes the region off the load queue; true when it was waiting there. */
	public synchronized boolean cancelLoad(MapRegion region) { return toLoad.remove(region); }

	/**
	 * Reads the native region file into the region's tile chunks (tiles in memory, load state 2). False, leaving an
	 * empty loaded region, when there is no file or it cannot be read.
	 */
	public boolean loadRegion(MapRegion region, HolderLookup<Block> blockLookup, Registry<Block> blocks, Registry<Fluid> fluids,
			BiomeGetter biomeGetter, boolean debug, int saveCounter) {
		File file = region.getRegionFile();
		List<int[]> slots = new ArrayList<>();
		List<MapTile> tiles = new ArrayList<>();
		boolean read = false;
		if (file.isFile()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
				if (in.readInt() != REGION_MAGIC || in.readInt() != REGION_VERSION) throw new IOException("Not a region file of this version: " + file);
				for (int count = in.readShort(); count > 0; count--) {
					int x = in.readByte(), z = in.readByte();
					slots.add(new int[] {x, z});
					tiles.add(MapTile.read(in, blocks, region.getRegionX() * 32 + x, region.getRegionZ() * 32 + z));
				}
				read = true;
			} catch (IOException unreadable) {
				System.err.println("[xaero] Could not read " + file + ": " + unreadable);
			}
		}
		synchronized (region) {
			synchronized (region.writerThreadPauseSync) {
				for (int i = 0; i < tiles.size(); i++) {
					int x = slots.get(i)[0], z = slots.get(i)[1];
					MapTileChunk chunk = region.getChunk(x >> 2, z >> 2);
					if (chunk == null || chunk.getLoadState() == 3) {
						chunk = new MapTileChunk(region, region.getRegionX() * 8 + (x >> 2), region.getRegionZ() * 8 + (z >> 2));
						region.setChunk(x >> 2, z >> 2, chunk);
					}
					chunk.setTile(x & 3, z & 3, tiles.get(i), shapeCache, processor);
					chunk.setLoadState((byte) 2);
					chunk.setHasHadTerrain();
					region.setHasHadTerrain();
				}
				for (int x = 0; x < 8; x++)
					for (int z = 0; z < 8; z++)
						if (region.getChunk(x, z) != null && region.getChunk(x, z).getLoadState() == 3) region.setChunk(x, z, null);
				if (region.getPixelResultBuffer() == null) region.restoreBufferUpdateObjects();
				region.setLoadState((byte) 2);
			}
		}
		processor.addToProcess(region);
		return read;
	}

	/** Writes the tiles a region holds in memory to its region file (through a temporary file of its own); a region with chunks read from its cache alone is left as it is. */
	public void saveRegion(MapRegion region) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (region) {
			if (region.getLoadState() != 2 || region.hasTexturesOnly()) return;
			region.setLoadState((byte) 3);
			try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
				List<MapTile> tiles = new ArrayList<>();
				for (int cx = 0; cx < 8; cx++)
					for (int cz = 0; cz < 8; cz++) {
						MapTileChunk chunk = region.getChunk(cx, cz);
						if (chunk == null || !chunk.includeInSave()) continue;
						for (int tx = 0; tx < 4; tx++)
							for (int tz = 0; tz < 4; tz++) {
								MapTile tile = chunk.getTile(tx, tz);
								if (tile != null && tile.isLoaded()) tiles.add(tile);
							}
					}
				out.writeInt(REGION_MAGIC);
				out.writeInt(REGION_VERSION);
				out.writeShort(tiles.size());
				for (MapTile tile : tiles) tile.write(out);
			} catch (IOException impossible) {
				throw new IllegalStateException(impossible);
			} finally {
				region.setLoadState((byte) 2);
			}
		}
		saveCounter++;
		File file = region.getRegionFile();
		try {
			file.getParentFile().mkdirs();
			// A temporary file of its own, so a save from another thread (leaving the world) never writes into it.
			File temporary = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			Files.write(temporary.toPath(), bytes.toByteArray());
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException failed) {
			System.err.println("[xaero] Could not save " + file + ": " + failed);
		}
	}

	/** Saves every waiting region and cache now (leaving the world, or the game closing). */
	public void saveAll() {
		List<MapRegion> saves;
		List<LeveledRegion<?>> caches;
		synchronized (this) {
			saves = new ArrayList<>(toSave);
			caches = new ArrayList<>(toCache);
			toSave.clear();
			toCache.clear();
		}
		for (MapRegion region : saves) saveRegion(region);
		for (LeveledRegion<?> cache : caches)
			if (cache.saveCacheTextures(cache.getCacheFile(), false, LeveledRegion.CACHE_VERSION)) cache.setRecacheHasBeenRequested(false, "cache written");
	}
}
