/*
 * Chooses claim fill colours for the map's colour modes. Data modes ramp a claim's balance, chunk
 * count, declared members or age against the largest value in the same snapshot. Those maxima and
 * per-claim ages are computed once per snapshot and kept in static fields, and are rebuilt
 * whenever a different Snapshot instance is passed.
 */
package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.model.Claim;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class AtlasLenses {
    private static final DateTimeFormatter CREATED_AT =
            DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.ROOT);
    private static Snapshot cached;
    private static Scale scale;

    private AtlasLenses() {}

    /**
     * Only the MAP, NATION and FLAT modes permit flags. The data modes return false.
     */
    public static boolean allowsFlags(MapSettings.ColorMode mode) {
        return mode == MapSettings.ColorMode.MAP || mode == MapSettings.ColorMode.NATION
                || mode == MapSettings.ColorMode.FLAT;
    }

    public static int color(Snapshot snapshot, int claimId, MapSettings.ColorMode mode) {
        // The cache is checked by identity, so a new snapshot object always triggers a rebuild
        // even if its contents are equal.
        if (cached != snapshot) {
            scale = Scale.of(snapshot);
            cached = snapshot;
        }
        Claim claim = snapshot.claim(claimId);
        return switch (mode) {
            case BALANCE -> ramp(claim.balance(), scale.balance,
                    0x356C55, 0xD19B28, 0xFFD052);
            case CHUNKS -> ramp(claim.chunkCount(), scale.chunks,
                    0x216D6C, 0x43B478, 0xD9DA45);
            case MEMBERS -> ramp(claim.members().declared(), scale.members,
                    0x275D6A, 0x42A982, 0xD9D65A);
            // Ages are looked up by claim id, so claimId must be below the snapshot's claim count
            // used when building the scale.
            case AGE -> ramp(scale.ages[claimId], scale.age,
                    0x197D96, 0xE3B33E, 0xE55235);
            // Any other mode uses the claim's own fill colour.
            default -> claim.fillColor();
        };
    }

    static int ramp(double value, double max, int low, int middle, int high) {
        // Missing, zero, negative or non-finite values, and a scale with no positive maximum, all
        // get the neutral colour.
        if (!Double.isFinite(value) || value <= 0 || max <= 0) return 0x43463D;
        // The log scale keeps a few huge claims from flattening the rest. With max 1000, value 30
        // gives 0.497 (low), 31 gives 0.502 (middle) and 300 gives 0.826 (high).
        double ratio = Math.clamp(Math.log1p(value) / Math.log1p(max), 0, 1);
        return ratio < 0.5 ? low : ratio < 0.8 ? middle : high;
    }

    static double ageDays(String value, long captured) {
        if (value == null || value.isBlank()) return 0;
        try {
            // The text is read as a UTC time in MM/dd/yyyy HH:mm format. A creation time 36 hours
            // before capture yields 1.5 days.
            LocalDateTime date = LocalDateTime.parse(value, CREATED_AT);
            return Math.max(0, Duration.between(date.toInstant(ZoneOffset.UTC),
                    Instant.ofEpochMilli(captured)).toSeconds() / 86_400D);
        } catch (DateTimeException error) {
            return 0;
        }
    }

    private record Scale(double balance, double chunks, double members,
                         double age, double[] ages) {
        /**
         * One pass over all claims records each maximum and each claim's age, indexed by claim
         * position.
         */
        static Scale of(Snapshot snapshot) {
            double bank = 0, chunks = 0, members = 0, age = 0;
            double[] ages = new double[snapshot.claims().size()];
            for (int i = 0; i < ages.length; i++) {
                Claim claim = snapshot.claim(i);
                bank = Math.max(bank, claim.balance());
                chunks = Math.max(chunks, claim.chunkCount());
                members = Math.max(members, claim.members().declared());
                ages[i] = AtlasLenses.ageDays(claim.createdAt(),
                        snapshot.dataTimestamp());
                age = Math.max(age, ages[i]);
            }
            return new Scale(bank, chunks, members, age, ages);
        }
    }
}
