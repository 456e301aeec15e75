package dev.bribeza.astrolabe.data;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The claim updates preferences, saved as {@code {"enabled": true}}; {@code enabled} is the
 * automatic refresh. A missing file gives the defaults.
 */
final class AtlasPreferences {
    private static final Gson JSON = new Gson();

    boolean enabled = true;

    static AtlasPreferences load(Path path) throws IOException {
        if (!Files.exists(path)) return new AtlasPreferences();
        AtlasPreferences loaded = JSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), AtlasPreferences.class);
        return loaded == null ? new AtlasPreferences() : loaded;
    }

    void save(Path path) throws IOException {
        ClaimCache.write(path, JSON.toJson(this).getBytes(StandardCharsets.UTF_8));
    }
}
