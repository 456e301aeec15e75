/*
 * Rebases a production URI onto a loopback origin taken from a system property and keeps the
 * production path. A parse failure or a failed check gives back the production URI unchanged.
 */
package dev.bribeza.astrolabe;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

/**
 * Points a built-in production root at the origin named by the {@code astrolabe.ingest} system
 * property (a loopback origin such as {@code http://127.0.0.1:8765}), keeping the root's own path.
 * Without the property, or when it is not a plain-http loopback origin, the production root is
 * returned unchanged.
 */
public final class IngestOrigin {
    public static final String PROPERTY = "astrolabe.ingest";

    private IngestOrigin() {}

    public static URI resolve(URI production) {
        String origin = System.getProperty(PROPERTY, "").strip();
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        URI rebased;
        try { rebased = new URI(origin + production.getRawPath()); }
        catch (URISyntaxException invalid) { return production; }
        // The loopback rule of ObservationUploader and TerrainTransport: plain http, the production path.
        return "http".equals(rebased.getScheme()) && Set.of("127.0.0.1", "[::1]").contains(rebased.getHost())
                && production.getRawPath().equals(rebased.getRawPath()) && rebased.getUserInfo() == null
                && rebased.getRawQuery() == null && rebased.getFragment() == null ? rebased : production;
    }
}
