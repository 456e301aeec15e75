/*
 * Collects clickable drawer actions for one layout pass, each a labelled rectangle with a
 * callback. begin() resets the count, and add() then refills the earlier Action objects in place
 * instead of allocating new ones.
 */
package dev.bribeza.astrolabe.gui;

import java.util.Arrays;

final class DrawerActions {
    static final class Action {
        int x, y, w, h;
        Runnable run;
        String label;
    }

    private Action[] slots = new Action[6];
    private int size;

    void begin() {
        size = 0;
    }

    int size() {
        return size;
    }

    boolean isEmpty() {
        return size == 0;
    }

    Action get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        return slots[index];
    }

    void add(String label, int x, int y, int w, int h, Runnable run) {
        // When full, capacity doubles, for example from 6 to 12.
        if (size == slots.length) slots = Arrays.copyOf(slots, size * 2);
        Action action = slots[size];
        if (action == null) slots[size] = action = new Action();
        action.label = label;
        action.x = x;
        action.y = y;
        action.w = w;
        action.h = h;
        action.run = run;
        size++;
    }
}
