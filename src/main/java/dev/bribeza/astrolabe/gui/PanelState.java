/*
 * Holds the panel's shared static state: the current tab, expanded flag and section, per-tab page
 * and scroll, list settings, and the Info selection. Navigation calls first capture the current
 * view as a Visit and push it onto a history capped at 50, then display a fresh Info summary; back
 * pops the latest Visit and displays it again. When a new snapshot arrives for the same server,
 * refresh remaps the selection, every history entry and the map Focus by name, dropping targets
 * that no longer exist.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.map.Focus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Panel-local state: sticky tab plus living Info/Related history. */
public final class PanelState {
	public enum Tab { INFO, SEARCH, TOP, SETTINGS, DATA, OVERVIEW, CLAIMS, NATIONS, PLAYERS, LENSES, INSIGHTS, CHANGES, TELEPORTS, TIMELINE }
	public enum TopKind { CLAIMS, NATIONS }

	public enum TopMetric {
		BALANCE("Balance"), CHUNKS("Chunks"), MEMBERS("Members"), LANDS("Lands");

		final String label;

		TopMetric(String label) {
			this.label = label;
		}
	}
	public enum Sort {
		NAME("Name"),
		VALUE("Value"),
		DISTANCE("Distance");

		final String label;

		Sort(String label) {
			this.label = label;
		}
	}
	public enum InfoKind { NONE, CLAIM, NATION, PLAYER }

	enum Section { SUMMARY, RELATED, OBSERVATIONS }

	static Tab tab = Tab.INFO;
	static boolean expanded;
	static Section section = Section.SUMMARY;
	static int hours = 168;
	/**
	 * One slot per Tab, indexed by Tab.ordinal(), so each tab keeps its own page and scroll
	 * position.
	 */
	static final int[] page = new int[Tab.values().length];
	static final int[] scroll = new int[Tab.values().length];
	static String query = "";
	static Sort sort = Sort.NAME;
	static TopKind topKind = TopKind.CLAIMS;
	static TopMetric topMetric = TopMetric.BALANCE;
	static InfoKind infoKind = InfoKind.NONE;
	/**
	 * -1 means no claim or nation is selected.
	 */
	static int infoClaim = -1, infoNation = -1;
	static Snapshot.PlayerView infoPlayer;
	private static final int HISTORY_LIMIT = 50;
	private static final List<Visit> visits = new ArrayList<>();
	/**
	 * Compared by reference in refresh, so replacing it with the same instance skips remapping.
	 */
	private static Snapshot snapshot = Snapshot.EMPTY;
	private static String server;

	private PanelState() {
	}

	static void open(Tab destination) {
		tab = destination;
	}

	static boolean canGoBack() {
		return !visits.isEmpty();
	}

	static void showClaim(int id) {
		visit(Selection.claim(id));
	}

	static void showNation(int id) {
		visit(Selection.nation(id));
	}

	static void showPlayer(Snapshot.PlayerView player) {
		visit(Selection.player(player));
	}

	/** Map hit testing is a new object context, not internal panel navigation. */
	static void showClaimFresh(int id) {
		// History is emptied first, so back cannot return to the context from before the map
		// click.
		visits.clear();
		display(new Visit(Tab.INFO, Selection.claim(id), Section.SUMMARY, 0, 0));
	}

	/** A map click is a new object context that can intentionally target another claim
	 * while the current panel is open, but must not throw away the player's current
	 * summary/related/history view. Opening from collapsed chrome is the default view. */
	static void showClaimFromMap(int id, boolean panelOpen) {
		// The section is saved before showClaimFresh, because display resets it to SUMMARY; in any
		// other case expanded becomes false.
		boolean keepExpanded = panelOpen && expanded && tab == Tab.INFO;
		Section previousSection = section;
		showClaimFresh(id);
		expanded = keepExpanded;
		if (keepExpanded) section = previousSection;
	}

	static void clearInfo() {
		visits.clear();
		clearSelection();
	}

	private static void clearSelection() {
		infoKind = InfoKind.NONE;
		infoClaim = infoNation = -1;
		infoPlayer = null;
		section = Section.SUMMARY;
		// The chained assignment zeroes both the page and the scroll of the Info tab.
		page[Tab.INFO.ordinal()] = scroll[Tab.INFO.ordinal()] = 0;
	}

	static void back() {
		if (canGoBack()) display(visits.removeLast());
	}

	private static void visit(Selection target) {
		Visit departure = capture();
		// The departure is recorded unless the Info tab already shows the same target, so clicking
		// the claim that is already open does not grow the history. It is also recorded from
		// another tab when the target matches. A null departure, meaning an empty Info view, is
		// never recorded.
		if (departure != null && (tab != Tab.INFO || !departure.selection.sameTarget(target))) {
			// Once 50 entries exist, the oldest is dropped before the new one is added, so the
			// size never exceeds the limit.
			if (visits.size() == HISTORY_LIMIT) visits.removeFirst();
			visits.add(departure);
		}
		display(new Visit(Tab.INFO, target, Section.SUMMARY, 0, 0));
	}

	private static Selection selected() {
		return new Selection(infoKind, infoClaim, infoNation, infoPlayer);
	}

	private static Visit capture() {
		// An empty Info view is not worth returning to, so null tells visit to record nothing.
		if (tab == Tab.INFO && infoKind == InfoKind.NONE) return null;
		return new Visit(tab, selected(), section, scroll[tab.ordinal()], page[tab.ordinal()]);
	}

