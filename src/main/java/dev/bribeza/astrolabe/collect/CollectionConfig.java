/*
 * Holds the current upload switch in a static volatile field. Any thread can read it, while
 * refresh replaces it from the HTTP client's thread. refresh is cheap to call often: a monotonic
 * deadline and a compare-and-set flag keep at most one fetch in flight, and every exit path sets
 * the next deadline and clears the flag. Config parses the reply and decides, per mod version,
 * whether uploads are allowed.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.astrolabe.IngestOrigin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend's switch for collection and uploads, fetched from the collection-config endpoint:
 * <pre>{"uploads_enabled": true, "minimum_version": "1.1.0"}</pre>
 * {@code minimum_version} may be absent or null. Until a reply has been read, and whenever
 * {@code uploads_enabled} is not true, nothing is collected or uploaded. A failed fetch keeps the
 * last config that was read.
 */
final class CollectionConfig {
    static final URI ENDPOINT = URI.create("https://ingest.collector.example/v1/astrolabe/collection-config");
    private static final long REFRESH_NANOS = TimeUnit.MINUTES.toNanos(10);
    private static final long RETRY_NANOS = TimeUnit.MINUTES.toNanos(1);
    /**
     * Captures the leading dotted numbers of a version. Each part has at most 18 digits, so
     * Long.parseLong in compare cannot overflow. Using find rather than matches lets suffixes such
     * as "+mc" follow.
     */
    private static final Pattern VERSION = Pattern.compile("^(\\d{1,18}(?:\\.\\d{1,18})*)");
    /**
     * Redirects are never followed, so the config comes only from the endpoint itself.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private static final AtomicBoolean FETCHING = new AtomicBoolean();
    private static volatile Config current = new Config(false, null);
    /**
     * Set to the current time, so the first unforced refresh fetches at once.
     */
    private static volatile long nextRefresh = System.nanoTime();

    private CollectionConfig() {}

    static Config current() { return current; }

    /**
     * Starts a fetch when the last one is due for renewal (10 minutes after a success, 1 minute
     * after a failure), or at once when forced, unless one is already running. Returns at once:
     * the reply is applied on the HTTP client's thread.
     */
    static void refresh(boolean force) {
        // Subtracting and comparing with zero keeps the deadline test correct across nanoTime
        // wrap-around, which comparing the two values directly would not.
        if (!force && System.nanoTime() - nextRefresh < 0) return;
        // Only the caller that flips the flag from false to true starts a fetch; any other call,
        // forced or not, returns while a fetch runs.
        if (!FETCHING.compareAndSet(false, true)) return;
        try {
            HttpRequest request = HttpRequest.newBuilder(IngestOrigin.resolve(ENDPOINT)).timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/json").header("User-Agent", "Astrolabe/Atlas").GET().build();
            // Replies are capped at 16 KiB; a larger one fails the fetch.
            HTTP.sendAsync(request, info -> HttpResponse.BodySubscribers.limiting(
                    HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), 16_384))
                    .whenComplete((response, error) -> {
                        boolean read = false;
                        try {
                            if (error == null && response.statusCode() == 200) {
                                current = Config.parse(response.body());
                                read = true;
                            }
                        } catch (RuntimeException malformed) {
                            // The last config stays in force.
                        } finally {
                            // This runs for every outcome, including non-200 replies and network
                            // errors. The flag is always released, and a failure retries after one
                            // minute.
                            nextRefresh = System.nanoTime() + (read ? REFRESH_NANOS : RETRY_NANOS);
                            FETCHING.set(false);
                        }
                    });
        } catch (RuntimeException failed) {
            nextRefresh = System.nanoTime() + RETRY_NANOS;
            FETCHING.set(false);
        }
    }

    record Config(boolean uploadsEnabled, String minimumVersion) {
        static Config parse(String json) {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement enabled = root.get("uploads_enabled");
            JsonElement minimum = root.get("minimum_version");
            // A present but unreadable minimum fails the whole parse, so the previous config stays
            // in force.
            if (minimum != null && !minimum.isJsonNull() && !VERSION.matcher(minimum.getAsString()).find()) {
                throw new IllegalArgumentException("unreadable minimum_version");
            }
            // Only a JSON boolean true enables uploads; the string "true", the number 1 or a
            // missing key all give false.
            return new Config(enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()
                    && enabled.getAsBoolean(), minimum == null || minimum.isJsonNull() ? null : minimum.getAsString());
        }

        /**
         * Versions compare by their leading dotted numbers ("1.10.0+mc" after "1.9"); a version
         * without them is below every minimum.
         */
        boolean allowsUploads(String version) {
            if (!uploadsEnabled) return false;
            if (minimumVersion == null) return true;
            return version != null && compare(version, minimumVersion) >= 0;
        }

        private static int compare(String left, String right) {
            Matcher a = VERSION.matcher(left), b = VERSION.matcher(right);
            // An unreadable left side loses and an unreadable right side wins.
            if (!a.find()) return -1;
            if (!b.find()) return 1;
            String[] x = a.group(1).split("\\."), y = b.group(1).split("\\.");
            for (int index = 0; index < Math.max(x.length, y.length); index++) {
                // Missing parts count as zero, so "1.2" equals "1.2.0". Comparing "1.10.0+mc" with
                // "1.9" compares 10 with 9 and returns a positive result.
                long p = index < x.length ? Long.parseLong(x[index]) : 0, q = index < y.length ? Long.parseLong(y[index]) : 0;
                if (p != q) return Long.compare(p, q);
            }
            return 0;
        }
    }
}
