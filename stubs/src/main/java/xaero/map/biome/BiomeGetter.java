/* Stand-in for Xaero's World Map BiomeGetter: handed to the region loader; the stand-in world has no biomes, so it holds nothing. */
package xaero.map.biome;

public class BiomeGetter {
}
