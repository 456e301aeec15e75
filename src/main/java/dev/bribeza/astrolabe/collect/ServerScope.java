package dev.bribeza.astrolabe.collect;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;

/**
 * The servers passive collection, chest-shop capture and the claim map are meant for: the hosts
 * ChestShopContainerCapacity names, {@code play.stoneworks.gg} and the other subdomains of
 * {@code stoneworks.gg}.
 */
public final class ServerScope {
    private static final String SUFFIX = ".stoneworks.gg";

    private ServerScope() {}

    /**
     * The host of a server address as typed in the server list: lower case, without the port or a
     * trailing dot. Empty for null, blank or unparsable input, or an address carrying more than a
     * host and port.
     */
    public static Optional<String> normalize(String rawHost) {
        if (rawHost == null || rawHost.isBlank()) return Optional.empty();
        try {
            URI uri = new URI("tcp://" + rawHost.strip());
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null || !uri.getRawPath().isEmpty()
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return Optional.empty();
            host = host.toLowerCase(Locale.ROOT);
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            return host.isEmpty() ? Optional.empty() : Optional.of(host);
        } catch (URISyntaxException unparsable) {
            return Optional.empty();
        }
    }

    /** Null-safe: an address that does not normalize is never allowed. */
    public static boolean isAllowed(String rawHost) {
        return normalize(rawHost).filter(host -> host.endsWith(SUFFIX)).isPresent();
    }
}
