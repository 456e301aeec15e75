/*
 * Draws a compact panel for the current map selection, which is a claim, a nation or a player, and
 * turns its clicks and keys into dossier, centering and focus actions. summary() builds a Summary
 * from the TerritoryStore snapshot and the selection fields of PanelState, and keeps reusing it
 * until one of those changes. Each render stores that result in renderedSummary, which the action
 * lambdas then read. Each render also rebuilds the clickable actions in DrawerActions in drawing
 * order, and mouseClicked, onKey and narration all index that list through the focused field.
 * Below 280 pixels of width the drawer switches to a narrow layout.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.data.FlagCatalog;
import dev.bribeza.astrolabe.data.Snapshot;
import dev.bribeza.astrolabe.data.TerritoryEconomy;
import dev.bribeza.astrolabe.data.TerritoryStore;
import dev.bribeza.astrolabe.map.Focus;
import dev.bribeza.astrolabe.model.Claim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Selection drawer: identity, three section tabs, and three subject actions. */
final class MapDrawer extends AbstractWidget {
    private final MapHooks hooks;
    private final boolean narrow;
    private final DrawerActions actions = new DrawerActions();
    /**
     * Indexes 0, 1 and 2 match the tab order Overview, related, Records, so the tab loop can pass
     * sectionActions[i] directly.
     */
    private final Runnable[] sectionActions;
    private final Runnable centerAction;
    private final Runnable focusAction;
    private final Runnable inspectAction;
    /**
     * The summary drawn most recently; the Center and Focus actions read it so they act on what
     * the user last saw.
     */
    private Summary renderedSummary;
    /**
     * Index into the action list in registration order, or -1 when no action has keyboard focus
     * yet.
     */
    private int focused = -1;
    /**
     * The five model fields are the cache key for summary; together they record the inputs that
     * the cached summary was built from.
     */
    private Snapshot modelSnapshot;
    private PanelState.InfoKind modelKind;
    private int modelClaim;
    private int modelNation;
    private Snapshot.PlayerView modelPlayer;
    private Summary summary;

    MapDrawer(MapHooks hooks, PanelLayout box) {
        super(box.x(), box.y(), box.width(), box.height(), Component.literal("Astrolabe selection drawer"));
        this.hooks = hooks;
        narrow = width < 280;
        sectionActions = new Runnable[]{
                () -> hooks.expandDossier(PanelState.Section.SUMMARY),
                () -> hooks.expandDossier(PanelState.Section.RELATED),
                () -> hooks.expandDossier(PanelState.Section.OBSERVATIONS)
        };
        // A player who owns no claims and belongs to none has a null anchor, so Center does
        // nothing in that case.
        centerAction = () -> { Summary s = renderedSummary; if (s.anchorX != null) hooks.goTo(s.anchorX, s.anchorZ); };
        focusAction = this::focusSelection;
        // Inspect runs the same action as the Overview tab, so it opens the SUMMARY section.
        inspectAction = sectionActions[0];
    }

