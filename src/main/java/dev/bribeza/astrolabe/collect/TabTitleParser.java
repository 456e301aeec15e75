package dev.bribeza.astrolabe.collect;

import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

final class TabTitleParser {
    private static final Pattern LEGACY_FORMAT = Pattern.compile("(?i)\\u00a7[0-9a-fk-orx]");

    private TabTitleParser() {
    }

    static Optional<DetectedTabTitle> parse(Component prefix) {
        if (prefix == null) {
            return Optional.of(DetectedTabTitle.clear());
        }
        String normalized = LEGACY_FORMAT.matcher(prefix.getString()).replaceAll("").strip();
        if (normalized.isEmpty()) {
            return Optional.of(DetectedTabTitle.clear());
        }
        if (normalized.codePointCount(0, normalized.length()) > 256
            || normalized.indexOf('\r') >= 0
            || normalized.indexOf('\n') >= 0
            || normalized.indexOf('\u0000') >= 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new DetectedTabTitle(normalized, TitleComponentJson.encode(prefix)));
        } catch (IllegalArgumentException error) {
            return Optional.empty();
        }
    }
}
