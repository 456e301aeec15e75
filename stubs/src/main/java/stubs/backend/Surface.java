/* Part of the backend stand-in: the shared map surface service: upload sessions, stored surface tiles, and the manifest and objects built from them. */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tile objects are kept as {@code received/surface/objects/<hash>.json} (the canonical tile text the
 * hash covers); every manifest change is a line of {@code received/surface/manifest.jsonl}, replayed at
 * start. A tile is published at its position unless the position already shows it ("duplicate"); an
 * all-empty tile is "empty"; a legacy (old cache) tile never replaces a live one ("pending"), nor is a
 * bare hash this server never received the data of published.
 */
final class Surface {
    private record Session(String username, long expires, long sequence) {}
    private record Entry(int x, int z, String hash, long release) {}

    static final long SESSION_MILLIS = 15 * 60_000L;
    private static final Gson CANONICAL = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final Path objects;
    private final Path log;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Entry> manifest = new HashMap<>();
    private long release;

    Surface(Path received) throws IOException {
        this.objects = received.resolve("surface").resolve("objects");
        this.log = received.resolve("surface").resolve("manifest.jsonl");
        if (Files.isRegularFile(log)) for (String line : Files.readAllLines(log)) {
            try {
                JsonObject entry = JsonParser.parseString(line).getAsJsonObject();
                Entry value = new Entry(entry.get("x").getAsInt(), entry.get("z").getAsInt(),
                        entry.get("hash").getAsString(), entry.get("release").getAsLong());
                manifest.put(key(value.x, value.z), value);
                release = Math.max(release, value.release);
            } catch (RuntimeException ignored) {
            }
        }
    }

    synchronized void handle(Call call, String route, Accounts accounts) throws IOException {
        switch (route) {
            case "session" -> session(call, accounts);
            case "observations" -> upload(call, accounts);
            case "manifest" -> manifest(call);
            case "objects" -> objects(call);
            default -> throw new Call.Refused(404, "not_found");
        }
    }

