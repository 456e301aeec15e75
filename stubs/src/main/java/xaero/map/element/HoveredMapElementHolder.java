/* Stand-in for Xaero's World Map HoveredMapElementHolder: the map element (waypoint, tracked player) under the mouse; this stand-in's map has no elements to hover. */
package xaero.map.element;

public class HoveredMapElementHolder<E, C> {
	private final E element;

	public HoveredMapElementHolder(E element) { this.element = element; }

	public E getElement() { return element; }
}
