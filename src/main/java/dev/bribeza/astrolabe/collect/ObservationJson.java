/*
 * Builds the JSON strings for observations. common() fills the shared envelope: schema and parser
 * versions, a fresh random observation id, the capture id, the mod version, the time and the
 * server. balance() and identity() add their own fields on top of it. All output goes through one
 * Gson that writes null values and leaves HTML characters unescaped.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

final class ObservationJson {
    /**
     * serializeNulls keeps keys such as player_uuid present with a null value instead of dropping
     * them, so every balance event carries the same set of keys.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    static JsonObject common(String type, UUID capture, String version, Instant at,
                             String server) {
        JsonObject event = new JsonObject();
        event.addProperty("schema_version", 2);
        event.addProperty("type", type);
        // balance() overwrites this random id, so only identity events get a new observation_id on
        // each call.
        event.addProperty("observation_id", UUID.randomUUID().toString());
        event.addProperty("capture_id", capture.toString());
        event.addProperty("mod_version", version);
        event.addProperty("parser_version", 1);
        // Instant.toString gives ISO-8601 text in UTC with a Z suffix.
        event.addProperty("observed_at", at.toString());
        event.addProperty("server", server);
        return event;
    }

    static String balance(BalanceObservation value) {
        JsonObject event = common(BalanceObservation.TYPE, value.captureId(), value.modVersion(),
                value.observedAt(), value.server());
        // Replaces the random id from common(), so serializing the same observation twice gives
        // the same observation_id.
        event.addProperty("observation_id", value.observationId().toString());
        // Enum names are lower-cased with Locale.ROOT, so the output does not depend on the
        // default locale, which could change letters such as I.
        event.addProperty("response_subject", value.responseSubject().name().toLowerCase(Locale.ROOT));
        event.addProperty("username", value.username());
        event.addProperty("player_uuid",
                value.playerUuid() == null ? null : value.playerUuid().toString());
        // Only whether identityBasis is present is checked; any non-null basis is written as
        // "client_session".
        event.addProperty("identity_basis",
                value.identityBasis() == null ? null : "client_session");
        event.addProperty("balance", value.canonicalBalance());
        event.addProperty("currency", BalanceObservation.CURRENCY);
        event.addProperty("source", value.source().name().toLowerCase(Locale.ROOT));
        event.addProperty("rank", value.rank());
        event.addProperty("page", value.page());
        event.addProperty("display_amount", value.amount().displayAmount());
        event.addProperty("display_notation",
                value.amount().notation().name().toLowerCase(Locale.ROOT));
        event.addProperty("display_resolution", value.amount().canonicalResolution());
        // Both scope fields are always written as unknown markers.
        event.addProperty("economy_scope", BalanceObservation.UNKNOWN_SCOPE);
        event.addProperty("scope_basis", "unknown");
        return GSON.toJson(event);
    }

    static String identity(String username, UUID uuid, String basis, UUID capture,
                           String version, Instant at, String server) {
        // An invalid identity throws before any JSON is built.
        if (!validIdentity(username, uuid)) throw new IllegalArgumentException("invalid Minecraft identity");
        JsonObject event = common("player.identity", capture, version, at, server);
        event.addProperty("username", username);
        event.addProperty("player_uuid", uuid.toString());
        event.addProperty("identity_basis", basis);
        // Any basis other than "client_session", null included, is reported as the source
        // "tab_list".
        event.addProperty("source", "client_session".equals(basis) ? "client_join" : "tab_list");
        return GSON.toJson(event);
    }

    static boolean validIdentity(String username, UUID uuid) {
        // Accepts 1 to 16 ASCII word characters and a UUID with the RFC 4122 variant (2) and a
        // version from 1 to 8; a nil UUID has variant 0 and fails.
        return username != null && username.matches("[A-Za-z0-9_]{1,16}")
                && uuid != null && uuid.variant() == 2 && uuid.version() >= 1 && uuid.version() <= 8;
    }
}
