/*
 * Drives one uploader against a local stub server. The cycle runs through spooling, a refused
 * first upload, waiting out the pause, logging in again, partial acceptance, backoff and final
 * success. The stub counts auth challenges, records every upload body, and answers each
 * observation as accepted or, when its id is in refused, as a retryable rejection. The ingest
 * origin system property points the uploader at the stub and is cleared afterwards.
 */
package dev.bribeza.astrolabe.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.bribeza.astrolabe.IngestOrigin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObservationUploaderTest {
    /**
     * Every observations body received, in order; its size counts upload attempts.
     */
    private final List<String> uploads = new ArrayList<>();
    private final List<String> refused = new ArrayList<>();
    /**
     * Numbers both the challenge id and the token, so the second login yields the only token the
     * stub accepts.
     */
    private int challenges;

    @Test
    void spoolsUploadsAcknowledgesEachItemRetriesAfter401AndBacksOff(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/astrolabe/collection-config", exchange -> reply(exchange, 200, "{\"uploads_enabled\":true}"));
        server.createContext("/v1/astrolabe/auth/challenge", exchange -> {
            challenges++;
            reply(exchange, 200, "{\"challenge_id\":\"c" + challenges + "\",\"server_id\":\"" + "ab".repeat(20) + "\"}");
        });
        server.createContext("/v1/astrolabe/auth/verify", exchange -> reply(exchange, 200, "{\"token\":\"ax1_session" + challenges + "\",\"expires_in\":3600}"));
        server.createContext("/v1/astrolabe/observations", this::observations);
        server.start();
        System.setProperty(IngestOrigin.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        URI endpoint = IngestOrigin.resolve(ObservationUploader.ENDPOINT);
        List<String> joins = new ArrayList<>();
        ObservationUploader uploader = new ObservationUploader(dir, "1.1.5", endpoint, false, new AccountVerifier(endpoint));
        try {
            CollectionConfig.refresh(true);
            // Waits up to 100 times 50 ms for the refreshed config to allow uploads.
            for (int wait = 0; wait < 100 && !CollectionConfig.current().allowsUploads("1.1.5"); wait++) Thread.sleep(50);
            // joins receives the server id of each challenge, once per login.
            uploader.activate("Steve", joins::add);
            String first = event(), second = event();
            uploader.offer(List.of(first, second));

            uploader.runOnce(); // spooled, then refused with 401
            assertEquals(1, uploads.size());
            // After the refusal, both events stay together in one spooled batch.
            assertEquals(2, new ObservationSpool(dir).pending("Steve").getFirst().events().size());
            uploader.runOnce(); // waits out the 5 s after a 401
            assertEquals(1, uploads.size());

            refused.add(id(second)); // the retry stores the first and turns the second away for now
            uploader.retryNow();
            uploader.runOnce();
            // The 401 forced a new challenge, hence a count of two.
            assertEquals(2, challenges, "the token refused with 401 is replaced");
            assertEquals(List.of("ab".repeat(20), "ab".repeat(20)), joins);
            List<QueuedCapture.QueuedEvent> left = new ObservationSpool(dir).pending("Steve").getFirst().events();
            // Only the rejected event stays in the spool.
            assertEquals(List.of(UUID.fromString(id(second))), left.stream().map(QueuedCapture.QueuedEvent::observationId).toList());
            // No upload happens while backing off.
            uploader.runOnce(); // backs off after a retryable rejection
            assertEquals(2, uploads.size());

            refused.clear();
            uploader.retryNow();
            uploader.runOnce();
            assertEquals(3, uploads.size());
            assertTrue(new ObservationSpool(dir).pending("Steve").isEmpty());

            uploader.offer(List.of(event())); // flushed at disconnect, before the worker ran
            // Deactivating keeps a batch that was offered but not yet sent.
            uploader.deactivate();
            assertEquals(1, new ObservationSpool(dir).pending("Steve").size(), "a batch queued at disconnect is kept");
        } finally {
            uploader.close();
            System.clearProperty(IngestOrigin.PROPERTY);
            server.stop(0);
        }
    }

    private void observations(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        uploads.add(body);
        // The first upload is always refused, and so is any upload without the second session
        // token.
        if (uploads.size() == 1 || !"Bearer ax1_session2".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{}");
            return;
        }
        JsonObject batch = JsonParser.parseString(body).getAsJsonObject();
        JsonArray results = new JsonArray();
        int index = 0;
        for (JsonElement observation : batch.getAsJsonArray("observations")) {
            String id = observation.getAsJsonObject().getAsJsonObject("event").get("observation_id").getAsString();
            JsonObject result = new JsonObject();
            result.addProperty("index", index++);
            result.addProperty("observation_id", id);
            // Each result echoes the observation's index and id; refused ids also carry the code
            // busy and a retryable flag.
            result.addProperty("status", refused.contains(id) ? "rejected" : "accepted");
            if (refused.contains(id)) {
                result.addProperty("code", "busy");
                result.addProperty("retryable", true);
            }
            results.add(result);
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("api_version", 1);
        receipt.add("batch_id", batch.get("batch_id"));
        receipt.addProperty("received_at", "2026-01-01T00:00:00Z");
        receipt.add("results", results);
        reply(exchange, 200, receipt.toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String event() {
        return "{\"type\":\"economy.balance\",\"observation_id\":\"" + UUID.randomUUID() + "\"}";
    }

    private static String id(String event) {
        return JsonParser.parseString(event).getAsJsonObject().get("observation_id").getAsString();
    }
}
