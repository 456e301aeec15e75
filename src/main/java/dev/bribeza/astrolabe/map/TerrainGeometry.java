/*
 * Rebuilds the political fills, the borders and the coastline from observed terrain tiles. build
 * first turns each tile into Cells: its known and major-water bits, plus the region whose base
 * triangle covers each cell's centre. It then does four things. It cuts the observed squares out
 * of every base triangle that overlaps them (outside, clip, fan). It fills the owned cells with
 * rectangles (fillCells). It keeps base segments only outside observed ground (clipOutside,
 * within, piece). It adds the cell edges that pass a test (edges, join).
 */
package dev.bribeza.astrolabe.map;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Corrects the political map and the land outline with observed terrain. Inside every observed
 * 16×16 tile the fills follow the land cells, the borders run between the cells of different
 * regions and the outline runs between land and water; outside, the files' geometry stays.
 */
final class TerrainGeometry {
    /**
     * coast is null whenever build was given no coastline; index is built over the corrected
     * political data, not the base one.
     */
    record Result(PoliticalData political, PoliticalIndex index, CoastlineData coast) {}

    private final PoliticalData political;
    /**
     * Index over the uncorrected data; every triangle lookup in build reads the file's triangles
     * through it, never the corrected ones.
     */
    private final PoliticalIndex base;
    /**
     * Keyed by identity, so two equal region records still keep separate positions; Cells.owner
     * values and the fills lists both use these positions.
     */
    private final IdentityHashMap<PoliticalData.Region, Integer> order = new IdentityHashMap<>();

    TerrainGeometry(PoliticalData political) {
        this.political = political;
        this.base = new PoliticalIndex(political);
        for (PoliticalData.Region region : political.regions()) order.put(region, order.size());
    }

    /** What is known of one observed tile; owner holds a region index per cell, or -1. */
    private record Cells(int x, int z, BitSet known, BitSet water, int[] owner) {}

    /**
     * Every cell's water bit is read while owners are assigned, so each tile needs an entry in the
     * water map.
     */
    Result build(Map<Long, TerrainTile> tiles, CoastlineData coast) {
        // Small enclosed ponds count as land, so they neither cut fills nor get an outline.
        Map<Long, BitSet> water = TerrainWater.major(tiles);
        Long2ObjectOpenHashMap<Cells> grid = new Long2ObjectOpenHashMap<>();
        for (TerrainTile tile : tiles.values()) {
            Cells cells = new Cells(tile.x(), tile.z(), TerrainTile.decode(tile.known()), water.get(tile.key()), new int[256]);
            // regionAt relies on the order of this list: later paints win.
            List<PoliticalIndex.Paint> near = base.paints(tile.x() * 16, tile.z() * 16, tile.x() * 16 + 16, tile.z() * 16 + 16);
            // Unknown cells keep what the file says; known water belongs to no region.
            for (int cell = 0; cell < 256; cell++) {
                // Cells run row by row, cell = z * 16 + x, and each is sampled at its centre; cell
                // 37 of tile (2, -1) is sampled at (37.5, -13.5).
                cells.owner[cell] = cells.water.get(cell) ? -1
                    : regionAt(near, tile.x() * 16 + cell % 16 + 0.5, tile.z() * 16 + cell / 16 + 0.5);
            }
            grid.put(tile.key(), cells);
        }

        ArrayList<List<PoliticalData.Triangle>> fills = new ArrayList<>();
        for (int index = 0; index < political.regions().size(); index++) fills.add(new ArrayList<>());
        // The file's triangles lose every part inside an observed tile; the cells replace it.
        IdentityHashMap<PoliticalData.Triangle, LongArrayList> cut = new IdentityHashMap<>();
        for (Cells cells : grid.values()) {
            double x0 = cells.x * 16.0, z0 = cells.z * 16.0;
            for (PoliticalIndex.Paint paint : base.paints(x0, z0, x0 + 16, z0 + 16)) {
                if (paint.triangle().overlaps(x0, z0, x0 + 16, z0 + 16)) {
                    // Each overlapping triangle collects the key of every observed tile it
                    // touches, so it is cut once against all of them together.
                    cut.computeIfAbsent(paint.triangle(), triangle -> new LongArrayList()).add(TerrainTile.key(cells.x, cells.z));
                }
            }
        }
        for (PoliticalData.Region region : political.regions()) {
            List<PoliticalData.Triangle> out = fills.get(order.get(region));
            for (PoliticalData.Triangle triangle : region.triangles()) {
                LongArrayList hit = cut.get(triangle);
                if (hit == null) out.add(triangle);
                else outside(triangle, hit, out);
            }
        }
        for (Cells cells : grid.values()) fillCells(cells, fills);

        ArrayList<CoastlineData.Segment> borders = new ArrayList<>();
        // The file's borders survive only outside observed ground; the test adds edges between two
        // owned cells of different regions, so water cells (owner -1) never border anything.
        clipOutside(political.borders(), grid, borders);
        edges(grid, (a, i, b, j) -> a.owner[i] >= 0 && b.owner[j] >= 0 && a.owner[i] != b.owner[j], borders);

        ArrayList<PoliticalData.Region> regions = new ArrayList<>();
        for (PoliticalData.Region region : political.regions()) {
            regions.add(new PoliticalData.Region(region.id(), region.nation(), region.red(), region.green(), region.blue(),
                region.match(), region.share(), region.candidates(), List.copyOf(fills.get(order.get(region)))));
        }
        PoliticalData corrected = new PoliticalData(List.copyOf(regions), List.copyOf(borders));

        CoastlineData outline = null;
        if (coast != null) {
            ArrayList<CoastlineData.Segment> segments = new ArrayList<>();
            clipOutside(coast.segments(), grid, segments);
            edges(grid, (a, i, b, j) -> a.known.get(i) && b.known.get(j) && a.water.get(i) != b.water.get(j), segments);
            outline = new CoastlineData(List.copyOf(segments));
        }
        return new Result(corrected, new PoliticalIndex(corrected), outline);
    }

