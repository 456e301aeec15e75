/* Stand-in for Xaero's Minimap chunk highlighter base: the members a highlighter overrides; the stand-in minimap registers none. */
package xaero.common.minimap.highlight;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler;

public abstract class ChunkHighlighter {
	/** The fill colour followed by the four edge colours of one chunk. */
	protected final int[] resultStore = new int[5];

	protected ChunkHighlighter(boolean flag) {
	}

	public abstract boolean isCoveringOutsideDiscovered();

	public abstract boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ);

	public abstract boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ);

	protected abstract int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ);

	public abstract void addChunkHighlightTooltips(InfoDisplayCompiler tooltip, ResourceKey<Level> dimension,
			int chunkX, int chunkZ, int meta);
}
