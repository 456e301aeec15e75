/* Stand-in for Xaero's World Map MapDimension: one dimension's map: its regions, current multiworld, claim highlight handler and folder. */
package xaero.map.world;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.region.MapRegion;

/**
 * Keeps one dimension's regions in a concurrent map keyed by cave layer and coordinates. It makes
 * regions on demand, queuing a load when a region or cache file exists under the dimension folder,
 * else restoring buffers and setting load state 2.
 */
public class MapDimension {
	/** This stand-in keeps one multiworld per dimension. */
	public static final String MULTIWORLD = "default";
	private final MapWorld mapWorld;
	private final ResourceKey<Level> dimId;
	private final DimensionHighlighterHandler highlightHandler = new DimensionHighlighterHandler(this);
	private final Map<RegionKey, MapRegion> regions = new ConcurrentHashMap<>();

	private record RegionKey(int caveLayer, int x, int z) {}

	public MapDimension(MapWorld mapWorld, ResourceKey<Level> dimId) {
		this.mapWorld = mapWorld;
		this.dimId = dimId;
	}

	public MapWorld getMapWorld() { return mapWorld; }
	public ResourceKey<Level> getDimId() { return dimId; }
	public String getCurrentMultiworld() { return MULTIWORLD; }
	public DimensionHighlighterHandler getHighlightHandler() { return highlightHandler; }
	public Collection<MapRegion> getRegions() { return regions.values(); }

	/** <world folder>/<namespace>_<path of the dimension>/<multiworld>, with caves/<layer> below it for a cave layer. */
	public File getFolder(int caveLayer) {
		File folder = new File(new File(mapWorld.getFolder(), dimId.identifier().getNamespace() + "_" + dimId.identifier().getPath()), MULTIWORLD);
		return caveLayer == Integer.MAX_VALUE ? folder : new File(new File(folder, "caves"), Integer.toString(caveLayer));
	}

	public boolean hasRegion(int caveLayer, int x, int z) {
		if (regions.containsKey(new RegionKey(caveLayer, x, z))) return true;
		File folder = getFolder(caveLayer);
		return new File(folder, x + "_" + z + ".region").isFile() || new File(new File(folder, "cache"), x + "_" + z + ".cache").isFile();
	}

	/** The region, if in memory; with create, a new one is made and queued to load from its files, or is empty and loaded when it has none. */
	public MapRegion getLeafRegion(int caveLayer, int x, int z, boolean create) {
		RegionKey key = new RegionKey(caveLayer, x, z);
		if (!create) return regions.get(key);
		return regions.computeIfAbsent(key, made -> {
			MapRegion region = new MapRegion(mapWorld.getMapProcessor().getCurrentWorldId(), this, MULTIWORLD, caveLayer, x, z);
			if (region.getRegionFile().isFile() || region.getCacheFile().isFile()) mapWorld.getMapProcessor().getMapSaveLoad().requestLoad(region, "new", false);
			else {
				region.restoreBufferUpdateObjects();
				region.setLoadState((byte) 2);
			}
			return region;
		});
	}
}
