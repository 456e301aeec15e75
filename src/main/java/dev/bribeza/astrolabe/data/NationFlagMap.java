/*
 * Turns a snapshot's nation claims into flag-textured regions. For each nation whose flag image
 * decodes, the chunk cells of its claims are split into parts, either one per claim or as
 * 4-connected pieces. Depending on the flag style, nearby parts are then linked or greedily
 * merged, and each resulting group becomes a Region. Each group's cells are written into 32x32
 * tiles of region indices, packed into rows of runs, and given texture coordinates from a
 * FlagPlacement. componentAt and sample later read those tiles back to find a cell's region and
 * its flag pixel, and a rebuild may return the prior map or reuse its decoded images.
 */
package dev.bribeza.astrolabe.data;

import dev.bribeza.astrolabe.config.MapSettings;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class NationFlagMap {
	/**
	 * Largest gap, in empty chunks, across which two parts of one nation are linked; the test
	 * compares squared gaps, so 32 allows a squared gap of up to 1024.
	 */
	public static final int NEARBY_GAP_CHUNKS = 32;
	/**
	 * Shared result when no nation produced a region; a rebuild that is given it as prior never
	 * returns it.
	 */
	public static final NationFlagMap EMPTY = new NationFlagMap();
	public record Image(int width, int height, int[] pixels) {}
	/**
	 * A block of cells, height rows tall and length columns wide, starting at x,z and owned by
	 * claim; the four u,v pairs are texture coordinates of its top-left, bottom-right, top-right
	 * and bottom-left corners.
	 */
	public record Run(int x, int z, int length, int height, int claim,
	                  float u0, float v0, float u1, float v1,
	                  float uRight, float vRight, float uLeft, float vLeft) {
		public Run(int x, int z, int length, int height, int claim, float u0, float v0, float u1, float v1) {
			// Axis-aligned case: the top-right corner takes u1,v0 and the bottom-left corner takes
			// u0,v1.
			this(x, z, length, height, claim, u0, v0, u1, v1, u1, v0, u0, v1);
		}
		/**
		 * Re-derives all four corners from the placement, so each corner gets its own coordinates
		 * instead of the axis-aligned pairs.
		 */
		Run mapped(FlagPlacement p) {
			return new Run(x, z, length, height, claim,
					p.u(x, z), p.v(x, z), p.u(x + length, z + height), p.v(x + length, z + height),
					p.u(x + length, z), p.v(x + length, z), p.u(x, z + height), p.v(x, z + height));
		}
	}
	/**
	 * Key for vertical merging: runs in successive rows with the same x, length and claim can join
	 * into one taller run.
	 */
	private record Span(int x, int length, int claim) {}
	/**
	 * A boundary cell and the index of the part it belongs to, stored in distance buckets.
	 */
	private record Boundary(long cell, int part) {}
	public record Region(String asset, int minX, int minZ, int maxX, int maxZ, List<Run> runs, FlagPlacement placement) {}

	/**
	 * 32x32 tiles of chunk cells keyed by tile coordinate; each entry holds a region index, and 0
	 * means no flag.
	 */
	private final Long2ObjectOpenHashMap<int[]> tiles = new Long2ObjectOpenHashMap<>();
	private final List<Region> regions = new ArrayList<>();
	private final Map<String, Image> images = new LinkedHashMap<>();
	private final MapSettings.FlagStyle style;
	private NationFlagMap() {
		this(MapSettings.FlagStyle.GROUPED);
	}
	private NationFlagMap(MapSettings.FlagStyle style) {
		this.style = style;
		// Index 0 is a null sentinel, so region indices written into tiles start at 1 and 0 can
		// mean empty; regions() hides it.
		regions.add(null);
	}

	public MapSettings.FlagStyle style() {
		return style;
	}

	public List<Region> regions() {
		return Collections.unmodifiableList(regions.subList(1, regions.size()));
	}

	public Map<String, Image> images() {
		return Collections.unmodifiableMap(images);
	}

	public int componentAt(int x, int z) {
		// x and z are chunk coordinates: x >> 5 picks the tile and x & 31 the column inside it, so
		// x = -1 lands in tile -1, column 31.
		int[] tile = tiles.get(PolygonChunks.key(x >> 5, z >> 5));
		return tile == null ? 0 : tile[((z & 31) * 32) + (x & 31)];
	}

	public long sample(int x, int z) {
		int id = componentAt(x, z);
		if (id == 0) return -1;
		Region r = regions.get(id);
		Image image = images.get(r.asset);
		// Samples at the cell's centre, scaled to pixel coordinates and capped at the last column
		// and row.
		int u = Math.min(image.width - 1, (int) (r.placement.u(x + 0.5, z + 0.5) * image.width));
		int v = Math.min(image.height - 1, (int) (r.placement.v(x + 0.5, z + 0.5) * image.height));
		// The mask keeps the ARGB value non-negative, so -1 can only mean no region.
		return image.pixels[v * image.width + u] & 0xffffffffL;
	}

	public static NationFlagMap build(Snapshot snap) {
		return build(snap, Map.of());
	}

	public static NationFlagMap build(Snapshot snap, MapSettings.FlagStyle style) {
		return build(snap, Map.of(), style);
	}

	public static NationFlagMap build(Snapshot snap, Snapshot previous, NationFlagMap prior) {
		return build(snap, previous, prior, MapSettings.FlagStyle.GROUPED);
	}

	public static NationFlagMap build(Snapshot snap, Snapshot previous, NationFlagMap prior, MapSettings.FlagStyle style) {
		// The prior map is returned as is only when it has content, the same style and an
		// identical layout; otherwise its decoded images are handed on, so unchanged flags need no
		// new decode.
		if (prior != null && prior != EMPTY && prior.style == style && sameLayout(previous, snap)) return prior;
		return build(snap, prior == null ? Map.of() : prior.images(), style);
	}

	/**
	 * Layouts match when geometry, nation order, names, claim ids and each flag image's hash, size
	 * and PNG bytes all match; a nation with no flag on one side must have none on the other.
	 */
	public static boolean sameLayout(Snapshot previous, Snapshot next) {
		if (previous == null || !previous.sameGeometry(next) || previous.nations().size() != next.nations().size())
			return false;
		for (int i = 0; i < previous.nations().size(); i++) {
			Snapshot.NationView a = previous.nations().get(i), b = next.nations().get(i);
			if (!a.name().equals(b.name()) || !Arrays.equals(a.claimIds(), b.claimIds())) return false;
			FlagCatalog.Flag af = previous.atlas().flags().nation(a.name());
			FlagCatalog.Flag bf = next.atlas().flags().nation(b.name());
			if (af != null && bf != null) {
				FlagCatalog.Asset ai = af.mapImage(), bi = bf.mapImage();
				if (!ai.hash().equals(bi.hash()) || ai.width() != bi.width() || ai.height() != bi.height()
						|| !Arrays.equals(ai.png(), bi.png())) return false;
			} else if (af != bf) return false;
		}
		return true;
	}

	public static NationFlagMap build(Snapshot snap, Map<String, Image> reusable) {
		return build(snap, reusable, MapSettings.FlagStyle.GROUPED);
	}

	public static NationFlagMap build(Snapshot snap, Map<String, Image> reusable, MapSettings.FlagStyle style) {
		NationFlagMap result = new NationFlagMap(style);
		LongArrayList queue = new LongArrayList();
		for (Snapshot.NationView nation : snap.nations()) {
			FlagCatalog.Flag flag = snap.atlas().flags().nation(nation.name());
			if (flag == null) continue;
			String asset = flag.mapImage().hash();
			// Nations sharing a flag hash decode it once.
			if (!result.images.containsKey(asset)) {
				try {
					if (reusable.containsKey(asset)) {
						result.images.put(asset, reusable.get(asset));
					} else {
						BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(flag.mapImage().png()));
						// A nation whose image fails to decode, differs from its catalogued size
						// or throws is skipped entirely, because the continue targets the nation
						// loop.
						if (decoded == null || decoded.getWidth() != flag.mapImage().width()
								|| decoded.getHeight() != flag.mapImage().height()) continue;
						result.images.put(asset, new Image(decoded.getWidth(), decoded.getHeight(),
								decoded.getRGB(0, 0, decoded.getWidth(), decoded.getHeight(), null, 0, decoded.getWidth())));
					}
				} catch (Exception ignored) {
					continue;
				}
			}

			LongOpenHashSet remaining = new LongOpenHashSet();
			// remaining holds every cell of the nation; the flood fill removes cells as it takes
			// them, so each cell joins exactly one part.
			for (int id : nation.claimIds()) for (long key : snap.chunksOf(id)) remaining.add(key);
			List<LongArrayList> parts = new ArrayList<>();
			// CLAIMS style keeps each claim's cells as a part of its own and drops empty claims.
			if (style == MapSettings.FlagStyle.CLAIMS) {
				for (int id : nation.claimIds()) {
					LongArrayList cells = new LongArrayList(snap.chunksOf(id));
					if (!cells.isEmpty()) parts.add(cells);
				}
			} else {
				for (int id : nation.claimIds()) {
					for (long seed : snap.chunksOf(id)) {
						// Each still-unvisited cell seeds a breadth-first fill over its four
						// neighbours, which may cross into other claims of the same nation.
						if (!remaining.remove(seed)) continue;
						queue.clear();
						queue.add(seed);
						for (int at = 0; at < queue.size(); at++) {
							long key = queue.getLong(at);
							int x = Snapshot.keyX(key), z = Snapshot.keyZ(key);
							long neighbor = PolygonChunks.key(x - 1, z);
							if (remaining.remove(neighbor)) queue.add(neighbor);
							neighbor = PolygonChunks.key(x + 1, z);
							if (remaining.remove(neighbor)) queue.add(neighbor);
							neighbor = PolygonChunks.key(x, z - 1);
							if (remaining.remove(neighbor)) queue.add(neighbor);
							neighbor = PolygonChunks.key(x, z + 1);
							if (remaining.remove(neighbor)) queue.add(neighbor);
						}
						parts.add(new LongArrayList(queue));
					}
				}
				// Sorting by each part's smallest biased key orders parts top-to-bottom, then
				// left-to-right, whatever the claim order.
				parts.sort(Comparator.comparingLong(NationFlagMap::seed));
			}
			// parent is a union-find over parts; adjacent records which pairs were linked, and
			// compact reads it in GROUPED style.
			int[] parent = new int[parts.size()];
			for (int i = 0; i < parent.length; i++) parent[i] = i;
			BitSet[] adjacent = new BitSet[parts.size()];
			for (int i = 0; i < adjacent.length; i++) adjacent[i] = new BitSet(parts.size());
			Long2ObjectOpenHashMap<List<Boundary>> nearby = new Long2ObjectOpenHashMap<>();
			// Linked cells differ by at most 33 on each axis, so with buckets 34 wide any partner
			// lies in the same or a neighbouring bucket, and only the 3x3 block is searched.
			int bucketSize = NEARBY_GAP_CHUNKS + 2;
			if (style != MapSettings.FlagStyle.CLAIMS) for (int i = 0; i < parts.size(); i++) {
				for (LongListIterator iterator = parts.get(i).iterator(); iterator.hasNext();) {
					long cell = iterator.next();
					int x = Snapshot.keyX(cell), z = Snapshot.keyZ(cell);
					int owner = snap.claimAt(x, z);
					// A cell is interior when all four neighbours are claimed by the same nation
					// as it; only boundary cells are compared and stored.
					boolean interior = true;
					for (long neighbor : new long[] { PolygonChunks.key(x - 1, z), PolygonChunks.key(x + 1, z), PolygonChunks.key(x, z - 1), PolygonChunks.key(x, z + 1) }) {
						int neighborOwner = snap.claimAt(Snapshot.keyX(neighbor), Snapshot.keyZ(neighbor));
						if (neighborOwner < 0 || snap.nationOf(neighborOwner) != snap.nationOf(owner)) {
							interior = false;
							break;
						}
					}
					if (interior) continue;
					int bx = Math.floorDiv(x, bucketSize), bz = Math.floorDiv(z, bucketSize);
					for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
						List<Boundary> candidates = nearby.get(PolygonChunks.key(bx + dx, bz + dz));
						if (candidates == null) continue;
						for (Boundary candidate : candidates) {
							int a = root(parent, i), b = root(parent, candidate.part);
							// Pairs in the same part or already linked are skipped; ALIGNED also
							// skips parts already in one set, while other styles still record
							// adjacency for them.
							if (i == candidate.part || adjacent[i].get(candidate.part)
									|| (style == MapSettings.FlagStyle.ALIGNED && a == b)) continue;
							// Link parts whose boundary cells lie within the nearby gap.
							long gapX = Math.max(0, Math.abs((long) x - Snapshot.keyX(candidate.cell)) - 1);
							long gapZ = Math.max(0, Math.abs((long) z - Snapshot.keyZ(candidate.cell)) - 1);
							// Squared Euclidean gap, in long arithmetic so it can't overflow.
							// Example: gaps 20 and 25 give 1025, which is over 1024, so
							// they aren't linked.
							if (gapX * gapX + gapZ * gapZ <= (long) NEARBY_GAP_CHUNKS * NEARBY_GAP_CHUNKS) {
								// Joins the two sets; adjacency is set both ways, so compact can
								// test it from either group.
								parent[b] = a;
								adjacent[i].set(candidate.part);
								adjacent[candidate.part].set(i);
							}
						}
					}
					// The cell is registered after its own checks, so each pair of boundary cells
					// is examined once, from the later cell.
					nearby.computeIfAbsent(PolygonChunks.key(bx, bz), ignored -> new ArrayList<>()).add(new Boundary(cell, i));
				}
			}
			Map<Integer, LongArrayList> groups = new LinkedHashMap<>();
			// GROUPED merges linked parts only while the combined bounds stay dense and compact;
			// the other styles take whole union-find sets, and since CLAIMS makes no links, each
			// claim there is a group of its own.
			if (style == MapSettings.FlagStyle.GROUPED) {
				int i = 0;
				for (LongArrayList cells : compact(parts, adjacent)) groups.put(i++, cells);
			} else {
				for (int i = 0; i < parts.size(); i++) {
					groups.computeIfAbsent(root(parent, i), ignored -> new LongArrayList()).addAll(parts.get(i));
				}
			}
			for (LongArrayList group : groups.values()) {
				int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
				for (LongListIterator iterator = group.iterator(); iterator.hasNext(); ) {
					long key = iterator.next();
					int x = Snapshot.keyX(key), z = Snapshot.keyZ(key);
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minZ = Math.min(minZ, z);
					maxZ = Math.max(maxZ, z);
				}
				// The new region's index, written into every cell of the group.
				int component = result.regions.size();
				long[] ordered = new long[group.size()];
				for (int at = 0; at < group.size(); at++) {
					long key = group.getLong(at);
					int x = Snapshot.keyX(key), z = Snapshot.keyZ(key);
					int[] tile = result.tiles.computeIfAbsent(PolygonChunks.key(x >> 5, z >> 5), ignored -> new int[1024]);
					tile[((z & 31) * 32) + (x & 31)] = component;
					// Signed chunk coordinates must sort top-to-bottom, left-to-right.
					ordered[at] = key ^ 0x80000000L;
				}
				// XOR flips bit 31 of the x half, so negative x sorts before positive x; z in the
				// high half already sorts as signed, which gives rows by z and then by x.
				Arrays.sort(ordered);

				List<Run> runs = new ArrayList<>();
				Map<Span, Integer> spans = new HashMap<>();
				int length;
				// Each pass extends a horizontal run while the next sorted cell is in the same
				// row, the next column and the same claim; length then skips the loop past it.
				for (int at = 0; at < ordered.length; at += length) {
					long key = ordered[at] ^ 0x80000000L;
					int x = Snapshot.keyX(key), z = Snapshot.keyZ(key);
					length = 1;
					int owner = snap.claimAt(x, z);
					while (at + length < ordered.length) {
						long next = ordered[at + length] ^ 0x80000000L;
						if (Snapshot.keyZ(next) != z || Snapshot.keyX(next) != x + length
								|| snap.claimAt(x + length, z) != owner) break;
						length++;
					}
					// Texture coordinates are relative to the bounding box: with minX 0 and maxX
					// 3, a run at x 1 of length 2 spans u 0.25 to 0.75.
					Run next = new Run(x, z, length, 1, owner, (x - minX) / (float) (maxX - minX + 1),
							(z - minZ) / (float) (maxZ - minZ + 1), (x + length - minX) / (float) (maxX - minX + 1),
							(z + 1 - minZ) / (float) (maxZ - minZ + 1));
					Span span = new Span(x, length, owner);
					Integer prior = spans.get(span);
					// A run with the same x, length and claim directly below the span's latest run
					// extends that run by one row, keeping its top corner and taking the new
					// bottom corner; otherwise the run is added and becomes the span's latest.
					if (prior != null && runs.get(prior).z() + runs.get(prior).height() == z) {
						Run old = runs.get(prior);
						runs.set(prior, new Run(x, old.z(), length, old.height() + 1, owner,
								old.u0(), old.v0(), next.u1(), next.v1()));
					} else {
						spans.put(span, runs.size());
						runs.add(next);
					}
				}
				Image image = result.images.get(asset);
				double aspect = (double) image.width / image.height;
				// ALIGNED placements are derived from the runs; the others fit the bounding box
				// and then adjust it to the flag's aspect ratio.
				FlagPlacement placement = style == MapSettings.FlagStyle.ALIGNED
						? FlagPlacement.aligned(runs, aspect)
						: FlagPlacement.fit(minX, minZ, maxX, maxZ, runs).proportional(aspect);
				List<Run> mapped = new ArrayList<>(runs.size());
				for (Run run : runs) mapped.add(run.mapped(placement));
				result.regions.add(new Region(asset, minX, minZ, maxX, maxZ, List.copyOf(mapped), placement));
			}
		}
		// If only the sentinel is left, no nation produced a region.
		return result.regions.size() == 1 ? EMPTY : result;
	}

	/**
	 * Smallest key in the same biased order used for runs, so parts compare by their top-left-most
	 * cell.
	 */
	private static long seed(LongArrayList cells) {
		long first = Long.MAX_VALUE;
		for (LongListIterator iterator = cells.iterator(); iterator.hasNext(); ) {
			long cell = iterator.next() ^ 0x80000000L;
			if (cell < first) first = cell;
		}
		return first;
	}

	/**
	 * Greedy merge: each round picks the linked pair whose union has the highest cell density over
	 * its bounding box, with ties going to the smaller box, and stops when no pair passes the
	 * limits. Example: 10 and 6 cells in a 4 by 5 union box give density 0.8 and ratio 1.25, so
	 * they may merge. Groups come back largest first.
	 */
	private static List<LongArrayList> compact(List<LongArrayList> parts, BitSet[] adjacent) {
		ArrayList<Group> groups = new ArrayList<>();
		for (int i = 0; i < parts.size(); i++) groups.add(new Group(parts.get(i), i, adjacent[i]));
		while (true) {
			int bestI = -1;
			int bestJ = -1;
			double bestDensity = -1;
			long bestArea = Long.MAX_VALUE;
			for(int i = 0; i < groups.size(); i++) {
				for (int j = 0; j < i; j++) {
					Group a = groups.get(i), b = groups.get(j);
					// A pair qualifies when a was linked to any part already in b.
					if (!a.adjacent.intersects(b.parts)) continue;
					long w = (long) Math.max(a.maxX, b.maxX) - Math.min(a.minX, b.minX) + 1;
					long h = (long) Math.max(a.maxZ, b.maxZ) - Math.min(a.minZ, b.minZ) + 1;
					long area = w * h;
					double density = (double) (a.cells.size() + b.cells.size()) / area;
					// Skip merges whose combined bounds would be too sparse or too elongated.
					if (density < 0.42 || Math.max((double) w / h, (double) h / w) > 2.6) continue;
					if (density > bestDensity || density == bestDensity && area < bestArea) {
						bestDensity = density;
						bestArea = area;
						bestI = i;
						bestJ = j;
					}
				}
			}
			if (bestI < 0) {
				groups.sort(Comparator.<Group>comparingInt(group -> group.cells.size()).reversed());
				return groups.stream().map(group -> group.cells).toList();
			}
			// j < i, so removing i first leaves j's index valid.
			groups.get(bestJ).merge(groups.remove(bestI));
		}
	}

	/**
	 * Working copy of one or more parts: its cells, which original parts it holds, which parts
	 * those touch, and their joint bounding box.
	 */
	private static final class Group {
		final LongArrayList cells;
		final BitSet parts = new BitSet();
		final BitSet adjacent;
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

		Group(LongArrayList cells, int part, BitSet adjacent) {
			this.cells = new LongArrayList(cells);
			this.parts.set(part);
			// Copies are taken so merges never alter the caller's lists or bitsets.
			this.adjacent = (BitSet) adjacent.clone();
			for (LongListIterator iterator = cells.iterator(); iterator.hasNext(); ) {
				long cell = iterator.next();
				int x = Snapshot.keyX(cell), z = Snapshot.keyZ(cell);
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
			}
		}

		void merge(Group other) {
			cells.addAll(other.cells);
			parts.or(other.parts);
			adjacent.or(other.adjacent);
			minX = Math.min(minX, other.minX);
			maxX = Math.max(maxX, other.maxX);
			minZ = Math.min(minZ, other.minZ);
			maxZ = Math.max(maxZ, other.maxZ);
		}
	}

	/**
	 * Finds a set's root by path halving, pointing each visited entry at its grandparent to
	 * shorten later lookups.
	 */
	private static int root(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}
}
