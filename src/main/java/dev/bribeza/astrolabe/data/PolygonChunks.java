/*
 * Rasterises polygon rings given in block coordinates into chunk keys with a scanline pass. Each
 * chunk row is sampled along its centre line, the x positions where non-horizontal edges cross it
 * are sorted, and the chunks between alternate crossings are emitted by the even-odd rule. Edges
 * enter an active list at their first row and leave after their last, and stretches with no edges
 * are skipped. key, keyX and keyZ pack a chunk into a long, with z in the high half and x in the
 * low half.
 */
package dev.bribeza.astrolabe.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongConsumer;

final class PolygonChunks {
	private PolygonChunks() {}
	static void fill(List<int[]> rings, LongConsumer out) {
		List<Edge> pending = new ArrayList<>();
		for (int[] ring : rings) {
			int vertices = ring.length / 2;
			if (vertices < 3) continue;
			for (int a = 0; a < vertices; a++) {
				int b = (a + 1) % vertices;
				// Horizontal edges never cross a row's centre line.
				if (ring[a * 2 + 1] == ring[b * 2 + 1]) continue;
				Edge edge = new Edge(ring[a * 2], ring[a * 2 + 1], ring[b * 2], ring[b * 2 + 1]);
				// Edges that span no row centre are dropped.
				if (edge.first < edge.end) pending.add(edge);
			}
		}
		pending.sort(Comparator.comparingInt(Edge::first));
		List<Edge> active = new ArrayList<>();
		int next = 0;
		int row = pending.isEmpty() ? 0 : pending.getFirst().first;
		double[] crossings = new double[pending.size()];
		while (next < pending.size() || !active.isEmpty()) {
			int scanRow = row;
			active.removeIf(edge -> edge.end <= scanRow);
			// With nothing active, the scan jumps to the next edge's first row.
			if (active.isEmpty() && next < pending.size()) row = Math.max(row, pending.get(next).first);
			while (next < pending.size() && pending.get(next).first <= row) active.add(pending.get(next++));
			int count = 0;
			double scan = row * 16.0 + 8.0;
			for (Edge edge : active)
				crossings[count++] = edge.x + (scan - edge.z) * edge.dx / edge.dz;
			Arrays.sort(crossings, 0, count);
			for (int pair = 0; pair + 1 < count; pair += 2) {
				// Emit the chunks whose centers lie between this pair of crossings.
				int start = (int) Math.ceil((crossings[pair] - 8.0) / 16.0);
				// Example: crossings at 0 and 40 give start ceil(-0.5) = 0 and end ceil(2) = 2,
				// emitting columns 0 and 1, whose centres 8 and 24 lie inside.
				int end = (int) Math.ceil((crossings[pair + 1] - 8.0) / 16.0);
				for (int column = start; column < end; column++) out.accept(key(column, row));
			}
			row++;
		}
	}

	static long key(int chunkX, int chunkZ) {
		// The x half is zero-extended, so a negative x can't overwrite the bits of z.
		return ((long) chunkZ << 32) | Integer.toUnsignedLong(chunkX);
	}

	static int keyX(long key) {
		return (int) key;
	}

	static int keyZ(long key) {
		return (int) (key >>> 32);
	}

	private record Edge(double x, double z, double dx, double dz, int first, int end) {
		Edge(int x1, int z1, int x2, int z2) {
			// first and end bound the rows whose centre row*16+8 lies in [minZ, maxZ): z from 0 to
			// 32 gives rows 0 and 1, with end 2.
			this(x1, z1, (double) x2 - x1, (double) z2 - z1,
					(int) Math.ceil((Math.min(z1, z2) - 8.0) / 16.0),
					(int) Math.ceil((Math.max(z1, z2) - 8.0) / 16.0));
		}
	}
}
