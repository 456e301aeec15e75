/* Stand-in for Xaero's World Map MapUpdateFastConfig: the map settings a buffer update reads (here, terrain slope shading). */
package xaero.map.region;

public class MapUpdateFastConfig {
	public final boolean terrainSlopes = true;
}
