/*
 * Chooses the encoding for an upload body and decodes the server's reply under a size cap. Bodies
 * under 1024 bytes go as identity; larger ones are gzipped, and the compressed form is kept only
 * if it is smaller. Replies must be identity or gzip, and both the received bytes and the
 * decompressed bytes are limited to 64 KiB.
 */
package dev.bribeza.astrolabe.collect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class UploadWire {
    record Payload(byte[] bytes, String encoding) {
    }

    static final int MAX_REPLY = 64 * 1024;

    private UploadWire() {
    }

    static Payload encode(byte[] raw) throws IOException {
        if (raw.length < 1024) {
            return new Payload(raw, "identity");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(raw);
        }
        byte[] packed = output.toByteArray();
        return packed.length < raw.length ? new Payload(packed, "gzip") : new Payload(raw, "identity");
    }

    static String decode(byte[] raw, String encoding) throws IOException {
        if (raw.length > MAX_REPLY) {
            throw new IOException("Upload receipt too large");
        }
        byte[] body = raw;
        if ("gzip".equalsIgnoreCase(encoding)) {
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                // Reading one byte past the limit lets the check below spot an oversized
                // decompressed reply without inflating all of it.
                body = gzip.readNBytes(MAX_REPLY + 1);
            }
        } else if (!"identity".equalsIgnoreCase(encoding)) {
            throw new IOException("Unsupported upload receipt encoding");
        }
        if (body.length > MAX_REPLY) {
            throw new IOException("Upload receipt too large");
        }
        return new String(body, StandardCharsets.UTF_8);
    }
}
