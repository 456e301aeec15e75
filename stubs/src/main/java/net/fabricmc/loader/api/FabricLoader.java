/* Stand-in for Fabric Loader's FabricLoader: the mods the stand-in launcher reports loaded and the game directories. */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private final JsonObject modJson;

	private FabricLoader() {
		try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
			if (in == null) {
				throw new IllegalStateException("fabric.mod.json is not on the class path");
			}
			modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		add(modJson.get("id").getAsString(), modJson.get("version").getAsString());
		// These mods are always reported loaded with a fixed version, whereas Fabric Loader lists
		// only the mods it actually found.
		add("fabricloader", "0.0.0+stand-in");
		add("fabric-api", "0.0.0+stand-in");
		add("xaeroworldmap", "0.0.0+stand-in");
		add("xaerominimap", "0.0.0+stand-in");
	}

	private void add(String id, String version) {
		mods.put(id, new ModContainer(new ModMetadata(new Version(version))));
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** The mod's fabric.mod.json, as the launcher read it. */
	public JsonObject modJson() {
		return modJson;
	}

	public boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	/** config/ under the game directory, the working directory. */
	public Path getConfigDir() {
		return Path.of("config").toAbsolutePath();
	}
}