    /** Region index of the last triangle holding the point, as the last one drawn shows on top. */
    private int regionAt(List<PoliticalIndex.Paint> near, double x, double z) {
        // Walks the paints from the end, so where triangles overlap the latest one decides. The
        // sign test counts points on an edge as inside and works for either winding; -1 means no
        // triangle holds the point.
        for (int index = near.size() - 1; index >= 0; index--) {
            PoliticalData.Triangle t = near.get(index).triangle();
            double d1 = cross(t.ax(), t.az(), t.bx(), t.bz(), x, z);
            double d2 = cross(t.bx(), t.bz(), t.cx(), t.cz(), x, z);
            double d3 = cross(t.cx(), t.cz(), t.ax(), t.az(), x, z);
            if ((d1 >= 0 && d2 >= 0 && d3 >= 0) || (d1 <= 0 && d2 <= 0 && d3 <= 0)) return order.get(near.get(index).region());
        }
        return -1;
    }

    /**
     * Twice the signed area of a, b and (x, z), whose sign tells the side of ab; for a = (0, 0), b
     * = (1, 0) and point (0, 1) it gives 1 * 1 - 0 * 0 = 1.
     */
    private static double cross(double ax, double az, double bx, double bz, double x, double z) {
        return (bx - ax) * (z - az) - (bz - az) * (x - ax);
    }

