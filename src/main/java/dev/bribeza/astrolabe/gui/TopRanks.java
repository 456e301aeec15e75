/*
 * Picks the first limit items under a comparator without sorting the whole list, keeping a small
 * sorted buffer and inserting each candidate by binary search.
 */
package dev.bribeza.astrolabe.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TopRanks {
    private TopRanks() {}

    static <T> List<T> select(List<T> items, Comparator<? super T> order, int limit) {
        // A negative limit counts as zero and gives an empty list, as does an empty input.
        int capacity = Math.min(Math.max(0, limit), items.size());
        List<T> best = new ArrayList<>(capacity);
        if (capacity == 0) return best;
        for (T item : items) {
            int size = best.size();
            // When the buffer is full, an item equal to or after the current last one cannot
            // enter, so equal items keep their input order.
            if (size == capacity && order.compare(item, best.get(size - 1)) >= 0) continue;
            int low = 0, high = size;
            // The upper-bound search places an item after its equals. For 5,1,4,2 with limit 2 the
            // buffer goes [5], [1,5], [1,4], [1,2].
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (order.compare(item, best.get(mid)) < 0) high = mid;
                else low = mid + 1;
            }
            if (size == capacity) best.remove(size - 1);
            best.add(low, item);
        }
        return best;
    }
}
