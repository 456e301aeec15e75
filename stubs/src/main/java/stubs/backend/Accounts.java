/* Part of the backend stand-in: the account check (challenge, verify, ax1_ tokens). Sign-in is a plain stand-in: any session join is accepted. */
package stubs.backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {
    private record Challenge(String username, String serverId, long expires) {}
    private record Token(String username, long expires) {}

    static final long TOKEN_SECONDS = 3600;
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** POST auth/challenge {username} -> {challenge_id, server_id}: the server id the client joins. */
    void challenge(Call call) throws IOException {
        call.require("POST");
        String username = text(call.json(), "username");
        if (!username.matches("[A-Za-z0-9_]{1,16}")) throw new Call.Refused(400, "invalid_username");
        byte[] id = new byte[20];
        random.nextBytes(id);
        String challengeId = UUID.randomUUID().toString();
        String serverId = HexFormat.of().formatHex(id);
        challenges.put(challengeId, new Challenge(username, serverId, System.currentTimeMillis() + 60_000));
        JsonObject reply = new JsonObject();
        reply.addProperty("challenge_id", challengeId);
        reply.addProperty("server_id", serverId);
        call.json(200, reply);
    }

    /**
     * POST auth/verify {challenge_id, username} -> {token, expires_in}. A challenge is used once and
     * only by the username it was issued to; whether that account joined its server id is not asked
     * of any session service here.
     */
    void verify(Call call) throws IOException {
        call.require("POST");
        JsonObject request = call.json();
        Challenge challenge = challenges.remove(text(request, "challenge_id"));
        if (challenge == null || challenge.expires < System.currentTimeMillis()
                || !challenge.username.equals(text(request, "username")))
            throw new Call.Refused(403, "challenge_failed");
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        String token = "ax1_" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        tokens.put(token, new Token(challenge.username, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("expires_in", TOKEN_SECONDS);
        call.json(200, reply);
    }

    /** The username behind the request's bearer token; 401 when it is missing, unknown or expired. */
    String user(Call call) {
        String bearer = call.bearer();
        Token token = bearer == null ? null : tokens.get(bearer);
        if (token == null || token.expires < System.currentTimeMillis()) throw new Call.Refused(401, "unauthorized");
        return token.username;
    }

    static String text(JsonObject object, String key) {
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException e) {
            throw new Call.Refused(400, "missing_" + key);
        }
    }
}
