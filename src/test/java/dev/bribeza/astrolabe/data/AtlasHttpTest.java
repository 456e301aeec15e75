/*
 * Runs AtlasHttp against a local HttpServer on an ephemeral loopback port, which the IngestOrigin
 * system property points to. The claims context serves "{}" with a fixed ETag and answers 304 when
 * the request echoes it. The flags context answers a redirect, and the history context stalls five
 * seconds and then closes without replying. The property is cleared and the server stopped after
 * each test, so later tests see the default root.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.bribeza.astrolabe.IngestOrigin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtlasHttpTest {
    private HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reads back when the property
        // is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/astrolabe/claims", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            // The ETag header is set on both branches, so a 304 reply still reports the version.
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                // A length of -1 sends the status with no body, as for the 302 below.
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.createContext("/v1/astrolabe/flags/", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://elsewhere.example/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/v1/astrolabe/history/", exchange -> {
            // The handler holds the request open far longer than the cancel test waits, so only
            // cancellation can end that call early.
            try { Thread.sleep(5_000); } catch (InterruptedException ignored) {}
            exchange.close();
        });
        server.start();
        System.setProperty(IngestOrigin.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        System.clearProperty(IngestOrigin.PROPERTY);
        server.stop(0);
    }

    @Test
    void secondCheckWithTheEtagIsUnchanged() throws IOException {
        // An empty etag argument yields the full 200 body along with its ETag.
        AtlasHttp.Reply first = AtlasHttp.fetch(AtlasHttp.endpoint(), "");
        assertArrayEquals("{}".getBytes(StandardCharsets.UTF_8), first.body());
        assertEquals("\"v1\"", first.etag());
        AtlasHttp.Reply second = AtlasHttp.fetch(AtlasHttp.endpoint(), first.etag());
        // The second call sends "v1" as If-None-Match, and the 304 reply is reported as unchanged
        // with the same etag.
        assertTrue(second.unchanged());
        assertEquals("\"v1\"", second.etag());
    }

    @Test
    void redirectsAreNotFollowedAndCancelStopsAWait() {
        String hash = "a".repeat(64);
        // The 302 is not followed; it surfaces as an IOException whose message carries the status.
        assertEquals("Atlas HTTP 302", assertThrows(IOException.class, () -> AtlasHttp.fetchFlag(hash)).getMessage());
        long started = System.nanoTime();
        // The cancel check turns true after 200 ms (200_000_000 ns). fetchHistory must throw
        // CancellationException well inside the 3 s bound, long before the 5 s handler sleep ends.
        assertThrows(CancellationException.class, () -> AtlasHttp.fetchHistory(hash, () -> System.nanoTime() - started > 200_000_000L));
        assertTrue(System.nanoTime() - started < 3_000_000_000L);
    }

    @Test
    void anIngestSettingOffThisMachineLeavesTheProductionRoot() {
        // An origin that is not on this machine is ignored, so endpoint resolves "claims" against
        // ROOT.
        System.setProperty(IngestOrigin.PROPERTY, "http://atlas.elsewhere.example");
        assertEquals(AtlasHttp.ROOT.resolve("claims"), AtlasHttp.endpoint());
    }
}
