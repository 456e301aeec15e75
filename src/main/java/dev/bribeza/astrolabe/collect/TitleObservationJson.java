/*
 * Renders a TitleObservation as one JSON event object with fixed snake_case keys. Nulls are
 * written explicitly, so every key is present, and each pair (player_uuid with identity_basis,
 * title_text with title_component) is either both null or both set, as the record's constructor
 * enforces.
 */
package dev.bribeza.astrolabe.collect;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class TitleObservationJson {
    /**
     * serializeNulls keeps the explicit JsonNull fields in the output; disableHtmlEscaping leaves
     * characters such as < and = in titles unescaped.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private TitleObservationJson() {
    }

    static String toJson(TitleObservation observation) {
        JsonObject event = new JsonObject();
        event.addProperty("schema_version", TitleObservation.SCHEMA_VERSION);
        event.addProperty("type", TitleObservation.TYPE);
        event.addProperty("observation_id", observation.observationId().toString());
        event.addProperty("capture_id", observation.captureId().toString());
        event.addProperty("mod_version", observation.modVersion());
        event.addProperty("parser_version", observation.parserVersion());
        event.addProperty("username", observation.username());
        if (observation.playerUuid() == null) {
            event.add("player_uuid", JsonNull.INSTANCE);
            event.add("identity_basis", JsonNull.INSTANCE);
        } else {
            event.addProperty("player_uuid", observation.playerUuid().toString());
            // TAB_PROFILE is the only IdentityBasis constant, so any non-null UUID writes this
            // literal.
            event.addProperty("identity_basis", "tab_profile");
        }
        if (observation.titleText() == null) {
            event.add("title_text", JsonNull.INSTANCE);
            event.add("title_component", JsonNull.INSTANCE);
        } else {
            event.addProperty("title_text", observation.titleText());
            // The record accessor returns a deep copy, so this event does not share the record's
            // internal tree.
            event.add("title_component", observation.titleComponent());
        }
        event.addProperty("observed_at", observation.observedAt().toString());
        event.addProperty("source", TitleObservation.SOURCE);
        event.addProperty("server", observation.server());
        return GSON.toJson(event);
    }
}
