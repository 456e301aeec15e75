/*
 * Draws pulsing grey placeholder shapes whose brightness follows a triangle wave over time. Each
 * shape takes a phase, so neighbouring shapes pulse out of step.
 */
package dev.bribeza.astrolabe.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class UiSkeleton {
    private UiSkeleton() {}

    static int shade(long now, int phase) {
        // The period is 2.4 s and each phase step delays it by 90 ms. floorMod keeps p in [0,1)
        // when the difference is negative.
        double p = Math.floorMod(now - phase * 90_000_000L, 2_400_000_000L) / 2_400_000_000D;
        // The triangle wave rises from 0 to 1 and back, so value runs from 52 to 70. At p = 0.5
        // the colour is 0xFF46473E.
        int value = (int) (52 + 18 * (1 - Math.abs(p * 2 - 1)));
        return 0xff000000 | value << 16 | (value + 1) << 8 | Math.max(0, value - 8);
    }

    static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, int phase) {
        long now = System.nanoTime();
        int c = shade(now, phase);
        g.fill(x, y + 2, x + w, y + h - 3, BankPalette.INSET);
        g.fill(x + 7, y + 8, x + 23, y + 24, c);
        // Math.max keeps each bar at least 4 px wide on narrow rows. The lower bar uses the next
        // phase, so it pulses 90 ms later.
        g.fill(x + 31, y + 8, x + Math.max(35, w * 3 / 5), y + 14, c);
        g.fill(x + 31, y + 20, x + Math.max(35, w * 2 / 5), y + 25, shade(now, phase + 1));
    }

    static void portrait(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The head is a square of min(w/3, h/5), and the body below it is twice that width.
        int c = shade(System.nanoTime(), 1), cx = x + w / 2, head = Math.min(w / 3, h / 5);
        g.fill(cx - head / 2, y + 6, cx + head / 2, y + 6 + head, c);
        g.fill(cx - head, y + head + 10, cx + head, y + h - 9, c);
    }

    static void icon(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, shade(System.nanoTime(), 1));
    }

    static void mark(GuiGraphicsExtractor g, int x, int y) {
        // Each of the three 3-pixel dots takes its own phase, so the pulse moves from left to
        // right.
        for (int i = 0; i < 3; i++)
            g.fill(x + i * 6, y, x + i * 6 + 3, y + 3, shade(System.nanoTime(), i));
    }
}
