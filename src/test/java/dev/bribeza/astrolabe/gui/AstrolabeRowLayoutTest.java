/*
 * Exercises AstrolabeRowLayout, which stacks rows of given heights end to end and answers hit
 * tests, the first row to draw at a scroll offset, keyboard stepping between clickable rows, and
 * the scroll that brings a row into view.
 */
package dev.bribeza.astrolabe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AstrolabeRowLayoutTest {
    // Rows 0..4 span 0-20, 20-56, 56-64, 64-84, 84-88.
    private final AstrolabeRowLayout layout = new AstrolabeRowLayout(List.of(20, 36, 8, 20, 4), Integer::intValue);

    @Test
    void hitTestingFindsTheRowUnderAContentOffset() {
        assertEquals(0, layout.rowAt(0));
        assertEquals(1, layout.rowAt(20));
        assertEquals(1, layout.rowAt(55));
        assertEquals(2, layout.rowAt(56));
        assertEquals(4, layout.rowAt(87));
        // Offsets at or past the total height of 88, or below zero, hit no row and give -1.
        assertEquals(-1, layout.rowAt(88));
        assertEquals(-1, layout.rowAt(-1));
        // Scrolled 30 pixels, the first row drawn is the one cut by the top edge.
        assertEquals(1, layout.firstVisible(30));
        assertEquals(0, layout.firstVisible(-5));
    }

    @Test
    void keyboardFocusWrapsOverActionRowsAndScrollsThemIntoView() {
        // Rows 1 and 3 take clicks.
        assertEquals(1, layout.nextAction(-1, 1, row -> row % 2 == 1));
        assertEquals(3, layout.nextAction(1, 1, row -> row % 2 == 1));
        assertEquals(1, layout.nextAction(3, 1, row -> row % 2 == 1));
        assertEquals(3, layout.nextAction(-1, -1, row -> row % 2 == 1));
        // With no clickable row, stepping gives -1 instead of cycling forever.
        assertEquals(-1, layout.nextAction(-1, 1, row -> false));
        // A 40-pixel view at scroll 0 shows 0-40: row 3 (64-84) needs scroll 44, row 1 above scroll 60 needs 20.
        assertEquals(44, layout.reveal(3, 0, 40));
        assertEquals(20, layout.reveal(1, 48, 40));
        // Row 1 (20-56) already lies inside the view 10-60, so the scroll stays at 10.
        assertEquals(10, layout.reveal(1, 10, 50));
        // The largest scroll is the total height 88 minus the view height 40.
        assertEquals(48, layout.maxScroll(40));
    }
}
