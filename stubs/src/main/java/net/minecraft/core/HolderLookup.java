/* Stand-in for Minecraft's HolderLookup: a lookup of registry entries; only passed along in the map loader's signatures. */
package net.minecraft.core;

public interface HolderLookup<T> {
}
