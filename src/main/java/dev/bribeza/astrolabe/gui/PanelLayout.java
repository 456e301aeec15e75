/*
 * Computes the screen rectangles of the map overlay panels, all anchored 32 px from the left and
 * 18 px above the bottom. It also maps the panel's scrolling list between rows and pixels.
 */
package dev.bribeza.astrolabe.gui;

record PanelLayout(int x, int y, int width, int height) {
    static final int HEADER_HEIGHT = 24;
    static final int TAB_HEIGHT = 20;
    static final int ROW_HEIGHT = 20;
    static final int FOOTER_HEIGHT = 38;
    static final int SEARCH_HEIGHT = 0;
    static final int PAD = 8;

    /**
     * Width is screen width minus 64, clamped to [96, 440]. Height is capped at 300. Example:
     * 854x480 gives width 440, height 300 and y 162.
     */
    static PanelLayout fit(int screenWidth, int screenHeight) {
        int width = Math.min(440, Math.max(96, screenWidth - 64));
        int height = Math.min(300, screenHeight - 54);
        return new PanelLayout(32, screenHeight - height - 18, width, height);
    }

    static PanelLayout drawer(int screenWidth, int screenHeight) {
        int width = Math.min(700, Math.max(96, screenWidth - 64));
        int height = 78;
        return new PanelLayout(32, screenHeight - height - 18, width, height);
    }

    static PanelLayout settings(int screenWidth, int screenHeight) {
        int width = Math.min(640, Math.max(96, screenWidth - 64));
        int height = Math.min(560, screenHeight - 54);
        return new PanelLayout(32, screenHeight - height - 18, width, height);
    }

    /**
     * The list starts 48 px below the top. SEARCH_HEIGHT is 0, so the search flag adds nothing.
     */
    int contentTop(boolean search) {
        return y + HEADER_HEIGHT + TAB_HEIGHT + 4 + (search ? SEARCH_HEIGHT : 0);
    }

    int contentBottom() {
        return y + height - FOOTER_HEIGHT;
    }

    /**
     * Example: with height 300 the list is 214 px tall, so 15 rows (300 px) give a maximum scroll
     * of 86.
     */
    int maxScroll(int rows, boolean search) {
        return Math.max(0, rows * ROW_HEIGHT - (contentBottom() - contentTop(search)));
    }

    int rowAt(double mouseY, boolean search, int scroll, int rows) {
        if (mouseY < contentTop(search) || mouseY >= contentBottom()) {
            return -1;
        }
        // Example: mouseY 25 px below contentTop with scroll 0 gives row 1. Rows outside [0, rows)
        // give -1.
        int row = (int) ((mouseY - contentTop(search) + scroll) / ROW_HEIGHT);
        return row >= 0 && row < rows ? row : -1;
    }
}
