package dev.bribeza.astrolabe.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bribeza.astrolabe.model.Claim;

import java.util.ArrayList;
import java.util.List;

/**
 * What the feed says beyond the map picture: its {@code meta} (player data stripped), the observed
 * facts of each claim and nation, the claims' member rosters, and their flags.
 * <pre>{@code
 * "claims":  {"<claim>":  {"facts": {"<key>": {"value": ..., "observed_at": <ms>}}, "flag": {...}}},
 * "nations": {"<nation>": {"facts": {...}, "flag": {...}}},
 * "rosters": {"<claim>":  {"observed_at": <ms>, "members": [{"username": ..., "role": ...}]}}
 * }</pre>
 * Immutable after construction; the objects handed out must not be changed.
 */
public final class AtlasData {
    /** No atlas: a snapshot that did not come from the feed. */
    public static final AtlasData NONE = new AtlasData(null, null, null, null, FlagCatalog.EMPTY);

    private final JsonObject meta;
    private final JsonObject claims;
    private final JsonObject nations;
    private final JsonObject rosters;
    private final FlagCatalog flags;

    /** The feed's sections as read; any may be null when the feed lacks it. */
    AtlasData(JsonObject meta, JsonObject claims, JsonObject nations, JsonObject rosters) {
        this(meta == null ? null : FeedContent.metadata(meta), claims, nations, rosters,
                FlagCatalog.read(claims, nations));
    }

    AtlasData(JsonObject meta, JsonObject claims, JsonObject nations, JsonObject rosters, FlagCatalog flags) {
        this.meta = meta == null ? new JsonObject() : meta;
        this.claims = claims == null ? new JsonObject() : claims;
        this.nations = nations == null ? new JsonObject() : nations;
        this.rosters = rosters == null ? new JsonObject() : rosters;
        this.flags = flags;
    }

    public JsonObject meta() { return meta; }
    public JsonObject claims() { return claims; }
    public JsonObject nations() { return nations; }
    public JsonObject rosters() { return rosters; }
    public FlagCatalog flags() { return flags; }

    /** True when the data came from the automatic feed, whose meta counts the claims with facts. */
    public boolean automatic() {
        return meta.has("claims_with_facts");
    }

    /** The claim's observed facts by key, each {@code {"value", "observed_at"}}; empty when none. */
    public JsonObject facts(String claim) {
        return object(object(claims, claim), "facts");
    }

    public JsonObject nationFacts(String nation) {
        return object(object(nations, nation), "facts");
    }

    /** The claim's roster, {@code {"observed_at", "members": [{"username", "role"}]}}; empty when none. */
    public JsonObject roster(String claim) {
        return object(rosters, claim);
    }

    /** The child object under {@code key}; an empty object when the parent or child is missing or no object. */
    public static JsonObject object(JsonObject parent, String key) {
        JsonElement value = parent == null ? null : parent.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * The popup scrape with the observed facts laid over it. A roster replaces the listed members,
     * and the member whose role is owner becomes the confirmed owner.
     */
    ClaimTextReader.Scraped enrich(ClaimTextReader.Scraped scraped) {
        JsonObject facts = facts(scraped.name());
        JsonObject roster = roster(scraped.name());
        if (facts.isEmpty() && roster.isEmpty()) return scraped;
        int declared = (int) number(facts, "member_total", scraped.members().declared());
        List<String> listed = scraped.members().listed();
        String owner = null;
        JsonElement members = roster.get("members");
        if (members != null && members.isJsonArray()) {
            listed = new ArrayList<>();
            for (JsonElement element : members.getAsJsonArray()) {
                JsonObject member = object(element);
                JsonElement username = member.get("username");
                if (username == null || !username.isJsonPrimitive()) continue;
                listed.add(username.getAsString());
                JsonElement role = member.get("role");
                if (owner == null && role != null && role.isJsonPrimitive() && role.getAsString().equalsIgnoreCase("owner")) {
                    owner = username.getAsString();
                }
            }
        }
        Claim.Members merged = owner != null ? new Claim.Members(declared, listed, owner, false)
                : new Claim.Members(declared, listed);
        return new ClaimTextReader.Scraped(scraped.name(),
                text(facts, "land_type", scraped.landLevel()),
                number(facts, "land_balance", scraped.balance()),
                (int) number(facts, "claimed_chunks", scraped.chunkCount()),
                text(facts, "created_displayed", scraped.createdAt()),
                merged, scraped.nation());
    }

    private static JsonObject object(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** A fact's value, or null when the fact is missing or holds no plain value. */
    private static JsonElement value(JsonObject facts, String key) {
        JsonElement value = object(facts.get(key)).get("value");
        return value != null && value.isJsonPrimitive() ? value : null;
    }

    private static String text(JsonObject facts, String key, String fallback) {
        JsonElement value = value(facts, key);
        return value == null ? fallback : value.getAsString();
    }

    /** A value that does not read as a number keeps the scraped one. */
    private static double number(JsonObject facts, String key, double fallback) {
        JsonElement value = value(facts, key);
        try {
            return value == null ? fallback : value.getAsDouble();
        } catch (NumberFormatException notNumeric) {
            return fallback;
        }
    }
}
