/*
 * Connects the Astrolabe overlay widgets to a Xaero world-map screen and decides which of them are
 * shown, focused and allowed to react to input. attach builds one instance per map screen, places
 * its layouts from the screen size and registers the widgets. The widgets call back into it to
 * open, switch, expand or close the side panel and to manage keyboard focus. It also turns right
 * clicks and mouse hovers on the map into claim lookups through the chunk under the cursor. A
 * single static settings draft is shared by every instance, and while it exists the overlay
 * toggles skip reporting changes to MapSettings.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.MapHistory;
import dev.bribeza.astrolabe.data.TerritoryEconomy;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.ClaimPainter;
import dev.bribeza.astrolabe.map.Focus;
import dev.bribeza.astrolabe.map.WorldContext;
import dev.bribeza.astrolabe.map.XaeroRefresh;
import dev.bribeza.astrolabe.mixin.GuiMapAccessor;
import dev.bribeza.astrolabe.model.Claim;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import xaero.map.gui.GuiMap;

public final class MapHooks {
    private final GuiMap map;
    private final GuiMapAccessor access;
    private final EditBox search;
    private final MapPanel panel;
    private final MapDrawer drawer;
    private final HistoryTimeline timeline;
    private final AtlasChrome chrome;
    private final SettingsButton settingsButton;
    private final ChunkGridToggle chunkToggle;
    private final CoastlineToggle coastlineToggle;
    private final PoliticalToggle politicalToggle;
    private final ClaimsToggle claimsToggle;
    private final SurfaceDownloadButton downloadButton;
    private static SettingsDraft draft;

    /**
     * Search is placed 12 px inside the panel's left edge and 52 px below its top, 24 px narrower
     * than the panel. It starts hidden. Its text is restored from PanelState.query before the
     * responder is set, so the restore does not reset the Search page and scroll.
     */
    private MapHooks(GuiMap map) {
        this.map = map;
        access = (GuiMapAccessor) map;

        PanelLayout layout = PanelLayout.fit(map.width, map.height);
        search = new EditBox(Minecraft.getInstance().font, layout.x() + 12, layout.y() + 52, layout.width() - 24, 16,
                Component.literal("Find a claim, nation or player"));
        search.setBordered(false);
        search.setTextColor(BankPalette.INK);
        search.setTextColorUneditable(BankPalette.MUTED);
        search.setHint(Component.literal("Search"));
        search.setMaxLength(64);
        search.setValue(PanelState.query);
        search.visible = false;
        search.setResponder(this::queryChanged);

        panel = new MapPanel(this, search, layout, PanelLayout.settings(map.width, map.height));
        drawer = new MapDrawer(this, PanelLayout.drawer(map.width, map.height));
        timeline = new HistoryTimeline(this, map.width, map.height);
        chrome = new AtlasChrome(this, search, map.width);
        settingsButton = new SettingsButton(this, chrome.settingsX());
        chunkToggle = new ChunkGridToggle(this);
        coastlineToggle = new CoastlineToggle(this);
        politicalToggle = new PoliticalToggle(this);
        claimsToggle = new ClaimsToggle(this);
        downloadButton = new SurfaceDownloadButton(this, map.width);
    }

    /**
     * Widgets are registered in this order, so the screen draws them in this order and the search
     * box, added last, is drawn above the others.
     */
    public static MapHooks attach(GuiMap map) {
        MapHooks hooks = new MapHooks(map);
        map.addRenderableWidget(hooks.panel);
        map.addRenderableWidget(hooks.drawer);
        map.addRenderableWidget(hooks.timeline);
        map.addRenderableWidget(hooks.chrome);
        map.addRenderableWidget(hooks.settingsButton);
        map.addRenderableWidget(hooks.chunkToggle);
        map.addRenderableWidget(hooks.coastlineToggle);
        map.addRenderableWidget(hooks.politicalToggle);
        map.addRenderableWidget(hooks.claimsToggle);
        map.addRenderableWidget(hooks.downloadButton);
        map.addRenderableWidget(hooks.search);
        return hooks;
    }

    /**
     * While a settings draft is open, the flip is not reported through changed(). The same holds
     * for the other toggles below.
     */
    void toggleChunks() {
        MapSettings config = MapSettings.get();
        config.chunkOverlay = !config.chunkOverlay;
        if (draft == null) {
            config.changed();
        }
    }

    void toggleCoastline() {
        MapSettings config = MapSettings.get();
        config.landOutline = !config.landOutline;
        if (draft == null) {
            config.changed();
        }
    }

    void togglePolitical() {
        MapSettings config = MapSettings.get();
        config.politicalMap = !config.politicalMap;
        if (draft == null) {
            config.changed();
        }
    }

    void toggleClaims() {
        MapSettings config = MapSettings.get();
        config.worldMap = !config.worldMap;
        if (draft == null) {
            config.changed();
        }
        // The claims layer is always refreshed here, with or without a draft, because this toggle
        // changes what the map itself paints.
        XaeroRefresh.refresh();
    }

    /**
     * Allows hover only inside a margin of 32 px on the left, right and top and 12 px at the
     * bottom, and never over any overlay widget. Example: on a 640-wide screen, x must be in [32,
     * 608).
     */
    public boolean chunkGridHoverAllowed(int mouseX, int mouseY) {
        return chromeShown()
                && mouseX >= 32 && mouseX < map.width - 32
                && mouseY >= 32 && mouseY < map.height - 12
                && !panel.containsPoint(mouseX, mouseY)
                && !drawer.containsPoint(mouseX, mouseY)
                && !timeline.isMouseOver(mouseX, mouseY)
                && !chrome.isMouseOver(mouseX, mouseY)
                && !settingsButton.isMouseOver(mouseX, mouseY)
                && !search.isMouseOver(mouseX, mouseY)
                && !chunkToggle.isMouseOver(mouseX, mouseY)
                && !coastlineToggle.isMouseOver(mouseX, mouseY)
                && !politicalToggle.isMouseOver(mouseX, mouseY)
                && !claimsToggle.isMouseOver(mouseX, mouseY)
                && !downloadButton.isMouseOver(mouseX, mouseY);
    }

    /**
     * A new query always starts the Search tab at page 0 and scroll 0, so old results are never
     * shown past the end of a shorter list.
     */
    private void queryChanged(String value) {
        PanelState.query = value;
        PanelState.page[PanelState.Tab.SEARCH.ordinal()] = 0;
        PanelState.scroll[PanelState.Tab.SEARCH.ordinal()] = 0;
        if (search.isFocused()) {
            // Typing should keep and refresh the full Search scene no matter which tab was active.
            reveal(PanelState.Tab.SEARCH, false);
        }
    }

    /**
     * The chrome is hidden when the world is not allowed, when Xaero hides its UI, or when one of
     * Xaero's own menus or modes is open.
     */
    boolean chromeShown() {
        return WorldContext.allowed() && !GuiMap.hiddenUI && !xaeroOverlayOpen();
    }

    boolean panelShown() {
        return chromeShown() && MapSettings.get().panelOpen;
    }

    /**
     * Any tab other than INFO always counts as expanded, while INFO is expanded only when
     * PanelState.expanded is set.
     */
    boolean expandedShown() {
        return panelShown() && (PanelState.expanded || PanelState.tab != PanelState.Tab.INFO);
    }

    /**
     * The compact drawer replaces the expanded panel. It appears only while the panel is open but
     * not expanded and the drawer has a selection.
     */
    boolean drawerShown() {
        return panelShown() && !expandedShown() && drawer.hasSelection();
    }

    private boolean xaeroOverlayOpen() {
        try {
            return map.waypointMenu
                    || map.playersMenu
                    || access.astrolabe$hopMenu()
                    || access.astrolabe$rightClickMenu() != null
                    || access.astrolabe$caveModeOptions().isEnabled()
                    || access.astrolabe$mapSwitching().active;
        } catch (RuntimeException ignored) {
            // A failing accessor counts as no overlay open, so the chrome stays available instead
            // of the screen failing.
            return false;
        }
    }

    void openPanel(PanelState.Tab destination) {
        reveal(destination, true);
    }

    /**
     * With transferFocus false, this does the same tab change as switchTab but leaves focus and
     * the settings draft alone. That keeps the search box focused while its query updates.
     */
    private void reveal(PanelState.Tab destination, boolean transferFocus) {
        if (!WorldContext.allowed()) {
            return;
        }
        panel.cancelClose();
        // Timeline is not a panel tab: the panel closes and the history view takes focus instead.
        if (destination == PanelState.Tab.TIMELINE) {
            closePanel();
            MapHistory.open();
            focusTimeline();
            return;
        }
        // History and the panel are never shown together, so opening a panel tab hides history.
        if (MapHistory.opened()) {
            MapHistory.hide();
        }
        PanelState.expanded = true;
        setPanelOpen(true);
        if (transferFocus) {
            switchTab(destination);
        } else {
            if (destination != PanelState.Tab.INFO) {
                Focus.unfocus();
            }
            if (destination != PanelState.Tab.SETTINGS) {
                cancelSettings();
            }
            PanelState.open(destination);
        }
    }

    void switchTab(PanelState.Tab destination) {
        panel.cancelClose();
        if (destination != PanelState.Tab.INFO) {
            Focus.unfocus();
        }
        // Leaving Settings discards the draft. Entering Settings calls settings() below, which
        // creates the draft and its preview.
        if (destination != PanelState.Tab.SETTINGS) {
            cancelSettings();
        }
        PanelState.open(destination);
        panel.resetFocus();
        if (destination == PanelState.Tab.SETTINGS) {
            settings();
        }
        if (destination == PanelState.Tab.SEARCH) {
            focusSearch();
        } else {
            focusPanel();
        }
    }

    /**
     * changed() is called only on a real change, so reopening an already open panel reports
     * nothing.
     */
    private void setPanelOpen(boolean open) {
        MapSettings config = MapSettings.get();
        if (config.panelOpen == open) {
            return;
        }
        config.panelOpen = open;
        config.changed();
    }

    void closePanel() {
        cancelSettings();
        Focus.clear();
        // When the panel starts a close animation, it stays open for now and the tab resets to
        // Overview. finishClosePanel later clears panelOpen. Without an animation the panel closes
        // at once.
        if (panel.animateClose()) {
            PanelState.open(PanelState.Tab.OVERVIEW);
            focus(null);
            return;
        }
        finishClosePanel();
    }

    void finishClosePanel() {
        setPanelOpen(false);
        focus(null);
    }

    /**
     * Expanding a dossier section always starts the INFO scroll at the top.
     */
    void expandDossier(PanelState.Section section) {
        panel.cancelClose();
        PanelState.section = section;
        PanelState.expanded = true;
        PanelState.scroll[PanelState.Tab.INFO.ordinal()] = 0;
        focusPanel();
    }

    void collapseDossier() {
        panel.cancelClose();
        Focus.unfocus();
        PanelState.expanded = false;
        PanelState.open(PanelState.Tab.INFO);
        focusPanel();
    }

    public void onMapClicked(int button) {
        // Only button 1, the right button in GLFW numbering, is handled, and only while the chrome
        // is visible.
        if (button != 1 || !chromeShown() || access.astrolabe$viewed() != null) {
            return;
        }
        // Any right click on the map hides the history view before the claim lookup, even when no
        // claim is found.
        if (MapHistory.opened()) {
            MapHistory.hide();
        }
        if (!MapSettings.get().worldMap || !ClaimPainter.active(access.astrolabe$mouseBlockDim())) {
            return;
        }

        // Shifting right by 4 converts block coordinates to chunk coordinates with floor rounding.
        // Example: block 31 gives chunk 1, and block -1 gives chunk -1.
        int chunkX = access.astrolabe$mouseBlockX() >> 4;
        int chunkZ = access.astrolabe$mouseBlockZ() >> 4;
        // claimAt is asked only when the painter reports a claimed chunk, so an empty chunk yields
        // -1 without a store lookup.
        int id = ClaimPainter.chunkHasClaim(chunkX, chunkZ)
                ? TerritoryStore.get().claimAt(chunkX, chunkZ) : -1;
        // A click on unclaimed ground clears the selection and the info view.
        if (id < 0) {
            Focus.clear();
            PanelState.clearInfo();
            return;
        }
        cancelSettings();
        panel.cancelClose();
        Focus.selectClaim(id);
        // The selected claim is shown in the panel, and the panel is opened even if it was closed.
        PanelState.showClaimFromMap(id, panelShown());
        setPanelOpen(true);
        focusPanel();
    }

    public boolean onScroll(double mouseX, double mouseY, double amount) {
        // Scrolls over the timeline or drawer are reported as handled even though nothing scrolls.
        // The panel handles only scrolls inside its bounds.
        if (timeline.isMouseOver(mouseX, mouseY) || drawer.containsPoint(mouseX, mouseY)) {
            return true;
        }
        return panel.containsPoint(mouseX, mouseY) && panel.mouseScrolled(mouseX, mouseY, 0, amount);
    }

    public boolean onKey(KeyEvent event) {
        if (!WorldContext.allowed()) {
            return false;
        }
        // While the timeline is shown it gets keys first. Escape leaves history before the panel's
        // own Escape handling can run.
        if (timeline.shown()) {
            if (event.isEscape()) {
                leaveHistory();
                return true;
            }
            if (!search.isFocused() && timeline.onKey(event)) {
                return true;
            }
        }
        // Ctrl+F opens Search.
        if (chromeShown() && event.hasControlDown() && event.shortcutKey() == 'f') {
            openPanel(PanelState.Tab.SEARCH);
            return true;
        }
        if (panelShown()) {
            if (event.isEscape()) {
                escapePanel();
                return true;
            }
            // The down arrow moves focus from the search box into the panel or drawer and advances
            // one step, reaching the first result.
            if (search.isFocused() && event.isDown()) {
                focusPanel();
                panel.moveFocus(1);
                return true;
            }
            if (drawerShown() && drawer.isFocused() && drawer.onKey(event)) {
                return true;
            }
            if (expandedShown() && panel.isFocused() && panel.onKey(event)) {
                return true;
            }
        }
        // Remaining keys go to the search box only while it really holds the screen's focus.
        // Escape is left unhandled here so it reaches the screen.
        if (search.visible && search.isFocused() && map.getFocused() == search && !event.isEscape()) {
            search.keyPressed(event);
            return true;
        }
        return false;
    }

    /**
     * Escape backs out one level at a time. Settings goes back to Overview, and an expanded INFO
     * view goes back through its history and then collapses. Anything else closes the panel.
     */
    private void escapePanel() {
        if (PanelState.tab == PanelState.Tab.SETTINGS) {
            cancelSettings();
            switchTab(PanelState.Tab.OVERVIEW);
        } else if (expandedShown() && PanelState.tab == PanelState.Tab.INFO) {
            if (PanelState.canGoBack()) {
                panel.back();
            } else {
                collapseDossier();
            }
        } else {
            closePanel();
        }
    }

    /**
     * Exactly one of the four widgets ends up focused, or none when target is null, and the
     * screen's focused element is set to match.
     */
    private void focus(AbstractWidget target) {
        for (AbstractWidget widget : new AbstractWidget[] {search, panel, drawer, timeline}) {
            widget.setFocused(widget == target);
        }
        map.setFocused(target);
    }

    void focusSearch() {
        focus(search);
    }

    /**
     * The drawer takes focus whenever it is shown in place of the panel.
     */
    void focusPanel() {
        focus(drawerShown() ? drawer : panel);
    }

    void focusTimeline() {
        focus(timeline);
    }

    void leaveHistory() {
        MapHistory.hide();
        focus(null);
    }

    /**
     * The draft is created lazily on first use and previewed at once. Later calls return the same
     * draft's value until it is saved or cancelled.
     */
    MapSettings settings() {
        if (draft == null) {
            draft = new SettingsDraft(MapSettings.get());
            draft.preview();
        }
        return draft.value();
    }

    boolean unsavedSettings() {
        return draft != null && draft.dirty();
    }

    /**
     * A failed save keeps the draft and returns false. With no draft, this just invalidates the
     * panel and succeeds.
     */
    boolean saveSettings() {
        if (draft != null && !draft.save()) {
            return false;
        }
        draft = null;
        // The rows on screen still edit the saved settings; rebuilt, they open a new draft.
        panel.invalidate();
        return true;
    }

    /**
     * Static so it can run without an instance. It does nothing when no draft exists, and it
     * refreshes the map after a draft is dropped.
     */
    public static void cancelSettings() {
        if (draft == null) {
            return;
        }
        draft.cancel();
        draft = null;
        XaeroRefresh.refresh();
    }

    /**
     * No tooltip is shown when hover is switched off, when the claims layer is off, over any
     * overlay widget, or in a dimension the painter does not cover.
     */
    void hover(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (!MapSettings.get().claimHover
                || timeline.isMouseOver(mouseX, mouseY)
                || chrome.isMouseOver(mouseX, mouseY)
                || settingsButton.isMouseOver(mouseX, mouseY)
                || politicalToggle.isMouseOver(mouseX, mouseY)
                || claimsToggle.isMouseOver(mouseX, mouseY)
                || chunkToggle.isMouseOver(mouseX, mouseY)
                || coastlineToggle.isMouseOver(mouseX, mouseY)
                || downloadButton.isMouseOver(mouseX, mouseY)
                || !MapSettings.get().worldMap
                || search.isMouseOver(mouseX, mouseY)
                || panel.containsPoint(mouseX, mouseY)
                || drawer.containsPoint(mouseX, mouseY)
                || !ClaimPainter.active(access.astrolabe$mouseBlockDim())) {
            return;
        }

        int chunkX = access.astrolabe$mouseBlockX() >> 4;
        int chunkZ = access.astrolabe$mouseBlockZ() >> 4;
        if (!ClaimPainter.chunkHasClaim(chunkX, chunkZ)) {
            return;
        }
        int id = TerritoryStore.get().claimAt(chunkX, chunkZ);
        if (id < 0) {
            return;
        }

        Claim claim = TerritoryStore.get().claim(id);
        Font font = Minecraft.getInstance().font;
        // Each of the two lines is wrapped to 200 px on its own. A count of 1 reads "1 chunk" and
        // any other count reads, for example, "3 chunks".
        List<FormattedCharSequence> tooltip = Stream.of(
                        claim.name() + " / " + (claim.inNation() ? claim.nationName() : "Unaffiliated"),
                        TerritoryEconomy.moneyShort(claim.balance()) + " balance / "
                                + claim.chunkCount() + (claim.chunkCount() == 1 ? " chunk" : " chunks"))
                .flatMap(value -> font.split(Component.literal(value), 200).stream())
                .toList();
        graphics.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
    }

    /**
     * The map camera is detached so it stays at the destination instead of following the player.
     * shouldReinit makes the map apply the move.
     */
    void goTo(int x, int z) {
        access.astrolabe$setCameraDestination(new int[] {x, z});
        GuiMapAccessor.astrolabe$setAttachedCamera(false);
        map.shouldReinit = true;
    }
}
