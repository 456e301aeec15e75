/*
 * Switches the world-map claims setting through hooks, drawn as a 20-pixel icon button in the
 * primary style when the setting is on. While the chrome is hidden, nothing is drawn and hit
 * testing fails, so clicks pass through.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.config.MapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/// Small map chrome button that switches claims on the world map.
final class ClaimsToggle extends AbstractWidget {
    private final MapHooks hooks;

    ClaimsToggle(MapHooks hooks) {
        super(0, 98, 20, 20, Component.literal("Claims"));
        this.hooks = hooks;
    }

    private boolean shown() { return hooks.chromeShown(); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        if (!shown()) return;
        boolean on = MapSettings.get().worldMap;
        // The message is refreshed every frame so the tooltip and the narration follow the
        // setting.
        setMessage(Component.literal(on ? "Claims: On" : "Claims: Off"));
        BankSkin.button(g, Minecraft.getInstance().font, getX(), getY(), width, height, "",
                isHoveredOrFocused(), on);
        int color = on ? 0xFF14110A : BankPalette.INK;
        // The four fills draw the outline of a 10-pixel square, and the fifth adds a vertical bar
        // one pixel left of centre, dividing the square in two.
        g.fill(getX() + 5, getY() + 5, getX() + 15, getY() + 6, color);
        g.fill(getX() + 5, getY() + 14, getX() + 15, getY() + 15, color);
        g.fill(getX() + 5, getY() + 5, getX() + 6, getY() + 15, color);
        g.fill(getX() + 14, getY() + 5, getX() + 15, getY() + 15, color);
        g.fill(getX() + 9, getY() + 5, getX() + 10, getY() + 15, color);
        if (isHoveredOrFocused()) g.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mx, my);
    }

    @Override public boolean isMouseOver(double x, double y) { return shown() && super.isMouseOver(x, y); }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean twice) {
        if (!isMouseOver(event.x(), event.y())) return false;
        // Only button 1 toggles and plays the click sound; other buttons over the shown widget are
        // consumed.
        if (event.button() == 1) {
            hooks.toggleClaims();
            playButtonClickSound(Minecraft.getInstance().getSoundManager());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key path toggles without the click sound that the mouse path plays.
        if (!shown() || !isFocused() || !(event.isSelection() || event.isConfirmation())) return false;
        hooks.toggleClaims();
        return true;
    }

    @Override public boolean shouldTakeFocusAfterInteraction() { return false; }
    @Override protected void updateWidgetNarration(NarrationElementOutput out) { defaultButtonNarrationText(out); }
}