    /** POST session (gzipped {}) -> {session_id, issued_at, expires_at} in server milliseconds. */
    private void session(Call call, Accounts accounts) throws IOException {
        call.require("POST");
        String username = accounts.user(call);
        call.json();
        long now = System.currentTimeMillis();
        sessions.values().removeIf(session -> session.expires < now);
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(username, now + SESSION_MILLIS, 0));
        JsonObject reply = reply();
        reply.addProperty("session_id", id);
        reply.addProperty("issued_at", now);
        reply.addProperty("expires_at", now + SESSION_MILLIS);
        call.json(200, reply);
    }

    /**
     * POST observations {world, generation, source, session_id, sequence, observed_at, tiles: [{hash,
     * tile?}]} -> results [{hash, status}] in the same order. The whole batch is refused when a tile's
     * data does not hash to its hash.
     */
    private void upload(Call call, Accounts accounts) throws IOException {
        call.require("POST");
        String username = accounts.user(call);
        JsonObject body = call.json();
        identity(body);
        Session session = sessions.get(Accounts.text(body, "session_id"));
        if (session == null || session.expires < System.currentTimeMillis() || !session.username.equals(username))
            throw new Call.Refused(401, "session_expired");
        long sequence = body.get("sequence").getAsLong();
        if (sequence <= session.sequence) throw new Call.Refused(409, "stale_sequence");
        boolean legacy = "legacy".equals(body.get("source").getAsString());
        List<String> hashes = new ArrayList<>();
        List<JsonArray> tiles = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("tiles")) {
            JsonObject item = element.getAsJsonObject();
            String hash = Accounts.text(item, "hash");
            JsonArray tile = item.has("tile") ? item.getAsJsonArray("tile") : null;
            if (!hash.matches("[a-f0-9]{64}") || tile != null && !hash.equals(Call.sha256(checked(tile))))
                throw new Call.Refused(400, "invalid_tile");
            hashes.add(hash);
            tiles.add(tile);
        }
        sessions.put(body.get("session_id").getAsString(), new Session(username, session.expires, sequence));
        StringBuilder lines = new StringBuilder();
        JsonArray results = new JsonArray();
        for (int i = 0; i < hashes.size(); i++) {
            String hash = hashes.get(i);
            JsonArray tile = tiles.get(i);
            Path stored = objects.resolve(hash + ".json");
            String status;
            if (tile != null && tile.get(3).getAsJsonArray().asList().stream().allMatch(JsonElement::isJsonNull)) {
                status = "empty";
            } else {
                if (tile != null && !Files.exists(stored)) {
                    Files.createDirectories(objects);
                    Files.writeString(stored, CANONICAL.toJson(tile), StandardCharsets.UTF_8);
                }
                if (tile == null && Files.isRegularFile(stored)) tile = read(hash);
                if (tile == null) status = "pending";
                else {
                    Entry current = manifest.get(key(tile.get(1).getAsInt(), tile.get(2).getAsInt()));
                    if (current != null && current.hash.equals(hash)) status = "duplicate";
                    else if (current != null && legacy) status = "pending";
                    else {
                        Entry entry = new Entry(tile.get(1).getAsInt(), tile.get(2).getAsInt(), hash, ++release);
                        manifest.put(key(entry.x, entry.z), entry);
                        JsonObject line = new JsonObject();
                        line.addProperty("release", entry.release);
                        line.addProperty("x", entry.x);
                        line.addProperty("z", entry.z);
                        line.addProperty("hash", hash);
                        line.addProperty("username", username);
                        line.addProperty("source", legacy ? "legacy" : "live");
                        line.addProperty("received_at", Instant.now().toString());
                        lines.append(line).append('\n');
                        status = "accepted";
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("hash", hash);
            result.addProperty("status", status);
            results.add(result);
        }
        Call.append(log, lines);
        JsonObject reply = reply();
        reply.add("results", results);
        call.json(200, reply);
    }

    /** GET manifest?after=N&limit=L: the current tile of each position changed after release N. */
    private void manifest(Call call) throws IOException {
        call.require("GET");
        long after = call.longQuery("after", 0);
        long limit = Math.clamp(call.longQuery("limit", 4096), 1, 4096);
        var changed = manifest.values().stream().filter(entry -> entry.release > after)
                .sorted(Comparator.comparingLong(Entry::release)).toList();
        var page = changed.subList(0, (int) Math.min(limit, changed.size()));
        JsonArray tiles = new JsonArray();
        for (Entry entry : page) {
            JsonObject tile = new JsonObject();
            tile.addProperty("x", entry.x);
            tile.addProperty("z", entry.z);
            tile.addProperty("hash", entry.hash);
            tiles.add(tile);
        }
        JsonObject reply = reply();
        reply.addProperty("release", page.isEmpty() ? after : page.getLast().release);
        reply.addProperty("has_more", changed.size() > page.size());
        // The most objects() takes in one call.
        reply.addProperty("max_batch_tiles", 60);
        reply.add("tiles", tiles);
        call.json(200, reply);
    }

    /** POST objects {world, generation, hashes} -> objects [{hash, tile}] in the order asked. */
    private void objects(Call call) throws IOException {
        call.require("POST");
        JsonObject body = call.json();
        identity(body);
        JsonArray hashes = body.getAsJsonArray("hashes");
        if (hashes == null || hashes.isEmpty() || hashes.size() > 60) throw new Call.Refused(400, "invalid_batch");
        JsonArray found = new JsonArray();
        for (JsonElement element : hashes) {
            String hash = element.getAsString();
            if (!hash.matches("[a-f0-9]{64}") || !Files.isRegularFile(objects.resolve(hash + ".json")))
                throw new Call.Refused(404, "unknown_object");
            JsonObject object = new JsonObject();
            object.addProperty("hash", hash);
            object.add("tile", read(hash));
            found.add(object);
        }
        JsonObject reply = reply();
        reply.add("objects", found);
        call.json(200, reply);
    }

    /** Checks the tile's frame (schema 1, coordinates, 256 cells) and returns its canonical text. */
    private static String checked(JsonArray tile) {
        try {
            int x = tile.get(1).getAsInt(), z = tile.get(2).getAsInt();
            if (tile.size() != 4 || tile.get(0).getAsInt() != 1 || Math.abs((long) x) > 1_875_000
                    || Math.abs((long) z) > 1_875_000 || tile.get(3).getAsJsonArray().size() != 256)
                throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "invalid_tile");
        }
        String canonical = CANONICAL.toJson(tile);
        if (canonical.length() > 262_144) throw new Call.Refused(400, "invalid_tile");
        return canonical;
    }

    private JsonArray read(String hash) throws IOException {
        return JsonParser.parseString(Files.readString(objects.resolve(hash + ".json"))).getAsJsonArray();
    }

    private static void identity(JsonObject body) {
        try {
            if (body.get("api_version").getAsInt() != 1 || !"abex".equals(body.get("world").getAsString())
                    || !"abex-1".equals(body.get("generation").getAsString())) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "generation_mismatch");
        }
    }

    private static JsonObject reply() {
        JsonObject reply = new JsonObject();
        reply.addProperty("api_version", 1);
        reply.addProperty("world", "abex");
        reply.addProperty("generation", "abex-1");
        return reply;
    }

    private static long key(int x, int z) {
        return (long) x << 32 | (z & 0xffff_ffffL);
    }
}
