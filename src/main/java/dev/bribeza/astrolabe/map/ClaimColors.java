package dev.bribeza.astrolabe.map;

/** Converts between RGB colours and Xaero's byte-reversed colours with alpha in the low byte. */
final class ClaimColors {
    private ClaimColors() {}

    static int xaero(int rgb, int opacity) {
        // Opacity is a percentage clamped to 0 to 100; 50 gives alpha 127.
        int alpha = 0xFF * Math.clamp(opacity, 0, 100) / 100;
        // After reversal the RGB occupies the top three bytes, leaving the low byte free for
        // alpha.
        return Integer.reverseBytes(rgb & 0x00FFFFFF) | alpha;
    }

    static int argb(int xaero) {
        return Integer.reverseBytes(xaero);
    }
}
