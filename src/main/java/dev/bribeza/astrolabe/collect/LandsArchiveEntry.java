/*
 * Immutable archive entry: its path is made absolute and normalized, and the wrapper and capture
 * JSON objects are deep-copied both when built and on each accessor call, so the stored trees
 * never change.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;

record LandsArchiveEntry(Path sourcePath,
                                String archiveEntryId,
                                String captureId,
                                Instant capturedAt,
                                String modVersion,
                                String minecraftVersion,
                                JsonObject wrapper,
                                JsonObject capture) {
    LandsArchiveEntry {
        // A null path, wrapper or capture throws NullPointerException here, because each is
        // dereferenced.
        sourcePath = sourcePath.toAbsolutePath().normalize();
        wrapper = wrapper.deepCopy();
        capture = capture.deepCopy();
    }

    @Override
    public JsonObject wrapper() {
        return wrapper.deepCopy();
    }

    @Override
    public JsonObject capture() {
        return capture.deepCopy();
    }
}
