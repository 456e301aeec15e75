/*
 * Fetches one history snapshot body either as a single file or, in shared mode, by reading a
 * manifest and joining its parts in order. A part is either inline base64 or a content-addressed
 * object. Objects are resolved once per id through the pending map and an in-memory LRU, then the
 * disk directory under root, then the network. While a foreground snapshot is set, transfers of
 * objects outside its object set wait, and prioritize and preempt cancel started ones. The
 * instance monitor guards all mutable state, and worker threads wait on it for notifyAll.
 */
package dev.bribeza.astrolabe.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bribeza.astrolabe.AstrolabeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Concurrent transfer client for immutable shared snapshot parts.
 *
 * <p>The downloader deduplicates objects referenced by several snapshots, caches
 * them independently of individual snapshots and gives the requested
 * snapshot's parts strict priority over speculative preloads.</p>
 */
final class HistoryDownloader implements HistorySession.CancellableSource {
    /**
     * One object download shared by every caller asking for the same id. cancelled is volatile
     * because the network cancel supplier reads it outside the lock. started is only touched under
     * the downloader's monitor.
     */
    private static final class Transfer {
        final CompletableFuture<byte[]> result = new CompletableFuture<>();
        volatile boolean cancelled;
        boolean started;
    }
    /**
     * Kept in active by identity, so two concurrent fetches of the same snapshot are separate
     * entries even though the record's equals would call them equal.
     */
    private record Load(String id, Set<String> objects) {}
    private final Path root;
    private final boolean shared;
    private final ExecutorService worker = Executors.newVirtualThreadPerTaskExecutor();
    /**
     * Object id to running transfer. The worker's finally uses remove(id, transfer), so a newer
     * transfer registered for the same id is not dropped.
     */
    private final Map<String, Transfer> pending = new HashMap<>();
    /**
     * Access-ordered, so iteration starts at the least recently used object, which eviction in
     * object() removes first.
     */
    private final LinkedHashMap<String, byte[]> memory = new LinkedHashMap<>(
            16, 0.75f, true);
    /**
     * Sum of the lengths of all values in memory, kept in step on every put, eviction and close.
     */
    private long memoryBytes;
    private String foreground;
    private final Set<Load> active = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Object ids of the foreground snapshot, filled only once its manifest is parsed and its Load
     * is active. While foreground is set and this is empty, every new network transfer waits.
     */
    private Set<String> foregroundObjects = new HashSet<>();
    private volatile boolean closed;

    HistoryDownloader(Path root, boolean shared) { this.root = root; this.shared = shared; }

