/* Part of the backend stand-in: stores uploaded observation and chest-shop batches and acknowledges each item. */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Each accepted event is appended as one line to {@code received/<kind>.jsonl}; the ids already there
 * make a repeated upload a duplicate, also after a restart.
 */
final class Observations {
    private final Path file;
    private final Set<String> seen = new HashSet<>();

    Observations(Path received, String kind) throws IOException {
        this.file = received.resolve(kind + ".jsonl");
        if (Files.isRegularFile(file)) for (String line : Files.readAllLines(file)) {
            try {
                seen.add(JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("event")
                        .get("observation_id").getAsString());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * POST with a bearer token: {api_version, batch_id, uploader_version, observations: [{event,
     * import_metadata}]} -> {api_version, batch_id, received_at, results: [{index, observation_id,
     * status[, code, retryable, detail]}]}.
     */
    synchronized void upload(Call call, Accounts accounts) throws IOException {
        call.require("POST");
        String username = accounts.user(call);
        JsonObject batch = call.json();
        JsonArray observations;
        String batchId;
        try {
            if (batch.get("api_version").getAsInt() != 1) throw new IllegalArgumentException();
            batchId = UUID.fromString(batch.get("batch_id").getAsString()).toString();
            observations = batch.getAsJsonArray("observations");
            if (observations.isEmpty() || observations.size() > 100) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "invalid_batch");
        }
        String receivedAt = Instant.now().toString();
        StringBuilder lines = new StringBuilder();
        JsonArray results = new JsonArray();
        Set<String> fresh = new HashSet<>();
        for (int i = 0; i < observations.size(); i++) {
            JsonObject result = new JsonObject();
            result.addProperty("index", i);
            JsonObject event = null;
            String id = null;
            try {
                event = observations.get(i).getAsJsonObject().getAsJsonObject("event");
                id = UUID.fromString(event.get("observation_id").getAsString()).toString();
            } catch (RuntimeException ignored) {
            }
            if (id == null) {
                result.addProperty("status", "rejected");
                result.addProperty("code", "invalid_event");
                result.addProperty("retryable", false);
                result.addProperty("detail", "the event is not an object with an observation_id");
            } else {
                result.addProperty("observation_id", id);
                if (!seen.contains(id) && fresh.add(id)) {
                    JsonObject stored = new JsonObject();
                    stored.addProperty("received_at", receivedAt);
                    stored.addProperty("username", username);
                    stored.addProperty("batch_id", batchId);
                    stored.add("uploader_version", batch.get("uploader_version"));
                    stored.add("event", event);
                    lines.append(stored).append('\n');
                    result.addProperty("status", "accepted");
                } else {
                    result.addProperty("status", "duplicate");
                }
            }
            results.add(result);
        }
        Call.append(file, lines);
        seen.addAll(fresh);
        JsonObject reply = new JsonObject();
        reply.addProperty("api_version", 1);
        reply.addProperty("batch_id", batchId);
        reply.addProperty("received_at", receivedAt);
        reply.add("results", results);
        call.json(200, reply);
    }
}