    private Summary summary() {
        Snapshot snap = TerritoryStore.get();
        // The snapshot and the player are compared by reference, so any new snapshot object forces
        // a rebuild even if its contents match.
        if (snap == modelSnapshot && modelKind == PanelState.infoKind && modelClaim == PanelState.infoClaim
                && modelNation == PanelState.infoNation && modelPlayer == PanelState.infoPlayer) return summary;
        modelSnapshot = snap;
        modelKind = PanelState.infoKind;
        modelClaim = PanelState.infoClaim;
        modelNation = PanelState.infoNation;
        modelPlayer = PanelState.infoPlayer;
        // If the kind does not match any branch, or its index is out of range, summary stays null
        // and hasSelection reports false.
        summary = null;
        if (PanelState.infoKind == PanelState.InfoKind.CLAIM && PanelState.infoClaim >= 0 && PanelState.infoClaim < snap.claims().size()) {
            Claim claim = snap.claim(PanelState.infoClaim);
            Snapshot.NationView nation = snap.nationOf(PanelState.infoClaim);
            summary = new Summary(
                    claim.name(), claim.inNation() ? claim.nationName() : "Unaffiliated", claim.fillColor(),
                    new String[]{"Balance", "Chunks", "Members"},
                    new String[]{ TerritoryEconomy.moneyShort(claim.balance()), Integer.toString(claim.chunkCount()), Integer.toString(claim.members().declared()) },
                    "Members", claim.anchorX(), claim.anchorZ(),
                    nation == null ? -1 : nation.id(), snap.atlas().flags().claim(claim.name(), claim.nationName()));
        } else if (PanelState.infoKind == PanelState.InfoKind.NATION && PanelState.infoNation >= 0 && PanelState.infoNation < snap.nations().size()) {
            Snapshot.NationView nation = snap.nations().get(PanelState.infoNation);
            // The map view centers on the claim given by the nation's anchorId.
            Claim capital = snap.claim(nation.anchorId());
            summary = new Summary(
                    nation.name(), "", 0xC9B36B,
                    new String[]{"Balance", "Chunks", "Claims"},
                    new String[]{ TerritoryEconomy.moneyShort(nation.totalBalance()), Integer.toString(nation.totalChunks()), Integer.toString(nation.claimIds().length) },
                    "Claims", capital.anchorX(), capital.anchorZ(), nation.id(), snap.atlas().flags().nation(nation.name()));
        } else if (PanelState.infoKind == PanelState.InfoKind.PLAYER && PanelState.infoPlayer != null) {
            Snapshot.PlayerView player = PanelState.infoPlayer;
            // The first owned claim wins, then the first claim the player is a member of. For
            // example, owned [] and memberOf [7] gives 7, and both empty gives -1, which leaves
            // the anchor coordinates null.
            int anchorId = player.owned().length > 0 ? player.owned()[0] : player.memberOf().length > 0 ? player.memberOf()[0] : -1;
            summary = new Summary(
                    player.name(), "", 0xC9B36B,
                    new String[]{"Owned", "Member of", "Claims"},
                    new String[]{ Integer.toString(player.owned().length), Integer.toString(player.memberOf().length), Integer.toString(player.owned().length + player.memberOf().length) },
                    "Claims", anchorId < 0 ? null : snap.claim(anchorId).anchorX(),
                    anchorId < 0 ? null : snap.claim(anchorId).anchorZ(), -1, null);
        }
        return summary;
    }

    boolean hasSelection() {
        return summary() != null;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // A hidden drawer draws nothing and registers no actions for this frame.
        if (!hooks.drawerShown()) return;
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), right = getRight();
        BankSkin.panel(graphics, x, y, width, height);
        // Called before any action() call, so the actions.size() values read in action() follow
        // the order the buttons are drawn.
        actions.begin();
        graphics.fill(x + width / 2 - 7, y + 2, x + width / 2 + 7, y + 3, BankPalette.GOLD_DIM);
        // The close glyph; mouseClicked tests the matching corner area, from right minus 17 across
        // and above y plus 14.
        graphics.text(font, "x", right - 12, y + 4, BankPalette.MUTED, false);

        Summary summary = summary();
        renderedSummary = summary;
        // With width 300 this gives identityWidth 129, metricWidth 90 and metricsX at x+134. With
        // width 240 (narrow) it gives 144 and 240-144-8 = 88.
        int identityWidth = narrow ? width * 3 / 5 : width * 43 / 100;
        int metricWidth = narrow ? width - identityWidth - 8 : width * 30 / 100;
        int metricsX = x + identityWidth + 5;
        int metricWidthInner = metricWidth - 13;

