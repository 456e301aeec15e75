/*
 * Animates the side panel between its normal and settings sizes over 220 ms. It uses smoothstep
 * easing on nanosecond timestamps and keeps the lower-left corner fixed.
 */
package dev.bribeza.astrolabe.gui;

final class PanelMotion {
    static final long DURATION = 220_000_000L;

    private double from;
    private double target;
    private long started;

    private double value(long now) {
        // Example: halfway through, progress 0.5 eases to 0.5, and at 0.25 it eases to 0.15625.
        double progress = Math.clamp((double) (now - started) / DURATION, 0.0, 1.0);
        double eased = progress * progress * (3.0 - 2.0 * progress);
        return from + (target - from) * eased;
    }

    PanelLayout frame(PanelLayout normal, PanelLayout settings, boolean expanded, long now) {
        double next = expanded ? 1.0 : 0.0;
        // Reversing mid-animation starts the new run from the current value, so the size never
        // jumps.
        if (next != target) {
            from = value(now);
            target = next;
            started = now;
        }

        double amount = value(now);
        // Grow upward from the lower-left corner instead of shifting horizontally.
        return new PanelLayout(
                normal.x(),
                normal.y() + normal.height() - blend(normal.height(), settings.height(), amount),
                blend(normal.width(), settings.width(), amount),
                blend(normal.height(), settings.height(), amount));
    }

    /**
     * The small threshold absorbs floating-point residue, so the panel counts as normal-sized only
     * once it has fully shrunk.
     */
    boolean enlarged(long now) {
        return value(now) > 0.0001;
    }

    private static int blend(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }
}
