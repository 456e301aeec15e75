package dev.bribeza.astrolabe;

import java.net.URI;

/**
 * Points a built-in production root at the origin named by the {@code astrolabe.ingest} system
 * property (a loopback origin such as {@code http://127.0.0.1:8765}), keeping the root's own path.
 * Without the property the production root is returned unchanged.
 */
public final class IngestOrigin {
    public static final String PROPERTY = "astrolabe.ingest";

    private IngestOrigin() {}

    public static URI resolve(URI production) {
        String origin = System.getProperty(PROPERTY, "").strip();
        if (origin.isEmpty()) return production;
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        return URI.create(origin + production.getRawPath());
    }
}
