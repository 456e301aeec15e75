package dev.bribeza.astrolabe.data;

import dev.bribeza.astrolabe.IngestOrigin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Reads the claims feed, history, flags and cartography from the atlas. Only the built-in root or
 * a loopback http root with the same path is accepted, redirects are not followed, and every body
 * is capped while it streams.
 */
public final class AtlasHttp {
    static final URI ROOT = URI.create("https://atlas.example/v1/astrolabe/");
    private static final int FEED_LIMIT = 32 * 1024 * 1024;
    private static final int FLAG_LIMIT = 4 * 1024 * 1024;
    private static final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** {@code unchanged} is a 304 to the validator sent; body is then null and etag the validator. */
    public record Reply(boolean unchanged, byte[] body, String etag) {}

    private AtlasHttp() {}

    public static URI endpoint() {
        return root().resolve("claims");
    }

    /** The history index for a null id, else one snapshot's body. */
    public static URI historyEndpoint(String id) {
        return root().resolve(id == null ? "history" : "history/" + id);
    }

    /** A GET with {@code If-None-Match: validator} unless the validator is empty. */
    public static Reply fetch(URI endpoint, String validator) throws IOException {
        return get(endpoint, validator, FEED_LIMIT, () -> false);
    }

    public static byte[] fetchHistory(String id, BooleanSupplier cancelled) throws IOException {
        return get(historyEndpoint(hash(id)), "", FEED_LIMIT, cancelled).body();
    }

    /** A shared snapshot's manifest, or with {@code object} one of its part objects. */
    public static byte[] fetchHistoryPart(String id, boolean object, BooleanSupplier cancelled, int maxBytes)
            throws IOException {
        String path = object ? "history/objects/" + hash(id) : "history/" + hash(id) + "/manifest";
        return get(root().resolve(path), "", maxBytes, cancelled).body();
    }

    public static byte[] fetchFlag(String hash) throws IOException {
        return get(root().resolve("flags/" + hash(hash)), "", FLAG_LIMIT, () -> false).body();
    }

    public static Reply fetchCartography(String name, String etag, int limit) throws IOException {
        return get(root().resolve("cartography/" + name), etag == null ? "" : etag, limit, () -> false);
    }

    /** The built-in root, or the loopback root on the same path that IngestOrigin alone lets through. */
    private static URI root() {
        return IngestOrigin.resolve(ROOT);
    }

    /** Ids and hashes become path segments, so only lowercase SHA-256 hex is accepted. */
    private static String hash(String value) throws IOException {
        if (value == null || !value.matches("[a-f0-9]{64}")) throw new IOException("Invalid atlas object id");
        return value;
    }

    private static Reply get(URI uri, String validator, int limit, BooleanSupplier cancelled) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Astrolabe/Atlas")
                .GET();
        if (!validator.isEmpty()) request.header("If-None-Match", validator);
        CompletableFuture<HttpResponse<byte[]>> future = http.sendAsync(request.build(),
                info -> HttpResponse.BodySubscribers.limiting(HttpResponse.BodySubscribers.ofByteArray(), limit));
        HttpResponse<byte[]> reply = null;
        // The whole transfer, body included, gets at most a minute.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        try {
            // Polled every 50 ms, so a cancelled transfer stops at once instead of running on.
            while (reply == null) {
                if (cancelled.getAsBoolean()) throw new CancellationException("Atlas request cancelled");
                if (System.nanoTime() > deadline) throw new IOException("Atlas request timed out");
                try {
                    reply = future.get(50, TimeUnit.MILLISECONDS);
                } catch (TimeoutException waiting) {
                    // Not done yet.
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Atlas request interrupted");
        } catch (ExecutionException failed) {
            throw failed.getCause() instanceof IOException io ? io : new IOException(failed.getCause());
        } finally {
            if (!future.isDone()) future.cancel(true);
        }
        String etag = reply.headers().firstValue("ETag").orElse("");
        if (reply.statusCode() == 304 && !validator.isEmpty()) {
            return new Reply(true, null, etag.isEmpty() ? validator : etag);
        }
        if (reply.statusCode() != 200) throw new IOException("Atlas HTTP " + reply.statusCode());
        return new Reply(false, reply.body(), etag);
    }
}
