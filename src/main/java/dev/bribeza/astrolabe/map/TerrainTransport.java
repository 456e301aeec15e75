/*
 * Sends queued terrain observations to the geography service and fetches shared terrain after a
 * cursor, both as JSON over HTTP. upload and download build a request and hand it to request,
 * which sends it asynchronously, records the in-flight future, waits for it and checks the reply's
 * status and header fields. cancel bumps a revision counter and cancels the in-flight future. As a
 * result, an upload begun before a cancel is either refused at send time or stopped in flight.
 * close does the same before closing the HTTP client.
 */
package dev.bribeza.astrolabe.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.astrolabe.IngestOrigin;
import dev.bribeza.astrolabe.collect.SharedAccountIdentity;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class TerrainTransport implements AutoCloseable {
  static final URI ROOT =
      URI.create("https://ingest.geography.example/v1/astrolabe/geography/");
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(5))
      .followRedirects(HttpClient.Redirect.NEVER).build();
  private final URI root;
  private volatile CompletableFuture<?> active;
  /**
   * Bumped by cancel; an upload compares it with the value it captured to tell whether a cancel
   * came in between.
   */
  private volatile long revision;

  TerrainTransport() { this(IngestOrigin.resolve(ROOT)); }
  TerrainTransport(URI root) {
    // Besides the default root, the only root accepted is plain http on a loopback address, with
    // the same path and no query, user info or fragment. getHost reports IPv6 hosts in brackets,
    // hence the bracketed form.
    if (!ROOT.equals(root) && (!"http".equals(root.getScheme()) ||
        !Set.of("127.0.0.1", "[::1]").contains(root.getHost()) ||
        !"/v1/astrolabe/geography/".equals(root.getPath()) ||
        root.getRawQuery() != null || root.getUserInfo() != null ||
        root.getFragment() != null))
      throw new IllegalArgumentException("Invalid terrain destination");
    this.root = root;
  }

  JsonObject upload(String username, UUID installation,
                    List<TerrainJournal.Pending> pending) throws Exception {
    return upload(username, installation, pending, () -> true);
  }

  JsonObject upload(String username, UUID installation,
                    List<TerrainJournal.Pending> pending,
                    BooleanSupplier allowed) throws Exception {
    if (!allowed.getAsBoolean())
      throw new CancellationException("Terrain sharing stopped");
    // Captured before the body is built, so a cancel while building makes the send-time check
    // fail.
    long lease = revision;
    var o = new JsonObject();
    o.addProperty("api_version", 1);
    o.addProperty("world", "abex");
    o.addProperty("source", "xaero_surface");
    o.addProperty("classifier_version", 2);
    var a = new JsonArray();
    for (var p : pending) {
      var item = new JsonObject();
      item.add("tile", p.tile().json());
      item.addProperty("observed_at", p.observedAt());
      a.add(item);
    }
    o.add("tiles", a);
    return request(
        HttpRequest.newBuilder(root.resolve("observations"))
            .header("Authorization",
                    "Bearer " + SharedAccountIdentity.token(username))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(
                o.toString(), StandardCharsets.UTF_8)),
        () -> lease == revision && allowed.getAsBoolean());
  }

  JsonObject download(long cursor) throws Exception {
    return request(HttpRequest.newBuilder(root.resolve(
                       "terrain?after=" + cursor))
                       .GET());
  }

  private JsonObject request(HttpRequest.Builder builder) throws Exception {
    return request(builder, () -> true);
  }
  private JsonObject request(HttpRequest.Builder builder,
                             BooleanSupplier allowed) throws Exception {
    CompletableFuture<HttpResponse<String>> future;
    synchronized (this) {
      if (!allowed.getAsBoolean())
        throw new CancellationException("Terrain sharing stopped");
      future = http.sendAsync(
          builder.timeout(Duration.ofSeconds(10))
              .header("Accept", "application/json")
              .header("User-Agent", "Astrolabe/Atlas")
              .build(),
          i -> HttpResponse.BodySubscribers.limiting(
              HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8),
              128 * 1024));
      active = future;
    }
    try {
      // Waits two seconds longer than the request timeout, so the HTTP client's own timeout
      // normally fires first; the reply body is capped at 128 KiB.
      var r = future.get(12, TimeUnit.SECONDS);
      if (r.statusCode() != 200) throw new IOException("Terrain HTTP " + r.statusCode());
      var o = JsonParser.parseString(r.body()).getAsJsonObject();
      // A 200 reply must still name API version 1 and the same world; a missing field throws a
      // runtime exception instead.
      if (o.get("api_version").getAsInt() != 1 ||
          !"abex".equals(o.get("world").getAsString()))
        throw new IOException("Invalid terrain reply");
      return o;
    } finally {
      // After a failed or timed-out wait, the request is cancelled rather than left running.
      if (!future.isDone()) future.cancel(true);
      active = null;
    }
  }

  synchronized void cancel() {
    // Invalidates every lease taken before this call, even when no request is in flight.
    revision++;
    var future = active;
    if (future != null) future.cancel(true);
  }
  @Override public void close() {
    cancel();
    http.close();
  }
}
