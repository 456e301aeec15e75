/* Stand-in for Xaero's World Map HoveredMapElementHolder: the map element (waypoint, tracked player) under the mouse; this stand-in's map has none to hover. */
package xaero.map.element;

public class HoveredMapElementHolder<E, C> {
}
