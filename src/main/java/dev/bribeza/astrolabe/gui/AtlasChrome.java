/*
 * Draws the top toolbar of the map screen: a branded panel, a frame around a shared search box,
 * three action buttons and a history label, all shown only while hooks.chromeShown() is true. The
 * search box's position, width and visibility are set from this widget on every frame, so the box
 * follows the toolbar's layout. A click opens a panel tab through hooks, chosen by where the click
 * lands. The search box and the area from settingsX rightward are kept out of hit testing, so
 * other controls receive those clicks.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.data.MapHistory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class AtlasChrome extends AbstractWidget {
    private final MapHooks hooks;
    private final EditBox search;
    private final int actionsX, searchX, searchY, searchWidth;

    AtlasChrome(MapHooks hooks, EditBox search, int screenWidth) {
        // Width is 70% of the screen plus 78, at least 178, at most 438, and never wider than the
        // screen minus 64; a 400-wide screen gives min(336, 358) = 336.
        super(32, 4, Math.min(screenWidth - 64, Math.min(438,
                Math.max(100, screenWidth * 70 / 100) + 78)), 28,
                Component.literal("Astrolabe map tools"));
        this.hooks = hooks;
        this.search = search;
        // The three buttons span 161 pixels from here (offsets 0, 37 and 89, last width 72),
        // ending 30 pixels from the right edge and clear of settingsX.
        actionsX = getRight() - 191;
        // Below 280 pixels the title text is not drawn, so the search box starts just past the
        // brand icon.
        searchX = getX() + (width < 280 ? 27 : 83);
        searchY = getY() + 10;
        searchWidth = Math.max(24, actionsX - searchX - 8);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        boolean shown = hooks.chromeShown();
        search.visible = shown;
        search.active = shown;
        // The box is also unfocused when it is hidden, so typing does not go to an invisible
        // field.
        if (!shown) {
            search.setFocused(false);
            return;
        }
        hooks.hover(g, mx, my);
        Font font = Minecraft.getInstance().font;
        BankSkin.panel(g, getX(), getY(), width, height);
        AstrolabeBrand.draw(g, getX() + 4, getY() + 3, 22);
        if (width >= 280) g.text(font, "Astrolabe", getX() + 29, getY() + 10, BankPalette.GOLD_BRIGHT, false);

        g.fill(searchX - 3, searchY - 3, searchX + searchWidth + 3, searchY + 13, BankPalette.INSET);
        g.outline(searchX - 3, searchY - 3, searchWidth + 6, 16,
                search.isFocused() ? BankPalette.GOLD : BankPalette.EDGE);
        // The box is repositioned every frame from the values computed in the constructor.
        search.setX(searchX);
        search.setY(searchY);
        search.setWidth(searchWidth);
        String[] labels = { "Lens", "History", "Observatory" };
        int[] offsets = { 0, 37, 89 };
        int[] widths = { 34, 48, 72 };
        for (int i = 0; i < 3; i++) {
            int x = actionsX + offsets[i], w = widths[i];
            BankSkin.button(g, font, x, getY() + 5, w, 18, labels[i],
                    mx >= x && mx < x + w && my >= getY() + 5 && my < getY() + 23, false);
            // The History button is underlined while the history view is open.
            if (i == 1 && MapHistory.opened())
                g.fill(x + 4, getY() + 21, x + w - 4, getY() + 22, BankPalette.GOLD);
        }
        // A strip below the toolbar shows the active history label, but only when neither the
        // history view nor the expanded view is showing it.
        if (MapHistory.active() && !MapHistory.opened() && !hooks.expandedShown()) {
            BankSkin.panel(g, getX(), getBottom() + 2, Math.min(width, 155), 17);
            g.text(font, MapHistory.label(), getX() + 5, getBottom() + 7, BankPalette.INK, false);
        }
        if (mx >= getX() && mx < getX() + 80 && my >= getY() && my < getY() + 31)
            g.setTooltipForNextFrame(font, Component.literal(MapHistory.active()
                    ? MapHistory.label() : "Astrolabe / open Observatory"), mx, my);
    }

    int settingsX() { return getRight() - 24; }

    @Override
    public boolean isMouseOver(double x, double y) {
        // Excluding the search box lets clicks fall through to the EditBox, and excluding the area
        // from settingsX rightward leaves it to the settings control.
        return hooks.chromeShown() && super.isMouseOver(x, y)
                && x < settingsX() && !search.isMouseOver(x, y);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Only button 1 acts; any other button over the toolbar is consumed without doing
        // anything.
        if (event.button() != 1) return true;
        // The boundaries at 36 and 88 split the gaps between buttons. A click in the button row at
        // or right of actionsX picks Lenses, Timeline or Overview; any other click on the toolbar
        // opens Overview.
        if (event.x() >= actionsX && event.y() >= getY() + 5 && event.y() < getY() + 23)
            hooks.openPanel(event.x() < actionsX + 36 ? PanelState.Tab.LENSES
                    : event.x() < actionsX + 88 ? PanelState.Tab.TIMELINE : PanelState.Tab.OVERVIEW);
        else hooks.openPanel(PanelState.Tab.OVERVIEW);
        playButtonClickSound(Minecraft.getInstance().getSoundManager());
        return true;
    }

    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        out.add(NarratedElementType.TITLE, getMessage());
    }
}
