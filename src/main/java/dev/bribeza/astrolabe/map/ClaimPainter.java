package dev.bribeza.astrolabe.map;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.EntityLookup;
import dev.bribeza.astrolabe.data.NationFlagMap;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;

import java.util.EnumMap;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ClaimPainter {
	private static final int NEUTRAL = 0x9A9A9A;
	private static final int OWNER = 0xFFD700;
	private static final int MEMBER = 0x55FFFF;
	/** Base colours per lens, cached for the current snapshot. */
	private static final EnumMap<MapSettings.ColorMode, Pigments> pigments = new EnumMap<>(MapSettings.ColorMode.class);
	private static Snapshot pigmentSource;
	private static int flatRgb;
	/**
	 * Built from the empty snapshot so style is never null before the first restyle.
	 */
	private static volatile Style style = compile(Snapshot.EMPTY, MapSettings.get(),
			Focus.NONE);

	private ClaimPainter() {}

	static void restyle() {
		var data = TerritoryStore.get();
		var settings = MapSettings.get();
		var emphasis = Focus.get();
		if (settings.politicalMap
				&& settings.politicalStyle == MapSettings.PoliticalStyle.FLAGS) {
			PoliticalFlags.preload(data.atlas().flags());
		}
		var preparedFlags = currentFlags(data, settings);
		var current = style;
		// Identity checks on the snapshot and flags are enough because both are replaced, not
		// mutated, when they change; an unchanged style is kept so readers never see a needless
		// recompile.
		if (current.snapshot == data && current.flags == preparedFlags
				&& current.settings.matches(settings)
				&& Focus.sameEmphasis(current.emphasis, emphasis)) {
			return;
		}
		// Assigned in one volatile write so painting threads always see a snapshot together with
		// arrays compiled for it.
		style = compile(data, settings, emphasis, preparedFlags);
	}

	/**
	 * Prepares the nation flags for {@code source} when they are enabled, then
	 * runs {@code sourceSelected}; does nothing once the source is no longer wanted.
	 */
	public static void prepareSnapshot(Snapshot source,
			BooleanSupplier dimensionStillShown, Runnable sourceSelected) {
		var settings = MapSettings.get();
		// Checked first so a source no longer shown is dropped without running the callback.
		if (!dimensionStillShown.getAsBoolean()) return;
		if (!settings.nationFlags || !AtlasLenses.allowsFlags(settings.colorMode)
				|| source.isEmpty()) {
			sourceSelected.run();
			return;
		}
		NationFlagMaps.prepare(source, settings.flagStyle,
				dimensionStillShown, sourceSelected);
	}

	/** Preloads the nation flag assets for {@code source} when flags are enabled. */
	public static void preloadSnapshot(Snapshot source) {
		var settings = MapSettings.get();
		if (settings.nationFlags && AtlasLenses.allowsFlags(settings.colorMode)) {
			NationFlagMaps.preload(source, settings.flagStyle);
		}
	}

	public static boolean active(ResourceKey<Level> dimension) {
		return !style.snapshot.isEmpty() && WorldContext.shownIn(dimension);
	}

	/** Cheap region-level gate; painting still checks visibility per chunk. */
	public static boolean regionHasClaims(int regionX, int regionZ) {
		return style.snapshot.regionHasClaims(regionX, regionZ);
	}

	/** Whether the chunk belongs to a claim that the current filter shows. */
	public static boolean chunkHasClaim(int chunkX, int chunkZ) {
		var current = style;
		return current.includes(current.snapshot.claimAt(chunkX, chunkZ));
	}

	/**
	 * Fills {@code out} with the fill colour followed by the four edge colours
	 * and reports whether the chunk belongs to a visible claim.
	 */
	public static boolean paint(int chunkX, int chunkZ, int[] out) {
		return paint(chunkX, chunkZ, out, true);
	}

	/**
	 * As {@link #paint(int, int, int[])}; with {@code flagsCommitted} set, chunks
	 * covered by a nation flag get a transparent fill so the flag shows through.
	 */
	static boolean paint(int chunkX, int chunkZ, int[] out, boolean flagsCommitted) {
		var current = style;
		int chunk = current.snapshot.packedChunkAt(chunkX, chunkZ);
		// The packed value keeps the four edge bits in its low nibble and the claim id plus one
		// above them, so 0 means no claim and yields index -1, which includes rejects.
		int index = (chunk >>> 4) - 1;
		if (!current.includes(index)) return false;

		boolean selected = Focus.get().claim() == index;
		int fill = selected ? current.selectedFill[index] : current.fill[index];
		if (flagsCommitted && current.flags != NationFlagMap.EMPTY
				&& current.flags.componentAt(chunkX, chunkZ) > 0) fill = 0;
		int border = selected ? 0xFFFFFFFF : current.border[index];
		out[0] = fill;
		for (int side = 0; side < 4; side++) {
			// Bit 0..3 set means that side borders another claim or open ground and is drawn in
			// the border colour; a clear bit continues the fill so neighbouring chunks of one
			// claim merge.
			out[side + 1] = (chunk & (1L << side)) == 0L ? fill : border;
		}
		return true;
	}

	/** Nation flag rasters belonging to the current style. */
	static NationFlagMap flags() {
		return style.flags;
	}

	/** Flag opacity for a claim, taken from its fill alpha and capped at 0.75. */
	static float flagOpacity(int claimId) {
		var current = style;
		if (!current.includes(claimId)) return 0f;
		int fill = Focus.get().claim() == claimId
				? current.selectedFill[claimId] : current.fill[claimId];
		// Alpha is taken from the low byte of the compiled fill; for example 0xFF gives 1.0,
		// capped to 0.75.
		return Math.min(0.75f, (fill & 0xFF) / 255f);
	}

	public static void closeFlags() {
		// The overlay is closed even when closing flag maps throws.
		try {
			NationFlagMaps.close();
		} finally {
			ClaimOverlay.close();
		}
	}

	/**
	 * Stable colour per nation. Hue comes from the folded nation name;
	 * saturation and brightness stay fixed and high.
	 */
	public static int nationColor(String name) {
		int hash = EntityLookup.fold(name).hashCode();
		int spread = hash * 0x9E3779B1; // golden-ratio multiply for even spacing
		// Sixteen middle bits of the scrambled hash give a hue in [0, 1); for example 0x8000 gives
		// 0.5.
		float hue = ((spread >>> 8) & 0xFFFF) / 65536f;
		float v = 0.95f;
		float r, g, b;
		float h6 = hue * 6f;
		int i = (int) h6;
		float f = h6 - i;
		// p is 30% of value, giving saturation 0.7; t rises and q falls across the sextant by
		// fraction f.
		float p = v * 0.3f, t = p + (v - p) * f, q = v - (t - p);
		switch (i) {
			case 0 -> {
				r = v;
				g = t;
				b = p;
			}
			case 1 -> {
				r = q;
				g = v;
				b = p;
			}
			case 2 -> {
				r = p;
				g = v;
				b = t;
			}
			case 3 -> {
				r = p;
				g = q;
				b = v;
			}
			case 4 -> {
				r = t;
				g = p;
				b = v;
			}
			default -> {
				r = v;
				g = p;
				b = q;
			}
		}
		return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
	}

	public static int runwayColor(int perTwoDays) {
		// -2 marks a claim with no runway value and -1 one with no limit; otherwise more than 10
		// is green, 4–10 yellow, 1–3 orange and 0 or less red.
		if (perTwoDays == -2) return NEUTRAL;
		if (perTwoDays == -1 || perTwoDays > 10) return 0x4CD964;
		if (perTwoDays > 3) return 0xFFD23F;
		if (perTwoDays > 0) return 0xFF8A00;
		return 0xFF3030;
	}

	private static Pigments pigments(Snapshot source, MapSettings settings) {
		// Cached pigments belong to one snapshot; a new snapshot drops every lens, since claim ids
		// and counts may differ.
		if (source != pigmentSource) {
			pigments.clear();
			pigmentSource = source;
		}
		// The flat lens depends on a setting rather than the snapshot, so only it is rebuilt when
		// the flat colour changes.
		if (settings.colorMode == MapSettings.ColorMode.FLAT && settings.flatColor != flatRgb) {
			pigments.remove(MapSettings.ColorMode.FLAT);
			flatRgb = settings.flatColor;
		}
		return pigments.computeIfAbsent(settings.colorMode, mode -> {
			int count = source.claims().size();
			int[] fill = new int[count];
			int[] border = new int[count];
			for (int id = 0; id < count; id++) {
				var claim = source.claim(id);
				fill[id] = switch (mode) {
					case MAP -> claim.fillColor();
					case FLAT -> settings.flatColor;
					case NATION -> claim.inNation()
							? nationColor(claim.nationName()) : NEUTRAL;
					case RUNWAY -> runwayColor(source.runwayOf(id));
					case BALANCE, CHUNKS, MEMBERS, AGE ->
							AtlasLenses.color(source, id, mode);
				};
				// Only the map lens has separate line colours; every other lens borders in its
				// fill colour.
				border[id] = mode == MapSettings.ColorMode.MAP ? claim.lineColor() : fill[id];
			}
			return new Pigments(fill, border);
		});
	}

	private static Style compile(Snapshot source, MapSettings settings,
			Focus.State emphasis) {
		return compile(source, settings, emphasis, currentFlags(source, settings));
	}

	private static NationFlagMap currentFlags(Snapshot source, MapSettings settings) {
		return NationFlagMaps.get(source,
				settings.nationFlags && AtlasLenses.allowsFlags(settings.colorMode),
				settings.flagStyle);
	}

	private static Style compile(Snapshot source, MapSettings settings,
			Focus.State emphasis, NationFlagMap flags) {
		int count = source.claims().size();
		var slate = pigments(source, settings);
		boolean[] visible = new boolean[count];
		int[] fill = new int[count], selected = new int[count], border = new int[count];
		// 0 others, 1 owned, 2 member: compiled once, not searched per claim
		byte[] player = emphasis.player() == null ? null : new byte[count];
		if (emphasis.player() != null) {
			for (int id : emphasis.player().memberOf()) if (id >= 0 && id < count) player[id] = 2;
			for (int id : emphasis.player().owned()) if (id >= 0 && id < count) player[id] = 1;
		}

		for (int id = 0; id < count; id++) {
			boolean nation = source.claim(id).inNation();
			visible[id] = switch (settings.filter) {
				case ALL -> true;
				case NATIONS_ONLY -> nation;
				case NATIONLESS_ONLY -> !nation;
			};

			int base = slate.fill[id];
			int edge = slate.border[id];
			int fillOpacity = settings.fillOpacity;
			int borderOpacity = settings.borderOpacity;
			if (emphasis.emphasising()) {
				var membership = source.nationOf(id);
				// With a player in focus, relation is ownership or membership; otherwise it is
				// belonging to the emphasised nation.
				boolean related = player != null ? player[id] != 0
						: membership != null && membership.id() == emphasis.nation();
				// an owned or member claim takes its role colour in every lens
				if (player != null && player[id] != 0) {
					base = edge = player[id] == 1 ? OWNER : MEMBER;
				}
				if (related) {
					fillOpacity = Math.min(100, fillOpacity + 20);
					borderOpacity = 100;
				} else if (settings.dimOthers) {
					// Integer division, so an opacity of 3 or less dims to 0.
					fillOpacity /= 4;
					borderOpacity /= 4;
				}
			}
			fill[id] = ClaimColors.xaero(base, fillOpacity);
			// Selection adds 15 to fill opacity before conversion, making the selected claim a
			// little more opaque than its peers.
			selected[id] = ClaimColors.xaero(base, fillOpacity + 15);
			border[id] = ClaimColors.xaero(edge, borderOpacity);
		}

		return new Style(source, visible, fill, selected, border, flags,
				new Settings(settings), emphasis);
	}

	private record Pigments(int[] fill, int[] border) {}

	private record Settings(MapSettings.ColorMode mode, int flat, MapSettings.Filter filter, int fill,
			int border, boolean dim) {
		Settings(MapSettings settings) {
			this(settings.colorMode, settings.flatColor, settings.filter,
					settings.fillOpacity, settings.borderOpacity, settings.dimOthers);
		}

		boolean matches(MapSettings settings) {
			return mode == settings.colorMode && flat == settings.flatColor
					&& filter == settings.filter && fill == settings.fillOpacity
					&& border == settings.borderOpacity && dim == settings.dimOthers;
		}
	}

	/** One snapshot paired with exactly the colours compiled for it. */
	private record Style(Snapshot snapshot, boolean[] visible, int[] fill,
			int[] selectedFill, int[] border, NationFlagMap flags,
			Settings settings, Focus.State emphasis) {
		boolean includes(int id) {
			return id >= 0 && id < visible.length && visible[id];
		}
	}
}
