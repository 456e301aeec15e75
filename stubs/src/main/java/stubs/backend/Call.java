/* Part of the backend stand-in: one HTTP exchange, read and answered the way the mod's clients expect. */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;

final class Call {
    /** A request the server refuses with an HTTP status and an error code. */
    static final class Refused extends RuntimeException {
        final int status;
        final String code;

        Refused(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private static final int MAX_BODY = 8 * 1024 * 1024;
    final HttpExchange exchange;
    final String method;
    final String path;
    int status;

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
    }

    void require(String expected) {
        if (!method.equals(expected)) throw new Refused(405, "method_not_allowed");
    }

    String query(String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    long longQuery(String name, long fallback) {
        String value = query(name);
        try {
            return value == null ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Refused(400, "invalid_query");
        }
    }

    /** The request body, inflated when it was sent with {@code Content-Encoding: gzip}. */
    byte[] body() throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readNBytes(MAX_BODY + 1);
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                raw = gzip.readNBytes(MAX_BODY + 1);
            } catch (IOException e) {
                throw new Refused(400, "invalid_encoding");
            }
        } else if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
            throw new Refused(415, "unsupported_encoding");
        }
        if (raw.length > MAX_BODY) throw new Refused(413, "body_too_large");
        return raw;
    }

    JsonObject json() throws IOException {
        try {
            return JsonParser.parseString(new String(body(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof Refused refused) throw refused;
            throw new Refused(400, "invalid_json");
        }
    }

    /** The bearer token of the request, or null. */
    String bearer() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).strip() : null;
    }

    void send(int code, String type, byte[] body, String etag) throws IOException {
        status = code;
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        boolean empty = body == null || code == 304;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) exchange.getResponseBody().write(body);
        exchange.close();
    }

    void json(int code, JsonElement body) throws IOException {
        send(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    void error(int code, String error) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", error);
        JsonObject body = new JsonObject();
        body.add("error", detail);
        json(code, body);
    }

    /**
     * Serves a stored file with a weak ETag over its SHA-256 (the form CartographySource derives from
     * its saved copy), answering 304 when If-None-Match names it.
     */
    void file(String type, byte[] body) throws IOException {
        String etag = "W/\"" + sha256(body) + '"';
        String match = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (match != null) for (String candidate : match.split(",")) {
            String tag = candidate.strip();
            if (tag.equals("*") || tag.replaceFirst("^W/", "").equals(etag.substring(2))) {
                send(304, null, null, etag);
                return;
            }
        }
        send(200, type, body, etag);
    }

    /** Appends lines to a file of the data folder, creating its folders. */
    static void append(Path file, CharSequence lines) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }
}
