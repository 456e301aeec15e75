/*
 * Maps capture times onto a 0..1 timeline and maps positions back to the closest entry. Both
 * methods rely on the entries being in ascending capturedAt order, with the first and last entries
 * as the two ends.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.data.HistoryIndex;

import java.util.List;

final class TimelineScale {
    private TimelineScale() {}

    static double fraction(List<HistoryIndex.Entry> entries, long time) {
        // An empty, single-entry or zero-length span centres the marker. Otherwise, with first 100
        // and last 300, time 150 gives 0.25.
        if (entries.size() < 2) return 0.5;
        long first = entries.getFirst().capturedAt();
        long last = entries.getLast().capturedAt();
        return last == first ? 0.5 : Math.clamp((double) (time - first) / (last - first), 0, 1);
    }

    static int nearest(List<HistoryIndex.Entry> entries, double fraction) {
        if (entries.isEmpty()) return -1;
        long first = entries.getFirst().capturedAt();
        long last = entries.getLast().capturedAt();
        double time = first + Math.clamp(fraction, 0, 1) * (last - first);
        int low = 0, high = entries.size() - 1;
        // Lower-bound search for the first entry captured at or after the target time.
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (entries.get(mid).capturedAt() < time) low = mid + 1;
            else high = mid;
        }
        // Ties go to the earlier entry. For times 0, 10 and 30 at fraction 0.5 the target is 15,
        // the search stops at index 2, and because 15-10 <= 30-15 index 1 is returned. A single
        // entry returns 0.
        return low > 0 && time - entries.get(low - 1).capturedAt()
                <= entries.get(low).capturedAt() - time ? low - 1 : low;
    }
}
