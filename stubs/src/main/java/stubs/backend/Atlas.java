/* Part of the backend stand-in: the read-only files of the data folder (claims feed, history, flags, cartography, collection config), with ETags and 304. */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

/**
 * Files are read on every request, so a file placed or replaced while the server runs is served at
 * once. Snapshots and flags are found by the SHA-256 of their bytes, whatever their file names.
 */
final class Atlas {
    /** Parts of a shared snapshot: at least 64 KiB each, at most 16; a part under 4 KiB goes inline. */
    private static final int PART = 64 * 1024;
    private static final int INLINE = 4 * 1024;
    private final Path data;

    Atlas(Path data) {
        this.data = data;
    }

    /** GET of one file of the data folder, as is. */
    void file(Call call, String relative, String type) throws IOException {
        call.require("GET");
        Path file = data.resolve(relative);
        if (!Files.isRegularFile(file)) throw new Call.Refused(404, "not_found");
        call.file(type, Files.readAllBytes(file));
    }

    /** history/&lt;id&gt;, history/&lt;id&gt;/manifest, history/objects/&lt;hash&gt;. */
    void history(Call call, String route) throws IOException {
        call.require("GET");
        if (route.startsWith("objects/")) {
            String hash = route.substring("objects/".length());
            for (Path file : files("history", ".json")) {
                byte[] body = Files.readAllBytes(file);
                for (byte[] part : parts(body)) {
                    if (part.length >= INLINE && Call.sha256(part).equals(hash)) {
                        call.file("application/octet-stream", part);
                        return;
                    }
                }
            }
            throw new Call.Refused(404, "not_found");
        }
        boolean manifest = route.endsWith("/manifest");
        String id = manifest ? route.substring(0, route.length() - "/manifest".length()) : route;
        byte[] body = find("history", ".json", id);
        if (!manifest) {
            call.file("application/json", body);
            return;
        }
        JsonArray parts = new JsonArray();
        for (byte[] part : parts(body)) {
            JsonObject descriptor = new JsonObject();
            descriptor.addProperty("bytes", part.length);
            if (part.length < INLINE) descriptor.addProperty("inline", Base64.getEncoder().encodeToString(part));
            else descriptor.addProperty("id", Call.sha256(part));
            parts.add(descriptor);
        }
        JsonObject value = new JsonObject();
        value.addProperty("version", 1);
        value.addProperty("snapshot", id);
        value.addProperty("bytes", body.length);
        value.add("parts", parts);
        call.file("application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** flags/&lt;hash&gt;: the PNG of the flags folder whose bytes hash to it. */
    void flag(Call call, String hash) throws IOException {
        call.require("GET");
        call.file("image/png", find("flags", ".png", hash));
    }

    private static List<byte[]> parts(byte[] body) {
        int size = Math.max(PART, (body.length + 15) / 16);
        List<byte[]> parts = new ArrayList<>();
        for (int start = 0; start < body.length; start += size)
            parts.add(Arrays.copyOfRange(body, start, Math.min(body.length, start + size)));
        return parts;
    }

    private byte[] find(String folder, String suffix, String hash) throws IOException {
        if (hash.matches("[a-f0-9]{64}")) for (Path file : files(folder, suffix)) {
            byte[] body = Files.readAllBytes(file);
            if (Call.sha256(body).equals(hash)) return body;
        }
        throw new Call.Refused(404, "not_found");
    }

    /** The files of a data subfolder with that suffix; the history index is not a snapshot. */
    private List<Path> files(String folder, String suffix) throws IOException {
        Path directory = data.resolve(folder);
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> list = Files.list(directory)) {
            return list.filter(path -> path.getFileName().toString().endsWith(suffix)
                    && !path.getFileName().toString().equals("index.json") && Files.isRegularFile(path)).sorted().toList();
        }
    }
}
