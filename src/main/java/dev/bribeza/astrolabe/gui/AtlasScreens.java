/*
 * Builds the row lists that the map side panel draws for each tab: an overview dashboard, ranked
 * registers of claims, nations and players, dossiers for a selected claim, nation or player,
 * colour lens and filter choices, and observatory feeds of teleports and changes. Each builder
 * reads a Snapshot for data and the static PanelState fields (tab, section, page, scroll,
 * topMetric, hours and the info selection) to decide what to show, and returns a fresh list of
 * MapPanel.Row values. Row click actions change PanelState, Focus or MapSettings, and several then
 * call invalidate on the panel so it rebuilds. Long lists go through page, which clamps the stored
 * page index per tab and slices PAGE_SIZE rows. JSON observations are read through text and array,
 * which fall back to "Not recorded" or an empty array.
 */
package dev.bribeza.astrolabe.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.AtlasData;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryEconomy;
import dev.bribeza.astrolabe.map.ClaimPainter;
import dev.bribeza.astrolabe.map.Focus;
import dev.bribeza.astrolabe.map.XaeroRefresh;
import dev.bribeza.astrolabe.model.Claim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class AtlasScreens {
    /**
     * Rows per page in page; for example 81 records give 3 pages of 40, 40 and 1.
     */
    static final int PAGE_SIZE = 40;
    private AtlasScreens() {}
    /**
     * Groups digits under Locale.ROOT so output does not depend on the user's locale: 1234567
     * becomes "1,234,567".
     */
    private static String count(long value) { return String.format(Locale.ROOT, "%,d", value); }
    /**
     * Uses the singular word only when the value is exactly 1, so 0 reads "0 chunks" and 1 reads
     * "1 chunk".
     */
    private static String count(long value, String one, String many) { return count(value) + " " + (value == 1 ? one : many); }
    /**
     * For counts that arrive as JSON text: only the exact string "1" takes the singular, so
     * "1,000", "1.0" or "Not recorded" all take the plural word.
     */
    private static String count(String value, String one, String many) { return value + " " + ("1".equals(value) ? one : many); }
    private static MapPanel.Row note(String text) { return MapPanel.Row.text(text, BankPalette.MUTED); }
    /**
     * Shared shape for clickable entity rows: title in ink, optional detail, a gold right-hand
     * value, and the given action on click.
     */
    private static MapPanel.Row link(String title, String detail, String value, Runnable action) {
        return MapPanel.Row.text(title, BankPalette.INK).detail(detail).right(value, BankPalette.GOLD).entity().onClick(action);
    }
    /**
     * Claim row: the detail is the nation name or "Unaffiliated", the right value is the short
     * balance, and clicking selects the claim by its snapshot index; swatch and flag come from the
     * claim's fill colour and the atlas flag lookup by claim and nation name.
     */
    private static MapPanel.Row claim(MapPanel panel, Snapshot data, int id) {
        Claim claim = data.claim(id);
        MapPanel.Row row = link(claim.name(), claim.inNation() ? claim.nationName() : "Unaffiliated",
                TerritoryEconomy.moneyShort(claim.balance()), () -> panel.select(id));
        return row.swatch(claim.fillColor()).flag(data.atlas().flags().claim(claim.name(), claim.nationName()));
    }
    /**
     * Used inside nation views, where the right-hand column is set to the chunk count in ink
     * rather than the balance.
     */
    private static MapPanel.Row nationClaim(MapPanel panel, Snapshot data, int id) {
        return claim(panel, data, id).right(count(data.claim(id).chunkCount(), "chunk", "chunks"), BankPalette.INK);
    }
    /**
     * Nation row with a detail such as "3 claims / 1,204 chunks"; clicking opens the nation
     * dossier through PanelState.showNation by nation id rather than selecting a claim on the map.
     */
    private static MapPanel.Row nation(MapPanel panel, Snapshot data, Snapshot.NationView nation) {
        MapPanel.Row row = link(nation.name(), count(nation.claimIds().length, "claim", "claims") + " / " + count(nation.totalChunks(), "chunk", "chunks"),
                TerritoryEconomy.moneyShort(nation.totalBalance()), () -> PanelState.showNation(nation.id()));
        return row.swatch(ClaimPainter.nationColor(nation.name())).flag(data.atlas().flags().nation(nation.name()));
    }

    /**
     * Totals are recomputed by streaming every claim on each build. Unaffiliated is the claim
     * count minus the claims in a nation: 120 claims with 95 in nations gives "25 claims".
     */
    static List<MapPanel.Row> overview(MapPanel p, Snapshot d) {
        List<MapPanel.Row> rows = new ArrayList<>();
        double balance = d.claims().stream().mapToDouble(Claim::balance).sum();
        long affiliated = d.claims().stream().filter(Claim::inNation).count();
        rows.add(MapPanel.Row.title("Abexilas", 0xC9B36B));
        rows.add(MapPanel.Row.metrics("Claims", count(d.claims().size()), "Nations", count(d.nations().size())));
        rows.add(MapPanel.Row.metrics("Balance", TerritoryEconomy.moneyShort(balance), "Chunks", count(d.totalChunks())));
        rows.add(MapPanel.Row.field("Unaffiliated", count(d.claims().size() - affiliated, "claim", "claims")));
        // Each link only switches the panel tab; the rows have no detail or value text.
        rows.add(link("Claims", "", "", () -> p.open(PanelState.Tab.CLAIMS)));
        rows.add(link("Nations", "", "", () -> p.open(PanelState.Tab.NATIONS)));
        rows.add(link("Players", "", "", () -> p.open(PanelState.Tab.PLAYERS)));
        rows.add(link("Insights", "", "", () -> p.open(PanelState.Tab.INSIGHTS)));
        rows.add(link("Changes", "", "", () -> p.open(PanelState.Tab.CHANGES)));
        rows.add(link("Teleports", "", "", () -> p.open(PanelState.Tab.TELEPORTS)));
        rows.add(link("History", "", "", () -> p.open(PanelState.Tab.TIMELINE)));
        rows.add(MapPanel.Row.header("Largest nations"));
        // Top five nations by total chunks, largest first; equal totals keep the snapshot's list
        // order because stream sorting is stable.
        d.nations().stream().sorted(Comparator.comparingInt(Snapshot.NationView::totalChunks).reversed()).limit(5).forEach(nation -> rows.add(nation(p, d, nation)));
        rows.add(MapPanel.Row.button("Updates", () -> p.open(PanelState.Tab.DATA)));
        rows.add(MapPanel.Row.button("Map settings", () -> p.open(PanelState.Tab.SETTINGS)));
        return rows;
    }

    /**
     * Serves the CLAIMS and NATIONS tabs and, for any other tab, a player ranking. The sort
     * control goes into criteria, the ranked rows are paged and appended after it by page, and
     * criteria is returned as the whole list.
     */
    static List<MapPanel.Row> register(MapPanel p, Snapshot d) {
        List<MapPanel.Row> criteria = new ArrayList<>();
        List<MapPanel.Row> ranked = new ArrayList<>();
        PanelState.Tab tab = PanelState.tab;
        PanelState.TopMetric metric = PanelState.topMetric;
        // Claims have no lands count, so on the claims tab LANDS is labelled "Chunks" and sorts by
        // chunks like CHUNKS. On the player ranking only MEMBERS differs: it ranks by other
        // memberships, every other metric by owned claims.
        String metricLabel = tab == PanelState.Tab.CLAIMS || tab == PanelState.Tab.NATIONS
                ? (tab == PanelState.Tab.CLAIMS && metric == PanelState.TopMetric.LANDS ? "Chunks" : metric.label)
                : metric == PanelState.TopMetric.MEMBERS ? "Other memberships" : "Owned claims";
        // Clicking advances to the next TopMetric, wrapping from the last back to the first, and
        // resets this tab's page and scroll so the new ranking starts at its top. The metric and
        // tab used are the ones captured when the row was built.
        criteria.add(MapPanel.Row.text("Sort by", BankPalette.MUTED).right(metricLabel + " >", BankPalette.GOLD).onClick(() -> {
            PanelState.topMetric = PanelState.TopMetric.values()[(metric.ordinal() + 1) % PanelState.TopMetric.values().length];
            PanelState.page[tab.ordinal()] = 0;
            PanelState.scroll[tab.ordinal()] = 0;
        }));
        if (tab == PanelState.Tab.CLAIMS) {
            // Claim ids are list indices 0 to size-1, the same ids d.claim accepts.
            List<Integer> claimIds = new ArrayList<>();
            for (int i = 0; i < d.claims().size(); i++) claimIds.add(i);
            Comparator<Integer> comparator = switch (metric) {
                case MEMBERS -> Comparator.comparingInt((Integer id) -> d.claim(id).members().count());
                case BALANCE -> Comparator.comparingDouble((Integer id) -> d.claim(id).balance());
                case CHUNKS, LANDS -> Comparator.comparingInt((Integer id) -> d.claim(id).chunkCount());
            };
            // reversed applies only to the metric, so values run high to low while ties fall back
            // to names A to Z ignoring case: two 10-chunk claims "beta" and "Alpha" list Alpha
            // first.
            claimIds.sort(comparator.reversed().thenComparing((Integer id) -> d.claim(id).name(), String.CASE_INSENSITIVE_ORDER));
            for (int id : claimIds) {
                Claim claim = d.claim(id);
                // The shown value follows the sort key, so the right column always displays what
                // the list is ordered by.
                String value = switch (metric) {
                    case MEMBERS -> count(claim.members().count(), "member", "members");
                    case BALANCE -> TerritoryEconomy.moneyShort(claim.balance());
                    case CHUNKS, LANDS -> count(claim.chunkCount(), "chunk", "chunks");
                };
                ranked.add(claim(p, d, id).right(value, BankPalette.INK));
            }
        } else if (tab == PanelState.Tab.NATIONS) {
            List<Snapshot.NationView> nations = new ArrayList<>(d.nations());
            // For nations, LANDS ranks by number of member claims and MEMBERS by the nation's
            // player count.
            Comparator<Snapshot.NationView> comparator = switch (metric) {
                case LANDS -> Comparator.comparingInt((Snapshot.NationView nation) -> nation.claimIds().length);
                case BALANCE -> Comparator.comparingDouble(Snapshot.NationView::totalBalance);
                case MEMBERS -> Comparator.comparingInt((Snapshot.NationView nation) -> nation.info().playerCount());
                case CHUNKS -> Comparator.comparingInt(Snapshot.NationView::totalChunks);
            };
            nations.sort(comparator.reversed().thenComparing(Snapshot.NationView::name, String.CASE_INSENSITIVE_ORDER));
            for (Snapshot.NationView nation : nations) {
                String value = switch (metric) {
                    case LANDS -> count(nation.claimIds().length, "claim", "claims");
                    case BALANCE -> TerritoryEconomy.moneyShort(nation.totalBalance());
                    case MEMBERS -> count(nation.info().playerCount(), "player", "players");
                    case CHUNKS -> count(nation.totalChunks(), "chunk", "chunks");
                };
                ranked.add(nation(p, d, nation).right(value, BankPalette.INK));
            }
        } else {
            List<Snapshot.PlayerView> players = new ArrayList<>(d.players());
            // Ranks by memberOf length when the metric is MEMBERS and by owned length otherwise,
            // again high to low with case-insensitive names breaking ties.
            players.sort(Comparator.comparingInt((Snapshot.PlayerView player) ->
                    metric == PanelState.TopMetric.MEMBERS ? player.memberOf().length : player.owned().length).reversed()
                    .thenComparing(Snapshot.PlayerView::name, String.CASE_INSENSITIVE_ORDER));
            for (Snapshot.PlayerView player : players) {
                // Detail reads like "2 owned / 3 other listed"; the right value is left empty.
                ranked.add(link(player.name(), player.owned().length + " owned / " + player.memberOf().length + " other listed", "",
                        () -> PanelState.showPlayer(player)));
            }
        }
        page(p, criteria, ranked, tab);
        return criteria;
    }

    /**
     * Appends one page of data to rows: a status row, optional previous and next buttons, and the
     * slice for the current page of the given tab.
     */
    static void page(MapPanel p, List<MapPanel.Row> rows, List<MapPanel.Row> data, PanelState.Tab tab) {
        int size = PAGE_SIZE;
        // Ceiling division with a floor of one page, so an empty list still shows "Page 1 / 1": 81
        // rows give (81 + 39) / 40 = 3.
        int pages = Math.max(1, (data.size() + size - 1) / size);
        // The stored index is clamped and written back, so a page left over from a longer list,
        // say 5 when only 3 pages exist, becomes 2 before slicing.
        int current = PanelState.page[tab.ordinal()] = Math.clamp(PanelState.page[tab.ordinal()], 0, pages - 1);
        var status = MapPanel.Row.field(count(data.size(), "record", "records"),
                "Page " + (current + 1) + " / " + pages + (pages > 1 ? " >" : ""));
        // Clicking the status cycles forward and wraps from the last page to the first, resetting
        // scroll and rebuilding the panel.
        if (pages > 1) status.onClick(() -> { PanelState.page[tab.ordinal()] = (current + 1) % pages; PanelState.scroll[tab.ordinal()] = 0; p.invalidate(); });
        rows.add(status);
        if (current > 0) rows.add(MapPanel.Row.button("Previous page", () -> { PanelState.page[tab.ordinal()]--; PanelState.scroll[tab.ordinal()] = 0; p.invalidate(); }));
        // Slice bounds for page index 2 of 81 rows are 80 to 81, a single row; addAll copies the
        // slice into rows.
        rows.addAll(data.subList(current * size, Math.min(data.size(), (current + 1) * size)));
        if (data.isEmpty()) rows.add(note("No matching records"));
        if (current + 1 < pages) rows.add(MapPanel.Row.button("Next page", () -> { PanelState.page[tab.ordinal()]++; PanelState.scroll[tab.ordinal()] = 0; p.invalidate(); }));
    }

    /**
     * Picks the dossier from PanelState.infoKind. Claim and nation indices are bounds-checked
     * against this snapshot, so a selection out of range for the current data falls back to the
     * overview; a player selection only needs to be non-null.
     */
    static List<MapPanel.Row> dossier(MapPanel p, Snapshot d) {
        if (PanelState.infoKind == PanelState.InfoKind.CLAIM && PanelState.infoClaim >= 0 && PanelState.infoClaim < d.claims().size())
            return claimDossier(p, d, PanelState.infoClaim);
        if (PanelState.infoKind == PanelState.InfoKind.NATION && PanelState.infoNation >= 0 && PanelState.infoNation < d.nations().size())
            return nationDossier(p, d, d.nations().get(PanelState.infoNation));
        if (PanelState.infoKind == PanelState.InfoKind.PLAYER && PanelState.infoPlayer != null)
            return playerDossier(p, d, PanelState.infoPlayer);
        return overview(p, d);
    }

    /**
     * The OBSERVATIONS section shows recorded facts and the current roster, RELATED shows the
     * member list, and any other section shows the summary with focus and upkeep rows.
     */
    private static List<MapPanel.Row> claimDossier(MapPanel p, Snapshot d, int id) {
        Claim claim = d.claim(id);
        Snapshot.NationView nation = d.nationOf(id);
        List<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.title(claim.name(), claim.fillColor()).detail(claim.inNation() ? claim.nationName() : "Unaffiliated").flag(d.atlas().flags().claim(claim.name(), claim.nationName())));
        if (PanelState.section == PanelState.Section.OBSERVATIONS) {
            facts(rows, d.atlas().facts(claim.name()));
            // The roster block appears only when the roster object has a "members" entry; each
            // member's username and role go through text, so missing fields read "Not recorded".
            JsonObject roster = d.atlas().roster(claim.name());
            if (roster.has("members")) {
                rows.add(MapPanel.Row.header("Current Members"));
                rows.add(MapPanel.Row.field("Updated", MapPanel.age(roster.get("observed_at").getAsLong())));
                for (JsonElement element : roster.getAsJsonArray("members")) {
                    JsonObject member = element.getAsJsonObject();
                    rows.add(MapPanel.Row.field(text(member, "username"), text(member, "role")));
                }
            }
            return rows;
        }
        if (PanelState.section == PanelState.Section.RELATED) {
            // The declared member count can exceed the names listed, which is why a truncated list
            // gets a note.
            rows.add(MapPanel.Row.field("Members", count(claim.members().declared())));
            if (claim.members().truncated()) rows.add(note("Partial member list"));
            for (String member : claim.members().listed()) {
                Snapshot.PlayerView profile = d.playerIndex().exact(member);
                // The owner is matched ignoring case; an inferred owner is labelled "Unconfirmed
                // owner" and every other member gets an empty detail.
                String role = claim.members().owner().filter(member::equalsIgnoreCase).isPresent()
                        ? (claim.members().inferredOwner() ? "Unconfirmed owner" : "Owner") : "";
                // The profile is looked up once when the row is built; when no exact player match
                // exists the click does nothing.
                rows.add(link(member, role, "", () -> { if (profile != null) PanelState.showPlayer(profile); }));
            }
            if (claim.members().listed().isEmpty()) rows.add(note("No members listed"));
            return rows;
        }
        rows.add(MapPanel.Row.metrics("Balance", TerritoryEconomy.moneyShort(claim.balance()), "Chunks", count(claim.chunkCount())));
        rows.add(MapPanel.Row.metrics("Members", count(claim.members().declared()), "Level", claim.level()));
        rows.add(MapPanel.Row.button("Center on claim", () -> p.centre(claim.anchorX(), claim.anchorZ())));
        if (nation != null) rows.add(link("Nation", nation.name(), "", () -> PanelState.showNation(nation.id())));
        claim.members().owner().ifPresent(owner -> {
            Snapshot.PlayerView profile = d.playerIndex().exact(owner);
            rows.add(link(claim.members().inferredOwner() ? "Unconfirmed owner" : "Owner", owner, "", () -> { if (profile != null) PanelState.showPlayer(profile); }));
        });
        // An empty creation text shows the same "Not recorded" placeholder that text uses for JSON
        // fields.
        rows.add(MapPanel.Row.field("Created", claim.createdAt().isEmpty() ? "Not recorded" : claim.createdAt()));
        // Copies the anchor as "x z" separated by a space, while the row shows "x, z".
        rows.add(MapPanel.Row.link("Coordinates", claim.anchorX() + ", " + claim.anchorZ() + " / copy", () -> MapPanel.copy(claim.anchorX()+" "+claim.anchorZ())));
        rows.add(MapPanel.Row.header("Map focus"));
        // If this nation is already focused, the new state keeps the claim and sets nation to -1;
        // otherwise it focuses both the claim and its nation. No player is focused in either case.
        if (nation != null) rows.add(MapPanel.Row.button(Focus.get().nation() == nation.id() ? "Clear nation focus" : "Focus nation territory",
                () -> Focus.set(Focus.get().nation() == nation.id() ? new Focus.State(id, -1, null) : new Focus.State(id, nation.id(), null))));
        // Clears both the map focus and the info selection before returning to the overview tab.
        rows.add(MapPanel.Row.button("Clear selection", () -> { Focus.clear(); PanelState.clearInfo(); p.open(PanelState.Tab.OVERVIEW); }));
        rows.add(MapPanel.Row.header("Estimated upkeep"));
        // A solo claim's upkeep is estimated from its own chunk count; a claim in a nation shows
        // the whole nation's upkeep, as the following note explains.
        double due = nation == null ? TerritoryEconomy.forSoloClaim(claim.chunkCount()) : nation.upkeep();
        rows.add(MapPanel.Row.field(nation != null ? "Nation per cycle" : "Per cycle", TerritoryEconomy.money(due)));
        rows.add(note(nation == null ? "Estimate from claimed chunks" : "The capital pays the nation's upkeep"));
        // runwayOf uses sentinels: -2 is unknown, -1 means nothing is owed, and any other value is
        // shown approximately, for example 12 as "~12 cycles".
        int runway = d.runwayOf(id);
        rows.add(MapPanel.Row.field("Estimated upkeep cycles left",
                runway == -2 ? "Unknown" : runway == -1 ? "Nothing owed" : "~" + count(runway, "cycle", "cycles")));
        return rows;
    }

    /**
     * Same section split as the claim dossier: OBSERVATIONS shows nation facts, RELATED pages
     * every member claim, and the default shows the summary.
     */
    private static List<MapPanel.Row> nationDossier(MapPanel p, Snapshot d, Snapshot.NationView n) {
        List<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.title(n.name(), ClaimPainter.nationColor(n.name())).flag(d.atlas().flags().nation(n.name())));
        if (PanelState.section == PanelState.Section.OBSERVATIONS) {
            facts(rows, d.atlas().nationFacts(n.name()));
            return rows;
        }
        if (PanelState.section == PanelState.Section.RELATED) {
            List<MapPanel.Row> data = new ArrayList<>();
            // Member claims sorted largest first by chunk count; the list is paged under Tab.INFO,
            // the same page slot the player dossier's related list uses.
            Arrays.stream(n.claimIds()).boxed()
                    .sorted(Comparator.comparingInt((Integer id) -> d.claim(id).chunkCount()).reversed())
                    .forEach(id -> data.add(nationClaim(p, d, id)));
            page(p, rows, data, PanelState.Tab.INFO);
            return rows;
        }
        rows.add(MapPanel.Row.metrics("Balance", TerritoryEconomy.moneyShort(n.totalBalance()), "Chunks", count(n.totalChunks())));
        rows.add(MapPanel.Row.metrics("Claims", count(n.claimIds().length), "Players", count(n.info().playerCount())));
        // Without a capital the nation's anchor claim is used, so centring still has a target; the
        // Capital link below appears only when a real capital id exists.
        var capital = d.claim(n.capitalId() >= 0 ? n.capitalId() : n.anchorId());
        rows.add(MapPanel.Row.button("Center on nation", () -> p.centre(capital.anchorX(), capital.anchorZ())));
        // Toggles: when this nation is already focused the click sets Focus.NONE, otherwise it
        // focuses the nation with no claim or player.
        rows.add(MapPanel.Row.button(Focus.get().nation() == n.id() ? "Clear nation focus" : "Focus nation territory",
                () -> Focus.set(Focus.get().nation() == n.id() ? Focus.NONE : new Focus.State(-1, n.id(), null))));
        if (n.capitalId() >= 0) rows.add(link("Capital", capital.name(), "", () -> p.select(n.capitalId())));
        rows.add(MapPanel.Row.field("Level", n.info().level()));
        rows.add(MapPanel.Row.field("Founded", n.info().foundedAt()));
        rows.add(MapPanel.Row.field("Est. upkeep per cycle", TerritoryEconomy.money(n.upkeep())));
        rows.add(MapPanel.Row.header("Largest claims"));
        Arrays.stream(n.claimIds()).boxed().sorted(Comparator.comparingInt((Integer id) -> d.claim(id).chunkCount()).reversed())
                .limit(5).forEach(id -> rows.add(nationClaim(p, d, id)));
        return rows;
    }

    /**
     * Player dossier; the OBSERVATIONS section has no player facts and always shows only the
     * empty-updates note.
     */
    private static List<MapPanel.Row> playerDossier(MapPanel p, Snapshot d, Snapshot.PlayerView profile) {
        List<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.player(profile.name()));
        if (PanelState.section == PanelState.Section.OBSERVATIONS) {
            rows.add(note("No updates for this record"));
            return rows;
        }
        if (PanelState.section == PanelState.Section.RELATED) {
            List<MapPanel.Row> data = new ArrayList<>();
            // Owned claims come first, then memberships, each with its detail set to the relation
            // and nation name, paged under Tab.INFO.
            for (int id : profile.owned()) data.add(claim(p, d, id).detail("Owned / " + d.claim(id).nationName()));
            for (int id : profile.memberOf()) data.add(claim(p, d, id).detail("Member / " + d.claim(id).nationName()));
            page(p, rows, data, PanelState.Tab.INFO);
            return rows;
        }
        rows.add(MapPanel.Row.metrics("Owned claims", count(profile.owned().length), "Other memberships", count(profile.memberOf().length)));
        // One owned claim with an inferred owner is enough to show the caution note.
        if (Arrays.stream(profile.owned()).anyMatch(id -> d.claim(id).members().inferredOwner()))
            rows.add(note("Some ownership may be unconfirmed"));
        // The toggle compares this profile with the focused player using equals; a match clears
        // focus, otherwise the player is focused with no claim or nation.
        rows.add(MapPanel.Row.button(profile.equals(Focus.get().player()) ? "Clear player focus" : "Focus related claims",
                () -> Focus.set(profile.equals(Focus.get().player()) ? Focus.NONE : new Focus.State(-1, -1, profile))));
        rows.add(MapPanel.Row.header("Territory"));
        for (int id : profile.owned()) rows.add(claim(p, d, id));
        for (int id : profile.memberOf()) rows.add(claim(p, d, id));
        return rows;
    }

    /**
     * Each fact entry is expected to be an object holding "value" and "observed_at"; it yields a
     * value row followed by an "Updated" age row.
     */
    private static void facts(List<MapPanel.Row> rows, JsonObject values) {
        if (values.isEmpty()) {
            rows.add(note("No updates for this record"));
            return;
        }
        rows.add(MapPanel.Row.header("Updates"));
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            String label = factLabel(entry.getKey());
            // Keys without a label from factLabel are skipped, so unlisted facts never appear.
            if (label == null) continue;
            JsonObject value = entry.getValue().getAsJsonObject();
            rows.add(MapPanel.Row.field(label, text(value, "value")));
            rows.add(MapPanel.Row.field("Updated", MapPanel.age(value.get("observed_at").getAsLong())));
        }
    }

    /**
     * Maps stored fact keys to display labels; land_balance and nation_balance both show as
     * "Balance", and any unknown key returns null, which facts treats as hidden.
     */
    static String factLabel(String key) {
        return switch (key) {
            case "captures" -> "Captures";
            case "claimed_chunks" -> "Chunks";
            case "created_displayed" -> "Created";
            case "deaths" -> "Deaths";
            case "kill_death_ratio" -> "Kill/death ratio";
            case "kills" -> "Kills";
            case "land_balance", "nation_balance" -> "Balance";
            case "land_type" -> "Level";
            case "member_capacity" -> "Member limit";
            case "member_total" -> "Members";
            case "nation_name" -> "Nation";
            case "next_claim_cost" -> "Next claim cost";
            case "place_mainblock_cost" -> "Mainblock cost";
            case "spawn_world" -> "Spawn world";
            case "spawn_x" -> "Spawn X";
            case "spawn_z" -> "Spawn Z";
            case "upkeep" -> "Upkeep";
            case "upkeep_due_displayed" -> "Upkeep due";
            case "visitor_spawn_teleport_enabled" -> "Visitor teleports";
            case "wars_lost" -> "Wars lost";
            case "wars_won" -> "Wars won";
            case "win_loss_ratio" -> "Win/loss ratio";
            case "land_total" -> "Claims";
            case "player_total" -> "Players";
            default -> null;
        };
    }

    /**
     * Lists one row per colour mode, marking the current one "Active", followed by one button per
     * filter with "Selected / " in front of the current one.
     */
    static List<MapPanel.Row> lenses(MapPanel p) {
        List<MapPanel.Row> rows = new ArrayList<>();
        rows.add(MapPanel.Row.button("Map settings", () -> p.open(PanelState.Tab.SETTINGS)));
        for (MapSettings.ColorMode mode : MapSettings.ColorMode.values())
            rows.add(link(lensLabel(mode), "", MapSettings.get().colorMode == mode ? "Active" : "Apply", () -> { MapHooks.cancelSettings(); var cfg = MapSettings.get(); cfg.colorMode = mode; cfg.changed(); XaeroRefresh.refresh(); p.invalidate(); }));
        rows.add(MapPanel.Row.header("Show"));
        for (MapSettings.Filter filter : MapSettings.Filter.values()) {
            String prefix = MapSettings.get().filter == filter ? "Selected / " : "";
            String label = switch (filter) {
                case ALL -> "All claims";
                case NATIONS_ONLY -> "Nation territory";
                case NATIONLESS_ONLY -> "Unaffiliated";
            };
            // Choosing a filter stores it, marks the settings changed and refreshes the map the
            // same way.
            rows.add(MapPanel.Row.button(prefix + label, () -> { var cfg = MapSettings.get(); cfg.filter = filter; cfg.changed(); XaeroRefresh.refresh(); p.invalidate(); }));
        }
        return rows;
    }

    /**
     * The switch expression has no default, so adding a ColorMode without a case here stops
     * compilation.
     */
    static String lensLabel(MapSettings.ColorMode mode) { return switch (mode) {
        case MAP -> "Territory colors";
        case NATION -> "Nation territory";
        case FLAT -> "Single color";
        case BALANCE -> "Balance";
        case CHUNKS -> "Chunk count";
        case MEMBERS -> "Member count";
        case AGE -> "Claim age";
        case RUNWAY -> "Estimated upkeep cycles left";
    }; }

    /**
     * The timeline tab returns history before anything else is built.
     */
    static List<MapPanel.Row> intelligence(MapPanel p, Snapshot d) {
        List<MapPanel.Row> rows = new ArrayList<>();
        if (PanelState.tab == PanelState.Tab.TIMELINE) return history(p);
        if (PanelState.tab == PanelState.Tab.INSIGHTS) {
            double total = d.claims().stream().mapToDouble(Claim::balance).sum();
            double topBalance = d.claims().stream().mapToDouble(Claim::balance).max().orElse(0);
            rows.add(MapPanel.Row.title("Insights", 0xC9B36B));
            // Dividing by at least 1 gives an average of 0 with no claims rather than NaN. The
            // share is the richest claim over the total: 250 of 1000 shows "25.0%", and a zero
            // total shows "Unknown".
            rows.add(MapPanel.Row.metrics("Average balance", TerritoryEconomy.moneyShort(total / Math.max(1, d.claims().size())), "Largest balance share",
                    total == 0 ? "Unknown" : String.format(Locale.ROOT, "%.1f%%", 100.0 * topBalance / total)));
            // The facts count is read from meta only for automatic atlases, otherwise 0; coverage
            // is that count over claims, so 30 of 120 shows "25.0%".
            long observed = d.atlas().automatic() ? d.atlas().meta().get("claims_with_facts").getAsLong() : 0;
            rows.add(MapPanel.Row.metrics("Updated claims", count(observed), "Update coverage",
                    String.format(Locale.ROOT, "%.1f%%", 100.0 * observed / Math.max(1, d.claims().size()))));
            rows.add(MapPanel.Row.header("Largest claims"));
            // Top ten claims by chunks; the stream loses list indices, so each id is found again
            // by exact name in the claim index.
            d.claims().stream().sorted(Comparator.comparingInt(Claim::chunkCount).reversed()).limit(10).forEach(c -> {
                Integer id = d.claimIndex().exact(c.name());
                rows.add(claim(p, d, id));
            });
            return rows;
        }
        // Teleport data comes from the time window chosen by PanelState.hours; change data comes
        // straight from the observatory object.
        String key = PanelState.tab == PanelState.Tab.TELEPORTS ? "teleports" : PanelState.tab == PanelState.Tab.CHANGES ? "changes" : PanelState.tab == PanelState.Tab.TIMELINE ? "timeline" : "";
        JsonObject observatory = AtlasData.object(d.atlas().meta(), "observatory");
        JsonObject values = key.equals("teleports") ? AtlasData.object(window(d), key) : AtlasData.object(observatory, key);
        // The window control is added before the empty check, so the window can still be changed
        // when the chosen window has no data.
        if (key.equals("teleports")) rows.add(windowControl(p));
        // An empty object or one carrying an "unavailable" key ends the view with a title and a
        // shortcut to the updates tab.
        if (values.isEmpty() || values.has("unavailable")) {
            rows.add(MapPanel.Row.title(key.equals("teleports") ? "No teleport data" : key.equals("changes") ? "No change history" : "No timeline data", 0xC9B36B));
            rows.add(MapPanel.Row.button("Updates", () -> p.open(PanelState.Tab.DATA)));
            return rows;
        }
        rows.add(MapPanel.Row.field("Updated", text(observatory, "generated_at")));
        List<MapPanel.Row> data = new ArrayList<>();
        if (key.equals("teleports")) {
            rows.add(MapPanel.Row.metrics("Recorded teleports", text(values, "total"), "Destinations", text(values, "destinations")));
            for (JsonElement item : array(values, "top")) {
                JsonObject destination = item.getAsJsonObject();
                // Destinations are matched to claims by exact name; when nothing matches, clicking
                // the row does nothing.
                Integer id = d.claimIndex().exact(text(destination, "name"));
                // The visit count arrives as text, so only "1" reads as "visit".
                data.add(link(text(destination, "name"), text(destination, "nation"), count(text(destination, "count"), "visit", "visits"), () -> { if (id != null) p.select(id); }));
            }
        } else if (key.equals("changes")) {
            rows.add(MapPanel.Row.field("Recorded events", text(values, "total")));
            rows.add(note(text(values, "snapshot_count") + " recorded maps"));
            for (JsonElement item : array(values, "events")) {
                JsonObject event = item.getAsJsonObject();
                // Events name a claim when present, otherwise a nation; either name is looked up
                // in the claim index, and the click does nothing when there is no match.
                String name = event.has("claim") ? text(event, "claim") : text(event, "nation");
                Integer id = d.claimIndex().exact(name);
                // Underscores in the event type are replaced with spaces for display.
                data.add(link(name, text(event, "timestamp"), text(event, "type").replace('_', ' '), () -> { if (id != null) p.select(id); }));
            }
        } else {
            rows.add(note("The map shows current territory"));
            for (JsonElement item : array(values, "snapshots")) {
                JsonObject sample = item.getAsJsonObject();
                data.add(MapPanel.Row.title(text(sample, "timestamp"), 0xC9B36B).detail(count(text(sample, "claims"), "claim", "claims") + " / " + count(text(sample, "nations"), "nation", "nations")));
                data.add(MapPanel.Row.metrics("Balance", text(sample, "balance"), "Chunks", text(sample, "chunks")));
            }
        }
        // Paged under the current tab's slot, so the teleport and change lists keep separate page
        // positions.
        page(p, rows, data, PanelState.tab);
        return rows;
    }

    private static List<MapPanel.Row> history(MapPanel p) {
        return List.of();
    }
    /**
     * Walks meta, then "observatory", then "windows", then the hours value as a string key: hours
     * 168 selects "168".
     */
    private static JsonObject window(Snapshot d) { return AtlasData.object(AtlasData.object(AtlasData.object(d.atlas().meta(), "observatory"), "windows"), Integer.toString(PanelState.hours)); }
    private static MapPanel.Row windowControl(MapPanel p) {
        var row = MapPanel.Row.text("Window", BankPalette.MUTED);
        // Labels 24, 720 and 1440 hours explicitly; 168 and any other value read "7 days". Clicks
        // step 24 to 168 to 720 to 1440 and back to 24, with 1440 and any other value going to 24,
        // and reset this tab's page and scroll.
        return row.right((switch (PanelState.hours) { case 24 -> "24 hours >"; case 720 -> "30 days >"; case 1440 -> "60 days >"; default -> "7 days >"; }), BankPalette.GOLD)
                .onClick(() -> { PanelState.hours = switch (PanelState.hours) { case 24 -> 168; case 168 -> 720; case 720 -> 1440; default -> 24; }; PanelState.page[PanelState.tab.ordinal()] = 0; PanelState.scroll[PanelState.tab.ordinal()] = 0; p.invalidate(); });
    }
    /**
     * A missing key or a non-array value gives a new empty array, so callers' loops simply run
     * zero times.
     */
    static JsonArray array(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    /**
     * Any primitive is returned as its string form; a missing key, JSON null, object or array
     * gives "Not recorded".
     */
    static String text(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "Not recorded"; }
}
