/*
 * Serialises a chat component to JSON with the game's component codec and checks the result
 * against shape and size limits; validate can also be called on JSON that is already stored.
 * Validation walks the tree once, charging every node against one shared budget. It then measures
 * a rendering with object keys sorted, so the byte limit does not depend on key order. Every
 * breach surfaces as IllegalArgumentException.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

final class TitleComponentJson {
    /**
     * This bounds the estimate from asciiCanonicalSize, not the exact UTF-8 length.
     */
    static final int MAX_BYTES = 16_384;

    private static final int MAX_DEPTH = 12;
    private static final int MAX_NODES = 512;
    private static final Gson GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .serializeNulls()
        .create();

    private TitleComponentJson() {
    }

    static JsonElement encode(Component component) {
        JsonElement encoded = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, component)
            .getOrThrow(error -> new IllegalArgumentException("could not serialize team prefix: " + error));
        validate(encoded);
        return encoded;
    }

    static void validate(JsonElement component) {
        // The budget is an array so that every recursive call decrements the same counter; nulls
        // count too, capping the whole tree at 512 nodes.
        int[] budget = {MAX_NODES};
        validateNode(component, 0, budget);
        if (asciiCanonicalSize(component) > MAX_BYTES) {
            throw new IllegalArgumentException("team prefix component exceeds 16 KiB");
        }
    }

    static String canonicalJson(JsonElement component) {
        return GSON.toJson(sorted(component));
    }

    private static void validateNode(JsonElement value, int depth, int[] budget) {
        // The budget is decremented before the check, so the 513th node visited throws. The root
        // is depth 0, so values at depth 12 (13 levels) still pass.
        if (--budget[0] < 0 || depth > MAX_DEPTH) {
            throw new IllegalArgumentException("team prefix component is too complex");
        }
        if (value == null || value.isJsonNull()) {
            return;
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            // This counts code points, not chars, so a surrogate-pair emoji counts once toward the
            // 2048 limit.
            if (primitive.isString() && primitive.getAsString().codePointCount(0, primitive.getAsString().length()) > 2048) {
                throw new IllegalArgumentException("team prefix component string is too long");
            }
            if (primitive.isNumber()) {
                String token = primitive.getAsString();
                // Only plain integer tokens pass: "12" and "-0" pass, while "012", "1.5" and "1e3"
                // fail. parseInt then rejects values outside int range, such as 2147483648.
                if (!token.matches("-?(0|[1-9][0-9]*)")) {
                    throw new IllegalArgumentException("team prefix component contains a non-integer number");
                }
                try {
                    Integer.parseInt(token);
                } catch (NumberFormatException error) {
                    throw new IllegalArgumentException("team prefix component integer is out of range", error);
                }
            }
            return;
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.size() > 128) {
                throw new IllegalArgumentException("team prefix component array is too large");
            }
            for (JsonElement child : array) {
                validateNode(child, depth + 1, budget);
            }
            return;
        }
        JsonObject object = value.getAsJsonObject();
        if (object.size() > 64) {
            throw new IllegalArgumentException("team prefix component object is too large");
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Key length counts UTF-16 chars, unlike the code-point count used for string values.
            if (entry.getKey().isEmpty() || entry.getKey().length() > 64) {
                throw new IllegalArgumentException("team prefix component key is invalid");
            }
            validateNode(entry.getValue(), depth + 1, budget);
        }
    }

    private static int asciiCanonicalSize(JsonElement component) {
        String json = canonicalJson(component);
        int size = 0;
        for (int index = 0; index < json.length(); index++) {
            char character = json.charAt(index);
            size += character <= 0x7f ? 1 : 6;
        }
        return size;
    }

    /**
     * Returns a copy with object keys in natural String order at every level and array order kept;
     * null becomes JsonNull, so equal trees give the same canonical text.
     */
    private static JsonElement sorted(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (value.isJsonPrimitive()) {
            return value.deepCopy();
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            value.getAsJsonArray().forEach(child -> result.add(sorted(child)));
            return result;
        }
        JsonObject result = new JsonObject();
        Map<String, JsonElement> ordered = new TreeMap<>();
        value.getAsJsonObject().entrySet().forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
        ordered.forEach((key, child) -> result.add(key, sorted(child)));
        return result;
    }
}