    @Override
    public byte[] fetch(HistoryIndex.Entry entry, BooleanSupplier cancelled) throws Exception {
        long started = System.nanoTime();
        // Without shared parts the snapshot is fetched as a single file.
        if (!shared) return AtlasHttp.fetchHistory(entry.id(), cancelled);

        // The manifest is requested with a 256 KiB value in the same argument where object
        // transfers pass their expected part size.
        byte[] manifest = AtlasHttp.fetchHistoryPart(entry.id(), false, cancelled, 256 * 1024);
        JsonObject value = JsonParser.parseString(new String(manifest, StandardCharsets.UTF_8)).getAsJsonObject();
        // A manifest of another version or naming another snapshot is rejected, so its parts are
        // never assembled under this id.
        if (value.get("version").getAsInt() != 1 || !entry.id().equals(value.get("snapshot").getAsString()))
            throw new IOException("Invalid snapshot manifest");
        long total = value.get("bytes").getAsLong();
        JsonArray descriptors = value.getAsJsonArray("parts");
        // Total is capped at 32 MiB and parts at 16. This keeps the int casts below and the
        // presized buffer within range.
        if (total <= 0 || total > 32 * 1024 * 1024 || descriptors.isEmpty() || descriptors.size() > 16)
            throw new IOException("Invalid snapshot size");
        ArrayList<Integer> partBytes = new ArrayList<>();
        long summedBytes = 0;
        HashSet<String> bodyObjects = new HashSet<>();
        // Manifest part boundaries are untrusted: reject malformed or oversized
        // sizes before scheduling any cache or network transfer.
        for (JsonElement descriptor : descriptors) {
            JsonObject part = descriptor.getAsJsonObject();
            long expected = part.get("bytes").getAsLong();
            // summedBytes is accumulated inside the check. Example: total 100 with parts 60 and 50
            // fails on the second part because 110 > 100. Since expected <= total <= 32 MiB, the
            // cast to int cannot overflow.
            if (expected <= 0 || expected > total || (summedBytes += expected) > total)
                throw new IOException("Invalid snapshot part");
            partBytes.add((int) expected);
            if (part.has("inline")) {
                // The text length is bounded before any decoding. Base64 for 64 KiB is about 87.4
                // KiB, so a full-size inline part still fits under 90 KiB.
                if (expected > 64L * 1024 || part.get("inline").getAsString().length() > 90 * 1024)
                    throw new IOException("Inline snapshot part too large");
                continue;
            }
            String id = part.get("id").getAsString();
            // Restricting ids to 64 lowercase hex characters keeps them plain file names when read
            // and write resolve them under root.
            if (!id.matches("[a-f0-9]{64}")) throw new IOException("Invalid snapshot object");
            // Repeated ids collapse in this set, but each occurrence still gets its own future
            // below. object() hands back the same pending future or memory entry for repeats.
            bodyObjects.add(id);
        }
        if (summedBytes != total) throw new IOException("Incomplete snapshot manifest");
        Load load = new Load(entry.id(), Set.copyOf(bodyObjects));
        // Registering the load protects its objects from cleanup by other fetches ending. If this
        // snapshot is already foreground, its objects become the priority set. notifyAll wakes
        // waiting workers to recheck.
        synchronized (this) {
            active.add(load);
            if (entry.id().equals(foreground)) {
                foregroundObjects = new HashSet<>(bodyObjects);
                preempt();
            }
            notifyAll();
        }
        try {
            ArrayList<CompletableFuture<byte[]>> fetches = new ArrayList<>();
            for (int i = 0; i < descriptors.size(); i++) {
                JsonObject part = descriptors.get(i).getAsJsonObject();
                // Inline parts decode at once. Other parts go through object(), which may return a
                // future already shared with another fetch.
                fetches.add(part.has("inline")
                        ? CompletableFuture.completedFuture(Base64.getDecoder().decode(part.get("inline").getAsString()))
                        : object(part.get("id").getAsString(), partBytes.get(i)));
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream((int) total);
            for (int i = 0; i < fetches.size(); i++) {
                // Each future is polled in 50 ms slices so close or cancellation is noticed while
                // a transfer is still blocked. A failed or cancelled object future makes get
                // throw, which ends the whole fetch.
                while (true) {
                    if (closed || cancelled.getAsBoolean()) throw new InterruptedIOException("History request cancelled");
                    try {
                        byte[] data = fetches.get(i).get(50, TimeUnit.MILLISECONDS);
                        // Length is checked per part, including inline parts, before the full body
                        // is checked with HistoryCache.validate against the snapshot id.
                        if (data.length != partBytes.get(i)) throw new IOException("Invalid snapshot object size");
                        result.write(data);
                        break;
                    } catch (TimeoutException ignored) {}
                }
            }
            byte[] body = result.toByteArray();
            HistoryCache.validate(entry.id(), body);
            return body;
        } finally {
            // Runs on success, failure and cancellation alike. Pending transfers referenced by no
            // remaining active load are cancelled. The key set is copied because cancel removes
            // from pending.
            synchronized (this) {
                active.remove(load);
                // Deduplicated parts may still be needed by another active request.
                for (String id : new ArrayList<>(pending.keySet()))
                    if (active.stream().noneMatch(other -> other.objects.contains(id))) cancel(id);
            }
            if (Boolean.getBoolean("astrolabe.historyMetrics"))
                AstrolabeClient.LOG.info("History transfer {} in {} ms", entry.id(), (System.nanoTime() - started) / 1_000_000.0);
        }
    }

    /**
     * Callers hold the monitor. Waiters on the future get a CancellationException, and the worker
     * stops at its wait loop, its network cancel supplier or the check after validation.
     */
    private void cancel(String id) {
        Transfer transfer = pending.remove(id);
        if (transfer != null) {
            transfer.cancelled = true;
            transfer.result.completeExceptionally(new CancellationException());
        }
    }

    /**
     * Only started transfers are cancelled; unstarted ones are already held back by the worker's
     * wait loop. A background fetch still needing a cancelled object fails rather than retrying.
     */
    private void preempt() {
        for (String id : new ArrayList<>(pending.keySet()))
            if (pending.get(id).started && !foregroundObjects.contains(id)) cancel(id);
    }

    @Override
    public synchronized void prioritize(String id) {
        foreground = id;
        foregroundObjects = new HashSet<>();
        for (Load load : active) if (load.id.equals(id)) foregroundObjects.addAll(load.objects);
        if (!foregroundObjects.isEmpty()) preempt();
        notifyAll();
    }

    @Override
    public synchronized void completed(String id) {
        // Clears only when the id matches, so a late completion of an older snapshot does not
        // release priority granted to a newer one.
        if (id.equals(foreground)) { foreground = null; foregroundObjects.clear(); notifyAll(); }
    }

    /**
     * Resolution order is closed check, memory hit, existing pending transfer, then a new worker
     * task. Every caller for one id therefore gets the same future until it settles.
     */
    private synchronized CompletableFuture<byte[]> object(String id, int expectedBytes) {
        if (closed) return CompletableFuture.failedFuture(new IOException("History session closed"));
        byte[] data = memory.get(id);
        if (data != null) return CompletableFuture.completedFuture(data);
        Transfer existing = pending.get(id);
        if (existing != null) return existing.result;
        Transfer transfer = new Transfer();
        CompletableFuture<byte[]> promise = transfer.result;
        pending.put(id, transfer);
        worker.execute(() -> {
            try {
                byte[] resolved;
                // A disk read error is treated like a cache miss and falls through to the network.
                try { resolved = read(id); } catch (IOException ignored) { resolved = null; }
                if (resolved == null) {
                    synchronized (this) {
                        // Preloads must not consume provider capacity ahead of the
                        // object the user is actively waiting for.
                        while (!closed && !transfer.cancelled && foreground != null && !foregroundObjects.contains(id))
                            wait(50);
                        // From here on preempt may cancel this transfer.
                        transfer.started = true;
                    }
                    resolved = AtlasHttp.fetchHistoryPart(id, true, () -> closed || transfer.cancelled, expectedBytes);
                    HistoryCache.validate(id, resolved);
                    // Checked after validation so a transfer cancelled mid-download never reaches
                    // the disk or memory cache.
                    if (transfer.cancelled) throw new CancellationException();
                    // A failed disk write is ignored; the object is still served from memory and
                    // to waiting callers.
                    try { write(id, resolved); } catch (IOException ignored) {}
                }
                synchronized (this) {
                    if (closed) throw new IOException("History session closed");
                    // Example: at 47 MiB, adding 2 MiB gives 49 MiB, so least recently used
                    // entries are removed until the total is at most 48 MiB.
                    byte[] replaced = memory.put(id, resolved);
                    memoryBytes += resolved.length - (replaced == null ? 0 : replaced.length);
                    while (memoryBytes > 48L * 1024 * 1024 && !memory.isEmpty()) {
                        Iterator<Map.Entry<String, byte[]>> iterator = memory.entrySet().iterator();
                        memoryBytes -= iterator.next().getValue().length;
                        iterator.remove();
                    }
                }
                promise.complete(resolved);
            } catch (Exception exception) {
                promise.completeExceptionally(exception);
            } finally {
                synchronized (this) { pending.remove(id, transfer); }
            }
        });
        return promise;
    }

    /**
     * Returns null for a missing file, a file over 32 MiB or one failing validation, which is also
     * deleted. Touching the modification time keeps recently read objects at the front of write's
     * pruning order.
     */
    private byte[] read(String id) throws IOException {
        Path path = root.resolve(id + ".json");
        if (!Files.isRegularFile(path) || Files.size(path) > 32 * 1024 * 1024) return null;
        byte[] body = Files.readAllBytes(path);
        try { HistoryCache.validate(id, body); } catch (IOException corrupt) { Files.deleteIfExists(path); return null; }
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
        return body;
    }

    /**
     * The temporary file plus atomic move means target never holds a partial body; the finally
     * delete is a no-op after a successful move. Pruning then keeps files newest first and deletes
     * from the 129th on, or once the running size passes 256 MiB. Example: with 3 MiB files, 85
     * are kept (255 MiB), and the 86th and every later one is deleted.
     */
    private synchronized void write(String id, byte[] body) throws IOException {
        if (closed) return;
        Files.createDirectories(root);
        Path target = root.resolve(id + ".json");
        Path temporary = Files.createTempFile(root, "object-", ".tmp");
        try {
            Files.write(temporary, body);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
        try (Stream<Path> files = Files.list(root)) {
            List<Path> parts = files.filter(path -> path.getFileName().toString().matches("[a-f0-9]{64}\\.json"))
                    .sorted(Comparator.comparingLong(HistoryDownloader::modified).reversed()).toList();
            long bytes = 0;
            for (int i = 0; i < parts.size(); i++) {
                Path part = parts.get(i);
                bytes += Files.size(part);
                if (i >= 128 || bytes > 256L * 1024 * 1024) Files.deleteIfExists(part);
            }
        }
    }
    /**
     * An unreadable time counts as 0, so that file sorts oldest and is pruned first.
     */
    private static long modified(Path path) { try { return Files.getLastModifiedTime(path).toMillis(); } catch (IOException ignored) { return 0; } }
    /**
     * notifyAll and shutdownNow release workers in the wait loop or blocked in transfers. A worker
     * finishing later sees closed and fails instead of caching.
     */
    @Override public synchronized void close() {
        closed = true; notifyAll(); worker.shutdownNow();
        for (Transfer transfer : pending.values()) transfer.result.completeExceptionally(new IOException("History session closed"));
        pending.clear(); memory.clear(); active.clear(); foregroundObjects.clear(); memoryBytes = 0;
    }
}
