/* Stand-in for Xaero's World Map MapProcessor: the map of one session: its world, regions, writer, save/load thread loop and per-frame region processing. */
package xaero.map;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import xaero.map.biome.BlockTintProvider;
import xaero.map.cache.BlockStateShortShapeCache;
import xaero.map.file.MapSaveLoad;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTileChunk;
import xaero.map.region.MapUpdateFastConfig;
import xaero.map.region.OverlayManager;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

public class MapProcessor {
	/** The map thread's pause between passes: shorter while regions wait to be read. */
	public static final long LOADING_DELAY = 40L, IDLE_DELAY = 100L;
	private final String currentWorldId;
	private final MapWorld mapWorld;
	private final MapSaveLoad mapSaveLoad = new MapSaveLoad(this);
	private final MapWriter mapWriter = new MapWriter(this);
	private final MultiTextureRenderTypeRendererProvider renderers = new MultiTextureRenderTypeRendererProvider();
	private final Set<MapRegion> toProcess = new LinkedHashSet<>();
	private final BlockTintProvider tint = new BlockTintProvider();
	private final OverlayManager overlays = new OverlayManager();
	private final BlockStateShortShapeCache shapeCache = new BlockStateShortShapeCache();
	private final MapUpdateFastConfig updateConfig = new MapUpdateFastConfig();

	/** A multiplayer world is named after the joined server address, its ':' made '_'. */
	public MapProcessor(Minecraft minecraft) {
		String address = minecraft.getCurrentServer() == null ? "unknown" : minecraft.getCurrentServer().ip;
		currentWorldId = "Multiplayer_" + address.replace(':', '_');
		mapWorld = new MapWorld(this, currentWorldId);
	}

	/** The map thread: save/load passes with a pause after each, until the runner is stopped. */
	public void run(MapRunner runner) {
		while (!runner.isStopped()) {
			try {
				mapSaveLoad.run();
				Thread.sleep(mapSaveLoad.getSizeOfToLoad() > 0 ? LOADING_DELAY : IDLE_DELAY);
			} catch (InterruptedException interrupted) {
				return;
			} catch (RuntimeException failure) {
				System.err.println("[xaero] Map thread pass failed: " + failure);
				failure.printStackTrace();
			}
		}
	}

	public String getCurrentWorldId() { return currentWorldId; }
	public MapWorld getMapWorld() { return mapWorld; }
	public MapSaveLoad getMapSaveLoad() { return mapSaveLoad; }
	public MapWriter getMapWriter() { return mapWriter; }
	public MultiTextureRenderTypeRendererProvider getMultiTextureRenderTypeRenderers() { return renderers; }
	public BlockStateShortShapeCache getShapeCache() { return shapeCache; }

	/** The region of the current dimension, made (and queued to load when it has files) if asked to create it; else null when absent. */
	public MapRegion getLeafMapRegion(int caveLayer, int regionX, int regionZ, boolean create) {
		MapDimension dimension = mapWorld.getCurrentDimension();
		return dimension == null ? null : dimension.getLeafRegion(caveLayer, regionX, regionZ, create);
	}

	/** Whether the current dimension has that region, in memory or in its files. */
	public boolean regionExists(int caveLayer, int regionX, int regionZ) {
		MapDimension dimension = mapWorld.getCurrentDimension();
		return dimension != null && dimension.hasRegion(caveLayer, regionX, regionZ);
	}

	public void addToProcess(MapRegion region) {
		synchronized (toProcess) {
			toProcess.add(region);
		}
	}

	public boolean isProcessed(MapRegion region) {
		synchronized (toProcess) {
			return toProcess.contains(region);
		}
	}

	/**
	 * The per-frame work on the client thread: keeps the regions around the player in memory, rebuilds the textures
	 * of changed tile chunks and uploads them, and queues changed regions' caches to be written.
	 */
	public void onRenderProcess(Minecraft minecraft) {
		if (minecraft.player != null) {
			int regionX = Math.floorDiv((int) Math.floor(minecraft.player.getX()), 512), regionZ = Math.floorDiv((int) Math.floor(minecraft.player.getZ()), 512);
			for (int x = regionX - 1; x <= regionX + 1; x++)
				for (int z = regionZ - 1; z <= regionZ + 1; z++)
					if (regionExists(Integer.MAX_VALUE, x, z)) getLeafMapRegion(Integer.MAX_VALUE, x, z, true);
		}
		List<MapRegion> batch;
		synchronized (toProcess) {
			batch = new ArrayList<>(toProcess);
			toProcess.clear();
		}
		for (MapRegion region : batch) {
			boolean busy;
			synchronized (region) {
				busy = region.getLoadState() == 1 || region.getLoadState() == 3;
				if (!busy) {
					for (int x = 0; x < 8; x++)
						for (int z = 0; z < 8; z++) {
							MapTileChunk chunk = region.getChunk(x, z);
							if (chunk == null) continue;
							if (chunk.isToUpdateBuffers() && chunk.getLoadState() == 2)
								chunk.updateBuffers(this, tint, overlays, false, shapeCache, updateConfig);
							if (chunk.getLeafTexture().isToUpload()) chunk.getLeafTexture().upload();
						}
					region.setRefreshing(false);
					if (region.getLoadState() == 4) region.releaseBufferUpdateObjects();
				}
			}
			if (busy) addToProcess(region);
			else {
				region.getDim().getHighlightHandler().cacheHash(region.getRegionX(), region.getRegionZ());
				if (region.shouldCache() && region.recacheHasBeenRequested()) mapSaveLoad.requestCache(region);
			}
		}
	}

	/** Ends the world map's part of a minimap frame; this stand-in's minimap hands its quads over as it draws them, so nothing is left to flush. */
	public void finalizeMinimapRender() {}
}