        // Flag/avatar tile.
        if (PanelState.infoKind == PanelState.InfoKind.PLAYER) PlayerSkins.head(graphics, summary.title, x + 5, y + 10, 26);
        else FlagTextures.draw(graphics, summary.flag, x + 5, y + 10, 26, 26);
        int textX = x + 35;
        int textWidth = identityWidth - 40;
        // Without a subtitle, the title drops from y+14 to y+20 so it sits level with the flag
        // tile.
        graphics.text(font, BankSkin.clip(font, summary.title, textWidth), textX,
                y + (summary.subtitle.isEmpty() ? 20 : 14), BankPalette.INK, false);
        if (!summary.subtitle.isEmpty())
            graphics.text(font, BankSkin.clip(font, summary.subtitle, textWidth), textX, y + 28, BankPalette.MUTED, false);
        // A clipped title or subtitle can still be read in full from this tooltip.
        if (mx >= x && mx < x + identityWidth && my >= y + 8 && my < y + 43) {
            Component identity = Component.literal(summary.title + (summary.subtitle.isEmpty() ? "" : " / " + summary.subtitle));
            graphics.setTooltipForNextFrame(font, identity, mx, my);
        }
        // The hover box covers one pixel more than the 26 by 26 tile on each side.
        if (PanelState.infoKind != PanelState.InfoKind.PLAYER && mx >= x + 4 && mx < x + 33 && my >= y + 9 && my < y + 38) {
            graphics.setTooltipForNextFrame(font,
                    font.split(Component.literal(FlagTextures.description(summary.flag)), 200), mx, my);
        }
        // Divider between the identity and metrics columns.
        graphics.fill(x + identityWidth, y + 12, x + identityWidth + 1,
                y + (narrow ? 43 : height - 9), BankPalette.EDGE_SOFT);
        // In the wide layout each row shows a muted label on the left and its value right-aligned,
        // with rows 14 pixels apart.
        for (int i = 0; !narrow && i < 3; i++) {
            int ry = y + 14 + i * 14;
            // The value gets about half the inner width. With metricWidthInner 77 that is max(15,
            // 38+10) = 48 pixels, and the label gets what remains minus a 4 pixel gap.
            String value = BankSkin.clip(font, summary.values[i], Math.max(15, metricWidthInner / 2 + 10));
            graphics.text(font, BankSkin.clip(font, summary.labels[i], metricWidthInner - font.width(value) - 4),
                    metricsX, ry, BankPalette.MUTED, false);
            graphics.text(font, value, metricsX + metricWidthInner - font.width(value), ry, BankPalette.INK, false);
        }
        // The narrow layout shows only the first metric large, then folds the other two into one
        // line across the full width.
        if (narrow) {
            graphics.text(font, BankSkin.clip(font, summary.values[0], metricWidth - 8), metricsX, y + 14, BankPalette.INK, false);
            graphics.text(font, BankSkin.clip(font, summary.labels[0], metricWidth - 8), metricsX, y + 28, BankPalette.MUTED, false);
            graphics.text(font, BankSkin.clip(font, summary.labels[1] + " " + summary.values[1] + " / "
                    + summary.labels[2] + " " + summary.values[2], width - 16), x + 8, y + 41, BankPalette.MUTED, false);
        }

