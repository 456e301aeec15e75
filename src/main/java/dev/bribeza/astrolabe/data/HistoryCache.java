package dev.bribeza.astrolabe.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Disk cache of one history session's snapshot bodies, in a directory of its own under the cache
 * root; {@link #close} deletes it. Every method may be called from any thread.
 */
final class HistoryCache {
    private final Path directory;
    private volatile boolean cancelled;

    HistoryCache(Path root) {
        directory = root.resolve("session-" + UUID.randomUUID());
    }

    /**
     * Deletes everything under {@code root}: sessions close their own directories, so whatever is
     * left there at startup was abandoned by an earlier run.
     */
    static void clearAbandoned(Path root) throws IOException {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> entries = Files.list(root)) {
            for (Path entry : entries.toList()) delete(entry);
        }
    }

    /** The cached body of snapshot {@code id}, or null when it is absent, cancelled or corrupt (then removed). */
    synchronized byte[] get(String id) throws IOException {
        if (cancelled) return null;
        Path path = directory.resolve(id + ".json");
        if (!Files.isRegularFile(path)) return null;
        byte[] body = Files.readAllBytes(path);
        try {
            validate(id, body);
        } catch (IOException corrupt) {
            Files.deleteIfExists(path);
            return null;
        }
        return body;
    }

    /** Stores a validated body; written to a temporary file and moved, so a reader never sees half of it. */
    synchronized void put(String id, byte[] body) throws IOException {
        if (cancelled) return;
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, "snapshot-", ".tmp");
        try {
            Files.write(temporary, body);
            Files.move(temporary, directory.resolve(id + ".json"), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** Stops reads and writes; the files stay until {@link #close}. */
    void cancel() {
        cancelled = true;
    }

    /** Cancels and deletes this session's files. */
    synchronized void close() throws IOException {
        cancelled = true;
        delete(directory);
    }

    /** Fails unless {@code id} is the lowercase hex SHA-256 of {@code body}. */
    static void validate(String id, byte[] body) throws IOException {
        try {
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            if (!digest.equals(id)) throw new IOException("Content does not match its hash " + id);
        } catch (NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> tree = Files.walk(path)) {
            for (Path entry : tree.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(entry);
        }
    }
}
