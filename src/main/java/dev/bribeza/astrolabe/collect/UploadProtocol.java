/*
 * Builds upload request bodies from queued captures and maps the server's reply back onto each
 * queued event. buildBatch packs events in queue order from captures that share the first
 * capture's identity, up to 100 events and 256 KiB of UTF-8. parseAcknowledgements matches each
 * result by index and observation id. Every item stays UNACKNOWLEDGED unless a well-formed result
 * that appears only once says otherwise.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

final class UploadProtocol {
    /**
     * DURABLE comes from accepted, quarantined or duplicate. RETRYABLE or PERMANENT comes from
     * rejected with a boolean retryable flag. UNACKNOWLEDGED means no usable result was found.
     */
    enum Outcome {
        DURABLE,
        RETRYABLE,
        PERMANENT,
        UNACKNOWLEDGED
    }

    record Acknowledgement(UploadBatch.Item item, Outcome outcome, String code) {
    }

    record AcknowledgementPlan(List<Acknowledgement> acknowledgements) {
    }

    /**
     * Thrown only when the first event selected for a batch cannot fit on its own; it carries that
     * item so the failing event can be identified.
     */
    static final class OversizedEventException extends IllegalArgumentException {
        private final UploadBatch.Item item;

        OversizedEventException(UploadBatch.Item item) {
            super("one observation cannot fit in the 256 KiB request envelope");
            this.item = item;
        }

        UploadBatch.Item item() {
            return item;
        }
    }

    static final int MAX_EVENTS = 100;
    static final int MAX_BODY_BYTES = 262_144;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Set<String> ROOT_FIELDS = Set.of("api_version", "batch_id", "received_at", "results");
    private static final Set<String> RESULT_FIELDS = Set.of(
        "index",
        "observation_id",
        "status",
        "publication_status",
        "history_status",
        "code",
        "retryable",
        "detail"
    );

    private UploadProtocol() {
    }

    static UploadBatch buildBatch(
        List<QueuedCapture> pending,
        Supplier<UUID> uuidSupplier,
        String uploaderVersion
    ) {
        if (pending.isEmpty()) {
            return null;
        }
        // Captures with any other identity are skipped, not mixed into this batch.
        UploadIdentity identity = pending.getFirst().identity();
        UUID batchId = uuidSupplier.get();
        requireUuid4(batchId);

        List<UploadBatch.Item> selected = new ArrayList<>();
        String prefix = "{\"api_version\":1,\"batch_id\":" + GSON.toJson(batchId.toString())
            + ",\"uploader_version\":" + GSON.toJson(uploaderVersion)
            + ",\"observations\":[";
        StringBuilder body = new StringBuilder(prefix);
        // The extra 2 reserves room for the closing "]}", so the final body never exceeds
        // MAX_BODY_BYTES.
        int bytes = prefix.getBytes(StandardCharsets.UTF_8).length + 2;
        for (QueuedCapture capture : pending) {
            if (!capture.identity().equals(identity)) {
                continue;
            }
            for (QueuedCapture.QueuedEvent event : capture.events()) {
                if (selected.size() == MAX_EVENTS) {
                    break;
                }
                UploadBatch.Item item = new UploadBatch.Item(capture, event);
                JsonObject envelope = new JsonObject();
                // Each stored event is re-parsed and wrapped as
                // {"event":...,"import_metadata":null}. A malformed stored event throws here.
                envelope.add("event", JsonParser.parseString(event.eventJson()));
                envelope.add("import_metadata", JsonNull.INSTANCE);
                String encoded = GSON.toJson(envelope);
                // Every event after the first also pays for its comma. For example, a 100-byte
                // prefix starts at 102; a 500-byte envelope brings it to 602, and a second one
                // adds 501.
                int additional = encoded.getBytes(StandardCharsets.UTF_8).length + (selected.isEmpty() ? 0 : 1);
                // The batch closes as soon as one event does not fit, even if later, smaller
                // events would.
                if (bytes + additional > MAX_BODY_BYTES) {
                    if (selected.isEmpty()) {
                        throw new OversizedEventException(item);
                    }
                    return new UploadBatch(batchId, identity, selected, body.append("]}").toString());
                }
                if (!selected.isEmpty()) {
                    body.append(',');
                }
                body.append(encoded);
                bytes += additional;
                selected.add(item);
            }
            // The inner break only leaves the current capture, so the outer loop must stop here as
            // well.
            if (selected.size() == MAX_EVENTS) {
                break;
            }
        }
        return new UploadBatch(batchId, identity, selected, body.append("]}").toString());
    }

    /**
     * Non-200 status, an unparsable or non-object body, wrong root keys, api_version other than 1,
     * or a different batch_id all leave every item at its default.
     */
    static AcknowledgementPlan parseAcknowledgements(UploadBatch batch, int statusCode, String responseBody) {
        List<Acknowledgement> defaults = batch.items().stream()
            .map(item -> new Acknowledgement(item, Outcome.UNACKNOWLEDGED, null))
            .collect(Collectors.toCollection(ArrayList::new));
        if (statusCode != 200) {
            return new AcknowledgementPlan(List.copyOf(defaults));
        }
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(responseBody);
            if (!parsed.isJsonObject()) {
                return new AcknowledgementPlan(List.copyOf(defaults));
            }
            root = parsed.getAsJsonObject();
            // The root must have exactly these four keys. A non-numeric api_version throws and is
            // caught below.
            if (!root.keySet().equals(ROOT_FIELDS)
                || root.get("api_version").getAsInt() != 1
                || !batch.batchId().toString().equals(root.get("batch_id").getAsString())
                || !root.get("received_at").isJsonPrimitive()
                || !root.get("results").isJsonArray()) {
                return new AcknowledgementPlan(List.copyOf(defaults));
            }
        } catch (RuntimeException error) {
            return new AcknowledgementPlan(List.copyOf(defaults));
        }
        Map<Integer, Acknowledgement> valid = new HashMap<>();
        Set<Integer> seen = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("results")) {
            try {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject result = element.getAsJsonObject();
                // Entries may omit known fields but not add unknown ones. A missing index,
                // observation_id or status makes get return null, and the resulting exception
                // skips the entry.
                if (!RESULT_FIELDS.containsAll(result.keySet())) {
                    continue;
                }
                int index = result.get("index").getAsInt();
                if (index < 0 || index >= batch.items().size()) {
                    continue;
                }
                // An index reported twice is discarded even if its first copy was valid, leaving
                // that item UNACKNOWLEDGED.
                if (!seen.add(index)) {
                    valid.remove(index);
                    continue;
                }
                UploadBatch.Item item = batch.items().get(index);
                // Index and observation id must both agree; otherwise the item keeps its default.
                if (!item.event().observationId().toString().equals(result.get("observation_id").getAsString())) {
                    continue;
                }
                String status = result.get("status").getAsString();
                Acknowledgement acknowledgement;
                if (status.equals("accepted") || status.equals("quarantined") || status.equals("duplicate")) {
                    acknowledgement = new Acknowledgement(item, Outcome.DURABLE, null);
                } else if (status.equals("rejected")
                    && result.has("code") && result.get("code").isJsonPrimitive()
                    && result.has("retryable") && result.get("retryable").isJsonPrimitive()
                    && result.getAsJsonPrimitive("retryable").isBoolean()) {
                    boolean retryable = result.get("retryable").getAsBoolean();
                    acknowledgement = new Acknowledgement(
                        item,
                        retryable ? Outcome.RETRYABLE : Outcome.PERMANENT,
                        result.get("code").getAsString()
                    );
                } else {
                    continue;
                }
                valid.put(index, acknowledgement);
            } catch (RuntimeException ignored) {
                // Invalid envelopes cannot identify a permanently failed event.
            }
        }
        // set replaces by index, so the plan stays in the same order as batch.items().
        valid.forEach(defaults::set);
        return new AcknowledgementPlan(List.copyOf(defaults));
    }

    private static void requireUuid4(UUID value) {
        if (value == null || value.version() != 4 || value.variant() != 2) {
            throw new IllegalArgumentException("batch ID must be UUIDv4");
        }
    }
}
