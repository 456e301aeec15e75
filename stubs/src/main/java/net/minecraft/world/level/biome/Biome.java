/* Stand-in for Minecraft's Biome: only named by key (ResourceKey<Biome>) in the mod. */
package net.minecraft.world.level.biome;

/**
 * Empty, unlike Minecraft's Biome.
 */
public class Biome {
}
