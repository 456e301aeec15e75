/*
 * Tests FlagPlacement, which maps chunk-space points to flag texture coordinates u and v. fit with
 * proportional sizes the flag to a bounding box at a given aspect ratio and slides it along the
 * spare axis. aligned turns the flag along the long axis of a set of runs, with the aspect ratio
 * deciding whether width or height lies along it.
 */
package dev.bribeza.astrolabe.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlagPlacementTest {
    private static NationFlagMap.Run run(int x, int z, int length, int height) {
        // Only position, length along x and height along z vary in these tests; the other fields
        // stay fixed.
        return new NationFlagMap.Run(x, z, length, height, 0, 0f, 0f, 1f, 1f);
    }

    @Test
    void proportionalFlagCoversTheBoundsAndSlidesTowardsTheMass() {
        // An L: a column at x 0 and a bar along the bottom row, 4 by 4 chunks.
        List<NationFlagMap.Run> runs = List.of(run(0, 0, 1, 4), run(1, 3, 3, 1));
        // The inclusive bounds 0..3 give a 4 by 4 chunk box. Aspect 2.0 keeps the height at 4 and
        // widens the flag to 8, so it covers the box and overhangs sideways.
        FlagPlacement placement = FlagPlacement.fit(0, 0, 3, 3, runs).proportional(2.0);
        assertEquals(8.0, placement.width(), 1e-9);
        assertEquals(4.0, placement.height(), 1e-9);
        assertEquals(0f, placement.v(0, 0), 1e-6f);
        // v runs from 0 at z 0 to 1 at z 4, the box's far edge.
        assertEquals(1f, placement.v(0, 4), 1e-6f);
        // The flag's middle sits over the centre of area, x = (4 * 0.5 + 3 * 2.5) / 7.
        assertEquals(0.5f, placement.u(9.5 / 7, 0), 1e-6f);
        // The slide is limited so both box edges, x 0 and x 4, still map inside 0..1.
        assertTrue(placement.u(0, 0) >= 0 && placement.u(4, 0) <= 1);
    }

    @Test
    void alignedFlagFollowsTheLongAxis() {
        List<NationFlagMap.Run> diagonal = new ArrayList<>();
        // Ten single-chunk runs step from (0, 0) to (9, 9), so the corners span (0, 0) to (10,
        // 10).
        for (int i = 0; i < 10; i++) diagonal.add(run(i, i, 1, 1));
        FlagPlacement wide = FlagPlacement.aligned(diagonal, 2.0);
        // Along the diagonal only u changes; every run corner stays on the flag.
        assertEquals(wide.v(0, 0), wide.v(10, 10), 1e-5f);
        assertTrue(wide.u(10, 10) > wide.u(0, 0));
        for (NationFlagMap.Run r : diagonal) {
            for (int[] corner : new int[][] {{r.x(), r.z()}, {r.x() + 1, r.z()}, {r.x(), r.z() + 1}, {r.x() + 1, r.z() + 1}}) {
                float u = wide.u(corner[0], corner[1]), v = wide.v(corner[0], corner[1]);
                // The 1e-5 tolerance allows for float rounding at the flag's edges.
                assertTrue(u >= -1e-5f && u <= 1 + 1e-5f && v >= -1e-5f && v <= 1 + 1e-5f);
            }
        }
        // A tall flag puts its height along the same axis.
        FlagPlacement tall = FlagPlacement.aligned(diagonal, 0.5);
        assertEquals(tall.u(0, 0), tall.u(10, 10), 1e-5f);
        assertTrue(tall.v(10, 10) > tall.v(0, 0));
    }
}
