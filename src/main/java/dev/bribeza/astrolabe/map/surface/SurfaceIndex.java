/*
 * Keeps a thread-safe map from packed tile coordinates to 32-byte SHA-256 digests, stored as raw
 * bytes and exchanged with callers as 64-character hex strings. The map can be written to a binary
 * file together with a caller-supplied cursor and read back from it. Saving writes a temporary
 * sibling file and then moves it over the target. Loading checks the whole file into a separate
 * map before it replaces the live contents, and it returns the saved cursor.
 */
package dev.bribeza.astrolabe.map.surface;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.function.LongConsumer;

final class SurfaceIndex {
    /**
     * Caps the entry count: put refuses a new key once the map holds this many, and load rejects a
     * file whose count is larger.
     */
    static final int LIMIT = 2_000_000;
    private static final int MAGIC = 0x41535431;
    private final Long2ObjectOpenHashMap<byte[]> hashes = new Long2ObjectOpenHashMap<>();

    synchronized int size() { return hashes.size(); }
    synchronized boolean containsKey(long key) { return hashes.containsKey(key); }
    /**
     * HexFormat.of() formats in lowercase, so a stored digest always comes back as 64 lowercase
     * hex characters.
     */
    synchronized String get(long key) { byte[] hash = hashes.get(key); return hash == null ? null : HexFormat.of().formatHex(hash); }
    synchronized boolean matches(long key, String expected) {
        byte[] hash = hashes.get(key);
        // Compares pair by pair without allocating a new array, and Character.digit also accepts
        // uppercase; for "ab…", hi=10 and lo=11 give the byte 0xAB (-85).
        if (hash == null || expected.length() != 64) return false;
        for (int i = 0; i < 32; i++) {
            int hi = Character.digit(expected.charAt(i * 2), 16), lo = Character.digit(expected.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0 || (byte) ((hi << 4) | lo) != hash[i]) return false;
        }
        return true;
    }
    synchronized String put(long key, String hash) {
        // Only lowercase hex is stored, so get returns exactly the string that was put.
        if (hash == null || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid surface digest");
        // When the map is full, a key that is already present may still be replaced.
        if (hashes.size() >= LIMIT && !hashes.containsKey(key)) throw new IllegalArgumentException("Surface index capacity");
        byte[] old = hashes.put(key, HexFormat.of().parseHex(hash));
        return old == null ? null : HexFormat.of().formatHex(old);
    }
    synchronized void clear() { hashes.clear(); }
    void forEachKey(LongConsumer consumer) { LongIterator iterator = hashes.keySet().iterator(); while (iterator.hasNext()) consumer.accept(iterator.nextLong()); }
    void save(Path file, long cursor) throws IOException {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp"); Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
            // The header is 24 bytes: 4 for the magic, 8 for the UTF tag (2-byte length plus 6
            // bytes), 8 for the cursor and 4 for the count. Each record that follows is an 8-byte
            // key plus 32 digest bytes.
            out.writeInt(MAGIC); out.writeUTF("abex-1"); out.writeLong(cursor); out.writeInt(hashes.size());
            for (Long2ObjectMap.Entry<byte[]> entry : hashes.long2ObjectEntrySet()) { out.writeLong(entry.getLongKey()); out.write(entry.getValue()); }
        }
        // The move means the file is only ever replaced by a fully written temp file. Where an
        // atomic move is unsupported, a plain replacing move is used instead.
        try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
    }
    long load(Path file) throws IOException {
        // Upper bound: header plus LIMIT entries of 8-byte key and 32-byte digest.
        if (Files.size(file) > 80_000_024L) throw new IOException("Surface index too large");
        // Filling a separate map means a load that throws leaves the current entries unchanged.
        Long2ObjectOpenHashMap<byte[]> loaded = new Long2ObjectOpenHashMap<>(); long cursor;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || !"abex-1".equals(in.readUTF())) throw new IOException("Invalid surface index");
            cursor = in.readLong(); int count = in.readInt();
            if (cursor < 0 || count < 0 || count > LIMIT) throw new IOException("Invalid surface index");
            for (int i = 0; i < count; i++) {
                // Unpacks the key the same way SurfaceTile.key packs it: x comes from the high 32
                // bits and z from the low 32. Both must lie within ±1,875,000.
                long key = in.readLong(); int x = (int) (key >> 32), z = (int) key; if (Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000) throw new IOException("Invalid surface coordinate");
                byte[] hash = new byte[32]; in.readFully(hash); if (loaded.put(key, hash) != null) throw new IOException("Duplicate surface coordinate");
            }
            // A byte after the last record means the count does not match the file, so the load is
            // rejected.
            if (in.read() != -1) throw new IOException("Trailing surface index bytes");
        }
        // The swap happens under the lock, so synchronized readers see either all of the old
        // entries or all of the new ones.
        synchronized (this) { hashes.clear(); hashes.putAll(loaded); }
        return cursor;
    }
}
