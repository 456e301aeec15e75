package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.AstrolabeClient;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import xaero.map.WorldMapSession;
import xaero.map.highlight.DimensionHighlighterHandler;

/**
 * Invalidates Astrolabe's overlay and Xaero's cached claim highlight colours
 * so that changed claims are drawn again.
 */
public final class XaeroRefresh {
  private XaeroRefresh() {}

  /** Restyles claims, marks the whole overlay dirty and clears Xaero's cached highlight hashes. */
  public static void refresh() {
    ClaimPainter.restyle();
    ClaimOverlay.markAllDirty();
    var handler = handler();
    // With no Xaero highlight handler, only Astrolabe's own overlay is invalidated.
    if (handler != null) handler.clearCachedHashes();
  }

  /**
   * Marks the previous and new selection dirty and clears Xaero's cached
   * highlight hashes only for the regions they cover.
   */
  static void selectionChanged(int previous, int selected) {
    ClaimOverlay.markDirty(previous);
    ClaimOverlay.markDirty(selected);
    var handler = handler();
    if (handler == null) return;
    Snapshot snapshot = TerritoryStore.get();
    // The set merges both claims' regions so a region they share is cleared only once.
    LongOpenHashSet regions = new LongOpenHashSet(snapshot.regionsOf(previous));
    for (long region : snapshot.regionsOf(selected)) regions.add(region);
    LongIterator it = regions.iterator();
    while (it.hasNext()) {
      long region = it.nextLong();
      // A region key holds x in its low 32 bits and z in its high 32 bits, the reverse of
      // TerrainTile.key.
      handler.clearCachedHash((int)region, (int)(region >> 32));
    }
  }

  private static DimensionHighlighterHandler handler() {
    try {
      var session = WorldMapSession.getCurrentSession();
      var processor = session == null ? null : session.getMapProcessor();
      var world = processor == null ? null : processor.getMapWorld();
      var dimension = world == null ? null : world.getCurrentDimension();
      return dimension == null ? null : dimension.getHighlightHandler();
    } catch (RuntimeException unavailable) {
      AstrolabeClient.LOG.warn("Astrolabe could not invalidate Xaero claim colors",
                               unavailable);
      return null;
    }
  }
}