    /**
     * Position of a world cell inside its tile; floorMod keeps negatives in range, so (-1, 17)
     * maps to 1 * 16 + 15 = 31.
     */
    private static int index(int x, int z) {
        return Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16);
    }

    /**
     * Adds the parts of a triangle outside the given tiles. Cutting at the tiles' x edges leaves
     * strips that each tile crosses whole, so within a strip the tiles are plain z ranges.
     */
    private static void outside(PoliticalData.Triangle triangle, LongArrayList tiles, List<PoliticalData.Triangle> out) {
        double[] polygon = {triangle.ax(), triangle.az(), triangle.bx(), triangle.bz(), triangle.cx(), triangle.cz()};
        double minX = Math.min(triangle.ax(), Math.min(triangle.bx(), triangle.cx()));
        double maxX = Math.max(triangle.ax(), Math.max(triangle.bx(), triangle.cx()));
        // Cuts start with the triangle's own x extent; only tile edges strictly inside it are
        // added, so every strip lies within the triangle's span.
        DoubleArrayList cuts = DoubleArrayList.of(minX, maxX);
        for (int i = 0; i < tiles.size(); i++) {
            // A tile key is read as x in its high 32 bits and z in its low 32 bits, here and again
            // below.
            int x = (int) (tiles.getLong(i) >> 32);
            if (x * 16.0 > minX && x * 16.0 < maxX) cuts.add(x * 16.0);
            if (x * 16.0 + 16 > minX && x * 16.0 + 16 < maxX) cuts.add(x * 16.0 + 16);
        }
        double[] xs = cuts.toDoubleArray();
        Arrays.sort(xs);
        for (int s = 0; s + 1 < xs.length; s++) {
            if (xs[s + 1] <= xs[s]) continue;
            double[] strip = clip(clip(polygon, 0, xs[s], true), 0, xs[s + 1], false);
            if (strip.length < 6) continue;
            ArrayList<double[]> covered = new ArrayList<>();
            for (int i = 0; i < tiles.size(); i++) {
                long key = tiles.getLong(i);
                double x = (int) (key >> 32) * 16.0, z = (int) key * 16.0;
                // Strips are bounded by tile edges, so a tile either spans a strip's whole x range
                // or misses it; only spanning tiles become z ranges to remove.
                if (x <= xs[s] && x + 16 >= xs[s + 1]) covered.add(new double[] {z, z + 16});
            }
            covered.sort((a, b) -> Double.compare(a[0], b[0]));
            // Sweep over the sorted z ranges: the piece from from up to the next range start is
            // kept, then from jumps past overlapping or touching ranges. A strip from z 0 to 40
            // with one range 16..32 gives pieces 0..16 and 32..40.
            double from = Double.NEGATIVE_INFINITY;
            for (double[] range : covered) {
                if (range[0] > from) fan(clip(clip(strip, 1, from, true), 1, range[0], false), out);
                from = Math.max(from, range[1]);
            }
            // The last piece runs from the end of the final range to the strip's far side; with no
            // ranges it is the whole strip.
            fan(clip(strip, 1, from, true), out);
        }
    }

    /** Keeps the part of a convex polygon on one side of an axis line (0 for x, 1 for z). */
    private static double[] clip(double[] polygon, int axis, double bound, boolean above) {
        // One half-plane pass of polygon clipping: each kept vertex is copied, and an edge
        // crossing the bound adds its crossing point. Points exactly on the bound count as kept,
        // and an empty polygon returns empty.
        DoubleArrayList out = new DoubleArrayList();
        int count = polygon.length / 2;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            double a = polygon[i * 2 + axis], b = polygon[j * 2 + axis];
            boolean inA = above ? a >= bound : a <= bound;
            boolean inB = above ? b >= bound : b <= bound;
            if (inA) {
                out.add(polygon[i * 2]);
                out.add(polygon[i * 2 + 1]);
            }
            if (inA != inB) {
                // inA differs from inB only when a and b lie on opposite sides, so b - a is never
                // zero here.
                double t = (bound - a) / (b - a);
                out.add(polygon[i * 2] + t * (polygon[j * 2] - polygon[i * 2]));
                out.add(polygon[i * 2 + 1] + t * (polygon[j * 2 + 1] - polygon[i * 2 + 1]));
            }
        }
        return out.toDoubleArray();
    }

    private static void fan(double[] polygon, List<PoliticalData.Triangle> out) {
        // Fans out from the first vertex, giving n - 2 triangles for n vertices; this holds
        // because clipping a convex polygon by half-planes keeps it convex.
        for (int i = 2; i + 3 < polygon.length; i += 2) {
            PoliticalData.Triangle piece = new PoliticalData.Triangle(polygon[0], polygon[1],
                polygon[i], polygon[i + 1], polygon[i + 2], polygon[i + 3]);
            // Slivers left by cuts along an edge carry nothing to draw.
            if (Math.abs(cross(piece.ax(), piece.az(), piece.bx(), piece.bz(), piece.cx(), piece.cz())) > 1e-6) out.add(piece);
        }
    }

    /** Fills a tile's owned cells as rectangles: runs along x, stacked while the next row repeats them. */
    private static void fillCells(Cells cells, List<List<PoliticalData.Triangle>> fills) {
        // open holds rectangles still growing downward as {first x, last x, owner, first z}. Each
        // row's runs either continue an open rectangle with exactly the same span and owner or
        // start a new one.
        ArrayList<int[]> open = new ArrayList<>();
        // The extra pass at z = 16 reads no cells, so every rectangle still open is closed at the
        // tile's bottom edge.
        for (int z = 0; z <= 16; z++) {
            ArrayList<int[]> next = new ArrayList<>();
            for (int x = 0; z < 16 && x < 16; ) {
                // end is the last cell of the run of equal owners starting at x; runs of -1 are
                // stepped over but never filled.
                int owner = cells.owner[z * 16 + x], end = x;
                while (end + 1 < 16 && cells.owner[z * 16 + end + 1] == owner) end++;
                if (owner >= 0) {
                    int[] run = null;
                    for (int[] rect : open) if (rect[0] == x && rect[1] == end && rect[2] == owner) run = rect;
                    // A continued rectangle leaves open so it is not closed after this row.
                    if (run != null) open.remove(run);
                    next.add(run != null ? run : new int[] {x, end, owner, z});
                }
                x = end + 1;
            }
            // Rectangles still in open were not continued, so they end at row z. A tile owned
            // wholly by one region yields one rectangle, closed at z = 16 as two triangles
            // covering the whole square.
            for (int[] rect : open) {
                double x0 = cells.x * 16.0 + rect[0], x1 = cells.x * 16.0 + rect[1] + 1;
                double z0 = cells.z * 16.0 + rect[3], z1 = cells.z * 16.0 + z;
                fills.get(rect[2]).add(new PoliticalData.Triangle(x0, z0, x1, z0, x1, z1));
                fills.get(rect[2]).add(new PoliticalData.Triangle(x0, z0, x1, z1, x0, z1));
            }
            open = next;
        }
    }

    /** Adds the parts of each segment outside every observed tile. */
    private static void clipOutside(List<CoastlineData.Segment> segments, Long2ObjectOpenHashMap<Cells> grid,
            List<CoastlineData.Segment> out) {
        for (CoastlineData.Segment segment : segments) {
            // The segment's bounding box in tile coordinates; flooring before floorDiv puts a
            // coordinate of -0.5 in tile -1.
            int x0 = Math.floorDiv((int) Math.floor(Math.min(segment.x1(), segment.x2())), 16);
            int x1 = Math.floorDiv((int) Math.floor(Math.max(segment.x1(), segment.x2())), 16);
            int z0 = Math.floorDiv((int) Math.floor(Math.min(segment.z1(), segment.z2())), 16);
            int z1 = Math.floorDiv((int) Math.floor(Math.max(segment.z1(), segment.z2())), 16);
            ArrayList<double[]> inside = new ArrayList<>();
            for (int tx = x0; tx <= x1; tx++) {
                for (int tz = z0; tz <= z1; tz++) {
                    if (!grid.containsKey(TerrainTile.key(tx, tz))) continue;
                    double[] range = within(segment, tx * 16.0, tz * 16.0, grid);
                    if (range != null) inside.add(range);
                }
            }
            if (inside.isEmpty()) {
                out.add(segment);
                continue;
            }
            // Same sweep as in outside, over the segment parameter from 0 to 1: removed ranges
            // 0.25..0.5 and 0.5..0.75 leave pieces 0..0.25 and 0.75..1.
            inside.sort((a, b) -> Double.compare(a[0], b[0]));
            double from = 0;
            for (double[] range : inside) {
                if (range[0] > from) out.add(piece(segment, from, range[0]));
                from = Math.max(from, range[1]);
            }
            if (from < 1) out.add(piece(segment, from, 1));
        }
    }

    /** The part of a segment, as a range of its parameter, inside one tile's square; null if none. */
    private static double[] within(CoastlineData.Segment segment, double left, double top, Long2ObjectOpenHashMap<Cells> grid) {
        // Each side of the square bounds the parameter from below or above; a side parallel to the
        // segment with negative q puts it wholly outside.
        double dx = segment.x2() - segment.x1(), dz = segment.z2() - segment.z1();
        double t0 = 0, t1 = 1;
        double[] p = {-dx, dx, -dz, dz};
        double[] q = {segment.x1() - left, left + 16 - segment.x1(), segment.z1() - top, top + 16 - segment.z1()};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return null;
            } else if (p[i] < 0) t0 = Math.max(t0, q[i] / p[i]);
            else t1 = Math.min(t1, q[i] / p[i]);
        }
        if (t0 >= t1) return null;
        // A piece along a tile's edge is cut only when the tiles on both sides are observed.
        double mx = segment.x1() + dx * (t0 + t1) / 2, mz = segment.z1() + dz * (t0 + t1) / 2;
        for (int side = 0; side < 4; side++) {
            // Probes a thousandth of a block diagonally around the midpoint of the inside part. In
            // a tile's interior all four probes fall in that tile; on an edge or corner they fall
            // in neighbouring tiles, which must all be observed.
            int x = (int) Math.floor(mx + (side < 2 ? -1e-3 : 1e-3)), z = (int) Math.floor(mz + (side % 2 == 0 ? -1e-3 : 1e-3));
            if (!grid.containsKey(TerrainTile.key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))) return null;
        }
        return new double[] {t0, t1};
    }

    private static CoastlineData.Segment piece(CoastlineData.Segment segment, double from, double to) {
        double dx = segment.x2() - segment.x1(), dz = segment.z2() - segment.z1();
        return new CoastlineData.Segment(segment.x1() + (float) (dx * from), segment.z1() + (float) (dz * from),
            segment.x1() + (float) (dx * to), segment.z1() + (float) (dz * to), segment.nx(), segment.nz());
    }

    @FunctionalInterface
    private interface EdgeTest {
        boolean between(Cells a, int i, Cells b, int j);
    }

    /**
     * Adds the cell edges between observed cells that pass the test, joining neighbouring edges
     * along one line into a single segment.
     */
    private static void edges(Long2ObjectOpenHashMap<Cells> grid, EdgeTest test, List<CoastlineData.Segment> out) {
        // Keyed by the line: x for edges along z, z for edges along x; the values are cell starts.
        HashMap<Integer, IntArrayList> alongZ = new HashMap<>(), alongX = new HashMap<>();
        // Each cell checks only its east and south neighbours, so every shared edge is tested
        // once; a neighbour in an unobserved tile yields no edge.
        for (Cells cells : grid.values()) {
            for (int cell = 0; cell < 256; cell++) {
                int x = cells.x * 16 + cell % 16, z = cells.z * 16 + cell / 16;
                // The east neighbour may lie in the next tile: floorDiv(x + 1, 16) picks that tile
                // and index wraps the column to 0.
                Cells east = grid.get(TerrainTile.key(Math.floorDiv(x + 1, 16), cells.z));
                if (east != null && test.between(cells, cell, east, index(x + 1, z))) {
                    alongZ.computeIfAbsent(x + 1, line -> new IntArrayList()).add(z);
                }
                Cells south = grid.get(TerrainTile.key(cells.x, Math.floorDiv(z + 1, 16)));
                if (south != null && test.between(cells, cell, south, index(x, z + 1))) {
                    alongX.computeIfAbsent(z + 1, line -> new IntArrayList()).add(x);
                }
            }
        }
        join(alongZ, true, out);
        join(alongX, false, out);
    }

    private static void join(Map<Integer, IntArrayList> lines, boolean alongZ, List<CoastlineData.Segment> out) {
        for (Map.Entry<Integer, IntArrayList> line : lines.entrySet()) {
            int[] starts = line.getValue().toIntArray();
            Arrays.sort(starts);
            for (int i = 0; i < starts.length; ) {
                int end = i;
                while (end + 1 < starts.length && starts[end + 1] == starts[end] + 1) end++;
                double at = line.getKey();
                out.add(alongZ ? PoliticalData.segment(at, starts[i], at, starts[end] + 1)
                    : PoliticalData.segment(starts[i], at, starts[end] + 1, at));
                i = end + 1;
            }
        }
    }
}
