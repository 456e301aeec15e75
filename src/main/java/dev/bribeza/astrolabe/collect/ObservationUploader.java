/*
 * Collects batches of event strings for the signed-in account and uploads them to an approved
 * endpoint with a bearer token. offer() puts batches on a bounded in-memory queue from any thread.
 * Once a second, a single daemon worker runs runOnce(): it moves up to 16 queued batches into a
 * disk spool, builds one upload from the spool, sends it, and applies the server's
 * acknowledgements. A generation counter is bumped by each deactivate() and tagged onto queued
 * batches and each pass, so work from an ended session is dropped rather than sent or applied.
 * activate() resets the shared backoff fields.
 */
package dev.bribeza.astrolabe.collect;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class ObservationUploader implements AutoCloseable {
    static final URI ENDPOINT = URI.create("https://ingest.collector.example/v1/astrolabe/observations");
    static final URI SHOP_ENDPOINT = URI.create("https://ingest.collector.example/v1/kitpah/chest-shops");
    /**
     * Holds at most 128 batches; when full, queue.offer in offer() returns false and the batch is
     * lost without notice.
     */
    private final ArrayBlockingQueue<Pending> queue = new ArrayBlockingQueue<>(128);
    private final ObservationSpool spool;
    private final URI endpoint;
    private final String version;
    /**
     * Redirects are returned as plain responses and not followed, so the bearer token only goes to
     * the endpoint checked in the constructor.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private final ScheduledExecutorService worker;
    private final AccountVerifier verifier;
    /**
     * A no-op joiner until activate supplies one; activate(user) keeps it a no-op.
     */
    private volatile AccountVerifier.SessionJoiner joiner = serverId -> { };
    /**
     * A null username means no session is active. nextAttempt is a System.nanoTime deadline, and
     * failures is capped at 6.
     */
    private volatile String username; private volatile long generation; private volatile long nextAttempt; private volatile int failures;
    /**
     * Counts consecutive 401 replies; at 2, runOnce stops sending until activate resets it.
     */
    private volatile int unauthorized;
    /**
     * The send in flight, kept so deactivate and the finally block in runOnce can cancel it.
     */
    private volatile CompletableFuture<?> request;

    ObservationUploader(Path directory, String version) throws IOException { this(directory, version, ENDPOINT, true); }
    ObservationUploader(Path directory, String version, URI endpoint, boolean startWorker)
            throws IOException { this(directory, version, endpoint, startWorker, new AccountVerifier(endpoint)); }
    ObservationUploader(Path directory, String version, URI endpoint, boolean startWorker, AccountVerifier verifier)
            throws IOException {
        // The endpoint is checked before the spool or worker is created, so a rejected URI leaves
        // nothing running.
        if (!allowedEndpoint(endpoint)) throw new IllegalArgumentException("collection destination is not permitted");
        this.endpoint = endpoint; this.version = version; this.verifier = verifier; this.spool = new ObservationSpool(directory);
        this.worker = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "Astrolabe-Observations"); t.setDaemon(true); return t; });
        // The worker waits for each pass to finish before the next starts. Without startWorker,
        // runOnce only runs when the caller invokes it.
        if (startWorker) worker.scheduleWithFixedDelay(this::runOnce, 1, 1, TimeUnit.SECONDS);
    }
    static boolean allowedEndpoint(URI uri) { return ENDPOINT.equals(uri) || SHOP_ENDPOINT.equals(uri)
            // Otherwise only a plain-http loopback endpoint with one of the known paths is accepted.
            || uri != null && "http".equals(uri.getScheme()) && Set.of("127.0.0.1", "[::1]").contains(uri.getHost())
            && uri.getUserInfo() == null && uri.getFragment() == null && uri.getQuery() == null
            && Set.of("/v1/astrolabe/observations", "/v1/kitpah/chest-shops").contains(uri.getPath()); }

    synchronized void activate(String user) { activate(user, serverId -> { }); }
    /**
     * Resets backoff and the 401 count so a new account starts uploading immediately. deactivate()
     * first spools the previous user's queue and cancels its in-flight request.
     */
    synchronized void activate(String user, AccountVerifier.SessionJoiner sessionJoiner) {
        // The deactivate call takes this same monitor again, which the reentrant lock allows.
        deactivate(); username = user; joiner = sessionJoiner;
        nextAttempt = 0; failures = 0; unauthorized = 0;
    }
    /**
     * Clears only the time deadline, so the 401 stop and the config check still apply.
     */
    void retryNow() { nextAttempt = 0; }
    /**
     * Spools the batches the ending session still has queued, so one flushed on disconnect is
     * kept, then cancels the current request so its response is discarded and not applied to the
     * next session.
     */
    synchronized void deactivate() { for (Pending pending; (pending = queue.poll()) != null; ) try {
            // Only batches from the current generation and user are kept; spool write errors drop
            // that batch.
            if (pending.generation == generation && pending.username.equals(username)) spool.enqueue(pending.username, pending.events);
        } catch (IOException ignored) { }
        // Bumping the generation makes any runOnce pass that captured the old value fail its
        // session checks.
        username = null; generation++; CompletableFuture<?> current = request;
        if (current != null) current.cancel(true); }

    void offer(List<String> events) {
        String user = username;
        // Example: 100 events of 2000 UTF-8 bytes total 200000, which exceeds 196608, so the whole
        // batch is dropped.
        if (user == null || events.isEmpty() || events.size() > 100
                || events.stream().mapToLong(event -> event.getBytes(StandardCharsets.UTF_8).length).sum()
                > 196608L) return; // Capture is always best-effort and silent.
        // The generation is read without the lock, so a concurrent deactivate can leave this batch
        // tagged stale; runOnce then discards it.
        queue.offer(new Pending(generation, user, List.copyOf(events)));
    }

    void runOnce() {
        // Captured before any work so the catch block can tell whether the session ended, even if
        // an exception comes early.
        long epoch = generation;
        try {
            // At most 16 moves per pass, so a large backlog reaches the spool over several
            // seconds.
            for (int moved = 0; moved < 16; moved++) {
                Pending pending = queue.poll();
                if (pending == null) break;
                // The lock keeps the check and the enqueue from interleaving with deactivate.
                synchronized (this) {
                    if (pending.generation == generation && pending.username.equals(username)) {
                        spool.enqueue(pending.username, pending.events);
                    }
                }
            }
            String user = username; epoch = generation;
            if (user == null || System.nanoTime() < nextAttempt || unauthorized >= 2) return;
            if (!CollectionConfig.current().allowsUploads(version)) return;
            // The batch is built from what is already spooled for this user; null means there is
            // nothing to send.
            UploadBatch batch = UploadProtocol.buildBatch(spool.pending(user), UUID::randomUUID, version);
            if (batch == null) return;
            // Getting the token may call the joiner, so it runs outside the lock.
            String token = verifier.token(user, joiner);
            UploadWire.Payload payload = UploadWire.encode(batch.bodyBytes());
            HttpRequest httpRequest = HttpRequest.newBuilder(endpoint).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json").header("Content-Encoding", payload.encoding())
                    .header("Accept-Encoding", "gzip").header("User-Agent", "Astrolabe/Atlas")
                    .header("Authorization", "Bearer " + token)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(payload.bytes())).build();
            CompletableFuture<HttpResponse<byte[]>> future;
            synchronized (this) {
                // The session is checked again under the lock right before sending, and the future
                // is published so deactivate can cancel it.
                if (epoch != generation || !user.equals(username)) return;
                future = http.sendAsync(httpRequest, responseInfo -> HttpResponse.BodySubscribers.limiting(
                        HttpResponse.BodySubscribers.ofByteArray(), UploadWire.MAX_REPLY));
                request = future;
            }
            // Waits a little longer than the 10 s request timeout; a TimeoutException reaches the
            // catch and the finally cancels the send.
            HttpResponse<byte[]> response = future.get(12, TimeUnit.SECONDS);
            String body = UploadWire.decode(response.body(),
                    response.headers().firstValue("Content-Encoding").orElse("identity"));
            // Discard the result if the session changed while the request was in flight.
            if (epoch != generation || !user.equals(username)) return;
            // On a 401 the cached token is dropped and a retry is set 5 s later; a second
            // consecutive 401 stops uploads for this session.
            if (response.statusCode() == 401) {
                verifier.invalidate(); unauthorized++;
                nextAttempt = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                return;
            }
            unauthorized = 0;
            UploadProtocol.AcknowledgementPlan plan = UploadProtocol.parseAcknowledgements(
                    batch, response.statusCode(), body);
            spool.acknowledge(plan);
            boolean allFinal = plan.acknowledgements().stream().allMatch(ack ->
                    ack.outcome() == UploadProtocol.Outcome.DURABLE || ack.outcome() == UploadProtocol.Outcome.PERMANENT);
            // Partial success counts as a failure. Backoff is 5 << failures seconds capped at 300:
            // failures 1 gives 10 s, 5 gives 160 s, and 6 gives 320, cut to 300.
            failures = allFinal ? 0 : Math.min(failures + 1, 6);
            nextAttempt = System.nanoTime() + TimeUnit.SECONDS.toNanos(allFinal ? 5 :
                    Math.min(300, 5L << failures));
        } catch (Exception ignored) { // No local log or chat notification; any failure backs off and retries.
            // A pass whose session has since ended leaves the new session's reset backoff alone.
            if (epoch != generation) return;
            failures = Math.min(failures + 1, 6);
            nextAttempt = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.min(300, 5L << failures));
        } finally {
            // Any send still unfinished, for example after a timeout or early return, is cancelled
            // so nothing is left running for the next pass.
            CompletableFuture<?> current = request;
            if (current != null && !current.isDone()) current.cancel(true);
            request = null;
        }
    }
    /**
     * Stops the worker without waiting. Batches still queued in memory are spooled by
     * deactivate(); spooled ones remain on disk.
     */
    @Override public void close() { deactivate(); worker.shutdownNow(); http.close(); }
    /**
     * The generation and user are recorded at offer time and checked before spooling.
     */
    private record Pending(long generation, String username, List<String> events) {}
}
