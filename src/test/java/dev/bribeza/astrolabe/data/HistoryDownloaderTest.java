/*
 * HistoryDownloader rebuilds a historical snapshot from a manifest that splits the body into
 * parts. Here the first 100 bytes are inline as Base64 and the rest is an object fetched by its
 * hash. A local server serves the manifest and that object from a map and counts object requests.
 * Two downloaders sharing the objects directory must each return the exact body, while the object
 * is downloaded only once.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import dev.bribeza.astrolabe.IngestOrigin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HistoryDownloaderTest {
    @TempDir Path objects;

    @Test
    void assemblesASharedSnapshotAndKeepsItsObjectsOnDisk() throws Exception {
        // The feed's meta is marked historical, as history bodies must be.
        byte[] body = SnapshotTest.feed(1000, ",\"historical\":true").getBytes(StandardCharsets.UTF_8);
        byte[] head = Arrays.copyOf(body, 100);
        byte[] tail = Arrays.copyOfRange(body, 100, body.length);
        String id = SnapshotTest.sha256(body), object = SnapshotTest.sha256(tail);
        // The manifest names the full body's hash as the snapshot id and declares its total
        // length, which the part lengths 100 and tail.length add up to.
        String manifest = "{\"version\":1,\"snapshot\":\"" + id + "\",\"bytes\":" + body.length + ",\"parts\":["
                + "{\"bytes\":100,\"inline\":\"" + Base64.getEncoder().encodeToString(head) + "\"},"
                + "{\"bytes\":" + tail.length + ",\"id\":\"" + object + "\"}]}";
        Map<String, byte[]> served = Map.of("history/" + id + "/manifest", manifest.getBytes(StandardCharsets.UTF_8),
                "history/objects/" + object, tail);
        AtomicInteger objectRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/astrolabe/", exchange -> {
            // The path after the prefix is the map key; an unknown key gets a 404 with no body.
            String path = exchange.getRequestURI().getPath().substring("/v1/astrolabe/".length());
            if (path.startsWith("history/objects/")) objectRequests.incrementAndGet();
            byte[] reply = served.get(path);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty(IngestOrigin.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            HistoryIndex.Entry entry = new HistoryIndex.Entry(id, 1000, 2);
            HistoryDownloader first = new HistoryDownloader(objects, true);
            // The cancel check always answers false, so the fetch runs to completion.
            assertArrayEquals(body, first.fetch(entry, () -> false));
            first.close();
            // A later session takes the part object from the disk cache.
            HistoryDownloader second = new HistoryDownloader(objects, true);
            assertArrayEquals(body, second.fetch(entry, () -> false));
            second.close();
            // Only one object request reached the server, so the second downloader read the part
            // from the shared directory.
            assertEquals(1, objectRequests.get());
        } finally {
            // The finally block clears the property and stops the server even if an assertion
            // fails, so other tests see the default origin.
            System.clearProperty(IngestOrigin.PROPERTY);
            server.stop(0);
        }
    }
}
