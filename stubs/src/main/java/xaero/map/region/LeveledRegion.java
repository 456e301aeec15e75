/* Stand-in for Xaero's World Map LeveledRegion: a map region with its texture cache file and the flags that say whether that cache is kept and rewritten. */
package xaero.map.region;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import xaero.map.region.texture.LeafRegionTexture;

/** T is the kind of texture the region is drawn with. */
public abstract class LeveledRegion<T extends LeafRegionTexture> {
	/** Cache file: "XMAC", the version, then per tile chunk slot (x, then z) a present flag and its texture record. */
	public static final int CACHE_MAGIC = 0x584D4143, CACHE_VERSION = 1;
	/** Whether the region's textures are kept in its cache file: read from it on load, written to it after changes. */
	private volatile boolean shouldCache = true;
	/** Whether the cache file is to be written again because the textures changed. */
	private volatile boolean recacheHasBeenRequested;

	public boolean shouldCache() { return shouldCache; }

	public void setShouldCache(boolean shouldCache, String reason) { this.shouldCache = shouldCache; }

	public boolean recacheHasBeenRequested() { return recacheHasBeenRequested; }

	public void setRecacheHasBeenRequested(boolean requested, String reason) { this.recacheHasBeenRequested = requested; }

	/** The region one zoom level out; this stand-in keeps leaf regions only, which have none. */
	public LeveledRegion<?> getParent() { return null; }

	public abstract File getCacheFile();

	protected abstract T getTexture(int x, int z);

	/** Writes the textures to the cache file (through a temporary file of its own, as saves may overlap); false when nothing was written. */
	public boolean saveCacheTextures(File file, boolean simplifiedToNewerFormats, int cacheVersionID) {
		File temporary = null;
		try {
			file.getParentFile().mkdirs();
			temporary = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(temporary))))) {
				out.writeInt(CACHE_MAGIC);
				out.writeInt(cacheVersionID);
				for (int x = 0; x < 8; x++) {
					for (int z = 0; z < 8; z++) {
						T texture = getTexture(x, z);
						boolean present = texture != null && texture.hasPixels();
						out.writeBoolean(present);
						if (present) texture.writeCache(out);
					}
				}
			}
			Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException failed) {
			if (temporary != null) temporary.delete();
			return false;
		}
	}
}
