/*
 * Lays out rows of varying height as prefix sums and answers position questions against them:
 * which row sits at a pixel, how far the view may scroll, how to scroll a row into view, and which
 * actionable row comes next.
 */
package dev.bribeza.astrolabe.gui;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

final class AstrolabeRowLayout {
    private final int[] boundaries;

    <T> AstrolabeRowLayout(List<T> rows, ToIntFunction<T> height) {
        // boundaries[i] is the top of row i and the last entry is the total height; heights 10, 20
        // and 15 give 0, 10, 30, 45.
        boundaries = new int[rows.size() + 1];
        for (int i = 0; i < rows.size(); i++) boundaries[i + 1] = boundaries[i] + height.applyAsInt(rows.get(i));
    }

    int top(int row) { return boundaries[row]; }
    int rowAt(int position) { return RowViewport.rowAt(boundaries, position); }
    int firstVisible(int position) { return RowViewport.firstVisible(boundaries, position); }
    int maxScroll(int visibleHeight) { return Math.max(0, boundaries[boundaries.length - 1] - visibleHeight); }

    int reveal(int row, int scroll, int visibleHeight) {
        int top = boundaries[row];
        int bottom = boundaries[row + 1];
        // A row above the view is aligned to the top and a row below it to the bottom; with those
        // rows, row 2 (30 to 45), scroll 0 and view 20 gives 25, which the clamp keeps within
        // maxScroll of 25.
        int destination = top < scroll ? top :
                bottom > scroll + visibleHeight ? bottom - visibleHeight : scroll;
        return Math.clamp(destination, 0, maxScroll(visibleHeight));
    }

    int nextAction(int current, int direction, IntPredicate actionable) {
        int count = boundaries.length - 1;
        // With no current row, a start of -1 makes a forward step land on row 0, and a start of 0
        // makes a backward step wrap to the last row.
        int cursor = current < 0 ? (direction < 0 ? 0 : -1) : current;
        // With a direction of 1 or -1, each row is tested at most once, and the current row is
        // tested last. Zero rows skips the loop and returns -1.
        for (int checked = 0; checked < count; checked++) {
            cursor = Math.floorMod(cursor + direction, count);
            if (actionable.test(cursor)) return cursor;
        }
        return -1;
    }
}
