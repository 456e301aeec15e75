/*
 * Builds one JSON line per unmatched reply on the caller's thread and encodes it to UTF-8. The
 * bytes go to a single daemon writer thread that appends them to the journal file.
 * appendSerialized checks the size limit before queueing, and it moves the file to a ".previous"
 * sibling when an append would overflow it. Callers learn the outcome only through the returned
 * future, and close drains the writer for a bounded time.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/// Append-only, one-previous-file journal. Every byte is serialized before the
/// client writer executes, and writers cannot block the game thread.
///
/// It keeps, as JSON Lines, the chest-shop replies that matched no sign, with the evidence
/// around them, on this machine only.
final class ChestShopUnmatchedJournal implements AutoCloseable {
    /**
     * serializeNulls keeps missing prices and a null context as explicit JSON nulls, so every line
     * has the same keys. With HTML escaping off, characters such as < and = in item text stay as
     * written.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Path path;
    private final Clock clock;
    /**
     * The byte limit for one file and for one batch; 4 MiB by default.
     */
    private final int limit;
    /**
     * One writer thread keeps appends in submission order. Once 128 tasks are queued, more are
     * rejected instead of blocking the caller.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128),
            task -> {
                Thread thread = new Thread(task, "Astrolabe-ShopJournal");
                // The thread is a daemon, so it does not hold the JVM open at exit; close is what
                // gives queued appends a chance to finish.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    ChestShopUnmatchedJournal(Path path, Clock clock) {
        this(path, clock, 4 * 1024 * 1024);
    }

    ChestShopUnmatchedJournal(Path path, Clock clock, int limit) {
        this.path = path;
        this.clock = clock;
        this.limit = limit;
    }

    /**
     * One line: when, the context the collector gathered (server, player, clicked storage,
     * nearby signs), and the parsed reply with its raw messages and components.
     */
    CompletableFuture<Void> record(JsonObject context, ChestShopChatParser.Details details,
            List<JsonObject> components) {
        JsonObject reply = new JsonObject();
        reply.addProperty("owner_text", details.owner());
        reply.addProperty("stock", details.stock());
        reply.addProperty("item_text", details.item());
        reply.add("enchantments", strings(details.enchantments()));
        reply.add("lore", strings(details.lore()));
        reply.addProperty("buy_quantity", details.buyQuantity());
        // Prices are written as plain strings with trailing zeros removed, so 12.50 becomes "12.5"
        // and 1E+2 becomes "100". This avoids exponent notation, and null stays null.
        reply.addProperty("buy_price", plain(details.buyPrice()));
        reply.addProperty("sell_quantity", details.sellQuantity());
        reply.addProperty("sell_price", plain(details.sellPrice()));
        reply.add("raw_messages", strings(details.rawMessages()));
        JsonArray raw = new JsonArray();
        components.forEach(raw::add);
        reply.add("raw_components", raw);
        JsonObject line = new JsonObject();
        line.addProperty("recorded_at", clock.instant().toString());
        // The context is deep-copied, so later changes by the collector cannot alter this line. A
        // null context becomes JSON null.
        line.add("context", context == null ? JsonNull.INSTANCE : context.deepCopy());
        line.add("reply", reply);
        return appendSerialized(List.of(GSON.toJson(line)));
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String plain(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros().toPlainString();
    }

    /**
     * The text is built and encoded on the calling thread; the future fails without writing when
     * one batch alone exceeds the limit.
     */
    CompletableFuture<Void> appendSerialized(List<String> events) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        // Every event ends with a newline, including the last, so later appends start on a new
        // line.
        String text = String.join("\n", events) + "\n";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The check runs before queueing, so an oversized batch never reaches the writer and never
        // rotates the file.
        if (bytes.length > limit) {
            result.completeExceptionally(new IOException("local capture exceeds journal limit"));
            return result;
        }
        try {
            writer.execute(() -> {
                try {
                    // toAbsolutePath guarantees a parent even for a bare name such as
                    // "journal.jsonl", whose relative getParent would be null.
                    Files.createDirectories(path.toAbsolutePath().getParent());
                    // Before an append would push the file past the limit, the current file
                    // replaces any older ".previous", so at most two files remain.
                    if (Files.exists(path) && Files.size(path) + bytes.length > limit) {
                        // With the default 4,194,304-byte limit, a 4,190,000-byte file plus a
                        // 10,000-byte batch gives 4,200,000. The file moves aside and the batch
                        // starts a fresh one.
                        Files.move(path, path.resolveSibling(path.getFileName() + ".previous"),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    // CREATE with APPEND makes a new file after a move and extends the file
                    // otherwise; each batch is a single write call.
                    Files.write(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    result.complete(null);
                } catch (IOException failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException failure) {
            // A full queue of 128 tasks, or a writer that is already shut down, fails the future
            // at once instead of blocking the caller.
            result.completeExceptionally(failure);
        }
        return result;
    }

    @Override
    public void close() {
        writer.shutdown();
        try {
            // Waits up to two seconds for queued appends before interrupting the writer; writes
            // still pending may be lost.
            if (!writer.awaitTermination(2L, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException interrupted) {
            writer.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
