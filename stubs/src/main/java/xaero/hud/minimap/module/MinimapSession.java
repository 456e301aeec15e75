/* Stand-in for Xaero's Minimap MinimapSession: the minimap of the current world: its size on screen and its zoom. */
package xaero.hud.minimap.module;

public class MinimapSession {
	private final int size;
	private final double zoom;

	public MinimapSession(int size, double zoom) {
		this.size = size;
		this.zoom = zoom;
	}

	/** The minimap's width and height in GUI pixels. */
	public int getSize() { return size; }

	/** GUI pixels per block. */
	public double getZoom() { return zoom; }
}
