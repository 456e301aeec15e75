/*
 * Both helpers draw straight into the extractor and keep no state. Text is fitted to a width by
 * clip.
 */
package dev.bribeza.astrolabe.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/// Shared panel and button drawing: gradient fill, outline, a highlight line at the top and
/// short corner marks on the top and bottom edges.
final class BankSkin {
    private BankSkin() {}

    static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fillGradient(x, y, x + w, y + h, BankPalette.PANEL_TOP, BankPalette.PANEL);
        g.outline(x, y, w, h, BankPalette.EDGE);
        // A one-pixel highlight row sits just inside the top outline.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, BankPalette.HIGHLIGHT);
        for (int side : new int[] { 0, 1 }) {
            // The corner marks are four pixels wide at both ends of the top row and the bottom
            // row.
            int cy = side == 0 ? y : y + h - 1;
            g.fill(x, cy, x + 4, cy + 1, BankPalette.GOLD_DIM);
            g.fill(x + w - 4, cy, x + w, cy + 1, BankPalette.GOLD_DIM);
        }
    }

    static void button(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                       String label, boolean hover, boolean primary) {
        int fill = primary ? (hover ? 0xFFD2BD70 : 0xFFB9A35C)
                : hover ? BankPalette.HOVER : BankPalette.RAISED;
        int bevel = primary ? 0xFF8E7C42 : BankPalette.INSET;
        g.fillGradient(x, y, x + w, y + h, fill, bevel);
        g.outline(x, y, w, h, hover || primary ? BankPalette.GOLD_BRIGHT : BankPalette.EDGE);
        // The label is clipped to the width less six pixels and centred, with an 8-pixel text
        // height assumed; an 18-high button puts it 5 pixels down.
        g.centeredText(font, clip(font, label, w - 6), x + w / 2, y + (h - 8) / 2,
                primary ? 0xFF14110A : BankPalette.INK);
    }

    static String clip(Font font, String value, int maxWidth) {
        if (maxWidth <= 0) return "";
        // Room is left for the ellipsis before cutting; if maxWidth is narrower than the ellipsis
        // itself, the result is just the ellipsis.
        return font.width(value) <= maxWidth ? value
                : font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width("…"))) + "…";
    }
}
