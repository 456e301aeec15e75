/*
 * Holds an inclusive chunk rectangle that limits overlay work to what is visible, built either
 * from the camera, scale and window size or from minimap tile bounds. Conversions clamp to the int
 * range instead of overflowing, and intersect and empty let callers narrow the rectangle and
 * detect when nothing is left.
 */
package dev.bribeza.astrolabe.map;

/** World-chunk rectangle used to leave surrounding GPU work outside the visible map. */
record RenderViewport(int minX, int maxX, int minZ, int maxZ) {
    /** Visible chunk range with one chunk of margin on each side. */
    static RenderViewport world(double cameraX, double cameraZ, double scale, int pixelWidth, int pixelHeight) {
        if (!Double.isFinite(cameraX) || !Double.isFinite(cameraZ) || !Double.isFinite(scale)
                || scale <= 0.0 || pixelWidth <= 0 || pixelHeight <= 0) return null;
        // Half the window in blocks; 320 pixels at scale 1 is 160 blocks, so a camera at x 0 spans
        // chunks -11 to 11 with the margin.
        double halfWidth = pixelWidth / (2.0 * scale);
        double halfHeight = pixelHeight / (2.0 * scale);
        return new RenderViewport(
            chunk((cameraX - halfWidth) / 16.0, -1), chunk((cameraX + halfWidth) / 16.0, 1),
            chunk((cameraZ - halfHeight) / 16.0, -1), chunk((cameraZ + halfHeight) / 16.0, 1));
    }

    /** Each minimap tile spans four chunks per axis. */
    static RenderViewport minimap(int minTileX, int minTileZ, int maxTileX, int maxTileZ) {
        // Computed in long so that tile*4+3, the last chunk of the max tile, cannot overflow
        // before clamping.
        return new RenderViewport(saturate(minTileX * 4L), saturate(maxTileX * 4L + 3L),
            saturate(minTileZ * 4L), saturate(maxTileZ * 4L + 3L));
    }

    /**
     * bounds is read as minX, minZ, maxX, maxZ; the result is empty if the two rectangles do not
     * meet.
     */
    RenderViewport intersect(int[] bounds) {
        return new RenderViewport(Math.max(minX, bounds[0]), Math.min(maxX, bounds[2]),
            Math.max(minZ, bounds[1]), Math.min(maxZ, bounds[3]));
    }

    boolean empty() {
        return minX > maxX || minZ > maxZ;
    }

    boolean overlaps(int left, int top, int width, int height) {
        // The sums are taken in long to avoid overflow; far edges are exclusive, so a box ending
        // exactly at minX does not overlap.
        return !empty() && left <= maxX && top <= maxZ
            && (long) left + width > minX && (long) top + height > minZ;
    }

    private static int chunk(double value, int margin) {
        // Out-of-range values are clamped first, since a huge double cast to long and then given
        // the margin could overflow.
        if (value <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return saturate((long) Math.floor(value) + margin);
    }

    private static int saturate(long value) {
        return (int) Math.clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
