/*
 * Keeps a bounded on-disk queue of capture files in one directory. The constructor loads or
 * creates an installation UUID and removes leftover temp files. enqueue stores a capture as
 * <transactionId>.json, and pending reads back up to 16 captures for one user. acknowledge drops
 * the events the server confirmed, then rewrites or deletes each affected file. Every write goes
 * through a flushed temp file that is atomically moved into place, and the three operations are
 * synchronized on the spool.
 */
package dev.bribeza.astrolabe.collect;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ObservationSpool {
    /**
     * Limits are 256 files, 256 KiB per file and 16 MiB in total; enqueue refuses any capture that
     * would break one of them.
     */
    static final int MAX_FILES = 256;
    static final int MAX_FILE_BYTES = 256 * 1024;
    static final long MAX_BYTES = 16L * 1024 * 1024;

    private final Path directory;
    private final UUID installation;

    ObservationSpool(Path directory) throws IOException {
        this.directory = directory;
        Files.createDirectories(directory);
        Path identity = directory.resolve("installation-id");
        if (Files.exists(identity)) {
            // A malformed id file fails construction instead of producing a new id, because
            // pending only returns captures whose installation id matches.
            try { this.installation = UUID.fromString(Files.readString(identity).trim()); }
            catch (RuntimeException exception) { throw new IOException("invalid collection installation ID", exception); }
            // Only a version 4 UUID with the RFC 4122 variant is accepted, which is the kind
            // UUID.randomUUID creates.
            if (installation.version() != 4 || installation.variant() != 2) {
                throw new IOException("invalid collection installation ID");
            }
        } else {
            this.installation = UUID.randomUUID();
            atomicWrite(identity, installation.toString());
        }
        // Removing *.tmp files discards writes that were cut off before their atomic move. The id
        // file's own temp file has already been moved by this point.
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory, "*.tmp")) {
            for (Path file : paths) Files.deleteIfExists(file);
        }
    }

    UUID installation() { return installation; }

    synchronized boolean enqueue(String username, List<String> events)
            throws IOException {
        // Empty batches and batches of more than 100 events return false instead of throwing.
        if (events.isEmpty() || events.size() > 100) return false;
        QueuedCapture capture = QueuedCapture.create(UUID.randomUUID(),
                new UploadIdentity(username, username.toLowerCase(Locale.ROOT), installation),
                events);
        String serialized = capture.toJson();
        // Size is counted in UTF-8 bytes, the same encoding atomicWrite puts on disk.
        int bytes = serialized.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_FILE_BYTES) return false;
        List<Path> files = files();
        long total = 0L;
        for (Path path : files) total += Files.size(path);
        // Uses >=, so with 256 files already queued a new capture is refused. The byte check adds
        // the new capture to the existing total: with 100 bytes left under 16 MiB, a 200-byte
        // capture is refused.
        if (files.size() >= MAX_FILES || total + bytes > MAX_BYTES) return false;
        atomicWrite(path(capture), serialized);
        return true;
    }

    synchronized List<QueuedCapture> pending(String username) throws IOException {
        List<QueuedCapture> pending = new ArrayList<>();
        for (Path file : files()) {
            // Files whose modification time is more than seven days (604800 seconds) old are
            // deleted unread; rewrites in acknowledge reset that time.
            if (Files.getLastModifiedTime(file).toInstant().isBefore(
                    Instant.now().minusSeconds(7L * 24L * 60L * 60L))) {
                Files.deleteIfExists(file);
                continue;
            }
            // Oversized files are deleted before reading, so a large file is never loaded into
            // memory.
            if (Files.size(file) > MAX_FILE_BYTES) {
                Files.deleteIfExists(file);
                continue;
            }
            try {
                QueuedCapture capture = QueuedCapture.fromJson(Files.readString(file));
                // Captures from another user (compared case-insensitively) or another installation
                // stay on disk but are skipped.
                if (capture.identity().submittingUsername().equalsIgnoreCase(username)
                        && capture.identity().installationId().equals(installation)) {
                    pending.add(capture);
                }
            } catch (RuntimeException malformed) {
                Files.deleteIfExists(file);
            }
            // Stops after 16 captures. Files come in file-name order, so the remaining files are
            // left for later calls.
            if (pending.size() >= 16) break;
        }
        return List.copyOf(pending);
    }

    synchronized void acknowledge(UploadProtocol.AcknowledgementPlan plan)
            throws IOException {
        Map<QueuedCapture, Set<UUID>> removed = new LinkedHashMap<>();
        for (UploadProtocol.Acknowledgement ack : plan.acknowledgements()) {
            // Only DURABLE and PERMANENT outcomes remove events; any other outcome leaves the
            // event queued for a later upload.
            if (ack.outcome() != UploadProtocol.Outcome.DURABLE
                    && ack.outcome() != UploadProtocol.Outcome.PERMANENT) continue;
            // Groups the acknowledged observation ids per capture, so each file is rewritten once
            // even when many of its events are confirmed.
            removed.computeIfAbsent(ack.item().capture(), ignored -> new HashSet<>())
                    .add(ack.item().event().observationId());
        }
        for (Map.Entry<QueuedCapture, Set<UUID>> entry : removed.entrySet()) {
            QueuedCapture capture = entry.getKey();
            List<QueuedCapture.QueuedEvent> remaining = capture.events().stream()
                    .filter(e -> !entry.getValue().contains(e.observationId())).toList();
            // A capture with no events left is deleted; otherwise it is rewritten with the
            // survivors, so 5 events with 3 confirmed leaves a file holding 2.
            if (remaining.isEmpty()) {
                Files.deleteIfExists(path(capture));
            } else {
                atomicWrite(path(capture), capture.withEvents(remaining).toJson());
            }
        }
    }

    private List<Path> files() throws IOException {
        List<Path> result = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory, "*.json")) {
            for (Path path : paths) {
                // NOFOLLOW_LINKS skips symbolic links and directories whose names end in .json.
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) result.add(path);
                // Cap inspection work per directory scan.
                if (result.size() > MAX_FILES) break;
            }
        }
        // Sorting by file name gives enqueue and pending a fixed scan order.
        result.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return result;
    }

    private Path path(QueuedCapture capture) {
        // The name comes from the transaction id, so the same capture always maps to the same file
        // and acknowledge overwrites it in place.
        return directory.resolve(capture.transactionId() + ".json");
    }

    private static void atomicWrite(Path destination, String text) throws IOException {
        // The temp name is the destination name plus ".tmp", such as id.json.tmp, which the
        // constructor's *.tmp sweep matches.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(text);
            while (bytes.hasRemaining()) channel.write(bytes);
            // force(true) pushes the content and metadata to storage before the move, so the
            // renamed file is not left without its bytes after a crash.
            channel.force(true);
        }
        // ATOMIC_MOVE means readers see either the old file or the whole new one; where the file
        // system cannot do this, Files.move throws AtomicMoveNotSupportedException.
        Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }
}
