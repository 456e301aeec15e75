package dev.bribeza.astrolabe.config;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Where the claim data lives: everything sits under the config directory's {@code astrolabe/}
 * folder, with one folder a server under {@code servers/}. TerritoryStore writes the fetched feed
 * to {@code serverDirectory(name)/claimatlas-cache.json} and the automatic-refresh preference to
 * {@code dataDirectory()/claimatlas.json}; the readers below name the same files.
 */
public final class StoragePaths {
    private StoragePaths() {}

    public static Path dataDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve("astrolabe");
    }

    /** The folder of one server; {@code safeName} is already reduced to filesystem-safe characters. */
    public static Path serverDirectory(String safeName) {
        return dataDirectory().resolve("servers").resolve(safeName);
    }

    public static Path preferencesFile() {
        return dataDirectory().resolve("claimatlas.json");
    }

    public static Path cachedFeed(String safeName) {
        return serverDirectory(safeName).resolve("claimatlas-cache.json");
    }
}
