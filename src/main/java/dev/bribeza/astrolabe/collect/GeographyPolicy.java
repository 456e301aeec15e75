package dev.bribeza.astrolabe.collect;

/// Refreshes the collection config and reports whether it allows uploads for
/// the given version.
public final class GeographyPolicy {
    private GeographyPolicy() {}

    /**
     * Refreshes the config on every call, so the answer follows the latest config.
     */
    public static boolean uploads(String version) {
        CollectionConfig.refresh(false);
        return CollectionConfig.current().allowsUploads(version);
    }
}
