/*
 * A spool record that round-trips through toJson and fromJson. create pulls each event's
 * observation_id out of its JSON. withEvents replaces the event list while keeping the transaction
 * and the identity.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One spooled capture: the events a batch offered for one account, stored as one spool file until
 * each event is acknowledged. Events keep their exact serialized text.
 */
record QueuedCapture(UUID transactionId, UploadIdentity identity, List<QueuedEvent> events) {
    record QueuedEvent(UUID observationId, String eventJson) {
        QueuedEvent {
            Objects.requireNonNull(observationId, "observationId");
            Objects.requireNonNull(eventJson, "eventJson");
        }
    }

    QueuedCapture {
        Objects.requireNonNull(transactionId, "transactionId");
        Objects.requireNonNull(identity, "identity");
        // List.copyOf makes the list unmodifiable, rejects null elements, and throws on a null
        // list.
        events = List.copyOf(events);
    }

    /**
     * Each event must be a JSON object with an {@code observation_id}; otherwise this throws, and
     * the capture is not spooled.
     */
    static QueuedCapture create(UUID transactionId, UploadIdentity identity, List<String> events) {
        return new QueuedCapture(transactionId, identity, events.stream().map(event -> new QueuedEvent(
                UUID.fromString(JsonParser.parseString(event).getAsJsonObject().get("observation_id").getAsString()),
                event)).toList());
    }

    QueuedCapture withEvents(List<QueuedEvent> remaining) {
        // The transaction id and identity stay the same, so a rewritten spool file still describes
        // the same batch.
        return new QueuedCapture(transactionId, identity, remaining);
    }

    String toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("transaction_id", transactionId.toString());
        root.addProperty("submitting_username", identity.submittingUsername());
        root.addProperty("normalized_username", identity.normalizedUsername());
        root.addProperty("installation_id", identity.installationId().toString());
        JsonArray array = new JsonArray();
        for (QueuedEvent event : events) {
            JsonObject item = new JsonObject();
            item.addProperty("observation_id", event.observationId().toString());
            // The event is stored as a JSON string, not a nested object, so its exact text,
            // including key order and spacing, survives the round trip.
            item.addProperty("event", event.eventJson());
            array.add(item);
        }
        root.add("events", array);
        return root.toString();
    }

    /** Throws a RuntimeException for anything toJson could not have written. */
    static QueuedCapture fromJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A missing key makes get return null, and the chained call then throws a
        // NullPointerException, which is a RuntimeException.
        UploadIdentity identity = new UploadIdentity(root.get("submitting_username").getAsString(),
                root.get("normalized_username").getAsString(),
                UUID.fromString(root.get("installation_id").getAsString()));
        List<QueuedEvent> events = root.getAsJsonArray("events").asList().stream().map(JsonElement::getAsJsonObject)
                .map(item -> new QueuedEvent(UUID.fromString(item.get("observation_id").getAsString()),
                        item.get("event").getAsString())).toList();
        // The canonical constructor rechecks nulls and copies the events, so a read capture obeys
        // the same rules as a created one.
        return new QueuedCapture(UUID.fromString(root.get("transaction_id").getAsString()), identity, events);
    }
}
