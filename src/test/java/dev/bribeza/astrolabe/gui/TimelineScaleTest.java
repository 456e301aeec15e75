/*
 * Checks how TimelineScale maps a scrub position from 0 to 1 onto snapshots spread by their times,
 * and a time back onto that 0..1 scale.
 */
package dev.bribeza.astrolabe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bribeza.astrolabe.data.HistoryIndex;

import java.util.List;

import org.junit.jupiter.api.Test;

class TimelineScaleTest {
    private static List<HistoryIndex.Entry> at(long... times) {
        return java.util.Arrays.stream(times).mapToObj(t -> new HistoryIndex.Entry("s" + t, t, 1, t)).toList();
    }

    @Test
    void scrubbingPicksTheNearestSnapshotAndTheEarlierOnATie() {
        List<HistoryIndex.Entry> entries = at(0, 10, 20, 100);
        assertEquals(0, TimelineScale.nearest(entries, 0.04));
        assertEquals(1, TimelineScale.nearest(entries, 0.14));
        // On the 0..100 span, 0.15 is time 15, equally far from 10 and 20, and the earlier index 1
        // wins.
        assertEquals(1, TimelineScale.nearest(entries, 0.15));
        assertEquals(2, TimelineScale.nearest(entries, 0.5));
        assertEquals(3, TimelineScale.nearest(entries, 0.61));
        assertEquals(3, TimelineScale.nearest(entries, 7));
        assertEquals(0, TimelineScale.nearest(entries, -1));
        assertEquals(-1, TimelineScale.nearest(List.of(), 0.5));
        assertEquals(0.2, TimelineScale.fraction(entries, 20), 1e-9);
        // A single snapshot has no span, and the fraction comes out as the midpoint 0.5.
        assertEquals(0.5, TimelineScale.fraction(at(5), 20), 1e-9);
    }
}
