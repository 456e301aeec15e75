/*
 * Lets Xaero's chunk highlighter colour chunks that hold claims, handing every test and colour to
 * ClaimPainter. Every hook reports nothing while the world-map setting is off or ClaimPainter is
 * inactive for the dimension.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.config.MapSettings;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.common.minimap.highlight.ChunkHighlighter;
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

/** Colours claimed chunks through Xaero's chunk highlighter. */
public final class MinimapClaims extends ChunkHighlighter {
    public MinimapClaims() {
        super(true);
    }

    private boolean enabled(ResourceKey<Level> dimension) {
        return MapSettings.get().worldMap && ClaimPainter.active(dimension);
    }

    @Override public boolean isCoveringOutsideDiscovered() { return true; }

    @Override public boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ) {
        return enabled(dimension) && ClaimPainter.regionHasClaims(regionX, regionZ);
    }

    @Override public boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        return enabled(dimension) && ClaimPainter.chunkHasClaim(chunkX, chunkZ);
    }

    @Override protected int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        if (!enabled(dimension)) return null;
        // ClaimPainter writes into the inherited resultStore array, which is returned only when
        // paint succeeds. The last flag is true while political flags are hidden.
        return ClaimPainter.paint(chunkX, chunkZ, resultStore, !ClaimOverlay.politicalFlagsVisible())
                ? resultStore : null;
    }

    @Override
    public void addChunkHighlightTooltips(InfoDisplayCompiler tooltip, ResourceKey<Level> dimension,
            int chunkX, int chunkZ, int meta) {}
}
