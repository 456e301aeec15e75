/*
 * Holds one validated balance reading that cannot be built in an invalid shape: the compact
 * constructor checks ids, version text, username, time range and server, then applies the
 * per-subject rules on source, identity, rank and page. The three static factories fill in
 * subject, source and identity so callers supply only what differs, and each still passes through
 * the same checks. The server stored on the record is the normalized form from ServerScope, not
 * the string passed in.
 */
package dev.bribeza.astrolabe.collect;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Version-2 economy.balance record with validated typed claims.
 *
 * <p>Self and named balance records carry no rank/page; only self records may carry a player UUID,
 * taken from the client session. A leaderboard record requires both rank and page and never carries
 * a player UUID.
 */
public record BalanceObservation(
        UUID observationId,
        UUID captureId,
        String modVersion,
        int parserVersion,
        ResponseSubject responseSubject,
        String username,
        UUID playerUuid,
        IdentityBasis identityBasis,
        DisplayAmount amount,
        Instant observedAt,
        Source source,
        Integer rank,
        Integer page,
        String server
) {
    public static final int SCHEMA_VERSION = 2;
    public static final String TYPE = "economy.balance";
    /**
     * CURRENCY is also spliced into every BalanceParser chat pattern, so changing it changes which
     * chat lines match.
     */
    public static final String CURRENCY = "Coins";
    public static final String UNKNOWN_SCOPE = "unknown";
    /**
     * Same 1–16 character letter, digit and underscore rule that BalanceParser uses for names in
     * chat.
     */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
    /**
     * observedAt must fall within these bounds; isBefore and isAfter let the exact endpoints
     * through.
     */
    private static final Instant EARLIEST = Instant.parse("2000-01-01T00:00:00Z");
    private static final Instant LATEST = Instant.parse("2100-12-31T23:59:59.999999999Z");
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
    public enum Source { BALANCE, BALTOP }
    public enum ResponseSubject { SELF, NAMED, LEADERBOARD }
    public enum IdentityBasis { CLIENT_SESSION }

    public BalanceObservation {
        // Both ids must be random-style UUIDs (version 4, IETF variant), such as those from
        // UUID.randomUUID.
        requireVersionFour(observationId, "observationId");
        requireVersionFour(captureId, "captureId");
        requireModVersion(modVersion);
        if (parserVersion <= 0) throw new IllegalArgumentException("parserVersion must be positive");
        Objects.requireNonNull(responseSubject, "responseSubject");
        if (username == null || !USERNAME.matcher(username).matches()) {
            throw new IllegalArgumentException("username must be a Minecraft username");
        }
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(observedAt, "observedAt");
        if (observedAt.isBefore(EARLIEST) || observedAt.isAfter(LATEST)) {
            throw new IllegalArgumentException("observedAt is outside the supported range");
        }
        Objects.requireNonNull(source, "source");
        // The raw argument is kept because the allowlist check runs on it, while the field is
        // reassigned to the normalized value; an empty normalization result or a disallowed raw
        // value throws.
        String suppliedServer = server;
        server = ServerScope.normalize(server).filter(ignored -> ServerScope.isAllowed(suppliedServer))
                .orElseThrow(() -> new IllegalArgumentException("server is outside the allowlist"));
        // Identity travels as a pair: a UUID without a basis, or a basis without a UUID, is
        // rejected before the per-subject checks.
        if ((playerUuid == null) != (identityBasis == null)) {
            throw new IllegalArgumentException("playerUuid and identityBasis must both be present or null");
        }
        if (playerUuid != null) requireRfcUuid(playerUuid, "playerUuid");

        switch (responseSubject) {
            case SELF -> {
                if (source != Source.BALANCE || rank != null || page != null) {
                    throw new IllegalArgumentException("self observations require balance source and null rank/page");
                }
                if (identityBasis != null && identityBasis != IdentityBasis.CLIENT_SESSION) {
                    throw new IllegalArgumentException("unsupported identity basis");
                }
            }
            case NAMED -> {
                if (source != Source.BALANCE || playerUuid != null || rank != null || page != null) {
                    throw new IllegalArgumentException("named observations cannot contain identity or rank/page");
                }
            }
            case LEADERBOARD -> {
                if (source != Source.BALTOP || playerUuid != null || rank == null || page == null) {
                    throw new IllegalArgumentException("leaderboard observations require rank/page and no identity");
                }
                // Ranks are computed in long so a huge page cannot overflow; with ten rows per
                // page, page 3 allows ranks 21 to 30, and page 0 gives the range -9 to 0, which
                // the page check rejects anyway.
                long firstRank = 10L * (page - 1L) + 1L;
                long lastRank = 10L * page;
                if (page <= 0 || rank < firstRank || rank > lastRank) {
                    throw new IllegalArgumentException("rank is outside the page range");
                }
            }
        }
    }

    /**
     * Sets identityBasis to CLIENT_SESSION exactly when a UUID is given, which satisfies the
     * pairing rule in both cases.
     */
    public static BalanceObservation self(
            UUID observationId,
            UUID captureId,
            String modVersion,
            int parserVersion,
            String username,
            UUID playerUuid,
            DisplayAmount amount,
            Instant observedAt,
            String server) {
        return new BalanceObservation(
                observationId,
                captureId,
                modVersion,
                parserVersion,
                ResponseSubject.SELF,
                username,
                playerUuid,
                playerUuid == null ? null : IdentityBasis.CLIENT_SESSION,
                amount,
                observedAt,
                Source.BALANCE,
                null,
                null,
                server);
    }

    public static BalanceObservation named(
            UUID observationId,
            UUID captureId,
            String modVersion,
            int parserVersion,
            String username,
            DisplayAmount amount,
            Instant observedAt,
            String server) {
        return new BalanceObservation(
                observationId,
                captureId,
                modVersion,
                parserVersion,
                ResponseSubject.NAMED,
                username,
                null,
                null,
                amount,
                observedAt,
                Source.BALANCE,
                null,
                null,
                server);
    }

    /**
     * Builds a BALTOP record; the rank must lie in the page's ten-rank window or construction
     * fails, so rank 5 on page 2 is rejected.
     */
    public static BalanceObservation leaderboard(
            UUID observationId,
            UUID captureId,
            String modVersion,
            int parserVersion,
            String username,
            DisplayAmount amount,
            Instant observedAt,
            int rank,
            int page,
            String server) {
        return new BalanceObservation(
                observationId,
                captureId,
                modVersion,
                parserVersion,
                ResponseSubject.LEADERBOARD,
                username,
                null,
                null,
                amount,
                observedAt,
                Source.BALTOP,
                rank,
                page,
                server);
    }

    public String canonicalBalance() { return amount.canonicalBalance(); }

    /**
     * Version 4 and variant 2 together mean the IETF layout of a random UUID; null is reported as
     * NullPointerException naming the field.
     */
    private static void requireVersionFour(UUID uuid, String field) {
        Objects.requireNonNull(uuid, field);
        if (uuid.version() != 4 || uuid.variant() != 2) {
            throw new IllegalArgumentException(field + " must be an RFC variant UUIDv4");
        }
    }

    /**
     * Accepts IETF-variant UUIDs of versions 1 through 8, so a session UUID need not be version 4
     * like the record's own ids.
     */
    private static void requireRfcUuid(UUID uuid, String field) {
        if (ZERO_UUID.equals(uuid) || uuid.variant() != 2 || uuid.version() < 1 || uuid.version() > 8) {
            throw new IllegalArgumentException(field + " must be a nonzero RFC UUID");
        }
    }

    /**
     * Length is checked before the character scan, so null, empty or over-64-character values fail
     * with the same message; each character must then lie in 0x20–0x7e, space through tilde.
     */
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
