/* Stand-in for Xaero's World Map DimensionHighlighterHandler: remembers which regions were drawn with the current chunk highlights; clearing that makes them redraw. */
package xaero.map.highlight;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import xaero.map.region.MapRegion;
import xaero.map.world.MapDimension;

public class DimensionHighlighterHandler {
	private final MapDimension dimension;
	private final Set<Long> cachedHashes = ConcurrentHashMap.newKeySet();

	public DimensionHighlighterHandler(MapDimension dimension) { this.dimension = dimension; }

	/** Notes that a region's textures were built with the highlights as they are now. */
	public void cacheHash(int regionX, int regionZ) { cachedHashes.add(key(regionX, regionZ)); }

	public void clearCachedHashes() {
		cachedHashes.clear();
		for (MapRegion region : dimension.getRegions()) redraw(region);
	}

	public void clearCachedHash(int regionX, int regionZ) {
		if (!cachedHashes.remove(key(regionX, regionZ))) return;
		MapRegion region = dimension.getLeafRegion(Integer.MAX_VALUE, regionX, regionZ, false);
		if (region != null) redraw(region);
	}

	private void redraw(MapRegion region) {
		if (region.getLoadState() == 2) region.requestRefresh(dimension.getMapWorld().getMapProcessor(), false);
	}

	private static long key(int x, int z) { return (long) x & 0xFFFFFFFFL | (long) z << 32; }
}
