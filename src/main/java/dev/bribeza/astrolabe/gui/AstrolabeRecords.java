/*
 * Builds the row lists for the map panel's search, rankings, settings and updates tabs from a
 * claim snapshot and the shared PanelState fields. Each row's click action writes back into
 * PanelState, MapSettings or TerritoryStore, so the next rebuild shows the change. Search and
 * rankings are instance methods, and rankings reuses its last rows while the snapshot, kind and
 * metric are unchanged. The static settings and updates builders make a new list on every call.
 * Every settings change goes through one preview step that applies the current settings and
 * refreshes the Xaero map.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryEconomy;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.ClaimPainter;
import dev.bribeza.astrolabe.map.WorldContext;
import dev.bribeza.astrolabe.map.XaeroRefresh;
import dev.bribeza.astrolabe.map.surface.SurfaceDownloadPolicy;
import dev.bribeza.astrolabe.map.surface.SurfaceSync;
import dev.bribeza.astrolabe.model.Claim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;

final class AstrolabeRecords {
    /**
     * Cache for rankings: the key of the last build and the rows it produced. rankingRows is
     * returned as is while a new Ranking key equals this one.
     */
    private Ranking ranking;
    private List<MapPanel.Row> rankingRows;

    /**
     * Position on the horizontal plane in block units. Distances ignore height, so an anchor at
     * (3, 4) seen from (0, 0) is 5 blocks away.
     */
    record Position(double x, double z) {
        double distance(Claim claim) {
            return Math.hypot(claim.anchorX() - x, claim.anchorZ() - z);
        }

        /**
         * Shortest distance to any of the given claim ids. An empty array yields positive
         * infinity, which sorts last and which distance() formats as an empty string.
         */
        double nearest(Snapshot snapshot, int[] claims) {
            return IntStream.of(claims).mapToDouble(id -> distance(snapshot.claim(id)))
                    .min().orElse(Double.POSITIVE_INFINITY);
        }
    }

    /**
     * The first row is always the sort link. Its action advances from the sort captured when these
     * rows were built, wraps from the last constant to the first, and resets the search tab's
     * scroll.
     */
    List<MapPanel.Row> search(MapPanel panel, Snapshot snapshot, Position position) {
        ArrayList<MapPanel.Row> rows = new ArrayList<>();
        PanelState.Sort sort = PanelState.sort;
        rows.add(MapPanel.Row.link("Sort", sort.label + " >", () -> {
            PanelState.sort = PanelState.Sort.values()[(sort.ordinal() + 1) % PanelState.Sort.values().length];
            PanelState.scroll[PanelState.Tab.SEARCH.ordinal()] = 0;
        }));
        String query = PanelState.query.trim();
        // With a blank query there are no results to sort. Without a position the tab shows a
        // hint; with one it lists nearby claims, always labelled by distance.
        if (query.isEmpty()) {
            if (position == null) {
                rows.add(MapPanel.Row.text("Enter a claim, nation or player name", BankPalette.MUTED));
            } else {
                rows.add(MapPanel.Row.header("Nearby claims"));
                // Every claim index is ordered by distance with the name as tie-break, and 40 is
                // the cap passed to TopRanks.select.
                List<Integer> ordered = TopRanks.select(IntStream.range(0, snapshot.claims().size()).boxed().toList(),
                        Comparator.comparingDouble((Integer id) -> position.distance(snapshot.claim(id)))
                                .thenComparing(id -> snapshot.claim(id).name()), 40);
                ordered.forEach(id -> rows.add(claim(panel, snapshot, id, position, PanelState.Sort.DISTANCE)));
            }
            return rows;
        }
        // The caps of 60, 30 and 30 passed to the indexes are larger than the display caps further
        // down, so sorting sees more candidates than are shown. The results are copied into
        // ArrayLists because the sorts below reorder them in place.
        List<Integer> claims = new ArrayList<>(snapshot.claimIndex().search(query, 60));
        List<Snapshot.NationView> nations = new ArrayList<>(snapshot.nationIndex().search(query, 30));
        List<Snapshot.PlayerView> players = new ArrayList<>(snapshot.playerIndex().search(query, 30));
        if (claims.isEmpty() && nations.isEmpty() && players.isEmpty()) {
            rows.add(MapPanel.Row.text("Nothing matches \"" + query + "\"", BankPalette.MUTED));
            return rows;
        }
        // VALUE sorts descending by negating the key. Players have no balance, so they are ranked
        // by how many claims they own. DISTANCE applies only when a position is known; otherwise,
        // and for NAME, the index order is kept.
        if (sort == PanelState.Sort.VALUE) {
            claims.sort(Comparator.comparingDouble(id -> -snapshot.claim(id).balance()));
            nations.sort(Comparator.comparingDouble(nation -> -nation.totalBalance()));
            players.sort(Comparator.comparingInt(player -> -player.owned().length));
        } else if (sort == PanelState.Sort.DISTANCE && position != null) {
            claims.sort(Comparator.comparingDouble(id -> position.distance(snapshot.claim(id))));
            nations.sort(Comparator.comparingDouble(nation -> position.nearest(snapshot, nation.claimIds())));
            players.sort(Comparator.comparingDouble(player -> playerDistance(snapshot, position, player)));
        }
        // Only 25 claims, 15 nations and 15 players are shown, and each non-empty group gets its
        // own header.
        if (!claims.isEmpty()) {
            rows.add(MapPanel.Row.header("Claims"));
            claims.stream().limit(25).forEach(id -> rows.add(claim(panel, snapshot, id, position, sort)));
        }
        if (!nations.isEmpty()) {
            rows.add(MapPanel.Row.header("Nations"));
            nations.stream().limit(15).forEach(nation -> {
                // The right-hand column follows the sort. Under DISTANCE it shows the nearest
                // claim of the nation, under VALUE the total balance, and otherwise the claim
                // count.
                String value = sort == PanelState.Sort.DISTANCE && position != null
                        ? distance(position.nearest(snapshot, nation.claimIds()))
                        : sort == PanelState.Sort.VALUE ? TerritoryEconomy.moneyShort(nation.totalBalance())
                        : nation.claimIds().length + " claims";
                rows.add(MapPanel.Row.text(nation.name(), BankPalette.GOLD)
                        .flag(snapshot.atlas().flags().nation(nation.name())).indent(4)
                        .right(value, BankPalette.MUTED)
                        .onClick(() -> PanelState.showNation(nation.id())));
            });
        }
        if (!players.isEmpty()) {
            rows.add(MapPanel.Row.header("Players"));
            players.stream().limit(15).forEach(player -> rows.add(MapPanel.Row.text(player.name(), BankPalette.GOLD)
                    .indent(4).right(sort == PanelState.Sort.DISTANCE && position != null
                            ? distance(playerDistance(snapshot, position, player)) : player.owned().length + " owned",
                            BankPalette.MUTED)
                    .onClick(() -> PanelState.showPlayer(player))));
        }
        return rows;
    }

    /**
     * A player's distance is the nearer of their owned claims and the claims they are a member of.
     * If both arrays are empty the result is infinity, the label is blank and the player sorts
     * last.
     */
    private static double playerDistance(Snapshot snapshot, Position position, Snapshot.PlayerView player) {
        return Math.min(position.nearest(snapshot, player.owned()), position.nearest(snapshot, player.memberOf()));
    }

    /**
     * One clickable claim row that selects the claim in the panel. Under DISTANCE with no position
     * the right-hand text is empty, because there is nothing to measure from.
     */
    private static MapPanel.Row claim(MapPanel panel, Snapshot snapshot, int id, Position position, PanelState.Sort sort) {
        Claim claim = snapshot.claim(id);
        String value = switch (sort) {
            case NAME -> claim.nationName();
            case VALUE -> TerritoryEconomy.moneyShort(claim.balance());
            case DISTANCE -> position == null ? "" : distance(position.distance(claim));
        };
        return MapPanel.Row.text(claim.name(), BankPalette.GOLD).indent(4).swatch(claim.fillColor())
                .flag(snapshot.atlas().flags().claim(claim.name(), claim.nationName()))
                .right(value, BankPalette.MUTED)
                .onClick(() -> panel.select(id));
    }

    /**
     * Rankings tab: the top 50 claims or nations for the current metric, memoised on the snapshot,
     * kind and metric.
     */
    List<MapPanel.Row> rankings(MapPanel panel, Snapshot snapshot) {
        PanelState.TopKind kind = PanelState.topKind;
        // Claims cannot be ranked by LANDS, so the shared metric is coerced to BALANCE before the
        // cache key is built. The key then matches what is actually shown.
        if (kind == PanelState.TopKind.CLAIMS && PanelState.topMetric == PanelState.TopMetric.LANDS) {
            PanelState.topMetric = PanelState.TopMetric.BALANCE;
        }
        PanelState.TopMetric metric = PanelState.topMetric;
        Ranking key = new Ranking(snapshot, kind, metric);
        // On a cache hit the same list object is returned, including click actions that captured
        // the old kind and metric. Any change to those alters the key and forces a rebuild.
        if (key.equals(ranking)) return rankingRows;
        ArrayList<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.link("Ranked " + (kind == PanelState.TopKind.CLAIMS ? "claims" : "nations"), "Switch", () -> {
            PanelState.topKind = kind == PanelState.TopKind.CLAIMS ? PanelState.TopKind.NATIONS : PanelState.TopKind.CLAIMS;
            PanelState.scroll[PanelState.Tab.TOP.ordinal()] = 0;
        }));
        rows.add(MapPanel.Row.link("Order", metric.label + " >", () -> {
            // Advances the metric with wrap-around. For claims, LANDS is replaced by BALANCE so
            // the claim view never lands on it.
            PanelState.TopMetric next = PanelState.TopMetric.values()[(metric.ordinal() + 1) % PanelState.TopMetric.values().length];
            PanelState.topMetric = kind == PanelState.TopKind.CLAIMS && next == PanelState.TopMetric.LANDS
                    ? PanelState.TopMetric.BALANCE : next;
            PanelState.scroll[PanelState.Tab.TOP.ordinal()] = 0;
        }));
        if (kind == PanelState.TopKind.CLAIMS) {
            ToDoubleFunction<Integer> value = claimId -> claimValue(snapshot.claim(claimId), metric);
            // Scores are compared highest first, and equal scores fall back to the claim name so
            // the order is stable.
            List<Integer> ids = TopRanks.select(IntStream.range(0, snapshot.claims().size()).boxed().toList(),
                    Comparator.comparingDouble(value).reversed().thenComparing(claimId -> snapshot.claim(claimId).name()), 50);
            for (int i = 0; i < ids.size(); i++) {
                int id = ids.get(i);
                Claim claim = snapshot.claim(id);
                // Rank labels are 1-based, so the first row reads "1. " followed by the name.
                rows.add(MapPanel.Row.text((i + 1) + ". " + claim.name(), BankPalette.GOLD)
                        .swatch(claim.fillColor())
                        .right(metricValue(value.applyAsDouble(id), metric), BankPalette.MUTED)
                        .onClick(() -> panel.select(id)));
            }
        } else {
            // Nations use the same descending order and name tie-break, with the colour swatch
            // taken from ClaimPainter.nationColor for the nation name.
            List<Snapshot.NationView> nations = TopRanks.select(snapshot.nations(),
                    Comparator.comparingDouble((Snapshot.NationView rankedNation) -> nationValue(rankedNation, metric)).reversed()
                            .thenComparing(Snapshot.NationView::name), 50);
            for (int i = 0; i < nations.size(); i++) {
                Snapshot.NationView nation = nations.get(i);
                rows.add(MapPanel.Row.text((i + 1) + ". " + nation.name(), BankPalette.GOLD)
                        .swatch(ClaimPainter.nationColor(nation.name()))
                        .right(metricValue(nationValue(nation, metric), metric), BankPalette.MUTED)
                        .onClick(() -> PanelState.showNation(nation.id())));
            }
        }
        // The key is stored only after the rows are fully built.
        ranking = key;
        rankingRows = rows;
        return rows;
    }

    /**
     * LANDS falls back to the claim balance, although rankings coerces LANDS to BALANCE for claims
     * before calling this.
     */
    private static double claimValue(Claim claim, PanelState.TopMetric metric) {
        return switch (metric) {
            case BALANCE, LANDS -> claim.balance();
            case CHUNKS -> claim.chunkCount();
            case MEMBERS -> claim.members().count();
        };
    }

    private static double nationValue(Snapshot.NationView nation, PanelState.TopMetric metric) {
        return switch (metric) {
            case BALANCE -> nation.totalBalance();
            case LANDS -> nation.claimIds().length;
            case CHUNKS -> nation.totalChunks();
            case MEMBERS -> nation.info().playerCount();
        };
    }

    /**
     * BALANCE is formatted as money. Every other metric is truncated to an int, and only CHUNKS
     * gets a suffix: 12.0 chunks gives "12 chunks", while 7 members gives "7".
     */
    private static String metricValue(double value, PanelState.TopMetric metric) {
        return metric == PanelState.TopMetric.BALANCE ? TerritoryEconomy.moneyShort(value)
                : (int) value + (metric == PanelState.TopMetric.CHUNKS ? " chunks" : "");
    }

    /**
     * Each row shows a config value read at build time, and its click mutates the config field
     * directly, then calls preview. Download controls appear only while the shared map is on.
     */
    static List<MapPanel.Row> settings(MapSettings config) {
        ArrayList<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.header("Map layers"));
        rows.add(toggle("Shared map", config.sharedMap, value -> config.sharedMap = value));
        if (config.sharedMap) {
            SurfaceDownloadPolicy.Status downloads = SurfaceSync.downloadStatus();
            // There are three mutually exclusive states: stop an active boost, offer a boost when
            // one is allowed, or show the normal batch size.
            if (downloads.boosted()) {
                rows.add(MapPanel.Row.link("Download boost", "Stop boost", SurfaceSync::stopDownloadBoost));
            } else if (downloads.canBoost()) {
                rows.add(MapPanel.Row.link("Boost downloads", "16 to 60", SurfaceSync::boostDownloads));
            } else {
                rows.add(MapPanel.Row.field("Download speed", "Normal (" + downloads.batchSize() + ")"));
            }
        }
        rows.add(toggle("Share terrain", config.shareTerrain,
                value -> config.shareTerrain = value));
        rows.add(MapPanel.Row.text("Shares mapped terrain and water/coast evidence", BankPalette.MUTED));
        rows.add(MapPanel.Row.text("with your game identity at ingest.maps.example", BankPalette.MUTED));
        rows.add(MapPanel.Row.text("Turn off to stop queued and future terrain uploads",
                BankPalette.MUTED));
        rows.add(toggle("Claims", config.worldMap, value -> config.worldMap = value));
        rows.add(toggle("Chunk grid", config.chunkOverlay, value -> config.chunkOverlay = value));
        rows.add(toggle("Claim tooltips", config.claimHover, value -> config.claimHover = value));
        rows.add(MapPanel.Row.header("Political map"));
        rows.add(toggle("Political map", config.politicalMap, value -> config.politicalMap = value));
        rows.add(toggle("Land outline", config.landOutline, value -> config.landOutline = value));
        rows.add(cycle("Political style", config.politicalStyle.label(), () -> config.politicalStyle = config.politicalStyle.next()));
        rows.add(cycle("Political colors", config.politicalColor.label(), () -> config.politicalColor = config.politicalColor.next()));
        if (config.politicalColor == MapSettings.PoliticalColor.FLAT) {
            rows.add(cycle("Political color", "Next", () -> {
                // The current flat colour is looked up in this list. If it is not there, the index
                // is -1, so the click moves to the first entry; from the last entry it wraps to
                // the first.
                int[] colors = {0xC9B36B, 0x3FA7FF, 0xFF5C5C, 0x5CFF7A, 0xC77DFF, 0xFFFFFF};
                int at = IntStream.range(0, colors.length)
                        .filter(i -> colors[i] == config.politicalFlatColor).findFirst().orElse(-1);
                config.politicalFlatColor = colors[(at + 1) % colors.length];
            }).colorSample(config.politicalFlatColor));
        }
        rows.add(opacity("Political fill opacity", config.politicalFillOpacity,
                value -> config.politicalFillOpacity = value));
        rows.add(opacity("Political flag opacity", config.politicalFlagOpacity,
                value -> config.politicalFlagOpacity = value));
        rows.add(toggle("Political borders", config.politicalBorders, value -> config.politicalBorders = value));
        rows.add(opacity("Political border opacity", config.politicalBorderOpacity,
                value -> config.politicalBorderOpacity = value));
        rows.add(cycle("Political border width", config.politicalBorderWidth + "%",
                () -> config.politicalBorderWidth = config.politicalBorderWidth >= 200 ? 25 : config.politicalBorderWidth + 25));
        rows.add(MapPanel.Row.header("Claim appearance"));
        rows.add(toggle("Flag icons", config.wikiFlags, value -> config.wikiFlags = value));
        rows.add(toggle("Nation flags", config.nationFlags, value -> config.nationFlags = value));
        rows.add(cycle("Flag style", config.flagStyle.label(), () -> config.flagStyle = config.flagStyle.next()));
        rows.add(cycle("Show", switch (config.filter) {
            case ALL -> "All claims";
            case NATIONS_ONLY -> "Nation territory";
            case NATIONLESS_ONLY -> "Unaffiliated";
        }, () -> config.filter = MapSettings.Filter.values()[(config.filter.ordinal() + 1) % MapSettings.Filter.values().length]));
        rows.add(MapPanel.Row.header("Lens"));
        rows.add(cycle("Lens", AtlasScreens.lensLabel(config.colorMode),
                () -> config.colorMode = MapSettings.ColorMode.values()[(config.colorMode.ordinal() + 1)
                        % MapSettings.ColorMode.values().length]));
        if (config.colorMode == MapSettings.ColorMode.FLAT) {
            rows.add(cycle("Color", "Next", () -> {
                int[] palette = {0x3FA7FF, 0xFF5C5C, 0x5CFF7A, 0xFFD23F, 0xC77DFF, 0xFFFFFF};
                // The lens palette uses the same lookup and wrap rule as the political colour list
                // above, and an unknown current colour moves to the first entry.
                int current = IntStream.range(0, palette.length)
                        .filter(i -> palette[i] == config.flatColor).findFirst().orElse(-1);
                config.flatColor = palette[(current + 1) % palette.length];
            }).colorSample(config.flatColor));
        }
        rows.add(opacity("Fill opacity", config.fillOpacity, value -> config.fillOpacity = value));
        rows.add(opacity("Border opacity", config.borderOpacity, value -> config.borderOpacity = value));
        rows.add(toggle("Fade other claims during focus", config.dimOthers,
                value -> config.dimOthers = value));
        rows.add(MapPanel.Row.blank());
        return rows;
    }

    /**
     * The setter receives the negation of the value captured when the row was built. The row is
     * rebuilt afterwards to show the new state.
     */
    static MapPanel.Row toggle(String label, boolean value, Consumer<Boolean> setter) {
        return MapPanel.Row.toggle(label, value).onClick(() -> {
            setter.accept(!value);
            preview();
        });
    }

    private static MapPanel.Row cycle(String label, String value, Runnable change) {
        return MapPanel.Row.link(label, value + " >", () -> {
            change.run();
            preview();
        });
    }

    /**
     * Clicks are taken against the right-aligned percentage text. A click on its left half lowers
     * the value by 10 and a click on its right half raises it by 10, clamped to 0 to 100. With
     * width 200 and text width 40, the text starts at 160: x = 150 is ignored (below 156), x = 170
     * gives -10, and x = 185 gives +10.
     */
    private static MapPanel.Row opacity(String label, int value, IntConsumer setter) {
        String text = "< " + value + "% >";
        MapPanel.Row row = MapPanel.Row.field(label, text).right(text, BankPalette.GOLD);
        row.click = (x, width) -> {
            int textWidth = Minecraft.getInstance().font.width(text);
            int start = width - textWidth;
            if (x < start - 4) return;
            setter.accept(Math.clamp(value + (x >= start + textWidth / 2 ? 10 : -10), 0, 100));
            preview();
        };
        return row;
    }

    /**
     * Applies the current settings as a preview and refreshes the Xaero map, so every toggle,
     * cycle and opacity change shows at once.
     */
    private static void preview() {
        MapSettings.preview(MapSettings.get());
        XaeroRefresh.refresh();
    }

    /**
     * Status rows for territory data: refresh controls, the server name, world linking, snapshot
     * counts and error notices.
     */
    static List<MapPanel.Row> updates(Snapshot snapshot) {
        ArrayList<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.header("Updates"));
        rows.add(MapPanel.Row.text("Automatic refresh", BankPalette.INK)
                .right(TerritoryStore.automatic() ? "ON" : "OFF",
                        TerritoryStore.automatic() ? BankPalette.SUCCESS : BankPalette.MUTED)
                .onClick(TerritoryStore::toggleAutomatic));
        rows.add(MapPanel.Row.button("Refresh now", () -> TerritoryStore.refreshAtlas(WorldContext.here())));
        String server = TerritoryStore.server();
        rows.add(MapPanel.Row.field("Server", server == null ? "No world open" : server));
        TerritoryStore.Link world = WorldContext.here();
        // The enable button appears only inside a world, when the store is not already eligible
        // and the world is not yet linked to the atlas.
        if (world != null && !TerritoryStore.eligible() && !TerritoryStore.linkedToAtlas(world)) {
            rows.add(MapPanel.Row.button("Enable claims here", () -> TerritoryStore.linkAtlasWorld(world)));
        }
        if (snapshot.isEmpty()) {
            rows.add(MapPanel.Row.text("No saved claims", BankPalette.MUTED));
        } else {
            rows.add(MapPanel.Row.field("Claims", String.format(Locale.ROOT, "%,d", snapshot.claims().size())));
            rows.add(MapPanel.Row.field("Nations", String.format(Locale.ROOT, "%,d", snapshot.nations().size())));
            // A timestamp of zero or less is treated as unknown instead of being shown as an age.
            rows.add(MapPanel.Row.field("Updated",
                    snapshot.dataTimestamp() > 0L ? MapPanel.age(snapshot.dataTimestamp()) : "Unknown"));
            if (world != null) {
                // The linked flag is captured at build time, so a click always flips the state
                // that the row displayed.
                boolean linked = TerritoryStore.links().contains(world);
                rows.add(MapPanel.Row.text("Show in this world", BankPalette.INK)
                        .right(linked ? "ON" : "OFF", linked ? BankPalette.SUCCESS : BankPalette.MUTED)
                        .onClick(() -> TerritoryStore.setLinked(world, !linked)));
            }
        }
        if (TerritoryStore.busy()) rows.add(MapPanel.Row.text("Refreshing claims", BankPalette.GOLD));
        // Any non-empty error text adds a failure notice, and the line under it says whether saved
        // claims are still being shown.
        if (!TerritoryStore.lastError().isEmpty()) {
            rows.add(MapPanel.Row.text("Map refresh failed", BankPalette.DANGER));
            rows.add(MapPanel.Row.text(snapshot.isEmpty() ? "No saved territory available" : "Showing saved claims",
                    BankPalette.MUTED));
        }
        rows.add(MapPanel.Row.button("Load saved claims", TerritoryStore::reloadSaved));
        return rows;
    }

    /**
     * Non-finite distances, such as the infinity from empty claim lists, become an empty string.
     * From 10,000 blocks up the value is shown in km with one decimal, so 12,345 gives "12.3 km";
     * below that it is truncated metres, so 9,999.9 gives "9999 m".
     */
    private static String distance(double blocks) {
        if (!Double.isFinite(blocks)) return "";
        return blocks >= 10_000 ? String.format(Locale.ROOT, "%.1f km", blocks / 1000) : (int) blocks + " m";
    }

    /**
     * Cache key for rankings. Record equality compares the snapshot, kind and metric component by
     * component.
     */
    private record Ranking(Snapshot snapshot, PanelState.TopKind kind, PanelState.TopMetric metric) {}
}