	private static void display(Visit visit) {
		tab = visit.tab;
		section = visit.section;
		// The saved scroll and page are written into the slot of the visit's own tab.
		scroll[tab.ordinal()] = visit.scroll;
		page[tab.ordinal()] = visit.page;
		infoKind = visit.selection.kind;
		infoClaim = visit.selection.claim;
		infoNation = visit.selection.nation;
		infoPlayer = visit.selection.player;
	}

	/** Returns the panel to its defaults and drops all history. */
	public static void reset() {
		visits.clear();
		Arrays.fill(page, 0);
		Arrays.fill(scroll, 0);
		clearSelection();
	}

	/** Re-targets selection, history and focus when the snapshot is replaced; a server change resets everything. */
	public static void refresh(Snapshot next, String nextServer) {
		// A different server, including the first non-null one, skips remapping: state and focus
		// are simply cleared.
		if (!Objects.equals(server, nextServer)) {
			reset();
			Focus.clear();
		} else if (snapshot != next) {
			SelectionResolver resolver = new SelectionResolver(snapshot, next);
			// Captured before the history is rewritten; it may be null when Info shows nothing.
			Visit active = capture();
			visits.replaceAll(visit -> resolve(visit, resolver));
			// resolve returns null for Info visits whose target vanished, and those entries are
			// removed here.
			visits.removeIf(Objects::isNull);
			Visit mapped = resolve(active, resolver);
			// With no surviving target the selection is cleared, but the tab stays as it was.
			if (mapped == null) clearSelection();
			else display(mapped);
			Focus.State emphasis = Focus.get();
			// The player is resolved with keepProfile false, so a focused player missing from the
			// new snapshot becomes null.
			Focus.set(new Focus.State(resolver.claim(emphasis.claim()), resolver.nation(emphasis.nation()),
				resolver.player(emphasis.player(), false)));
		}
		// Runs in every branch, so the next refresh compares against this snapshot and server.
		snapshot = next;
		server = nextServer;
	}

	private static Visit resolve(Visit visit, SelectionResolver resolver) {
		if (visit == null) return null;
		Selection mapped = resolver.selection(visit.selection);
		// Visits on other tabs survive with an empty selection, so their page and scroll are kept.
		if (mapped == null && visit.tab == Tab.INFO) return null;
		return new Visit(visit.tab, mapped == null ? Selection.none() : mapped,
			visit.section, visit.scroll, visit.page);
	}

	private record Selection(InfoKind kind, int claim, int nation,
			Snapshot.PlayerView player) {
		static Selection none() { return new Selection(InfoKind.NONE, -1, -1, null); }

		static Selection claim(int id) {
			return new Selection(InfoKind.CLAIM, id, -1, null);
		}

		static Selection nation(int id) {
			return new Selection(InfoKind.NATION, -1, id, null);
		}

		static Selection player(Snapshot.PlayerView value) {
			return new Selection(InfoKind.PLAYER, -1, -1, value);
		}

		boolean sameTarget(Selection other) {
			if (kind != other.kind) return false;
			return switch (kind) {
				case NONE -> true;
				case CLAIM -> claim == other.claim;
				case NATION -> nation == other.nation;
				// Players are matched by name, not by object identity, so a fresh PlayerView for
				// the same name counts as the same target.
				case PLAYER -> Objects.equals(player == null ? null : player.name(),
					other.player == null ? null : other.player.name());
			};
		}
	}

	private record Visit(Tab tab, Selection selection, Section section, int scroll, int page) {
	}

	private record SelectionResolver(Snapshot before, Snapshot after) {
		int claim(int id) {
			// Ids are positions in the old claim list; an out-of-range id, including -1, maps to
			// -1. Otherwise the old claim's name is looked up in the new index, so if claim 3 is
			// named "X" and the new index returns 7 for "X", the result is 7.
			if (id < 0 || id >= before.claims().size()) return -1;
			Integer found = after.claimIndex().exact(before.claim(id).name());
			return found == null ? -1 : found;
		}

		int nation(int id) {
			if (id < 0 || id >= before.nations().size()) return -1;
			Snapshot.NationView found = after.nationIndex().exact(
				before.nations().get(id).name());
			// The new id comes from the found NationView, not from a list position.
			return found == null ? -1 : found.id();
		}

		Snapshot.PlayerView player(Snapshot.PlayerView value, boolean keepProfile) {
			if (value == null) return null;
			Snapshot.PlayerView found = after.playerIndex().exact(value.name());
			// With keepProfile, a player missing from the new snapshot survives only if it owned
			// nothing and belonged to nothing. For example, owned [] and memberOf [] gives an
			// empty profile with that name, while owned [2] gives null.
			if (found == null && keepProfile && value.owned().length == 0
					&& value.memberOf().length == 0) {
				return new Snapshot.PlayerView(value.name(), new int[0], new int[0]);
			}
			return found;
		}

		Selection selection(Selection old) {
			// All three fields are remapped whatever the kind; unused ones hold -1 or null and
			// stay that way.
			Selection mapped = new Selection(old.kind, claim(old.claim),
				nation(old.nation), player(old.player, true));
			// The kind decides which remapped field must have survived; null signals that the
			// target is gone.
			return switch (mapped.kind) {
				case NONE -> Selection.none();
				case CLAIM -> mapped.claim < 0 ? null : mapped;
				case NATION -> mapped.nation < 0 ? null : mapped;
				case PLAYER -> mapped.player == null ? null : mapped;
			};
		}
	}
}
