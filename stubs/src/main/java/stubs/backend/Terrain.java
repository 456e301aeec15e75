/* Part of the backend stand-in: the shared terrain (geography) service: stores tile observations and serves the merged tiles back by cursor. */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

/**
 * Every stored observation is one line of {@code received/terrain.jsonl}; the shared tiles are those
 * lines merged in order (a later observation decides the cells it knows), and each change of a tile
 * takes the next cursor value. The state is rebuilt from the file at start.
 */
final class Terrain {
    private record Shared(long seq, int x, int z, BitSet known, BitSet water) {}

    private final Path file;
    private final Map<Long, Shared> shared = new HashMap<>();
    private final Set<String> hashes = new HashSet<>();
    private long latest;

    Terrain(Path received) throws IOException {
        this.file = received.resolve("terrain.jsonl");
        if (Files.isRegularFile(file)) for (String line : Files.readAllLines(file)) {
            try {
                apply(JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("tile"));
            } catch (RuntimeException ignored) {
            }
        }
    }

    synchronized void handle(Call call, String route, Accounts accounts) throws IOException {
        if (route.equals("observations")) upload(call, accounts);
        else if (route.equals("terrain")) download(call);
        else throw new Call.Refused(404, "not_found");
    }

    /** POST observations {api_version, world, source, classifier_version, tiles: [{tile, observed_at}]}. */
    private void upload(Call call, Accounts accounts) throws IOException {
        call.require("POST");
        String username = accounts.user(call);
        JsonObject body = call.json();
        JsonArray tiles;
        try {
            if (body.get("api_version").getAsInt() != 1 || !"abex".equals(body.get("world").getAsString()))
                throw new IllegalArgumentException();
            tiles = body.getAsJsonArray("tiles");
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "invalid_terrain_batch");
        }
        StringBuilder lines = new StringBuilder();
        JsonArray results = new JsonArray();
        for (JsonElement element : tiles) {
            JsonObject item = element.getAsJsonObject();
            JsonObject tile = item.getAsJsonObject("tile");
            JsonObject result = new JsonObject();
            result.addProperty("hash", hash(tile));
            String status;
            try {
                status = apply(tile);
            } catch (RuntimeException invalid) {
                status = "rejected";
            }
            if (status.equals("stored")) {
                JsonObject stored = new JsonObject();
                stored.addProperty("received_at", Instant.now().toString());
                stored.addProperty("username", username);
                stored.add("source", body.get("source"));
                stored.add("observed_at", item.get("observed_at"));
                stored.add("tile", tile);
                lines.append(stored).append('\n');
            }
            result.addProperty("status", status);
            results.add(result);
        }
        Call.append(file, lines);
        JsonObject reply = reply();
        reply.add("results", results);
        call.json(200, reply);
    }

    /** GET terrain?after=N: up to 128 tiles changed after the cursor, oldest change first. */
    private void download(Call call) throws IOException {
        call.require("GET");
        long after = call.longQuery("after", 0);
        var page = shared.values().stream().filter(tile -> tile.seq > after)
                .sorted(Comparator.comparingLong(Shared::seq)).limit(128).toList();
        JsonArray tiles = new JsonArray();
        for (Shared tile : page) {
            JsonObject json = new JsonObject();
            json.addProperty("x", tile.x);
            json.addProperty("z", tile.z);
            json.addProperty("known", encode(tile.known));
            json.addProperty("water", encode(tile.water));
            tiles.add(json);
        }
        JsonObject reply = reply();
        reply.addProperty("cursor", page.isEmpty() ? after : page.getLast().seq);
        reply.addProperty("latest", Math.max(latest, after));
        reply.add("tiles", tiles);
        call.json(200, reply);
    }

    /** Checks a tile the way the client's TerrainTile does and merges it: "stored" or "duplicate". */
    private String apply(JsonObject tile) {
        int x = tile.get("x").getAsInt(), z = tile.get("z").getAsInt();
        String knownHex = tile.get("known").getAsString(), waterHex = tile.get("water").getAsString();
        if (Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000
                || !knownHex.matches("[0-9a-f]{64}") || !waterHex.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("invalid tile");
        BitSet known = BitSet.valueOf(HexFormat.of().parseHex(knownHex));
        BitSet water = BitSet.valueOf(HexFormat.of().parseHex(waterHex));
        BitSet outside = (BitSet) water.clone();
        outside.andNot(known);
        if (known.isEmpty() || !outside.isEmpty()) throw new IllegalArgumentException("water outside known cells");
        if (!hashes.add(hash(tile))) return "duplicate";
        long key = (long) x << 32 | (z & 0xffff_ffffL);
        Shared old = shared.get(key);
        if (old != null) {
            BitSet mergedWater = (BitSet) old.water.clone();
            mergedWater.andNot(known);
            mergedWater.or(water);
            known.or(old.known);
            water = mergedWater;
            if (known.equals(old.known) && water.equals(old.water)) return "stored";
        }
        shared.put(key, new Shared(++latest, x, z, known, water));
        return "stored";
    }

    /** The client's TerrainTile.hash: SHA-256 of "x|z|known|water". */
    private static String hash(JsonObject tile) {
        try {
            return Call.sha256(tile.get("x").getAsString() + "|" + tile.get("z").getAsString() + "|"
                    + tile.get("known").getAsString() + "|" + tile.get("water").getAsString());
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "invalid_terrain_tile");
        }
    }

    private static String encode(BitSet bits) {
        return HexFormat.of().formatHex(Arrays.copyOf(bits.toByteArray(), 32));
    }

    private static JsonObject reply() {
        JsonObject reply = new JsonObject();
        reply.addProperty("api_version", 1);
        reply.addProperty("world", "abex");
        return reply;
    }
}
