/*
 * Renders a tabbed, scrollable panel and routes mouse and key input to its tabs, footer buttons
 * and row click handlers. Each frame, extractWidgetRenderState first advances the
 * open/settings-size motion and moves the widget to the resulting bounds, then fetches rows from a
 * cache keyed by the current destination and revision and draws the visible ones. The input
 * handlers rely on the bounds, rows, row layout and content range stored by that last frame. Page
 * state lives in static PanelState fields (current tab, dossier section, per-tab scroll), which
 * render, clicks, keys and back() all read and write. Row is a mutable fluent builder whose style
 * decides both its height and how drawRow paints it, and buildRows picks the row producer for the
 * active tab.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;
import dev.bribeza.astrolabe.data.FlagCatalog;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.Focus;
import dev.bribeza.astrolabe.map.WorldContext;
import dev.bribeza.astrolabe.model.Claim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/// The side drawer of the map screen: tabbed pages of scrollable rows.
public final class MapPanel extends AbstractWidget
{
    /**
     * NAV and NAV_LABELS are parallel: the tab strip shows NAV_LABELS[i] and choosing index i
     * switches to NAV[i], so both must keep the same order and length.
     */
    private static final PanelState.Tab[] NAV = {PanelState.Tab.OVERVIEW, PanelState.Tab.CLAIMS, PanelState.Tab.NATIONS, PanelState.Tab.PLAYERS};
    private static final String[] NAV_LABELS = {"Overview", "Claims", "Nations", "Players"};
    /**
     * Section labels for the dossier (INFO) tab; the active one is matched by the ordinal of
     * PanelState.section, so entries follow that enum's order.
     */
    private static final String[] CLAIM_SECTIONS = {"Overview", "Members", "Records"};
    private static final String[] RELATED_SECTIONS = {"Overview", "Claims", "Records"};

    private final MapHooks hooks;
    private final EditBox search;
    /**
     * Places rows by index; it is rebuilt only when the row list instance changes, and it supplies
     * scroll limits, the first visible index, hit testing and keyboard focus moves.
     */
    private AstrolabeRowLayout rowLayout = new AstrolabeRowLayout(List.of(), Row::height);
    /**
     * Caches built rows per destination and revision; it is given the client's task scheduler and
     * skeletonRows as its fallback list, and its pending() state drives the busy mark in the
     * footer.
     */
    private final AstrolabeRowCache<List<Row>> rowCache = new AstrolabeRowCache<>(task -> Minecraft.getInstance()
            .schedule(task), MapPanel::skeletonRows);
    private final AstrolabeRecords records = new AstrolabeRecords();
    private final AstrolabeRowKeys rowKeys = new AstrolabeRowKeys();
    /**
     * Kept in a field so every frame passes the same Supplier instance to the cache.
     */
    private final Supplier<List<Row>> rowBuilder = this::buildRows;
    /**
     * normalLayout and settingsLayout are the two target sizes the motion works between; layout
     * holds the current frame's result.
     */
    private final PanelLayout normalLayout;
    private final PanelLayout settingsLayout;
    private final PanelMotion motion = new PanelMotion();
    private PanelLayout layout;
    /**
     * True while a close has been requested and the enlarged panel is shrinking back; the render
     * pass finishes the close once the shrink ends.
     */
    private boolean closing;
    private List<Row> rows = List.of();
    /**
     * Index into rows of the keyboard-focused row, or -1 for none; it is bounds-checked before use
     * because the row list can be replaced under it.
     */
    private int focusedRow = -1;
    /**
     * Vertical extent of the scrolling area, stored each frame so hit testing and scrolling
     * between frames use the last drawn bounds.
     */
    private int contentTop;
    private int contentBottom;

    /**
     * Passes one layout as both the normal and the settings size.
     */
    MapPanel(MapHooks hooks, EditBox search, PanelLayout layout) { this(hooks, search, layout, layout); }

    MapPanel(MapHooks hooks, EditBox search, PanelLayout layout, PanelLayout settingsLayout)
    {
        super(layout.x(), layout.y(), layout.width(), layout.height(), Component.literal("Astrolabe"));
        this.hooks = hooks;
        this.search = search;
        this.layout = layout;
        this.normalLayout = layout;
        this.settingsLayout = settingsLayout;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta)
    {
        // Nothing is drawn or recomputed while the expanded panel is hidden, so bounds and rows
        // keep their last values.
        if (!hooks.expandedShown()) return;
        // The third argument asks for the settings size only while the settings tab is open and no
        // close is pending; the widget bounds are then moved to this frame's layout so input tests
        // match what is drawn.
        layout = motion.frame(normalLayout, settingsLayout,
                PanelState.tab == PanelState.Tab.SETTINGS && !closing, System.nanoTime());
        setX(layout.x());
        setY(layout.y());
        setWidth(layout.width());
        setHeight(layout.height());
        // Once a pending close is no longer reported enlarged, the close is handed to the hooks
        // and the frame stops without drawing.
        if (closing && !motion.enlarged(System.nanoTime()))
        {
            closing = false;
            hooks.finishClosePanel();
            return;
        }
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int right = getRight();
        int bottom = getBottom();
        BankSkin.panel(g, x, y, width, height);
        String title = PanelState.tab == PanelState.Tab.INFO
                ? switch (PanelState.infoKind)
                {
                    case CLAIM -> "Claim";
                    case NATION -> "Nation";
                    case PLAYER -> "Player";
                    default -> "Observatory";
                }
                : pageTitle();
        g.text(font, title, x + 8, y + 7, BankPalette.GOLD_BRIGHT, false);
        int tabY = y + PanelLayout.HEADER_HEIGHT;
        String[] labels = PanelState.tab == PanelState.Tab.INFO
                ? PanelState.infoKind == PanelState.InfoKind.CLAIM ? CLAIM_SECTIONS : RELATED_SECTIONS
                : NAV_LABELS;
        for (int i = 0; i < labels.length; i++)
        {
            // Each edge is computed from i times width before dividing, so rounding never
            // accumulates: with width 202 and three labels the edges are 0, 67, 134, 202, giving
            // widths 67, 67, 68 that fill the strip exactly.
            int tx = x + i * width / labels.length;
            int tw = x + (i + 1) * width / labels.length - tx;
            // In the dossier the highlighted tab is the section whose ordinal equals i; elsewhere
            // it is the NAV entry at i.
            boolean active = PanelState.tab == PanelState.Tab.INFO ? PanelState.section.ordinal() == i : PanelState.tab == NAV[i];
            boolean hover = mouseX >= tx && mouseX < tx + tw && mouseY >= tabY && mouseY < tabY + PanelLayout.TAB_HEIGHT;
            g.fill(tx + 1, tabY, tx + tw - 1, tabY + PanelLayout.TAB_HEIGHT, active || hover ? BankPalette.HOVER : BankPalette.INSET);
            if (active) g.fill(tx + 4, tabY + 18, tx + tw - 4, tabY + 19, BankPalette.GOLD);
            g.centeredText(font, clip(font, labels[i], tw - 5), tx + tw / 2, tabY + 6,
                    active ? BankPalette.GOLD_BRIGHT : BankPalette.MUTED);
        }
        contentTop = layout.contentTop(false);
        contentBottom = layout.contentBottom();
        List<Row> nextRows = stableRows();
        // Identity comparison: while the cache returns the same list instance the row layout is
        // kept, and a new instance triggers a rebuild.
        if (rows != nextRows)
        {
            rows = nextRows;
            rowLayout = new AstrolabeRowLayout(rows, Row::height);
        }
        int tab = PanelState.tab.ordinal();
        int track = contentBottom - contentTop;
        int maxScroll = rowLayout.maxScroll(track);
        // Scroll is stored per tab and clamped every frame, since the row list may have shrunk
        // since it was last set.
        PanelState.scroll[tab] = Math.clamp(PanelState.scroll[tab], 0, maxScroll);
        int scroll = PanelState.scroll[tab];
        g.enableScissor(x + 1, contentTop, right - 1, contentBottom);
        // Starts at the first row overlapping the scroll offset and stops once a row's top passes
        // the bottom of the track; the check below skips rows still fully outside the clip.
        for (int i = rowLayout.firstVisible(scroll); i < rows.size() && rowLayout.top(i) < scroll + track; i++)
        {
            int rowY = contentTop - scroll + rowLayout.top(i);
            if (rowY + rows.get(i).height() <= contentTop || rowY >= contentBottom) continue;
            drawRow(g, font, rows.get(i), x + 8, rowY, width - 16, mouseX, mouseY, isFocused() && i == focusedRow);
        }
        g.disableScissor();
        if (maxScroll > 0)
        {
            // The thumb is the visible fraction of the track, at least 10 px: track 200 and
            // maxScroll 600 give 200*200/800 = 50 px, and at scroll 600 the thumb top is
            // contentTop + 150, so its bottom meets contentBottom.
            int thumb = Math.max(10, track * track / (track + maxScroll));
            int ty = contentTop + (track - thumb) * scroll / maxScroll;
            g.fill(right - 4, contentTop, right - 2, contentBottom, BankPalette.INSET);
            g.fill(right - 4, ty, right - 2, ty + thumb, BankPalette.GOLD_DIM);
        }
        g.fill(x + 1, contentBottom, right - 1, bottom - 1, BankPalette.INSET);
        g.fill(x + 8, contentBottom, right - 8, contentBottom + 1, BankPalette.EDGE_SOFT);
        boolean settings = PanelState.tab == PanelState.Tab.SETTINGS;
        // On the settings page the status shows the save error first, then an unsaved notice, else
        // nothing; other pages use the store's refresh status.
        String status = settings
                ? !MapSettings.saveError().isEmpty() ? MapSettings.saveError() : hooks.unsavedSettings() ? "Unsaved changes" : ""
                : statusLine();
        g.text(font, clip(font, status, width - 16), x + 8, contentBottom + 5,
                !TerritoryStore.lastError().isEmpty() ? BankPalette.WARNING : BankPalette.MUTED, false);
        if (rowCache.pending() || TerritoryStore.busy()) UiSkeleton.mark(g, right - 29, contentBottom + 8);
        int by = bottom - 22;
        int bw = (width - 20) / 2;
        // Left footer label: Back on settings or when the dossier has history, Observatory on the
        // dossier or Updates page, otherwise Updates; activateFooter must keep the same cases.
        String left = settings ? "Back" : PanelState.tab == PanelState.Tab.INFO && PanelState.canGoBack() ? "Back"
                : (PanelState.tab == PanelState.Tab.INFO || PanelState.tab == PanelState.Tab.DATA) ? "Observatory" : "Updates";
        BankSkin.button(g, font, x + 8, by, bw, 18, left,
                mouseX >= x + 8 && mouseX < x + 8 + bw && mouseY >= by && mouseY < by + 18, false);
        // The final flag is true only for Save while settings are unsaved.
        BankSkin.button(g, font, right - 8 - bw, by, bw, 18,
                settings ? "Save" : PanelState.tab == PanelState.Tab.INFO ? "Back to map" : "Close",
                mouseX >= right - 8 - bw && mouseX < right - 8 && mouseY >= by && mouseY < by + 18,
                settings && hooks.unsavedSettings());
        // The full status appears as a tooltip when it was clipped and the mouse is in the footer
        // band above the buttons.
        if (mouseX >= x && mouseX < right && mouseY >= contentBottom && mouseY < by
                && font.width(status) > width - 16)
        {
            g.setTooltipForNextFrame(font, Component.literal(status), mouseX, mouseY);
        }
    }

    /**
     * Supplies the heading for every tab except INFO and the narration label; tabs without a case
     * fall back to Observatory.
     */
    private String pageTitle()
    {
        return switch (PanelState.tab)
        {
            case SEARCH -> "Search";
            case CLAIMS -> "Claims";
            case NATIONS -> "Nations";
            case PLAYERS -> "Players";
            case INSIGHTS -> "Insights";
            case CHANGES -> "Changes";
            case TELEPORTS -> "Teleports";
            case TIMELINE -> "Timeline";
            case DATA -> "Updates";
            case SETTINGS -> "Map settings";
            case LENSES -> "Lens";
            default -> "Observatory";
        };
    }

    /**
     * rowKeys is refreshed first so the cache lookup uses the current destination and revision.
     */
    private List<Row> stableRows()
    {
        rowKeys.update();
        return rowCache.get(rowKeys.destination(), rowKeys.revision(), rowBuilder);
    }

    /**
     * Six placeholder rows; each gets its index as a phase, stored in the row's indent.
     */
    private static List<Row> skeletonRows()
    {
        ArrayList<Row> out = new ArrayList<>();
        for (int i = 0; i < 6; i++) out.add(Row.skeleton(i));
        return out;
    }

    private void drawRow(GuiGraphicsExtractor g, Font font, Row row, int x, int y, int w, int mouseX, int mouseY, boolean focused)
    {
        // Hover also requires the mouse inside the content range, so a row partly scrolled under
        // the header or footer does not react there.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + row.height()
                && mouseY >= contentTop && mouseY < contentBottom;
        boolean highlighted = focused || hover;
        // Skeleton, player, metrics, button and title rows each draw themselves and return; the
        // remaining styles share the label/value layout below.
        if (row.style == Style.SKELETON)
        {
            UiSkeleton.row(g, x, y, w, row.height(), row.indent);
            return;
        }
        if (row.style == Style.PLAYER)
        {
            g.fill(x, y + 2, x + w, y + row.height() - 3, BankPalette.INSET);
            g.text(font, clip(font, row.left, w - 85), x + 8, y + 13, BankPalette.INK, false);
            PlayerSkins.draw(g, row.left, x + w - 76, y + 4, 68, 96, mouseX, mouseY);
            return;
        }
        if (row.style == Style.METRICS)
        {
            for (int i = 0; i < 2; i++)
            {
                // Two cells with a 4 px gap: for w = 200 they span 0 to 98 and 102 to 200 relative
                // to x; cells holds label, value, label, value.
                int cx = x + i * (w + 4) / 2, cw = (w - 4) / 2;
                g.fill(cx, y + 2, cx + cw, y + 40, BankPalette.INSET);
                g.text(font, clip(font, row.cells[i * 2], cw - 10), cx + 5, y + 7, BankPalette.MUTED, false);
                g.text(font, clip(font, row.cells[i * 2 + 1], cw - 10), cx + 5, y + 23, BankPalette.INK, false);
            }
            return;
        }
        if (row.style == Style.BUTTON)
        {
            BankSkin.button(g, font, x, y + 1, w, row.height() - 3, row.left, highlighted, false);
            return;
        }
        if (row.style == Style.TITLE)
        {
            int titleX = x + 8;
            // A flag shifts the title from x + 8 to x + 39; the flag's tooltip shows only while
            // hovering left of the title text.
            if (row.flagSlot)
            {
                FlagTextures.draw(g, row.flag, x + 8, y + 4, 24, 20);
                titleX = x + 39;
            }
            g.text(font, clip(font, row.left, w - (titleX - x) - 4), titleX,
                    y + (row.detail.isEmpty() ? 9 : 4), BankPalette.INK, false);
            if (!row.detail.isEmpty()) g.text(font, clip(font, row.detail, w - (titleX - x) - 4), titleX, y + 18, BankPalette.MUTED, false);
            if (hover && row.flagSlot && mouseX < titleX)
                g.setTooltipForNextFrame(font,
                        font.split(Component.literal(FlagTextures.description(row.flag)), 200), mouseX, mouseY);
            return;
        }
        // Only clickable rows get a raised background, and only a keyboard-focused one gets the
        // gold outline.
        if (row.click != null)
        {
            g.fill(x, y, x + w, y + row.height() - 2, highlighted ? BankPalette.HOVER : BankPalette.RAISED);
            if (focused) g.outline(x, y, w, row.height() - 2, BankPalette.GOLD);
        }
        if (row.style == Style.HEADER) g.fill(x, y + row.height() - 4, x + w, y + row.height() - 3, BankPalette.EDGE_SOFT);
        int tx = x + 3 + row.indent;
        if (row.flagSlot)
        {
            FlagTextures.draw(g, row.flag, tx, y + 4, 16, 12);
            tx += 21;
        }
        else if (row.colorSample)
        {
            // The alpha byte is forced to full so an RGB swatch draws opaque.
            g.fill(tx, y + 6, tx + 5, y + 12, 0xFF000000 | row.swatch);
            tx += 9;
        }
        int available = Math.max(0, w - (tx - x) - 5);
        // The right value gets at most three fifths of the space: with 150 px available and a 120
        // px value it is clipped to 90 px, and the label gets 150 minus the clipped width minus 8.
        // Toggle rows always reserve 30 px for ON/OFF.
        int rightMax = row.right.isEmpty() ? 0 : Math.min(font.width(row.right), available * 3 / 5);
        if (row.style == Style.TOGGLE) rightMax = 30;
        String right = clip(font, row.right, rightMax);
        String left = clip(font, row.left, available - (right.isEmpty() ? 0 : font.width(right) + 8));
        g.text(font, left, tx, y + 6, row.leftColor, false);
        if (!right.isEmpty()) g.text(font, right, x + w - 4 - font.width(right), y + 6, row.rightColor, false);
        if (row.style == Style.ENTITY && !row.detail.isEmpty())
            g.text(font, clip(font, row.detail, w - 12), x + 6, y + 21, BankPalette.MUTED, false);
        if (row.style == Style.TOGGLE)
        {
            int sx = x + w - 19;
            // The indicator colour comes from comparing the text with "ON", the string Row.toggle
            // writes.
            g.fill(sx, y + 19, sx + 15, y + 22, row.right.equals("ON") ? BankPalette.SUCCESS : BankPalette.FAINT);
        }
        // A full-text tooltip appears only when hovering a row whose label or value was clipped.
        if (hover && (!left.equals(row.left) || !right.equals(row.right)))
            g.setTooltipForNextFrame(font, Component.literal(row.left +
                    (row.right.isEmpty() ? "" : ": " + row.right) + (row.detail.isEmpty() ? "" : " / " + row.detail)), mouseX, mouseY);
    }

    /**
     * Returns -1 outside the content range; otherwise converts the screen y to an offset in the
     * scrolled list using the current tab's scroll.
     */
    private int rowAt(double y)
    {
        if (y < contentTop || y >= contentBottom) return -1;
        return rowLayout.rowAt((int) y - contentTop + PanelState.scroll[PanelState.tab.ordinal()]);
    }

    void open(PanelState.Tab tab) { hooks.openPanel(tab); }

    void centre(int x, int z) { hooks.goTo(x, z); }

    void invalidate()
    {
        rowCache.invalidate();
    }

    void cancelClose() { closing = false; }

    /**
     * Marks a pending close only if the panel is currently enlarged, so the render pass can shrink
     * it first; false means there is no shrink to wait for.
     */
    boolean animateClose()
    {
        closing = motion.enlarged(System.nanoTime());
        return closing;
    }

    private static String clip(Font font, String text, int maxWidth)
    {
        return BankSkin.clip(font, text, maxWidth);
    }

    @Override public boolean isMouseOver(double mx, double my)
    {
        // Points over a visible search box are excluded so input there goes to the box, not the
        // panel.
        return containsPoint(mx, my) && !(search.visible && search.isMouseOver(mx, my));
    }

    boolean containsPoint(double mx, double my)
    {
        // Uses the bounds set by the last render, and reports false while the expanded panel is
        // hidden.
        return hooks.expandedShown() && mx >= getX() && mx < getRight() && my >= getY() && my < getBottom();
    }

    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }

    void resetFocus() { focusedRow = -1; }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Only button 1 acts; any other press over the panel is still returned as handled.
        if (event.button() != 1) return true;
        hooks.focusPanel();
        double x = event.x(), y = event.y();
        int navigationTop = getY() + PanelLayout.HEADER_HEIGHT;
        if (y >= navigationTop && y < navigationTop + PanelLayout.TAB_HEIGHT)
        {
            int count = PanelState.tab == PanelState.Tab.INFO ? PanelState.Section.values().length : NAV.length;
            // Maps the click to a tab by its share of the width: width 200, four tabs and a click
            // 120 px in give 120*4/200 = 2, the third tab; clamping covers the rightmost pixel.
            chooseNavigation(Math.clamp((int) ((x - getX()) * count / width), 0, count - 1));
            playClick();
        }
        else if (y >= getBottom() - 22 && y < getBottom() - 4 && x >= getX() + 8 && x < getRight() - 8)
        {
            // The footer buttons span bottom-22 to bottom-4; the half of the panel the click falls
            // in picks the left or right button.
            activateFooter(x < getX() + width / 2);
            playClick();
        }
        else
        {
            int index = rowAt(y);
            if (index >= 0 && rows.get(index).click != null)
            {
                // Focus follows the clicked row, and the handler gets x relative to the row's left
                // edge plus the row width, matching the row drawn at x + 8 with width - 16.
                focusedRow = index;
                rows.get(index).click.click((int) x - getX() - 8, width - 16);
                playClick();
            }
        }
        return true;
    }

    private void chooseNavigation(int index)
    {
        if (PanelState.tab == PanelState.Tab.INFO)
        {
            PanelState.section = PanelState.Section.values()[index];
            // Switching dossier section resets that tab's scroll to the top; other tabs are
            // switched through the hooks.
            PanelState.scroll[PanelState.Tab.INFO.ordinal()] = 0;
        }
        else hooks.switchTab(NAV[index]);
        resetFocus();
    }

    /**
     * Mirrors the footer labels from the render pass: on settings, Back cancels edits and returns
     * to Overview while Save saves; elsewhere the right button collapses the dossier or closes the
     * panel, and the left goes back in history or toggles between Updates and Overview.
     */
    private void activateFooter(boolean left)
    {
        if (PanelState.tab == PanelState.Tab.SETTINGS)
        {
            if (left)
            {
                MapHooks.cancelSettings();
                hooks.switchTab(PanelState.Tab.OVERVIEW);
            }
            else hooks.saveSettings();
        }
        else if (!left)
        {
            if (PanelState.tab == PanelState.Tab.INFO) hooks.collapseDossier();
            else hooks.closePanel();
        }
        else if (PanelState.tab == PanelState.Tab.INFO && PanelState.canGoBack()) back();
        else hooks.switchTab(PanelState.tab == PanelState.Tab.INFO || PanelState.tab == PanelState.Tab.DATA
                ? PanelState.Tab.OVERVIEW : PanelState.Tab.DATA);
    }

    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY)
    {
        if (!containsPoint(mx, my)) return false;
        int tab = PanelState.tab.ordinal();
        // Each wheel notch moves 60 px, and a positive scrollY scrolls toward the top: scrollY 1
        // from 100 gives 40, never below 0.
        PanelState.scroll[tab] = Math.clamp(PanelState.scroll[tab] - (int) Math.round(scrollY * 20 * 3), 0,
                rowLayout.maxScroll(contentBottom - contentTop));
        return true;
    }

    /**
     * Cancels settings edits, pops the panel history and restores the claim selection when landing
     * on a claim dossier; keyboard focus then goes to the search box on the search tab and to the
     * panel otherwise.
     */
    void back()
    {
        MapHooks.cancelSettings();
        PanelState.back();
        Focus.unfocus();
        if (PanelState.tab == PanelState.Tab.INFO && PanelState.infoKind == PanelState.InfoKind.CLAIM)
            Focus.selectClaim(PanelState.infoClaim);
        if (PanelState.tab == PanelState.Tab.SEARCH) hooks.focusSearch();
        else hooks.focusPanel();
        focusedRow = -1;
    }

    void moveFocus(int direction)
    {
        // A negative result leaves no row focused and the scroll unchanged; otherwise the tab's
        // scroll is adjusted so the focused row is visible.
        focusedRow = rowLayout.nextAction(focusedRow, direction, index -> rows.get(index).click != null);
        if (focusedRow >= 0)
        {
            int tab = PanelState.tab.ordinal();
            PanelState.scroll[tab] = rowLayout.reveal(focusedRow, PanelState.scroll[tab], contentBottom - contentTop);
        }
    }

    boolean onKey(KeyEvent event)
    {
        // Ctrl+S saves the settings page
        if (event.hasControlDown() && event.shortcutKey() == 's'
                && PanelState.tab == PanelState.Tab.SETTINGS)
        {
            hooks.saveSettings();
            return true;
        }
        if (event.isLeft() || event.isRight())
        {
            boolean dossier = PanelState.tab == PanelState.Tab.INFO;
            // A tab missing from NAV, such as Search, gives index -1: Right then wraps to
            // floorMod(0, 4) = 0, Overview, and Left to floorMod(-2, 4) = 2, Nations.
            int index = dossier ? PanelState.section.ordinal() : Arrays.asList(NAV).indexOf(PanelState.tab);
            chooseNavigation(Math.floorMod(index + (event.isLeft() ? -1 : 1),
                    dossier ? PanelState.Section.values().length : NAV.length));
            return true;
        }
        if (event.isUp() || event.isDown() || event.isCycleFocus())
        {
            // Up, or cycling focus with Shift, moves back; Down and plain cycling move forward.
            moveFocus(!event.isUp() && !event.hasShiftDown() ? 1 : -1);
            return true;
        }
        if (event.isSelection() || event.isConfirmation())
        {
            if (focusedRow >= 0 && focusedRow < rows.size() && rows.get(focusedRow).click != null)
            {
                Row row = rows.get(focusedRow);
                // Simulates a click inside the row: width - 20 is 4 px in from its right edge, and
                // with Shift the x falls just past the start of the right-hand value text.
                int x = event.hasShiftDown()
                        ? width - 16 - Minecraft.getInstance().font.width(row.right) : width - 20;
                row.click.click(x, width - 16);
                playClick();
            }
            return true;
        }
        return false;
    }

    @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy)
    {
        // Drags over the panel are reported as handled.
        return isMouseOver(event.x(), event.y());
    }

    @Override public boolean mouseReleased(MouseButtonEvent event) { return false; }

    private static void playClick()
    {
        AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output)
    {
        // Narrates the page title and, when a row has focus, that row's label and value.
        String label = "Astrolabe / " + pageTitle();
        if (focusedRow >= 0 && focusedRow < rows.size()) label += " / " + rows.get(focusedRow).left + " " + rows.get(focusedRow).right;
        output.add(NarratedElementType.TITLE, Component.literal(label));
    }

    private List<Row> buildRows()
    {
        Snapshot snapshot = TerritoryStore.get();
        // Settings, Updates and Lens pages are built before the empty-snapshot check so they stay
        // usable without claims data; the switch below therefore never reaches those cases.
        if (PanelState.tab == PanelState.Tab.SETTINGS) return AstrolabeRecords.settings(hooks.settings());
        if (PanelState.tab == PanelState.Tab.DATA) return AstrolabeRecords.updates(snapshot);
        if (PanelState.tab == PanelState.Tab.LENSES) return AtlasScreens.lenses(this);
        if (snapshot.isEmpty())
        {
            // With no claims, skeletons show while the store is busy, otherwise a notice with a
            // button to the Updates page.
            if (TerritoryStore.busy()) return skeletonRows();
            return List.of(Row.text("No claims available", BankPalette.INK),
                    Row.button("Check for updates", () -> open(PanelState.Tab.DATA)), Row.blank());
        }
        List<Row> list = switch (PanelState.tab)
        {
            case SETTINGS, DATA, LENSES -> throw new IllegalStateException("Page already handled");
            case SEARCH -> records.search(this, snapshot, playerPosition());
            case CLAIMS, NATIONS, PLAYERS -> AtlasScreens.register(this, snapshot);
            case INSIGHTS, CHANGES, TELEPORTS, TIMELINE -> AtlasScreens.intelligence(this, snapshot);
            case INFO -> AtlasScreens.dossier(this, snapshot);
            case OVERVIEW -> AtlasScreens.overview(this, snapshot);
            case TOP -> topRows(snapshot);
        };
        // Copied so the world notice can be prepended whatever list type the producer returned.
        List<Row> rows = new ArrayList<>(list);
        TerritoryStore.Link world = WorldContext.here();
        // When the current world is known but not among the linked worlds, a notice and an enable
        // button go to the top.
        if (world != null && !TerritoryStore.links().contains(world))
        {
            // Inserted in reverse so the notice sits above its button
            rows.addFirst(Row.button("Enable claims here", () -> TerritoryStore.setLinked(world, true)));
            rows.addFirst(Row.text("Claims hidden in this world", BankPalette.MUTED));
        }
        return rows;
    }

    private List<Row> topRows(Snapshot snapshot) { return records.rankings(this, snapshot); }

    static Row toggle(String label, boolean value, Consumer<Boolean> setter)
    {
        return AstrolabeRecords.toggle(label, value, setter);
    }

    void select(int claimId)
    {
        // Selects the claim on the map, opens its dossier and centres the map on its anchor; the
        // id must be in the current snapshot since its anchor is read.
        Claim claim = TerritoryStore.get().claim(claimId);
        Focus.selectClaim(claimId);
        PanelState.showClaim(claimId);
        hooks.goTo(claim.anchorX(), claim.anchorZ());
    }

    static void copy(String text)
    {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    private static AstrolabeRecords.Position playerPosition()
    {
        LocalPlayer player = Minecraft.getInstance().player;
        // Null when there is no local player.
        return player == null ? null : new AstrolabeRecords.Position(player.getX(), player.getZ());
    }

    private static String statusLine()
    {
        // Empty when idle with no error; the failure text depends on whether saved claims are
        // still shown.
        if (TerritoryStore.busy()) return "Refreshing claims";
        if (TerritoryStore.lastError().isEmpty()) return "";
        return TerritoryStore.get().isEmpty() ? "Refresh failed / open Updates"
                : "Refresh failed / showing saved claims";
    }

    static String age(long epochMillis)
    {
        // Whole minutes, floored and never negative; under 60 minutes shows minutes, under 48
        // hours shows hours, beyond that days: 90 min gives "1 h old", 3000 min (50 h) gives "2
        // days old".
        long minutes = Math.max(0L, (System.currentTimeMillis() - epochMillis) / 60000L);
        if (minutes < 60L) return minutes + " min old";
        long hours = minutes / 60L;
        return hours < 48L ? hours + " h old" : hours / 24L + " days old";
    }

    /**
     * Receives the click's x relative to the row's left edge and the row's width, so a row can
     * react to where it was hit.
     */
    @FunctionalInterface interface Click { void click(int relativeX, int width); }

    private enum Style { TEXT, HEADER, BUTTON, TITLE, METRICS, ENTITY, TOGGLE, PLAYER, SKELETON }

    /**
     * A mutable row built by static factories and chained setters; its style picks both its height
     * and the drawRow branch, and a non-null click makes it focusable and clickable.
     */
    static final class Row
    {
        private static Row styled(String text, int color, Style style)
        {
            Row row = new Row(text, color);
            row.style = style;
            return row;
        }

        String left;                 // label for field rows, the full line otherwise
        String right = "";           // optional right-aligned value
        String detail = "";          // second line for title and entity rows
        String[] cells;
        int leftColor;
        int rightColor = BankPalette.MUTED;
        int swatch;
        int indent;
        boolean colorSample;
        boolean flagSlot;
        FlagCatalog.Flag flag;
        Style style = Style.TEXT;
        Click click;

        private Row(String text, int color) { left = text; leftColor = color; }

        /**
         * Heights must match what drawRow paints for each style; a blank TEXT row is an 8 px
         * spacer, any other default row is 20 px.
         */
        int height()
        {
            return switch (style)
            {
                case HEADER -> 26;
                case TITLE -> detail.isEmpty() ? 28 : 36;
                case METRICS -> 44;
                case ENTITY -> detail.isEmpty() ? 22 : 36;
                case TOGGLE -> 36;
                case PLAYER -> 104;
                case SKELETON -> 40;
                default -> left.isEmpty() ? 8 : 20;
            };
        }
        static Row text(String text, int color) { return new Row(text, color); }

        static Row blank() { return text("", BankPalette.INK); }

        static Row header(String text) { return styled(text, BankPalette.GOLD, Style.HEADER); }

        static Row title(String text, int rgb) { return styled(text, BankPalette.INK, Style.TITLE).swatch(rgb); }

        static Row player(String name) { return styled(name, BankPalette.INK, Style.PLAYER); }

        static Row skeleton(int phase) { return styled("", BankPalette.MUTED, Style.SKELETON).indent(phase); }

        static Row field(String label, String value) { return text(label, BankPalette.MUTED).right(value, BankPalette.INK); }

        /**
         * The value ends up in gold, replacing the ink colour field sets, and the action becomes
         * the click.
         */
        static Row link(String label, String value, Runnable action)
        {
            return field(label, value).right(value, BankPalette.GOLD).onClick(action);
        }

        static Row button(String label, Runnable action)
        {
            return styled(label, BankPalette.INK, Style.BUTTON).onClick(action);
        }

        /**
         * The value text is exactly "ON" or "OFF", which drawRow compares against.
         */
        static Row toggle(String label, boolean value)
        {
            return styled(label, BankPalette.INK, Style.TOGGLE).right(value ? "ON" : "OFF", value ? BankPalette.SUCCESS : BankPalette.MUTED);
        }

        static Row metrics(String firstLabel, String firstValue, String secondLabel, String secondValue)
        {
            Row row = styled("", BankPalette.INK, Style.METRICS);
            row.cells = new String[]{firstLabel, firstValue, secondLabel, secondValue};
            return row;
        }

        Row detail(String text) { this.detail = text == null ? "" : text; return this; }

        Row entity() { this.style = Style.ENTITY; return this; }

        Row flag(FlagCatalog.Flag value) { this.flag = value; this.flagSlot = true; return this; }

        Row right(String text, int color) { this.right = text == null ? "" : text; this.rightColor = color; return this; }

        /**
         * 0 is stored as 0x010101, so a stored swatch is never zero.
         */
        Row swatch(int rgb) { this.swatch = rgb == 0 ? 0x010101 : rgb; return this; }

        Row colorSample(int rgb) { this.colorSample = true; return swatch(rgb); }

        Row indent(int pixels) { this.indent = pixels; return this; }

        /**
         * Wraps the action so it ignores the click position and width.
         */
        Row onClick(Runnable action) { this.click = (x, w) -> action.run(); return this; }
    }
}
