package dev.bribeza.astrolabe.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Nation and claim flags named by the feed. Each entry of the feed's {@code nations} and
 * {@code claims} objects may carry a {@code flag}:
 * <pre>{@code
 * "flag": {
 *   "image":  {"hash": <sha-256 of png>, "width": 48, "height": 32, "png": <base64>},
 *   "map":    {...same shape, the raster drawn over the territory; defaults to image},
 *   "detail": {"hash": ..., "width": 512, "height": 342}   (optional, fetched by hash)
 * }
 * }</pre>
 * Immutable; a new feed gives a new catalog.
 */
public final class FlagCatalog {
    public static final FlagCatalog EMPTY = new FlagCatalog(Map.of(), Map.of());

    /** A flag image carried inline in the feed. */
    public record Asset(String hash, int width, int height, byte[] png) {}

    /** A larger rendition of a flag, fetched by its hash only when it is drawn large. */
    public record Detail(String hash, int width, int height) {}

    /**
     * One nation's or claim's flag. {@code kind} is {@code "nation"} or {@code "claim"}; {@code detail}
     * may be null.
     */
    public record Flag(String kind, String name, Asset image, Asset mapImage, Detail detail) {
        /** The content key of the icon image. */
        public String asset() {
            return image.hash();
        }
    }

    private final Map<String, Flag> nations;
    private final Map<String, Flag> claims;

    private FlagCatalog(Map<String, Flag> nations, Map<String, Flag> claims) {
        this.nations = nations;
        this.claims = claims;
    }

    /** Reads the flags of the feed's {@code claims} and {@code nations} objects; either may be null. */
    public static FlagCatalog read(JsonObject claims, JsonObject nations) {
        Map<String, Flag> nationFlags = flags("nation", nations);
        Map<String, Flag> claimFlags = flags("claim", claims);
        return nationFlags.isEmpty() && claimFlags.isEmpty() ? EMPTY : new FlagCatalog(nationFlags, claimFlags);
    }

    private static Map<String, Flag> flags(String kind, JsonObject entries) {
        Map<String, Flag> result = new HashMap<>();
        if (entries == null) return Map.of();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            if (!entry.getValue().isJsonObject()) continue;
            JsonElement value = entry.getValue().getAsJsonObject().get("flag");
            if (value == null || !value.isJsonObject()) continue;
            JsonObject flag = value.getAsJsonObject();
            Asset image = asset(flag.getAsJsonObject("image"));
            Asset map = flag.has("map") ? asset(flag.getAsJsonObject("map")) : image;
            Detail detail = null;
            if (flag.has("detail")) {
                JsonObject large = flag.getAsJsonObject("detail");
                detail = new Detail(hash(large), large.get("width").getAsInt(), large.get("height").getAsInt());
            }
            result.put(entry.getKey(), new Flag(kind, entry.getKey(), image, map, detail));
        }
        return Map.copyOf(result);
    }

    private static Asset asset(JsonObject value) {
        int width = value.get("width").getAsInt();
        int height = value.get("height").getAsInt();
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid flag size");
        return new Asset(hash(value), width, height, Base64.getDecoder().decode(value.get("png").getAsString()));
    }

    /** Hashes name textures and fetch paths, so only lowercase SHA-256 hex is accepted. */
    private static String hash(JsonObject value) {
        String hash = value.get("hash").getAsString();
        if (!hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid flag hash");
        return hash;
    }

    /** The nation's flag, or null. */
    public Flag nation(String name) {
        return nations.get(name);
    }

    /** The claim's own flag, else its nation's, else null. */
    public Flag claim(String claimName, String nationName) {
        Flag own = claims.get(claimName);
        return own != null || nationName == null || nationName.isEmpty() ? own : nations.get(nationName);
    }

    /** Nation flags by nation name. */
    public Map<String, Flag> nations() {
        return nations;
    }

    /**
     * This catalog with {@code fallback}'s flags added for every nation and claim it lacks. Returns
     * {@code this} when the fallback adds nothing, so callers can compare by identity.
     */
    public FlagCatalog withFallback(FlagCatalog fallback) {
        if (fallback == null || fallback == this) return this;
        Map<String, Flag> mergedNations = merge(nations, fallback.nations);
        Map<String, Flag> mergedClaims = merge(claims, fallback.claims);
        if (mergedNations == nations && mergedClaims == claims) return this;
        return new FlagCatalog(mergedNations, mergedClaims);
    }

    private static Map<String, Flag> merge(Map<String, Flag> own, Map<String, Flag> fallback) {
        if (own.keySet().containsAll(fallback.keySet())) return own;
        Map<String, Flag> merged = new HashMap<>(fallback);
        merged.putAll(own);
        return Map.copyOf(merged);
    }
}
