/* Stand-in for Fabric Loader's ModMetadata: a mod's version. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(Version getVersion) {
}
