/*
 * Holds the shared ARGB colours for the skin; the top byte is alpha, so PANEL, PANEL_TOP, EDGE,
 * EDGE_SOFT and HIGHLIGHT are partly see-through and the rest are opaque.
 */
package dev.bribeza.astrolabe.gui;

final class BankPalette {
    static final int PANEL = 0xF512100B;
    static final int PANEL_TOP = 0xF51A1710;
    static final int RAISED = 0xFF1A1710;
    static final int HOVER = 0xFF262116;
    static final int INSET = 0xFF0E0D09;
    static final int EDGE = 0xC44A4028;
    static final int EDGE_SOFT = 0x88382F1E;
    static final int HIGHLIGHT = 0x14F3E3B0;
    static final int GOLD = 0xFFC9B36B;
    static final int GOLD_BRIGHT = 0xFFDBC967;
    static final int GOLD_DIM = 0xFF6F6237;
    static final int INK = 0xFFDED6C2;
    static final int MUTED = 0xFF918978;
    static final int FAINT = 0xFF5E584B;
    static final int SUCCESS = 0xFF57AB7D;
    static final int WARNING = 0xFFDD8A3A;
    static final int DANGER = 0xFFE0574A;

    private BankPalette() {}
}
