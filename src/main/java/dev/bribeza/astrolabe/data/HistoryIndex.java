/*
 * Parses a JSON history index into an immutable list of snapshot entries sorted by capture time,
 * then id. Every field is bounded and the whole index is rejected on the first invalid entry. Each
 * Entry holds id, observed time, polygon count and capture time, with capture time defaulting to
 * observed time. sharedParts reflects the index's parts_version field.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** Immutable oldest-first index of historical territory snapshots. */
public record HistoryIndex(List<HistoryIndex.Entry> entries, boolean sharedParts) {
    /**
     * Builds an index without shared parts.
     */
    public HistoryIndex(List<Entry> entries) { this(entries, false); }
    public record Entry(String id, long observedAt, int polygons, long capturedAt) {
        public Entry(String id, long observedAt, int polygons) { this(id, observedAt, polygons, observedAt); }
    }

    /** Parses an index and rejects it if it is too large or any field is invalid. */
    public static HistoryIndex parse(byte[] body) {
        // The raw body is capped at 2 MiB before any JSON parsing.
        if (body.length > 2 * 1024 * 1024) throw new IllegalArgumentException("History index too large");
        JsonObject root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // The index must be api_version 1 and name the expected server and world, or it is
        // rejected.
        if (root.get("api_version").getAsInt() != 1 || !"play.stoneworks.gg".equals(root.get("server").getAsString())
                || !"abex".equals(root.get("world").getAsString())) throw new IllegalArgumentException("Invalid history index");
        JsonArray array = root.getAsJsonArray("snapshots");
        if (array.size() > 4096) throw new IllegalArgumentException("History index too large");
        ArrayList<Entry> entries = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            String id = object.get("id").getAsString();
            long timestamp = object.get("observed_at").getAsLong();
            int polygons = object.get("polygons").getAsInt();
            // Ids must be unique 64-character lowercase hex. Observed time and polygon count must
            // be positive, and the time no more than five minutes past the local clock.
            if (!id.matches("[a-f0-9]{64}") || !ids.add(id) || timestamp <= 0
                    || timestamp > System.currentTimeMillis() + 5 * 60_000 || polygons <= 0)
                throw new IllegalArgumentException("Invalid history snapshot");
            // captured_at is optional and defaults to observed_at, then passes the same bounds.
            long capture = object.has("captured_at") ? object.get("captured_at").getAsLong() : timestamp;
            if (capture <= 0 || capture > System.currentTimeMillis() + 5 * 60_000)
                throw new IllegalArgumentException("Invalid capture timestamp");
            entries.add(new Entry(id, timestamp, polygons, capture));
        }
        // The id breaks ties, so entries with equal capture times still get a fixed order.
        entries.sort(Comparator.comparingLong(Entry::capturedAt).thenComparing(Entry::id));
        // Any parts_version other than 1, or none, yields false rather than an error.
        return new HistoryIndex(List.copyOf(entries),
                root.has("parts_version") && root.get("parts_version").getAsInt() == 1);
    }
}
