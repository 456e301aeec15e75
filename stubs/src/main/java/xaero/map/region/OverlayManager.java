/* Stand-in for Xaero's World Map OverlayManager: hands the tile chunk's buffer update the overlays' colour mixing. */
package xaero.map.region;

public class OverlayManager {
	/** Mixes a see-through overlay colour over the pixel below it, by the overlay's opacity (0..15 layers). */
	public int blend(int below, int overlay, int opacity) {
		float a = Math.min(1F, 0.45F + 0.1F * opacity);
		int out = 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8)
			out |= Math.round((overlay >> shift & 255) * a + (below >> shift & 255) * (1 - a)) << shift;
		return out;
	}
}
