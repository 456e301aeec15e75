/* Stand-in for Xaero's World Map MapWorld: one world's map (named by its world id), with a map per dimension visited, kept under the game directory. */
package xaero.map.world;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xaero.map.MapProcessor;

/**
 * Makes a dimension map lazily for the client's current level and keeps it for the session,
 * sharing this world's processor and folder with it.
 */
public class MapWorld {
	private final MapProcessor mapProcessor;
	/** xaero/world-map/<world id> under the game directory (the working directory). */
	private final File folder;
	private final Map<ResourceKey<Level>, MapDimension> dimensions = new ConcurrentHashMap<>();

	public MapWorld(MapProcessor mapProcessor, String worldId) {
		this.mapProcessor = mapProcessor;
		this.folder = new File(new File("xaero", "world-map"), worldId);
	}

	public MapProcessor getMapProcessor() { return mapProcessor; }

	public File getFolder() { return folder; }

	/** The map of the dimension the client is in (made on first visit); null without a level. */
	public MapDimension getCurrentDimension() {
		Minecraft minecraft = Minecraft.getInstance();
		var level = minecraft == null ? null : minecraft.level;
		return level == null ? null : dimensions.computeIfAbsent(level.dimension(), key -> new MapDimension(this, key));
	}

	/** The map of a dimension already visited in this session, else null. */
	public MapDimension getDimension(ResourceKey<Level> dimId) { return dimensions.get(dimId); }
}
