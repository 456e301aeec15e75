/*
 * Caches two snapshot keys for the panel's row list: a Destination that records where the panel is
 * pointed (server, tab, info target, section, page and query) and a Revision that records the data
 * and settings shown there. Call update before reading either key, since both are null until the
 * first call. update swaps in a new object only when some captured value no longer matches the
 * live state. Callers can therefore treat a change of identity as the signal to rebuild. The
 * Revision also stores the current minute, so it is renewed at least once per minute even when
 * nothing else changes.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.MapHistory;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.Focus;
import dev.bribeza.astrolabe.map.WorldContext;
import dev.bribeza.astrolabe.map.surface.SurfaceSync;

import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

final class AstrolabeRowKeys {
    /**
     * Returns milliseconds; the only part that reaches the keys is that value divided by 60,000.
     */
    private final LongSupplier clock;
    private Destination destination;
    private Revision revision;

    /**
     * Defaults to the wall clock; the other constructor takes any millisecond source.
     */
    AstrolabeRowKeys() {
        this(System::currentTimeMillis);
    }

    AstrolabeRowKeys(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Turns the clock into a whole minute number, so 125,000 ms gives minute 2 and 179,999 ms is
     * still minute 2.
     */
    void update() {
        long minute = clock.getAsLong() / 60_000L;
        // The Destination is checked first because a Revision stays current only while it holds
        // this exact Destination object; a new Destination always forces a new Revision on the
        // next line.
        if (destination == null || !destination.current()) destination = new Destination();
        if (revision == null || !revision.current(destination, minute)) revision = new Revision(destination, minute);
    }

    /**
     * Both keys keep the same identity while they are current, so comparing them by reference
     * tells whether the destination or the shown content has changed.
     */
    Object destination() { return destination; }
    Object revision() { return revision; }

    /**
     * Every field is read from the live static state when the object is constructed, and current
     * compares each one against the live value again.
     */
    private static final class Destination {
        final String server = TerritoryStore.server();
        final PanelState.Tab tab = PanelState.tab;
        final PanelState.InfoKind kind = PanelState.infoKind;
        final int claim = PanelState.infoClaim, nation = PanelState.infoNation;
        final Snapshot.PlayerView player = PanelState.infoPlayer;
        final PanelState.Section section = PanelState.section;
        /**
         * The page is looked up by the tab's ordinal, so each tab keeps its own page and switching
         * tabs changes the key even if both tabs are on the same page number.
         */
        final int page = PanelState.page[tab.ordinal()];
        final String query = PanelState.query;

        boolean current() {
            return Objects.equals(server, TerritoryStore.server()) && tab == PanelState.tab
                    && kind == PanelState.infoKind && claim == PanelState.infoClaim
                    && nation == PanelState.infoNation && player == PanelState.infoPlayer
                    && section == PanelState.section && page == PanelState.page[tab.ordinal()]
                    && Objects.equals(query, PanelState.query);
        }
    }

    /**
     * Holds a full copy of the map settings plus selected individual fields; current requires the
     * copy's sameAppearance check and every listed field to match.
     */
    private static final class Appearance {
        final MapSettings complete;
        final MapSettings.ColorMode colorMode;
        final MapSettings.Filter filter;
        final MapSettings.FlagStyle flagStyle;
        final int fill, border, color;
        final boolean worldMap, minimap, dim, hover, flags, nationFlags;

        Appearance(MapSettings config) {
            // The config is copied rather than kept, because comparing the live settings object
            // with itself would always match.
            complete = config.copy();
            colorMode = config.colorMode;
            filter = config.filter;
            flagStyle = config.flagStyle;
            fill = config.fillOpacity;
            border = config.borderOpacity;
            color = config.flatColor;
            worldMap = config.worldMap;
            minimap = config.minimap;
            dim = config.dimOthers;
            hover = config.claimHover;
            flags = config.wikiFlags;
            nationFlags = config.nationFlags;
        }

        boolean current(MapSettings config) {
            return complete.sameAppearance(config) && colorMode == config.colorMode
                    && filter == config.filter && flagStyle == config.flagStyle
                    && fill == config.fillOpacity && border == config.borderOpacity
                    && color == config.flatColor && worldMap == config.worldMap
                    && minimap == config.minimap && dim == config.dimOthers
                    && hover == config.claimHover && flags == config.wikiFlags
                    && nationFlags == config.nationFlags;
        }
    }

    private static final class Revision {
        final Destination destination;
        /**
         * These field initializers run when the object is created, before the constructor body
         * assigns destination and minute, so every value is captured at that same moment.
         */
        final Snapshot snapshot = TerritoryStore.get();
        final Focus.State focus = Focus.get();
        final Appearance appearance = new Appearance(MapSettings.get());
        final int hours = PanelState.hours;
        final PanelState.Sort sort = PanelState.sort;
        final PanelState.TopKind kind = PanelState.topKind;
        final PanelState.TopMetric metric = PanelState.topMetric;
        final List<?> history = MapHistory.entries();
        final String selected = MapHistory.selectedId(),
                historyError = MapHistory.error(), error = TerritoryStore.lastError();
        final boolean historyBusy = MapHistory.busy(), playing = MapHistory.playing(),
                busy = TerritoryStore.busy(), automatic = TerritoryStore.automatic();
        final long checked = TerritoryStore.checkedAt(), minute;
        final boolean downloadBoosted = SurfaceSync.downloadStatus().boosted(),
                downloadBoostOffered = SurfaceSync.downloadStatus().canBoost();
        final int downloadBatch = SurfaceSync.downloadStatus().batchSize();
        final List<TerritoryStore.Link> links = TerritoryStore.links();
        final boolean linked = TerritoryStore.linkedToAtlas(WorldContext.here());

        Revision(Destination destination, long minute) {
            this.destination = destination;
            this.minute = minute;
        }

        boolean current(Destination destination, long minute) {
            // Snapshot, focus, history list and links are compared by reference, so only a new
            // object from the store counts as a change, even if its contents are equal; strings
            // use Objects.equals so null errors or ids compare equal.
            return this.destination == destination && snapshot == TerritoryStore.get()
                && focus == Focus.get() && hours == PanelState.hours && sort == PanelState.sort
                && kind == PanelState.topKind && metric == PanelState.topMetric
                && appearance.current(MapSettings.get()) && history == MapHistory.entries()
                && Objects.equals(selected, MapHistory.selectedId())
                && Objects.equals(historyError, MapHistory.error())
                && Objects.equals(error, TerritoryStore.lastError())
                && historyBusy == MapHistory.busy() && playing == MapHistory.playing()
                && busy == TerritoryStore.busy() && automatic == TerritoryStore.automatic()
                && checked == TerritoryStore.checkedAt() && downloadBoosted == SurfaceSync.downloadStatus().boosted()
                && downloadBoostOffered == SurfaceSync.downloadStatus().canBoost()
                && downloadBatch == SurfaceSync.downloadStatus().batchSize()
                && links == TerritoryStore.links() && linked == TerritoryStore.linkedToAtlas(WorldContext.here())
                && this.minute == minute;
        }
    }
}
