/*
 * Holds one prepared upload: its batch id, the identity it is sent under, the queued capture and
 * event pairs in body order, and the finished JSON body string.
 */
package dev.bribeza.astrolabe.collect;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

final class UploadBatch {
    record Item(QueuedCapture capture, QueuedCapture.QueuedEvent event) {
    }

    private final UUID batchId;
    private final UploadIdentity identity;
    private final List<Item> items;
    private final String body;

    UploadBatch(UUID batchId, UploadIdentity identity, List<Item> items, String body) {
        this.batchId = batchId;
        this.identity = identity;
        // List.copyOf makes the list immutable and rejects null elements; item positions match the
        // indices used in server results.
        this.items = List.copyOf(items);
        this.body = body;
    }

    UUID batchId() {
        return batchId;
    }

    UploadIdentity identity() {
        return identity;
    }

    List<Item> items() {
        return items;
    }

    String body() {
        return body;
    }

    byte[] bodyBytes() {
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