        // With tabsWidth 206 the tabs start at x+8, x+76 and x+145 with widths 66, 67 and 67.
        // Integer division spreads the remainder, and the -2 leaves gaps between tabs.
        int tabsY = y + 53, tabsWidth = identityWidth + metricWidth - 13;
        for (int i = 0; !narrow && i < 3; i++) {
            int bx = x + 8 + i * tabsWidth / 3;
            int bw = (i + 1) * tabsWidth / 3 - i * tabsWidth / 3 - 2;
            action(graphics, i == 0 ? "Overview" : i == 1 ? summary.relatedLabel : "Records", bx, tabsY, bw, 16, sectionActions[i], mx, my);
        }
        // Wide layout stacks the three actions in a column to the right of the metrics. Narrow
        // layout puts them in a row below, each (width-20)/3 wide with 2 pixel gaps.
        int actionX = narrow ? x + 8 : x + identityWidth + metricWidth + 5;
        int actionWidth = narrow ? (width - 20) / 3 : right - actionX - 8;
        int actionY = narrow ? y + 55 : y + 15;
        action(graphics, "Center", actionX, actionY, actionWidth, 16, centerAction, mx, my);
        boolean playerSelected = PanelState.infoKind == PanelState.InfoKind.PLAYER;
        // The label follows the same branches as focusSelection, so it names the toggle that a
        // click would make.
        String focusLabel = playerSelected
                ? (Focus.get().player() == PanelState.infoPlayer ? "Clear focus" : "Focus player")
                : (summary.nation < 0 ? "Focus claim"
                : Focus.get().nation() == summary.nation ? "Clear focus" : "Focus nation");
        action(graphics, focusLabel, narrow ? actionX + actionWidth + 2 : actionX, narrow ? actionY : actionY + 18,
                actionWidth, 16, focusAction, mx, my);
        action(graphics, "Inspect", narrow ? actionX + 2 * (actionWidth + 2) : actionX, narrow ? actionY : actionY + 36,
                actionWidth, 16, inspectAction, mx, my);
    }

    /**
     * With a nation, it toggles nation focus and keeps the claim index when a claim is selected. A
     * claim with no nation goes through Focus.selectClaim. A player toggles player focus by
     * reference.
     */
    private void focusSelection() {
        Summary s = renderedSummary;
        if (s.nation >= 0) Focus.set(Focus.get().nation() == s.nation
                ? Focus.NONE : new Focus.State(PanelState.infoKind == PanelState.InfoKind.CLAIM ? PanelState.infoClaim : -1, s.nation, null));
        else if (PanelState.infoKind == PanelState.InfoKind.CLAIM) Focus.selectClaim(PanelState.infoClaim);
        else if (PanelState.infoKind == PanelState.InfoKind.PLAYER)
            Focus.set(Focus.get().player() == PanelState.infoPlayer ? Focus.NONE : new Focus.State(-1, -1, PanelState.infoPlayer));
    }

    private void action(GuiGraphicsExtractor graphics, String label, int x, int y, int w, int h, Runnable run, int mx, int my) {
        boolean actionHovered = mx >= x && mx < x + w && my >= y && my < y + h;
        // Before add, actions.size() equals this action's future index, which is how focused maps
        // to a button.
        boolean actionFocused = isFocused() && focused == actions.size();
        BankSkin.button(graphics, Minecraft.getInstance().font, x, y, w, h, label, actionHovered || actionFocused, false);
        if (actionFocused) graphics.outline(x, y, w, h, BankPalette.GOLD_BRIGHT);
        // The label's tooltip only appears when the label is wider than the button minus 6 pixels
        // of padding.
        if (actionHovered && Minecraft.getInstance().font.width(label) > w - 6)
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, Component.literal(label), mx, my);
        actions.add(label, x, y, w, h, run);
    }

    /**
     * While the drawer is hidden this is false, so no mouse events are taken by it.
     */
    boolean containsPoint(double mx, double my) {
        return hooks.drawerShown() && mx >= getX() && mx < getRight() && my >= getY() && my < getBottom();
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return containsPoint(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        if (!containsPoint(click.x(), click.y())) return false;
        // A click inside the drawer with any button other than 1 is consumed without running an
        // action.
        if (click.button() != 1) return true;
        hooks.focusPanel();
        if (click.x() >= getRight() - 17 && click.y() < getY() + 14) { hooks.closePanel(); return true; }
        for (int i = 0; i < actions.size(); i++) {
            DrawerActions.Action action = actions.get(i);
            if (click.x() >= action.x && click.x() < action.x + action.w
                    && click.y() >= action.y && click.y() < action.y + action.h) {
                // A clicked action also takes keyboard focus, so arrow keys continue from it.
                focused = i;
                action.run.run();
                playButtonClickSound(Minecraft.getInstance().getSoundManager());
                break;
            }
        }
        return true;
    }

    boolean onKey(KeyEvent event) {
        // The list is empty until the first render, so keys pass through before that.
        if (actions.isEmpty()) return false;
        if (event.isCycleFocus() || event.isLeft() || event.isRight() || event.isUp() || event.isDown()) {
            // Back moves are left, up or shift. From -1, forward gives 0, while back with 6
            // actions gives floorMod(-2, 6) = 4.
            focused = Math.floorMod(focused + (event.isLeft() || event.isUp() || event.hasShiftDown() ? -1 : 1), actions.size());
            return true;
        }
        if (event.isSelection() || event.isConfirmation()) {
            // Confirm does nothing until some action has focus, but the key still counts as
            // handled.
            if (focused >= 0) actions.get(focused).run.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Drags inside the drawer are reported as handled and are not passed on.
        return containsPoint(click.x(), click.y());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        return containsPoint(mx, my);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // The summary() call refreshes the cached field before summary.title is read.
        out.add(NarratedElementType.TITLE, Component.literal("Astrolabe / " + (summary() == null ? "Select a claim" : summary.title)
                + (focused >= 0 && focused < actions.size() ? " / " + actions.get(focused).label : "")));
    }

    /**
     * The labels and values arrays hold three entries each, and the render code reads indexes 0 to
     * 2. A nation of -1 means no nation.
     */
    private record Summary(String title, String subtitle, int color, String[] labels, String[] values,
                           String relatedLabel, Integer anchorX, Integer anchorZ, int nation, FlagCatalog.Flag flag) {}
}
