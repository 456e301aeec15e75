package dev.bribeza.astrolabe.data;

import dev.bribeza.astrolabe.model.Claim;
import dev.bribeza.astrolabe.model.Nation;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * An immutable, indexed view of one exported map file.
 *
 * <h2>Geometry</h2>
 * Each claim's markers are filled into the set of chunks they cover, together with the region cells
 * (32 by 32 chunks) that set touches. Two structures are built at import:
 * <ul>
 *   <li><b>Point → chunk</b> ({@link #claimAt}): a {@link ChunkIndex} over every chunk covered anywhere
 *       in the file, with the owner packed above the low four bits of each record.</li>
 *   <li><b>Claim → regions</b> ({@link #regionsOf}): the region cells each claim touches, which
 *       {@link #claimInRegion} tests against.</li>
 * </ul>
 */
public final class Snapshot {
    /**
     * Shared empty result for out-of-range ids. Callers must treat the returned arrays as
     * read-only, because this one instance is handed to everyone.
     */
    private static final long[] NO_CELLS = new long[0];

    /** The snapshot before any map data has loaded. */
    public static final Snapshot EMPTY = new Builder(0L, 0L, null).build();

    private final List<Claim> claims;          // index == claim id
    private final Geometry geometry;
    /**
     * Every nation folded together from the file's claims. A derived view over {@link #claims}, never
     * parsed separately. Listing order is the order nations appear in the file, which is why ids are
     * assigned while assembling this.
     */
    private final List<NationView> nations;
    /** Every player named in the file, in first-seen order. Also derived from the claims. */
    private final List<PlayerView> players;
    /** Claim id → {@link #nations} index, {@code -1} for claims outside any nation. Parallel to {@link #claims}. */
    private final int[] nationIds;
    /** Claim ids by name. */
    private final EntityLookup<Integer> claimIndex;
    /** Nations by name. */
    private final EntityLookup<NationView> nationIndex;
    /** Players by name. */
    private final EntityLookup<PlayerView> playerIndex;
    private final long dataTimestamp;
    private final long importedAt;
    /** {@code {minX, minZ, maxX, maxZ}} of the world border in blocks, or {@code null}. */
    private final int[] worldBorder;
    /** Everything derived beyond the map picture: atlas meta, claims, nations, rosters and flags. */
    private final AtlasData atlas;

    private Snapshot(Builder builder, Geometry geometry) {
        // This is a copy, so claims the builder adds later never show through the snapshot.
        this.claims = List.copyOf(builder.claims);
        this.geometry = geometry;
        this.dataTimestamp = builder.dataTimestamp;
        this.importedAt = builder.importedAt;
        // This is cloned so the caller's array can change without moving the border; worldBorder()
        // clones again on the way out.
        this.worldBorder = builder.worldBorder == null ? null : builder.worldBorder.clone();
        this.atlas = builder.atlas;
        EntityLookup.Builder<Integer> names = EntityLookup.builder();
        for (int id = 0; id < claims.size(); id++) {
            names.add(claims.get(id).name(), id);
        }
        this.claimIndex = names.build();
        // Allocate nationIds and fill it with -1 before assembleNations(), which writes each
        // member's nation index into it. Claims that are in no nation keep -1.
        this.nationIds = new int[claims.size()];
        Arrays.fill(nationIds, -1);
        this.nations = assembleNations();
        this.players = assemblePlayers();
        EntityLookup.Builder<NationView> nationNames = EntityLookup.builder();
        for (NationView nation : nations) {
            nationNames.add(nation.name(), nation);
        }
        this.nationIndex = nationNames.build();
        EntityLookup.Builder<PlayerView> playerNames = EntityLookup.builder();
        for (PlayerView player : players) {
            playerNames.add(player.name(), player);
        }
        this.playerIndex = playerNames.build();
    }

    /** A snapshot with only its atlas replaced — geometry and roster are shared, never rebuilt. */
    private Snapshot(Snapshot base, AtlasData atlas) {
        this.claims = base.claims;
        this.geometry = base.geometry;
        this.nations = base.nations;
        this.players = base.players;
        this.nationIds = base.nationIds;
        this.claimIndex = base.claimIndex;
        this.nationIndex = base.nationIndex;
        this.playerIndex = base.playerIndex;
        this.dataTimestamp = base.dataTimestamp;
        this.importedAt = base.importedAt;
        this.worldBorder = base.worldBorder;
        this.atlas = atlas;
    }

    public boolean isEmpty() {
        return claims.isEmpty();
    }

    /** Atlas entries and flags of this snapshot. */
    public AtlasData atlas() {
        return atlas;
    }

    /**
     * A copy whose flag catalog falls back to {@code fallback} for anything the file lacks.
     * Returns {@code this} when the catalog is unchanged, so callers can compare by identity.
     */
    public Snapshot withFlagFallback(FlagCatalog fallback) {
        FlagCatalog merged = atlas.flags().withFallback(fallback);
        // This identity test is what lets callers skip work when the fallback added nothing.
        if (merged == atlas.flags()) return this;
        return new Snapshot(this, new AtlasData(atlas.meta(), atlas.claims(), atlas.nations(),
                atlas.rosters(), merged));
    }

    /**
     * True when {@code other} shares this snapshot's geometry.
     *
     * <p>This is a pointer check, not a comparison. When a re-import keeps the shapes intact,
     * {@link Builder#build} hands both snapshots the <em>same</em> {@link Geometry} object rather
     * than two equal copies, so anything computed against the geometry can be carried across.
     *
     * <p>{@code false} is always safe: it only costs a rebuild.
     */
    public boolean sameGeometry(Snapshot other) {
        return other != null && geometry == other.geometry;
    }

    /** All claims, indexed by claim id. */
    public List<Claim> claims() {
        return claims;
    }

    public Claim claim(int id) {
        return claims.get(id);
    }

    // --- Spatial queries ---

    /** The claim that owns chunk {@code (x, z)}, or {@code -1}. */
    public int claimAt(int x, int z) {
        // Records store owner id plus one above four flag bits. For owner 5 the record is 96 plus
        // flags, 96 >>> 4 = 6, and 6 - 1 = 5. An empty record of 0 gives -1.
        return (geometry.index.packedAt(x, z) >>> 4) - 1;
    }

    /** The chunk's packed record, {@code 0} where nothing is claimed; the owner id plus one sits above the low four bits. */
    public int packedChunkAt(int x, int z) {
        return geometry.index.packedAt(x, z);
    }

    /** The border chunks the index holds for {@code (x, z)}. */
    public long[] borderChunks(int x, int z) {
        return geometry.index.borders(x, z);
    }

    /** True when the index has claimed chunks in the region at {@code (x, z)}. */
    public boolean regionHasClaims(int x, int z) {
        return geometry.index.hasRegion(x, z);
    }

    /** The region cells {@code id} touches, packed like {@link PolygonChunks#key} — the set {@link #claimInRegion} tests against. */
    public long[] regionsOf(int id) {
        // This bound also covers a reused geometry, whose arrays are sized by the earlier import's
        // claim count.
        return id >= 0 && id < geometry.regions.length ? geometry.regions[id] : NO_CELLS;
    }

    /** The chunks {@code id} covers, as packed keys. */
    public long[] chunksOf(int id) {
        return id >= 0 && id < geometry.chunks.length ? geometry.chunks[id] : NO_CELLS;
    }

    /** Chunk bounds of the index. */
    public int[] chunkBounds() {
        return geometry.index.bounds();
    }

    /** The packed-key contract, for callers consuming region cell lists. */
    public static int keyX(long key) {
        return PolygonChunks.keyX(key);
    }

    /** The packed-key contract, for callers consuming region cell lists. */
    public static int keyZ(long key) {
        return PolygonChunks.keyZ(key);
    }

    /**
     * True when {@code id} touches the region cell {@code (cx, cz)}, a cell being 32 by 32 chunks.
     * Unlike {@link #claimAt} this is claim-specific.
     */
    public boolean claimInRegion(int id, int cx, int cz) {
        // cx and cz are region coordinates (chunk >> 5), not chunk coordinates. The scan is linear
        // over the claim's touched cells.
        long wanted = PolygonChunks.key(cx, cz);
        for (long cell : regionsOf(id)) {
            if (cell == wanted) return true;
        }
        return false;
    }

    // --- Roster ---

    /** Every nation in the file, in the order they first appear. Empty when the file has none. */
    public List<NationView> nations() {
        return nations;
    }

    /** Every player named in the file. Derived from who owns and belongs to what. */
    public List<PlayerView> players() {
        return players;
    }

    /** The nation running claim {@code id}, or {@code null} for a free-standing claim. */
    public NationView nationOf(int id) {
        // An id outside the claim range throws rather than returning null.
        return nationIds[id] < 0 ? null : nations.get(nationIds[id]);
    }

    /** Claim ids by name. */
    public EntityLookup<Integer> claimIndex() {
        return claimIndex;
    }

    /** Nations by name. */
    public EntityLookup<NationView> nationIndex() {
        return nationIndex;
    }

    /** Players by name. */
    public EntityLookup<PlayerView> playerIndex() {
        return playerIndex;
    }

    public long dataTimestamp() {
        return dataTimestamp;
    }

    public long importedAt() {
        return importedAt;
    }

    /** A copy of the world border ({@code {minX, minZ, maxX, maxZ}}), or null. */
    public int[] worldBorder() {
        return worldBorder == null ? null : worldBorder.clone();
    }

    public int totalChunks() {
        return geometry.index.size();
    }

    /**
     * Cycles {@code id}'s balance covers: its nation's when it has one, otherwise its own claim's.
     * {@link TerritoryEconomy#NO_UPKEEP} / {@link TerritoryEconomy#UNKNOWN} read as -1 / -2.
     */
    public int runwayOf(int id) {
        NationView nation = nationOf(id);
        // A free-standing claim pays the solo rate on its own chunk count from its own balance.
        if (nation == null) {
            return TerritoryEconomy.runwayCycles(claim(id).balance(),
                    TerritoryEconomy.forSoloClaim(claim(id).chunkCount()));
        }
        return nation.runway();
    }

    /**
     * Folds the file's nation claims into one view each.
     *
     * <p>A nation's capital is the claim flagged as capital; its anchor is its largest claim.
     */
    private List<NationView> assembleNations() {
        // LinkedHashMap keeps nations in the order their first claim appears, which fixes both the
        // listing order and the ids.
        Map<String, IntArrayList> byName = new LinkedHashMap<>();
        for (int id = 0; id < claims.size(); id++) {
            if (claim(id).inNation()) {
                byName.computeIfAbsent(claim(id).nationName(), unused -> new IntArrayList()).add(id);
            }
        }
        List<NationView> result = new ArrayList<>(byName.size());
        for (Map.Entry<String, IntArrayList> entry : byName.entrySet()) {
            int[] members = entry.getValue().toIntArray();
            // The nation's info comes from its first member only; later members' copies are not
            // consulted.
            Nation info = claim(members[0]).nation().orElseThrow(); // only nation claims reach here
            int capital = -1;
            // A nation with no capital still gets a view; its runway reads as unknown.
            int anchor = members[0];
            int totalChunks = 0;
            double totalBalance = 0;
            for (int member : members) {
                Claim claim = claim(member);
                // result.size() is this nation's index, because the view is appended only after
                // the loop.
                nationIds[member] = result.size();
                totalChunks += claim.chunkCount();
                totalBalance += claim.balance();
                // If several members are flagged as capital, the last one in claim order wins.
                if (claim.isCapital()) capital = member;
                // The strict > keeps the earliest claim on ties, and anchor starts at members[0],
                // so an anchor always exists.
                if (claim.chunkCount() > claim(anchor).chunkCount()) anchor = member;
            }
            double upkeep = TerritoryEconomy.forNation(totalChunks, info.level());
            // Upkeep covers every member's chunks, but only the capital's balance pays it. Without
            // a capital the runway is UNKNOWN.
            int runway = capital < 0
                    ? TerritoryEconomy.UNKNOWN
                    : TerritoryEconomy.runwayCycles(claim(capital).balance(), upkeep);
            result.add(new NationView(result.size(), info, members, capital, anchor, totalChunks,
                    totalBalance, upkeep, runway));
        }
        return List.copyOf(result);
    }

    private List<PlayerView> assemblePlayers() {
        // Players are listed in first-seen order across claims in id order.
        Map<String, Membership> byName = new LinkedHashMap<>();
        for (int id = 0; id < claims.size(); id++) {
            Claim claim = claim(id);
            boolean ownerSeen = false;
            for (String name : claim.members().listed()) {
                Membership membership = byName.computeIfAbsent(
                        name.toLowerCase(Locale.ROOT), unused -> new Membership(name));
                // Only the first listed owner owns; any later owner counts as a member.
                if (!ownerSeen && claim.ownedBy(name)) {
                    membership.owned.add(id);
                    ownerSeen = true;
                } else {
                    membership.memberOf.add(id);
                }
            }
        }
        List<PlayerView> result = new ArrayList<>(byName.size());
        for (Membership membership : byName.values()) {
            result.add(new PlayerView(membership.name, membership.owned.toIntArray(),
                    membership.memberOf.toIntArray()));
        }
        return List.copyOf(result);
    }

    private static final class Membership {
        final String name;
        final IntArrayList owned = new IntArrayList();
        final IntArrayList memberOf = new IntArrayList();

        Membership(String name) {
            this.name = name;
        }
    }

    /**
     * One nation as the file describes it: the claims standing in it and what they cost together.
     * Built while the snapshot is assembled.
     */
    public record NationView(
            int id,
            Nation info,
            int[] claimIds,
            int capitalId,
            /** Largest claim of the nation. */
            int anchorId,
            int totalChunks,
            double totalBalance,
            double upkeep,
            /** {@link TerritoryEconomy#NO_UPKEEP}, {@link TerritoryEconomy#UNKNOWN}, or >= 0 cycles. */
            int runway) {
        public String name() {
            return info.name();
        }
    }

    /**
     * A player and the claims they own or belong to. Built while the snapshot is assembled.
     */
    public record PlayerView(
            String name,
            int[] owned,
            int[] memberOf) {
    }

    /** Everything derived from polygon points. Built at the end of a parse and shared, never mutated. */
    private record Geometry(ChunkIndex index, long[][] chunks, long[][] regions, List<Shape> shapes) {}

    /**
     * Owner records of every covered chunk, in chunk coordinates. {@link #put} fills it while the
     * claims are added; {@link #finish} then sets each record's edge bits and buckets the border
     * chunks by region cell (32 by 32 chunks). Read-only from then on.
     */
    static final class ChunkIndex {
        private final Long2IntOpenHashMap records = new Long2IntOpenHashMap();
        private final Long2ObjectOpenHashMap<long[]> borders = new Long2ObjectOpenHashMap<>();
        private final LongOpenHashSet cells = new LongOpenHashSet();
        private int[] bounds;

        /** Records claim {@code id} as the chunk's owner; a later claim naming the chunk takes it over. */
        void put(int chunkX, int chunkZ, int id) {
            records.put(PolygonChunks.key(chunkX, chunkZ), (id + 1) << 4);
        }

        /**
         * Sets the edge bits (bit 0 north, 1 east, 2 south, 3 west) where the neighbour has another
         * owner or none, and returns each claim's chunks by id.
         */
        long[][] finish(int claimCount) {
            LongArrayList[] owned = new LongArrayList[claimCount];
            Long2ObjectOpenHashMap<LongArrayList> edges = new Long2ObjectOpenHashMap<>();
            for (long key : records.keySet().toLongArray()) {
                int x = keyX(key);
                int z = keyZ(key);
                int owner = records.get(key) >>> 4;
                int packed = owner << 4;
                if (records.get(PolygonChunks.key(x, z - 1)) >>> 4 != owner) packed |= 1;
                if (records.get(PolygonChunks.key(x + 1, z)) >>> 4 != owner) packed |= 2;
                if (records.get(PolygonChunks.key(x, z + 1)) >>> 4 != owner) packed |= 4;
                if (records.get(PolygonChunks.key(x - 1, z)) >>> 4 != owner) packed |= 8;
                records.put(key, packed);
                long cell = PolygonChunks.key(x >> 5, z >> 5);
                cells.add(cell);
                if ((packed & 15) != 0) edges.computeIfAbsent(cell, unused -> new LongArrayList()).add(key);
                if (owned[owner - 1] == null) owned[owner - 1] = new LongArrayList();
                owned[owner - 1].add(key);
                if (bounds == null) bounds = new int[] {x, z, x, z};
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], z);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = Math.max(bounds[3], z);
            }
            edges.forEach((cell, list) -> borders.put(cell.longValue(), list.toLongArray()));
            long[][] chunks = new long[claimCount][];
            for (int id = 0; id < claimCount; id++) {
                chunks[id] = owned[id] == null ? NO_CELLS : owned[id].toLongArray();
            }
            return chunks;
        }

        /** The chunk's record: owner id plus one above the four edge bits, {@code 0} when unclaimed. */
        int packedAt(int chunkX, int chunkZ) {
            return records.get(PolygonChunks.key(chunkX, chunkZ));
        }

        /** The chunks with at least one edge bit in region cell {@code (cellX, cellZ)}. */
        long[] borders(int cellX, int cellZ) {
            return borders.getOrDefault(PolygonChunks.key(cellX, cellZ), NO_CELLS);
        }

        /** True when region cell {@code (regionX, regionZ)} holds a claimed chunk. */
        boolean hasRegion(int regionX, int regionZ) {
            return cells.contains(PolygonChunks.key(regionX, regionZ));
        }

        /** {@code {minX, minZ, maxX, maxZ}} of the claimed chunks, or {@code null} when there are none. */
        int[] bounds() {
            return bounds == null ? null : bounds.clone();
        }

        int size() {
            return records.size();
        }
    }

    /**
     * One claim's marker polygons, held as the int[] rings they parse into. Two imports repeat each
     * other exactly when every shape matches, which is what gates reusing the geometry.
     */
    static final class Shape {
        final String name;
        private final int[] encoding;

        /**
         * The encoding carries length prefixes so that different nestings of the same numbers
         * never compare equal. One marker with one 3-point ring gives length 1+1+1+6 = 9, laid out
         * as {1, 1, 6, x0, z0, x1, z1, x2, z2}.
         */
        Shape(String name, List<List<int[]>> markers) {
            this.name = name;
            int length = 1; // marker count
            for (List<int[]> marker : markers) {
                length++; // ring count
                for (int[] ring : marker) {
                    length += 1 + ring.length;
                }
            }
            encoding = new int[length];
            int at = 0;
            encoding[at++] = markers.size();
            for (List<int[]> marker : markers) {
                encoding[at++] = marker.size();
                for (int[] ring : marker) {
                    encoding[at++] = ring.length;
                    System.arraycopy(ring, 0, encoding, at, ring.length);
                    at += ring.length;
                }
            }
        }

        boolean matches(Shape other) {
            // The name is part of the match, so a renamed claim with identical polygons still
            // rebuilds the geometry.
            return name.equals(other.name) && Arrays.equals(encoding, other.encoding);
        }
    }

    /** Collects claims in id order and indexes their filled chunks. */
    static final class Builder {
        /** Defaults to {@link AtlasData#NONE} until the parser sets it. */
        AtlasData atlas = AtlasData.NONE;
        private final long dataTimestamp;
        private final long importedAt;
        private final int[] worldBorder;
        private final List<Claim> claims = new ArrayList<>();
        private final List<Shape> shapes = new ArrayList<>();
        private final ChunkIndex index = new ChunkIndex();
        private final List<long[]> regions = new ArrayList<>();
        private Snapshot reuse;
        private boolean suppliedShapes;

        Builder(long dataTimestamp, long importedAt, int[] worldBorder) {
            this.dataTimestamp = dataTimestamp;
            this.importedAt = importedAt;
            this.worldBorder = worldBorder;
        }

        /**
         * Adopts {@code previous}'s geometry when {@code shapes} match its shapes one for one, so
         * only the claim entries are re-read. Must run before the first {@link #add}.
         */
        void reuseGeometry(Snapshot previous, List<Shape> shapes) {
            // Once shapes have been supplied, add() stops recording its own, so shapes always has
            // one entry per claim either way.
            suppliedShapes = true;
            this.shapes.addAll(shapes);
            // A count mismatch or any differing shape leaves reuse null. The supplied shapes are
            // still kept for the next import to compare against.
            if (previous == null || previous.geometry.shapes.size() != shapes.size()) return;
            for (int i = 0; i < shapes.size(); i++) {
                if (!shapes.get(i).matches(previous.geometry.shapes.get(i))) return;
            }
            reuse = previous;
        }

        /**
         * Adds the next claim given its markers as {@code int[]} rings (each {@code {x0,z0,x1,z1,...}}),
         * filling every marker and indexing the filled chunks under the claim's id.
         */
        void add(String name, String landLevel, int borderColor, int fillColor, double balance, int chunkCount,
                 String createdAt, Claim.Members members, Optional<Nation> nation, List<List<int[]>> markers) {
            int id = claims.size();
            int anchorX = 0;
            int anchorZ = 0;
            if (!suppliedShapes) shapes.add(new Shape(name, markers));
            if (reuse != null) {
                // The geometry is the previous import's, so its anchors carry over.
                Claim prior = reuse.claim(id);
                anchorX = prior.anchorX();
                anchorZ = prior.anchorZ();
            } else {
                // Several overlapping markers may name the same chunk; count each chunk once.
                LongOpenHashSet filled = new LongOpenHashSet();
                // Region cells (32 by 32 chunks) this claim touches.
                LongOpenHashSet touched = new LongOpenHashSet();
                long[] sums = new long[2];
                for (List<int[]> rings : markers) {
                    PolygonChunks.fill(rings, key -> {
                        // A chunk named by a second marker is skipped, so it is summed, indexed
                        // and counted only once.
                        if (!filled.add(key)) return;
                        int cx = Snapshot.keyX(key);
                        int cz = Snapshot.keyZ(key);
                        sums[0] += cx;
                        sums[1] += cz;
                        index.put(cx, cz, id);
                        // The >> 5 is a floor division by 32 that also rounds negatives down:
                        // chunk -1 lands in region -1, not 0.
                        touched.add(PolygonChunks.key(cx >> 5, cz >> 5));
                    });
                }
                // A claim that fills no chunk keeps the anchor at (0, 0).
                if (!filled.isEmpty()) {
                    // Anchor at the filled chunk nearest the centroid so it is guaranteed to lie inside
                    // (a concave footprint can leave the centroid outside).
                    double meanX = sums[0] / (double) filled.size();
                    double meanZ = sums[1] / (double) filled.size();
                    double best = Double.POSITIVE_INFINITY;
                    for (var it = filled.iterator(); it.hasNext();) {
                        long key = it.next();
                        double dx = Snapshot.keyX(key) - meanX;
                        double dz = Snapshot.keyZ(key) - meanZ;
                        double d = dx * dx + dz * dz;
                        if (d < best) {
                            best = d;
                            // The anchor is the block at the chunk's centre. Chunk 3 gives 3 * 16
                            // + 8 = 56.
                            anchorX = Snapshot.keyX(key) * 16 + 8;
                            anchorZ = Snapshot.keyZ(key) * 16 + 8;
                        }
                    }
                }
                // An entry is added even when it is empty, so regions stays parallel to claim ids.
                regions.add(touched.toLongArray());
            }
            claims.add(new Claim(name, landLevel, borderColor, fillColor, balance, chunkCount, createdAt,
                    members, nation, anchorX, anchorZ));
        }

        Snapshot build() {
            // When reusing, the index and regions this builder collected are left empty and
            // unused. Otherwise finish() receives the claim count so it can build per-claim chunk
            // lists.
            Geometry geometry = reuse != null ? reuse.geometry : new Geometry(index, index.finish(claims.size()),
                    regions.toArray(long[][]::new), List.copyOf(shapes));
            return new Snapshot(this, geometry);
        }
    }
}
