package dev.bribeza.astrolabe.collect;

import com.google.gson.JsonElement;

import java.time.Instant;
import java.util.UUID;
import java.util.regex.Pattern;

record TitleObservation(
    UUID observationId,
    UUID captureId,
    String modVersion,
    int parserVersion,
    String username,
    UUID playerUuid,
    IdentityBasis identityBasis,
    String titleText,
    JsonElement titleComponent,
    Instant observedAt,
    String server
) {
    static final int SCHEMA_VERSION = 2;
    static final String TYPE = "player.title";
    static final String SOURCE = "team_prefix";

    enum IdentityBasis {
        TAB_PROFILE
    }

    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    private static final Instant EARLIEST = Instant.parse("2000-01-01T00:00:00Z");
    private static final Instant LATEST = Instant.parse("2100-12-31T23:59:59.999999999Z");
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    TitleObservation(
        UUID observationId,
        UUID captureId,
        String modVersion,
        int parserVersion,
        String username,
        UUID playerUuid,
        IdentityBasis identityBasis,
        String titleText,
        JsonElement titleComponent,
        Instant observedAt,
        String server
    ) {
        requireUuid4(observationId, "observationId");
        requireUuid4(captureId, "captureId");
        requireModVersion(modVersion);
        if (parserVersion <= 0) {
            throw new IllegalArgumentException("parserVersion must be positive");
        }
        if (username == null || !USERNAME.matcher(username).matches()) {
            throw new IllegalArgumentException("username must be a Minecraft username");
        }
        if ((playerUuid == null) != (identityBasis == null)) {
            throw new IllegalArgumentException("playerUuid and identityBasis must both be present or null");
        }
        if (playerUuid != null && (ZERO_UUID.equals(playerUuid)
            || playerUuid.variant() != 2 || playerUuid.version() < 1 || playerUuid.version() > 8)) {
            throw new IllegalArgumentException("playerUuid must be a nonzero RFC UUID");
        }
        if ((titleText == null) != (titleComponent == null)) {
            throw new IllegalArgumentException("titleText and titleComponent must both be present or null");
        }
        if (titleText != null) {
            if (!titleText.equals(titleText.strip())
                || titleText.isEmpty()
                || titleText.codePointCount(0, titleText.length()) > 256
                || titleText.indexOf('\r') >= 0
                || titleText.indexOf('\n') >= 0
                || titleText.indexOf('\u0000') >= 0) {
                throw new IllegalArgumentException("titleText is invalid");
            }
            TitleComponentJson.validate(titleComponent);
            titleComponent = titleComponent.deepCopy();
        }
        if (observedAt == null || observedAt.isBefore(EARLIEST) || observedAt.isAfter(LATEST)) {
            throw new IllegalArgumentException("observedAt is outside the supported range");
        }
        String suppliedServer = server;
        server = ServerScope.normalize(suppliedServer)
            .filter(ignored -> ServerScope.isAllowed(suppliedServer))
            .orElseThrow(() -> new IllegalArgumentException("server is outside the allowlist"));
        this.observationId = observationId;
        this.captureId = captureId;
        this.modVersion = modVersion;
        this.parserVersion = parserVersion;
        this.username = username;
        this.playerUuid = playerUuid;
        this.identityBasis = identityBasis;
        this.titleText = titleText;
        this.titleComponent = titleComponent;
        this.observedAt = observedAt;
        this.server = server;
    }

    public JsonElement titleComponent() {
        return titleComponent == null ? null : titleComponent.deepCopy();
    }

    private static void requireUuid4(UUID value, String field) {
        if (value == null || value.version() != 4 || value.variant() != 2) {
            throw new IllegalArgumentException(field + " must be UUIDv4");
        }
    }

    private static void requireModVersion(String value) {
        if (value == null || value.isEmpty() || value.length() > 64) {
            throw new IllegalArgumentException("modVersion must contain 1-64 printable ASCII characters");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character > 0x7e) {
                throw new IllegalArgumentException("modVersion must contain printable ASCII only");
            }
        }
    }
}
