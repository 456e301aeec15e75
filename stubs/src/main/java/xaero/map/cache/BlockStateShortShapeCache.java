/* Stand-in for Xaero's World Map BlockStateShortShapeCache: handed along with tiles; this stand-in's blocks are all full cubes, so it holds nothing. */
package xaero.map.cache;

public class BlockStateShortShapeCache {
}
