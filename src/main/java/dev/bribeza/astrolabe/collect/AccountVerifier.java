/*
 * Obtains and caches an upload-service token tied to the running Minecraft account. token posts
 * the username to the challenge endpoint, hands the returned server id to the caller's
 * SessionJoiner, posts the challenge id to the verify endpoint, and keeps the token until shortly
 * before its stated expiry. token and invalidate both lock the instance, so only one exchange runs
 * at a time and the cached fields stay consistent with each other.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Pattern;

/** Memory-only challenge/response proof of the running Minecraft account. */
final class AccountVerifier {
    private static final Pattern SERVER_ID = Pattern.compile("[0-9a-f]{40}");
    private static final Pattern TOKEN = Pattern.compile("ax1_[A-Za-z0-9_-]{8,120}");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER).build();
    private final URI challenge;
    private final URI verify;
    private String token;
    private String tokenUser;
    private long expiresAt;

    AccountVerifier(URI uploadEndpoint) {
        // Both paths are absolute, so any path on the upload endpoint, such as /upload, is
        // replaced and only its scheme, host and port are kept.
        this.challenge = uploadEndpoint.resolve("/v1/astrolabe/auth/challenge");
        this.verify = uploadEndpoint.resolve("/v1/astrolabe/auth/verify");
    }

    synchronized String token(String username, SessionJoiner joiner)
            throws IOException, InterruptedException {
        // A cached token is reused only for the same username and before expiresAt;
        // System.nanoTime is used so wall-clock changes do not shift expiry.
        if (token != null && username.equals(tokenUser) && System.nanoTime() < expiresAt) return token;
        invalidate();
        JsonObject ask = new JsonObject();
        ask.addProperty("username", username);
        JsonObject issued = post(challenge, ask);
        String challengeId = issued.get("challenge_id").getAsString();
        String serverId = issued.get("server_id").getAsString();
        if (!SERVER_ID.matcher(serverId).matches()) throw new IOException("Unexpected account check");
        try { joiner.join(serverId); } catch (InterruptedException e) { throw e; }
        catch (Exception e) { throw new IOException("Minecraft session check failed", e); }
        JsonObject answer = new JsonObject();
        answer.addProperty("challenge_id", challengeId);
        answer.addProperty("username", username);
        JsonObject verified = post(verify, answer);
        String value = verified.get("token").getAsString();
        if (!TOKEN.matcher(value).matches()) throw new IOException("Unexpected account token");
        // The stated lifetime is clamped to between 60 seconds and 30 days, and then 30 seconds
        // are taken off: expires_in 3600 caches for 3570 s, while expires_in 10 is raised to 60
        // and caches for 30 s.
        long lifetime = Math.max(60, Math.min(verified.get("expires_in").getAsLong(),
                Duration.ofDays(30).toSeconds()));
        token = value;
        tokenUser = username;
        expiresAt = System.nanoTime() + Duration.ofSeconds(lifetime - 30).toNanos();
        return token;
    }

    synchronized void invalidate() {
        token = null;
        tokenUser = null;
        expiresAt = 0;
    }

    private JsonObject post(URI uri, JsonObject body) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json").header("User-Agent", "Astrolabe/Atlas")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
        // Redirects are never followed and the reply body is limited to 16,384 bytes; any status
        // other than 200, or a body that is not a JSON object, ends in IOException.
        HttpResponse<String> response = http.send(request, info -> HttpResponse.BodySubscribers.limiting(
                HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8), 16_384));
        if (response.statusCode() != 200) throw new IOException("Account check returned HTTP " + response.statusCode());
        try { return JsonParser.parseString(response.body()).getAsJsonObject(); }
        catch (RuntimeException malformed) { throw new IOException("Unreadable account check reply", malformed); }
    }

    @FunctionalInterface interface SessionJoiner { void join(String serverId) throws Exception; }
}
