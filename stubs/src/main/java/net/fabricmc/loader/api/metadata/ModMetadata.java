/* Stand-in for Fabric Loader's ModMetadata: the id and version read from fabric.mod.json. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String getId, Version getVersion) {
}
