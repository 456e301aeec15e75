/*
 * Identity that an upload is submitted under: a Minecraft-style username, its lowercase form and
 * an installation UUIDv4. The compact constructor rejects any inconsistent combination.
 */
package dev.bribeza.astrolabe.collect;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

record UploadIdentity(String submittingUsername, String normalizedUsername, UUID installationId) {
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    UploadIdentity {
        if (submittingUsername == null || !USERNAME.matcher(submittingUsername).matches()) {
            throw new IllegalArgumentException("submittingUsername must be a Minecraft username");
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. "Steve_01" must pair
        // with "steve_01", and a null normalized name fails the equals check.
        String expected = submittingUsername.toLowerCase(Locale.ROOT);
        if (!expected.equals(normalizedUsername)) {
            throw new IllegalArgumentException("normalizedUsername does not match submittingUsername");
        }
        Objects.requireNonNull(installationId, "installationId");
        if (installationId.version() != 4 || installationId.variant() != 2) {
            throw new IllegalArgumentException("installationId must be an RFC variant UUIDv4");
        }
    }
}
