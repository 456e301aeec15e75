/*
 * Removes selected player-activity keys from the observatory section of feed metadata, either on a
 * parsed JsonObject through metadata or on raw feed bytes through cacheBytes. Both walks call
 * excluded with the dotted path of the parent object, so a key is judged by where it sits. Both
 * hand back the input itself when nothing was removed.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

final class FeedContent {
    private FeedContent() {
    }

    /**
     * Only keys under meta.observatory are affected. A key containing "playtime", and the keys
     * tracked_hours, active_players and player_sessions, go at any depth there. Because && binds
     * tighter than ||, "players" goes only directly in meta.observatory or in
     * meta.observatory.windows.N; under meta.observatory.totals it stays.
     */
    private static boolean excluded(String parent, String key) {
        if (!parent.equals("meta.observatory") && !parent.startsWith("meta.observatory.")) return false;
        return key.contains("playtime")
                || key.equals("tracked_hours")
                || key.equals("active_players")
                || key.equals("player_sessions")
                || key.equals("players")
                && (parent.matches("meta\\.observatory\\.windows\\.[0-9]+")
                || parent.equals("meta.observatory"));
    }

    static JsonObject metadata(JsonObject meta) {
        JsonElement original = meta.get("observatory");
        if (original == null) return meta;
        JsonElement cleaned = clean(original, "meta.observatory");
        // clean returns the same instance when nothing was dropped, so this identity check avoids
        // copying meta.
        if (cleaned == original) return meta;
        // Copies the top level so the caller's meta keeps its entries; untouched values are added
        // by reference.
        JsonObject result = new JsonObject();
        for (var entry : meta.entrySet()) result.add(entry.getKey(), entry.getValue());
        result.add("observatory", cleaned);
        return result;
    }

    /**
     * A container is copied only when a child is omitted or changed; the copy starts with all
     * original entries and is then updated. Array elements keep the array's own path, so objects
     * in an array at meta.observatory.windows are checked with parent meta.observatory.windows,
     * not windows.0.
     */
    private static JsonElement clean(JsonElement value, String path) {
        if (!value.isJsonObject() && !value.isJsonArray()) return value;
        if (value.isJsonArray()) {
            JsonArray result = null;
            var array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement next = clean(array.get(i), path);
                // The first changed element triggers the copy, and from then on every element is
                // written into it.
                if (next != array.get(i) && result == null) {
                    result = new JsonArray();
                    for (JsonElement item : array) result.add(item);
                }
                if (result != null) result.set(i, next);
            }
            return result == null ? value : result;
        }

        JsonObject object = value.getAsJsonObject();
        JsonObject result = null;
        for (var entry : object.entrySet()) {
            boolean omit = excluded(path, entry.getKey());
            JsonElement next = omit ? null : clean(entry.getValue(), path + "." + entry.getKey());
            if ((omit || next != entry.getValue()) && result == null) {
                result = new JsonObject();
                for (var original : object.entrySet()) {
                    result.add(original.getKey(), original.getValue());
                }
            }
            if (result != null) {
                if (omit) result.remove(entry.getKey());
                else result.add(entry.getKey(), next);
            }
        }
        return result == null ? value : result;
    }

    /**
     * Returns the input array itself when, after leading whitespace, it does not start with '{',
     * or when no key was excluded; otherwise it returns the JSON written again without those keys.
     */
    static byte[] cacheBytes(byte[] bytes) throws IOException {
        // Bytes widen to int, so negative UTF-8 bytes never count as whitespace.
        int first = 0;
        while (first < bytes.length && Character.isWhitespace(bytes[first])) first++;
        if (first == bytes.length || bytes[first] != '{') return bytes;
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length);
        boolean changed;
        try (var in = new JsonReader(
                new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
             var out = new JsonWriter(
                     new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
            // Starts at the empty path, so top-level keys give "meta" and then "meta.observatory",
            // the same paths metadata uses.
            changed = copy(in, out, "");
            // Any token after the first value fails the call instead of silently dropping the
            // rest.
            if (in.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing feed data");
            }
        }
        // Closing the writer at the end of the try block flushes it into output before toByteArray
        // runs.
        return changed ? output.toByteArray() : bytes;
    }

    private static boolean copy(JsonReader in,
                                JsonWriter out, String path) throws IOException {
        boolean changed = false;
        switch (in.peek()) {
            case BEGIN_OBJECT -> {
                in.beginObject();
                out.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    if (excluded(path, key)) {
                        in.skipValue();
                        changed = true;
                        continue;
                    }
                    out.name(key);
                    changed |= copy(in, out, path.isEmpty() ? key : path + "." + key);
                }
                in.endObject();
                out.endObject();
            }
            case BEGIN_ARRAY -> {
                in.beginArray();
                out.beginArray();
                while (in.hasNext()) changed |= copy(in, out, path);
                in.endArray();
                out.endArray();
            }
            case STRING -> out.value(in.nextString());
            // Numbers are written back as their literal text, so forms like 1.0 or large integers
            // stay as they were.
            case NUMBER -> out.jsonValue(in.nextString());
            case BOOLEAN -> out.value(in.nextBoolean());
            case NULL -> {
                in.nextNull();
                out.nullValue();
            }
            default -> throw new IOException("Invalid feed value");
        }
        return changed;
    }
}
